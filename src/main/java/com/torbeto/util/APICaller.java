/*
 * Every request goes through one shared OkHttpClient whose cookie jar is an in-memory map per
 * host. JSON calls go through sendJSON. It signs the URL with the stored session, tags the request
 * with the caller's Context so cancelAllRequests can find it, and parses the reply into a
 * JSONObject stamped with httpCode. deliver then hands the result to the main thread, unless the
 * call was canceled. postToAPI adds Genson deserialization and the ok/failure split. Images are
 * read from a disk cache file named by md5 of the URL or else fetched. viewUrls drops replies for
 * a URL that is no longer the view's latest.
 */
package com.torbeto.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.koushikdutta.async.future.FutureCallback;
import com.owlike.genson.GenericType;
import com.owlike.genson.Genson;
import com.torbeto.business.models.APIResponse;
import com.torbeto.business.models.LoginResponse;
import com.torbeto.controller.MainHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * The app's HTTP client (OkHttp): session-signed JSON calls against the API root, uploads,
 * downloads and image loading. Every callback runs on the main thread.
 */
public class APICaller {

    /**
     * JSON types every body built by jsonBody; BINARY types raw uploads and multipart files whose
     * type cannot be guessed.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType BINARY = MediaType.parse("application/octet-stream");
    /**
     * One Genson instance serves postToAPI and the public serialize and deserialize helpers.
     */
    private static final Genson genson = new Genson();

    // in-memory cookies, per host
    private static final Map<String, Map<String, Cookie>> cookies = new HashMap<String, Map<String, Cookie>>();

    /**
     * Keeps every cookie in memory only, so cookies last until the process ends and are shared by
     * all requests of the client.
     */
    private static final CookieJar cookieJar = new CookieJar() {
        @Override
        public void saveFromResponse(HttpUrl url, List<Cookie> list) {
            synchronized (cookies) {
                Map<String, Cookie> m = cookies.get(url.host());
                if (m == null) {
                    m = new HashMap<String, Cookie>();
                    cookies.put(url.host(), m);
                }
                for (Cookie k : list) {
                    // A cookie replaces any earlier one with the same name on that host, whatever
                    // its path or domain.
                    m.put(k.name(), k);
                }
            }
        }

        @Override
        public List<Cookie> loadForRequest(HttpUrl url) {
            List<Cookie> ret = new ArrayList<Cookie>();
            synchronized (cookies) {
                Map<String, Cookie> m = cookies.get(url.host());
                if (m != null) {
                    for (Cookie k : m.values()) {
                        // Expired cookies are skipped but stay in the map; Cookie.matches checks
                        // domain, path and the secure flag against the request URL.
                        if (k.expiresAt() > System.currentTimeMillis() && k.matches(url))
                            ret.add(k);
                    }
                }
            }
            return ret;
        }
    };

    /**
     * A single client, so all calls share the cookie jar and the dispatcher that cancelAllRequests
     * searches.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .cookieJar(cookieJar)
            .build();

    // the last url asked for each view, so a late reply does not overwrite a newer image
    private static final Map<ImageView, String> viewUrls = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

    /**
     * isOK stays false unless the whole body was written; the object is passed to the callback on
     * failure too.
     */
    public static class DownloadResult {
        public boolean isOK;
    }

    /**
     * onFailure receives a null error when the server answered with a non-ok errtype, and a null
     * obj when the request or the parsing failed; the default shows a toast.
     */
    public static abstract class OnAPIResultCallback<T extends APIResponse> {
        public abstract void onSuccess(Context context, T obj);

        public void onFailure(Context context, Throwable error, T obj) {
            APIResponse.showErrorByToast(context, error, obj);
        }
    }

