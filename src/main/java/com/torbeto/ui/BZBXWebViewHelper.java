package com.torbeto.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.torbeto.util.APICaller;
import com.torbeto.util.BzbxWebViewCallback;
import com.torbeto.util.CommonHelper;
import com.torbeto.util.WebViewInterface;
import com.koushikdutta.async.future.FutureCallback;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BZBXWebViewHelper {

    /**
     * Receives the chrome client's progress values as they arrive; a null listener is simply
     * skipped.
     */
    public interface OnWebViewEventListener{
        void onLoadingProgressChanged(int progress);
    }

    /**
     * Static, so it is shared by every configured view and overwritten by each initBZBXWebView
     * call.
     */
    private static boolean _changeTitle = false;

    public static void initBZBXWebView(final Activity context, View view,
                                         boolean changeTitle,
                                         final boolean openNewActivityForLinks,
                                         final com.torbeto.util.WebViewInterface jsInterface,
                                         final boolean shouldUseCustomDNS,
                                         final OnWebViewEventListener listener)
    {
        _changeTitle = changeTitle;

        // Any view that is not a WebView is labelled XWalkView in the user agent, and none of the
        // configuration below is applied to it.
        boolean isXWalkView = !(view instanceof WebView);

        // The slots are filled in order with OS release, manufacturer, model, build id,
        // "BzbxClient", the app version code and the view kind, e.g. "... BzbxClient/42 (WebView)
        // AppleWebKit/...".
        String userAgent = String.format("Mozilla/5.0 (Linux; Android %s; %s/%s; Build/%s) %s/%s (%s) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/33.0.0.0 Mobile Safari/537.36 BzbxBroswer/3.0", Build.VERSION.RELEASE,
                Build.MANUFACTURER, Build.MODEL, Build.ID, "BzbxClient", Integer.toString(CommonHelper.getVersionCode(view.getContext())), isXWalkView ? "XWalkView" : "WebView");

        if (view instanceof WebView) {
            final WebView mWebView = (WebView) view;

            mWebView.requestFocus(View.FOCUS_DOWN);
            // The client gets the same jsInterface so it can attach or remove the bridge per page.
            mWebView.setWebViewClient(new BzbxWebViewClient(context, openNewActivityForLinks, shouldUseCustomDNS, jsInterface));

            WebSettings browserSettings = mWebView.getSettings();
            browserSettings.setDefaultTextEncodingName("utf-8");
            browserSettings.setJavaScriptEnabled(true);
            browserSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            browserSettings.setAllowFileAccess(true);
            browserSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
            browserSettings.setPluginState(WebSettings.PluginState.ON);
            if (Build.VERSION.SDK_INT >= 21) {
                browserSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }
            if (Build.VERSION.SDK_INT >= 16) {
                browserSettings.setAllowUniversalAccessFromFileURLs(false);
                if (Build.VERSION.SDK_INT >= 17) {
                    browserSettings.setMediaPlaybackRequiresUserGesture(false);
                }
            }
            browserSettings.setAllowContentAccess(true);

            browserSettings.setAppCacheEnabled(true);

            browserSettings.setGeolocationEnabled(true);
            // Storage setup failures are recorded to statistics instead of aborting the rest of
            // the configuration.
            try {
                browserSettings.setDomStorageEnabled(true);
                browserSettings.setDatabaseEnabled(true);
                // An explicit database path is only set below API 19.
                if (Build.VERSION.SDK_INT < 19)
                    browserSettings.setDatabasePath("/data/data/" + mWebView.getContext().getPackageName() + "/databases/");
            } catch (Throwable t) {
                MiStatInterface.recordException(t);
            }
            browserSettings.setSupportZoom(true);
            browserSettings.setBuiltInZoomControls(true);
            browserSettings.setUseWideViewPort(true);
            browserSettings.setLoadWithOverviewMode(true);
            browserSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

            mWebView.getSettings().setUserAgentString(userAgent);

            // The bridge is attached unconditionally here; exposeBridge later removes it for pages
            // outside the assets and the API base URL.
            mWebView.addJavascriptInterface(jsInterface, "bzbx");

            mWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                    // The alert is shown as a toast and confirmed at once, so the page's script
                    // continues without waiting for the user.
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    result.confirm();
                    return true;
                }

                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    if (listener != null)
                        listener.onLoadingProgressChanged(newProgress);
                }

                @Override
                public void onReceivedTitle(WebView view, String title)
                {
                    super.onReceivedTitle(view, title);

                    // Uses view.getTitle() rather than the title argument, gated by the shared
                    // static flag.
                    if (_changeTitle)
                        context.setTitle(view.getTitle());
                }

                @Override
                public boolean onJsConfirm(WebView view, String url,
                                           String message, final JsResult result) {
                    // Returning true makes the WebView wait on the JsResult, so every way out of
                    // the dialog must call confirm or cancel exactly once.
                    AlertDialog.Builder b = new AlertDialog.Builder(view
                            .getContext());

                    b.setTitle("边做边学")
                            .setMessage(message)
                            .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            })
                            .setNeutralButton("否", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    result.cancel();
                                }
                            });
                    b.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            result.cancel();
                        }
                    });
                    // Not cancelable, so the back key cannot dismiss it and the user must pick one
                    // of the two buttons.
                    b.setCancelable(false);
                    AlertDialog dialog1 = b.create();
                    dialog1.show();
                    return true;
                }
            });
            mWebView.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                    // Downloads are not fetched in the app; the URL is handed to whatever activity
                    // handles ACTION_VIEW for it.
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(intent);
                }
            });
        }
    }

    /** Only the app's own pages, the API's and the bundled assets, get the bzbx bridge; call it before url loads. */
    static void exposeBridge(WebView view, Object jsInterface, String url) {
        if (url != null && (url.startsWith("file:///android_asset/") || url.toLowerCase().startsWith(APICaller.getAbsoluteURL("/").toLowerCase())))
            view.addJavascriptInterface(jsInterface, "bzbx");
        else
            view.removeJavascriptInterface("bzbx");
    }

    /**
     * Tracks the current page URL and applies the bridge and navigation rules for each page and
     * link.
     */
    static class BzbxWebViewClient extends WebViewClient {
        private boolean openNewActivityForLinks = false;
        private Object jsInterface;
        private Activity context;
        /**
         * Written on page start and finish; shouldOverrideUrlLoading falls back to it when given a
         * null url.
         */
        private String currentUrl;
        private boolean shouldUseCustomDNS;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            currentUrl = url;
            // The bridge decision is made again for every page start, before the page's scripts
            // run.
            exposeBridge(view, jsInterface, url);

            if (jsInterface != null && jsInterface instanceof WebViewInterface) {
                ((WebViewInterface) jsInterface).release();
            }
        }

        public BzbxWebViewClient(Activity _context,
                             boolean _openNewActivityForLinks,
                             boolean _shouldUseCustomDNS,
                             Object _jsInterface) {
            context = _context;
            openNewActivityForLinks = _openNewActivityForLinks;
            shouldUseCustomDNS = _shouldUseCustomDNS;
            jsInterface = _jsInterface;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            // escape the URL for the single-quoted JS string inside the double-quoted attribute
            String safeUrl = failingUrl == null ? null : failingUrl.replace("\\", "\\\\").replace("'", "\\'")
                    .replace("&", "&amp;").replace("\"", "&quot;");
            // Builds an inline error page whose "刷新" link navigates back to the failing URL.
            // Backslashes are escaped first so the backslashes added for quotes are not doubled
            // again: "a'b" becomes "a\'b", and "&" becomes "&amp;", which the attribute parser
            // turns back into "&".
            String errorHTML = "<html><head><meta charset='utf-8'></head><body><p style='margin: 2em; color: darkgray;'><center>"
                    +"加载失败，请检查网络连接"
                    +"</center></p><br><br><center><a style='padding: 0.5em 2.6em; border: 1px solid lightgray; background-color: white; color: black; text-decoration: none;' onclick=\"window.location.href='"
                    +safeUrl
                    +"';\">刷新</a></center></body></html>";
            // Replaces the failed page's content with the error page.
            view.loadDataWithBaseURL(null, errorHTML, "text/html", "utf-8", null);
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            currentUrl = url;

            // Turns automatic image loading back on if it was switched off.
            if (!view.getSettings().getLoadsImagesAutomatically())
                view.getSettings().setLoadsImagesAutomatically(true);

            // Exceptions from the activity's callback are swallowed, so a failing callback does
            // not stop the title update and statistics below.
            if (context instanceof BzbxWebViewCallback) {
                try {
                    ((BzbxWebViewCallback) context).OnLoadFinish();
                } catch (Throwable t) {
                }
            }

            if (_changeTitle)
                context.setTitle(view.getTitle());

            // Each finished URL is reported as a statistics event.
            MiStatInterface.recordStringPropertyEvent("webview", "open_url", url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            String current_url = url;
            if (current_url == null)
                current_url = currentUrl;

            // The extension test applies to the whole URL, so "a.mp4" goes to the player but
            // "a.mp4?x=1" does not, unless it is an API URL carrying the flag checked next.
            if (current_url.toLowerCase().endsWith(".mp4") || current_url.toLowerCase().endsWith(".3gp") || current_url.toLowerCase().endsWith(".mp3") || current_url.toLowerCase().endsWith(".m4a")) {
                CommonHelper.showVideoPlay(view.getContext(), current_url);
                return true;
            }
            else if (current_url.toLowerCase().contains(APICaller.getAbsoluteURL("/")) && current_url.contains("_is_supported_video=1")) {
                CommonHelper.showVideoPlay(view.getContext(), current_url);
                return true;
            }
            else if (current_url.startsWith("intent://")){
                try {
                    Context context = view.getContext();
                    Intent intent = Intent.parseUri(url,Intent.URI_INTENT_SCHEME);
                    if (intent != null) {
                        view.stopLoading();

                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        if (Build.VERSION.SDK_INT >= 15)
                            intent.setSelector(null);

                        PackageManager packageManager = context.getPackageManager();
                        ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                        if (info != null) {
                            context.startActivity(intent);
                        } else {
                            String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                            exposeBridge(view, jsInterface, fallbackUrl);
                            view.loadUrl(fallbackUrl);
                        }
                        return true;
                    }
                } catch (URISyntaxException e) {
                }
            }

            // With the flag off, "…?_bzbx_new_window_" opens a new activity, while any URL
            // containing "_bzbx_no_new_window_" always loads in place, even when
            // openNewActivityForLinks is true.
            if ((openNewActivityForLinks || (url!=null && url.contains("_bzbx_new_window_"))) && (url==null || !url.contains("_bzbx_no_new_window_"))) {
                Intent i = new Intent(context, SingleFragmentActivity.class);
                // URLs under the API base are signed before being passed on; the new activity
                // hosts "WebviewFragment".
                i.putExtra("url", url.contains(APICaller.getAbsoluteURL("/")) ? APICaller.getSignedURL(context, url, "") : url);
                i.putExtra("fragment", "WebviewFragment");
                context.startActivity(i);
            } else {
                // The bridge is set before loading so the new page starts with the right bridge
                // state. Returning true on every path means the WebView never navigates on its
                // own; all in-place loads go through loadUrl here.
                exposeBridge(view, jsInterface, url);
                view.loadUrl(url);
            }
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return shouldInterceptRequestWorker(view, url, null, null, null);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
        {
            // Below API 21 the method and headers are not passed, so the non-GET check in the
            // worker never applies.
            if (Build.VERSION.SDK_INT < 21)
                return shouldInterceptRequestWorker(view, request.getUrl().toString(), null, null, null);
            else
                return shouldInterceptRequestWorker(view, request.getUrl().toString(), request.getMethod(), request.getRequestHeaders(), null);
        }

        /**
         * The whole input must match the pattern, not just a part of it, and the pattern is
         * compiled on every call.
         */
        private boolean isMatch(final String pattern, final String input) {
            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(input);
            if (m.matches()) {
                Log.d("WebView", "url matches the pattern: " + input + " -> " + pattern);
                return true;
            }
            return false;
        }

        /**
         * Looks under the assets' "web_cache/" folder; a missing file yields null, which lets the
         * WebView fetch the resource from the network.
         */
        private WebResourceResponse getAssetsResponse(String path, String mimeType)
        {
            WebResourceResponse rs = null;
            AssetManager assManager = context.getAssets();
            try {
                InputStream is = assManager.open("web_cache/" + path);
                Log.d("WebView", "Loding Local Resource: " + path);
                rs = new WebResourceResponse(mimeType, "UTF-8", is);
            } catch (IOException e) {
                Log.d("WebView", "Loding Resource Failed: " + path);
            }
            return rs;
        }

        /**
         * Returns a response only when custom DNS is on, the API level is 21 or higher, and the
         * http(s) URL contains the API base and "jquery" and ends in ".js". For example
         * ".../static/jquery.min.js" is served from the bundled "js/jquery.js". Every other case,
         * non-GET requests included, returns null and goes to the network.
         */
        private WebResourceResponse shouldInterceptRequestWorker(WebView view, String url, String method, Map<String, String> requestHeaders, InputStream postData)
        {
            if (shouldUseCustomDNS) {
                if (method != null)
                    method = method.toUpperCase();

                if (Build.VERSION.SDK_INT >= 21 && url.startsWith("http") && url.contains(APICaller.getAbsoluteURL("/"))) {
                    if (url.contains("jquery") && url.endsWith(".js")) {
                        return getAssetsResponse("js/jquery.js", "text/javascript");
                    } else if (method != null && !method.equals("GET")) {
                        return null;
                    }
                }
            }
            return null;
        }

        @Override
        public void onLoadResource(WebView view, String url)
        {
            // Logs each resource with a millisecond timestamp.
            Log.d("WebView", "Start Loding Resource: " + url + " " + System.currentTimeMillis());
        }

        /**
         * Holds the latest download result; it starts with isOK false so a reader before
         * completion sees a failure, and onCompleted replaces it with whatever result is
         * delivered.
         */
        private class DownloadResultCallback implements
                FutureCallback<APICaller.DownloadResult> {

            public APICaller.DownloadResult downloadResult = new APICaller.DownloadResult();

            public DownloadResultCallback() {
                downloadResult.isOK = false;
            }

            @Override
            public void onCompleted(Exception e, APICaller.DownloadResult downloadResult) {
                this.downloadResult = downloadResult;
            }
        }
    }
}