    /** An absolute http(s) url as it is; a relative one on the API root (system property bzbx.api). */
    public static String getAbsoluteURL(String url) {
        // Null in, null out, so callers may pass an absent URL.
        if (url == null)
            return null;
        String lower = url.toLowerCase();
        if (lower.startsWith("http://") || lower.startsWith("https://"))
            return url;
        String root = System.getProperty("bzbx.api", MainHandler.SERVER_URL);
        if (root.endsWith("/"))
            root = root.substring(0, root.length() - 1);
        return root + (url.startsWith("/") ? url : "/" + url);
    }

    /** Adds sid, t and sign = md5(encodedPath + t + key) when a session is stored. */
    private static HttpUrl signedUrl(Context c, String url) {
        // HttpUrl.get throws IllegalArgumentException on a malformed URL; sendJSON catches it,
        // while getSignedURL lets it propagate.
        HttpUrl u = HttpUrl.get(getAbsoluteURL(url));
        String sid = null, key = null;
        // Without a context, or without both sid and key stored, the URL goes out unsigned.
        if (c != null) {
            sid = CommonHelper.getSid(c);
            key = CommonHelper.getKey(c);
        }
        if (sid == null || key == null)
            return u;
        // t is the current time in milliseconds, and the sign covers only the encoded path: for
        // "/commit/5" with t "123" it is md5("/commit/5" + "123" + key).
        String t = Long.toString(System.currentTimeMillis());
        return u.newBuilder().addQueryParameter("sid", sid).addQueryParameter("t", t)
                .addQueryParameter("sign", md5(u.encodedPath() + t + key)).build();
    }

    private static String md5(String s) {
        try {
            // Gives 32 lowercase hex characters; b & 0xff turns a negative byte such as -1 into
            // 255, so it prints as "ff".
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : d)
                sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            // MD5 and UTF-8 are both required on every Java platform, so this only wraps checked
            // exceptions that do not occur in practice.
            throw new RuntimeException(e);
        }
    }

    private static void post(Runnable r) {
        // Works from any thread, because the handler is bound to the main looper; a new handler is
        // made for each post.
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static <T> void deliver(Call call, final FutureCallback<T> cb, final Exception e, final T result) {
        // A canceled call or an absent callback gets nothing; this is how cancelAllRequests keeps
        // callbacks from running.
        if (cb == null || (call != null && call.isCanceled()))
            return;
        post(new Runnable() {
            @Override
            public void run() {
                cb.onCompleted(e, result);
            }
        });
    }

    /** Sends a signed request; the reply's JSON (with httpCode) or the failure goes to cb. */
    private static void sendJSON(Context c, String url, RequestBody body, boolean noCache, final FutureCallback<JSONObject> cb) {
        Request.Builder rb;
        try {
            // The Context tag is what cancelAllRequests compares by identity.
            rb = new Request.Builder().url(signedUrl(c, url)).tag(c);
        } catch (Exception e) {
            // A URL that cannot be built is reported through the callback on the main thread
            // instead of being thrown.
            deliver(null, cb, e, null);
            return;
        }
        // Without a body the request stays a GET.
        if (body != null)
            rb.post(body);
        if (noCache)
            rb.cacheControl(CacheControl.FORCE_NETWORK);
        client.newCall(rb.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(call, cb, e, null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                JSONObject ret;
                // try-with-resources closes the body even when parsing throws.
                try (ResponseBody b = response.body()) {
                    String text = b.string();
                    try {
                        ret = new JSONObject(text);
                    } catch (JSONException je) {
                        // A 200 reply that is not JSON reaches the callback as an error; a 502
                        // with an HTML page becomes {"errtype":"http","msg":"HTTP 502"} plus
                        // httpCode 502.
                        if (response.isSuccessful())
                            throw je;
                        ret = new JSONObject().put("errtype", "http").put("msg", "HTTP " + response.code());
                    }
                    // Added to the server's own JSON too, replacing any field of that name.
                    ret.put("httpCode", response.code());
                } catch (Exception e) {
                    deliver(call, cb, e, null);
                    return;
                }
                deliver(call, cb, null, ret);
            }
        });
    }

    private static RequestBody jsonBody(String body) {
        // A null or empty body becomes "{}", so the server always receives a JSON object.
        return RequestBody.create(JSON, body == null || body.equals("") ? "{}" : body);
    }

    public static void postWithSign(Context c, String path, String body, FutureCallback<JSONObject> callback) {
        postWithSign(c, path, body, callback, false);
    }

    /** noCache: the reply must come fresh from the server (Cache-Control: no-cache). */
    public static void postWithSign(Context c, String path, String body, FutureCallback<JSONObject> callback, boolean noCache) {
        sendJSON(c, path, jsonBody(body), noCache, callback);
    }

    public static void getWithSign(Context c, String path, FutureCallback<JSONObject> callback) {
        getWithSign(c, path, callback, false);
    }

    public static void getWithSign(Context c, String path, FutureCallback<JSONObject> callback, boolean noCache) {
        sendJSON(c, path, null, noCache, callback);
    }

    /** Posts body and reads the reply into cls: onSuccess for errtype "ok", else onFailure. */
    public static <T extends APIResponse> void postToAPI(final Context c, String path, String body, final Class<T> cls, final OnAPIResultCallback<T> callback) {
        // Runs on the main thread, since sendJSON delivers there, so onSuccess and onFailure do
        // too.
        postWithSign(c, path, body, new FutureCallback<JSONObject>() {
            @Override
            public void onCompleted(Exception e, JSONObject result) {
                T obj = null;
                try {
                    // When e is null, sendJSON has delivered a non-null result; Genson reads its
                    // text form into cls.
                    if (e == null)
                        obj = genson.deserialize(result.toString(), cls);
                } catch (Exception ex) {
                    e = ex;
                }
                // errtype "fail" calls onFailure(c, null, obj); a network error calls onFailure(c,
                // e, null); a Genson error calls onFailure(c, thatError, null).
                if (obj != null && "ok".equals(obj.errtype))
                    callback.onSuccess(c, obj);
                else
                    callback.onFailure(c, e, obj);
            }
        });
    }

    public static void login(Context c, String username, String password, OnAPIResultCallback<LoginResponse> callback) {
        // JSONObject.quote escapes each value and wraps it in quotes; a null value becomes "".
        postToAPI(c, "/user/login", "{\"username\":" + JSONObject.quote(username) + ",\"password\":" + JSONObject.quote(password) + "}",
                LoginResponse.class, callback);
    }

    public static void register(Context c, String username, String password, String phone, String type, String nickname, FutureCallback<JSONObject> callback) {
        postWithSign(c, "/user/register", "{\"username\":" + JSONObject.quote(username) + ",\"password\":" + JSONObject.quote(password)
                + ",\"phone\":" + JSONObject.quote(phone) + ",\"type\":" + JSONObject.quote(type)
                + ",\"nickname\":" + JSONObject.quote(nickname) + "}", callback);
    }

    /** id is a commit id, or a task id (isTaskId) for the user's own commit of that task. */
    public static void getCommitDetail(Context c, String id, boolean isTaskId, FutureCallback<JSONObject> callback) {
        // With isTaskId and id "7" the path is "/task/7/commit/self"; otherwise id "7" gives
        // "/commit/7".
        getWithSign(c, isTaskId ? "/task/" + id + "/commit/self" : "/commit/" + id, callback);
    }

    public static void uploadFileToServerAsBinary(Context c, File file, FutureCallback<JSONObject> callback) {
        uploadFileToServerAsBinary(c, null, file, null, callback);
    }

    public static void uploadFileToServerAsBinary(Context c, File file, FutureCallback<JSONObject> callback, ProgressDialog pd) {
        uploadFileToServerAsBinary(c, null, file, pd, callback);
    }

    /** Posts the raw bytes of file; type (e.g. "log") goes along when given. */
    public static void uploadFileToServerAsBinary(Context c, String type, File file, ProgressDialog pd, FutureCallback<JSONObject> callback) {
        // Uri.encode keeps the query well formed: "a b.jpg" becomes "a%20b.jpg"; signedUrl then
        // appends sid, t and sign after this query.
        String url = "/binary/upload?name=" + Uri.encode(file.getName()) + (type != null ? "&type=" + Uri.encode(type) : "");
        sendJSON(c, url, withProgress(RequestBody.create(BINARY, file), pd), false, callback);
    }

    /**
     * Multipart: the text part "content", the extra text parts given, then one part "file" per
     * file, named by filenames in the same order and typed by its own file's name.
     */
    public static void commitTaskWithProgress(Context c, String path, String content, Map<String, String> extraParts,
                                             List<String> filenames, List<File> files, ProgressDialog pd,
                                             FutureCallback<JSONObject> callback) {
        // FORM type sends multipart/form-data.
        MultipartBody.Builder mb = new MultipartBody.Builder().setType(MultipartBody.FORM);
        mb.addFormDataPart("content", content == null ? "" : content);
        if (extraParts != null) {
            for (Map.Entry<String, String> p : extraParts.entrySet())
                mb.addFormDataPart(p.getKey(), p.getValue());
        }
        // files and filenames must be non-null and filenames at least as long as files, or get(i)
        // throws before anything is sent.
        for (int i = 0; i < files.size(); i++) {
            // Guessed from the extension: "a.png" gives image/png, and an unknown extension falls
            // back to BINARY.
            String type = URLConnection.guessContentTypeFromName(files.get(i).getName());
            mb.addFormDataPart("file", filenames.get(i), RequestBody.create(type != null ? MediaType.parse(type) : BINARY, files.get(i)));
        }
        sendJSON(c, path, withProgress(mb.build(), pd), false, callback);
    }

    /** Reports the share of bytes written into pd (0..100). */
    private static RequestBody withProgress(final RequestBody body, final ProgressDialog pd) {
        // Without a dialog the body is sent as it is, with no counting.
        if (pd == null)
            return body;
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() throws IOException {
                return body.contentLength();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // An unknown length is -1, and percent then stays 0 for the whole upload.
                final long total = contentLength();
                BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                    long done = 0;
                    int last = -1;

                    @Override
                    public void write(Buffer source, long byteCount) throws IOException {
                        // Bytes are counted only after the underlying write succeeds.
                        super.write(source, byteCount);
                        done += byteCount;
                        // For a total of 2000 bytes and 500 written, percent is 25.
                        final int percent = total > 0 ? (int) (done * 100 / total) : 0;
                        // Posts only when the whole percent changes, so the dialog gets at most
                        // 101 updates rather than one per chunk.
                        if (percent != last) {
                            last = percent;
                            // writeTo runs on an OkHttp thread, so the dialog is updated through
                            // the main looper.
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    pd.setMax(100);
                                    pd.setProgress(percent);
                                }
                            });
                        }
                    }
                });
                body.writeTo(counting);
                // The counting buffer holds the last bytes until flushed; flushing pushes them
                // through, which also reports the final percent.
                counting.flush();
            }
        };
    }

    /** Saves url at path; isOK tells whether it was written. noCache as for postWithSign. */
    public static void downloadFile(Context c, String url, final String path, final FutureCallback<DownloadResult> callback, boolean noCache) {
        // Shared by every path below, so the callback always receives a result, with isOK false
        // unless the file was saved.
        final DownloadResult result = new DownloadResult();
        Request.Builder rb;
        try {
            // Downloads are neither signed nor sent with a session, only resolved against the API
            // root.
            rb = new Request.Builder().url(getAbsoluteURL(url)).tag(c);
        } catch (Exception e) {
            deliver(null, callback, e, result);
            return;
        }
        if (noCache)
            rb.cacheControl(CacheControl.FORCE_NETWORK);
        client.newCall(rb.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(call, callback, e, result);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody b = response.body()) {
                    // A non-2xx reply writes nothing and reports no error, just isOK false.
                    if (response.isSuccessful()) {
                        BufferedSink out = Okio.buffer(Okio.sink(new File(path)));
                        out.writeAll(b.source());
                        out.close();
                        result.isOK = true;
                    }
                } catch (IOException e) {
                    // An I/O failure while writing reports the error with isOK still false.
                    deliver(call, callback, e, result);
                    return;
                }
                deliver(call, callback, null, result);
            }
        });
    }

    /** Cancels the calls started with this context to path (and below it) on the API root; their callbacks are not called. */
    public static void cancelAllRequests(Context c, String path) {
        // A plain prefix match: "/task/7" also cancels "/task/7/commit/self?sid=…", since the
        // signature query comes after the path.
        String prefix = getAbsoluteURL(path);
        for (Call call : client.dispatcher().queuedCalls()) {
            // Compared by identity, so only calls started with this same Context object are
            // canceled, whether queued or already running.
            if (call.request().tag() == c && call.request().url().toString().startsWith(prefix))
                call.cancel();
        }
        for (Call call : client.dispatcher().runningCalls()) {
            if (call.request().tag() == c && call.request().url().toString().startsWith(prefix))
                call.cancel();
        }
    }

    /** url (plus extra query text, if any) on the API root, signed with the session. */
    public static String getSignedURL(Context c, String url, String extra) {
        // Appended with "?" or "&" as needed: "/a?x=1" with "y=2" gives "/a?x=1&y=2" before sid, t
        // and sign are added.
        if (extra != null && !extra.equals(""))
            url += (url.contains("?") ? "&" : "?") + extra;
        return signedUrl(c, url).toString();
    }

    public static String getCookie(Context c, HttpUrl url, String name) {
        if (url == null)
            return null;
        // Goes through the jar's filter, so an expired cookie, or one that does not match url, is
        // not found.
        for (Cookie k : cookieJar.loadForRequest(url)) {
            if (k.name().equals(name))
                return k.value();
        }
        return null;
    }

    /** clearFirst: the view is emptied while the new image loads. */
    public static void getImageToView(String url, ImageView view, boolean clearFirst) {
        // A defaultResId of 0 means no placeholder: on failure the view keeps what it shows.
        loadImage(url, view, 0, clearFirst);
    }

    public static void getImageToViewWithDefault(String url, ImageView view, int defaultResId) {
        // The placeholder is shown when url is null, the URL is malformed, or the fetch or decode
        // fails.
        loadImage(url, view, defaultResId, false);
    }

    /** The reply's cookies stay in the jar (the captcha's bzbxapi_captcha). */
    public static void getImageToViewWithCookie(String url, ImageView view) {
        // Loads like getImageToView without clearing; the shared client's jar is what keeps the
        // reply's cookies.
        loadImage(url, view, 0, false);
    }

    private static File cacheFile(Context c, String url) {
        // The md5 of the URL gives every URL a fixed 32-character file name in the app's cache
        // directory.
        return new File(c.getCacheDir(), "img_" + md5(url));
    }

    /** Keeps the image at url on disk, so later loads of it show at once. */
    public static void cacheImage(final Context c, final String url) {
        // Returns silently on bad input; failures of the fetch are ignored too.
        if (c == null || url == null)
            return;
        Request r;
        try {
            // Unsigned and untagged, so cancelAllRequests never matches it.
            r = new Request.Builder().url(getAbsoluteURL(url)).build();
        } catch (Exception e) {
            return;
        }
        client.newCall(r).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody b = response.body()) {
                    if (response.isSuccessful()) {
                        // The whole image is held in memory, then written under the same name
                        // loadImage looks for.
                        FileOutputStream out = new FileOutputStream(cacheFile(c, url));
                        out.write(b.bytes());
                        out.close();
                    }
                } catch (IOException ignored) {
                }
            }
        });
    }

    private static void loadImage(final String url, final ImageView view, final int defaultResId, boolean clearFirst) {
        if (view == null)
            return;
        if (url == null) {
            // Forgetting the view makes showImage drop any reply still pending for its previous
            // URL.
            viewUrls.remove(view);
            if (defaultResId != 0)
                view.setImageResource(defaultResId);
            return;
        }
        // Recorded before anything asynchronous starts, so later replies are compared against this
        // newest URL.
        viewUrls.put(view, url);
        if (clearFirst)
            view.setImageDrawable(null);
        // The cache is read and decoded on the caller's thread; a file that fails to decode falls
        // through to the network.
        File cached = cacheFile(view.getContext(), url);
        if (cached.exists()) {
            Bitmap bm = BitmapFactory.decodeFile(cached.getPath());
            if (bm != null) {
                view.setImageBitmap(bm);
                return;
            }
        }
        Request r;
        try {
            r = new Request.Builder().url(getAbsoluteURL(url)).build();
        } catch (Exception e) {
            // A malformed URL shows the placeholder, still through showImage, so the stale check
            // applies.
            showImage(view, url, null, defaultResId);
            return;
        }
        client.newCall(r).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                showImage(view, url, null, defaultResId);
            }

            @Override
            public void onResponse(Call call, Response response) {
                Bitmap bm = null;
                try (ResponseBody b = response.body()) {
                    if (response.isSuccessful()) {
                        byte[] data = b.bytes();
                        // decodeByteArray returns null for data it cannot decode, which leads to
                        // the placeholder.
                        bm = BitmapFactory.decodeByteArray(data, 0, data.length);
                    }
                } catch (Exception ignored) {
                }
                // Network results are not written to the disk cache; only cacheImage writes there.
                showImage(view, url, bm, defaultResId);
            }
        });
    }

    private static void showImage(final ImageView view, final String url, final Bitmap bm, final int defaultResId) {
        post(new Runnable() {
            @Override
            public void run() {
                // If the view asked for A and then B, A's late reply finds B recorded here and is
                // dropped.
                if (!url.equals(viewUrls.get(view)))
                    return;
                // With no bitmap and no placeholder the view is left as it is, empty if clearFirst
                // cleared it.
                if (bm != null)
                    view.setImageBitmap(bm);
                else if (defaultResId != 0)
                    view.setImageResource(defaultResId);
            }
        });
    }

    /** "Wi-Fi", another network's type name, or null when offline or unknown. */
    public static String getNetworkType(Context c) {
        try {
            // A missing active network, a disconnected one, or any exception such as a missing
            // permission all give null.
            NetworkInfo ni = ((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (ni == null || !ni.isConnected())
                return null;
            // Any non-Wi-Fi connection returns the platform's type name, for example "MOBILE".
            return ni.getType() == ConnectivityManager.TYPE_WIFI ? "Wi-Fi" : ni.getTypeName();
        } catch (Throwable t) {
            return null;
        }
    }

    public static String serialize(Object obj) {
        // Null gives null rather than the text "null".
        return obj == null ? null : genson.serialize(obj);
    }

    public static <T> T deserialize(Context c, String text, Class<T> cls) {
        // Null text gives null, so an absent stored value needs no check before this call.
        return text == null ? null : genson.deserialize(text, cls);
    }

    public static <T> T deserialize(Context c, String text, GenericType<T> type) {
        return text == null ? null : genson.deserialize(text, type);
    }

    /** A server time as CommonHelper.getHumanTime shows it; "" for null. */
    public static String timeToHuman(String time) {
        // Null gives an empty string, so callers can set it on a TextView directly.
        return time == null ? "" : CommonHelper.getHumanTime(time);
    }
}
