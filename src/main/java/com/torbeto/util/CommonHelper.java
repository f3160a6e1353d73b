/*
 * Static helpers shared across the app's screens: session state kept in one private preferences
 * file, dialogs and toasts, screen launches, sharing, likes, a popup menu, and time and size
 * formatting. Session getters lock on one shared object and read keys written at login; logout
 * overwrites those same keys with empty strings and -1, which isLogin then reads as logged out.
 * Most launch helpers start SingleFragmentActivity with a "fragment" string plus screen-specific
 * extras. Network calls go through APICaller.postWithSign and report back through FutureCallback,
 * and like results are written into CardListAdapter items. One shared waiting dialog lives in a
 * static field, so its show and dismiss calls must be paired.
 */
package com.torbeto.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.torbeto.R;
import com.torbeto.business.CardListAdapter;
import com.torbeto.controller.MainHandler;
import com.torbeto.ui.LoginActivity;
import com.torbeto.ui.SingleFragmentActivity;
import com.koushikdutta.async.future.FutureCallback;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Minutes;
import org.json.JSONObject;

/**
 * All members are static; the only state is the fields for the version code, the shared waiting
 * dialog, the session lock, the status-bar height cache and the like-in-progress flag.
 */
public class CommonHelper {
    /**
     * Asks for confirmation, and only the positive button logs out. Clearing the session,
     * launching LoginActivity and finishing the caller all run on a new thread, and any exception
     * there is swallowed, so a failed logout gives no message.
     */
    public static void logout(final Context c) {
        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        builder.setMessage("确认退出吗？");
        builder.setTitle("提示");
        builder.setPositiveButton("确认", new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new Thread() {
                    public void run() {
                        try {
                            logoutNoAskAndGo(c);
                            Intent intent = new Intent(c, LoginActivity.class);
                            c.startActivity(intent);
                            // Only an Activity can be finished; with any other Context the login
                            // screen is started and the caller is left as it is.
                            if(c instanceof Activity){
                                ((Activity) c).finish();
                            }
                        } catch (Exception e) {
                        }
                    }
                }.start();

            }
        });
        builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Clears the stored credentials and session without asking and without navigating. Empty
     * strings are written instead of removing keys, so getSid returns "" (which isLogin treats as
     * logged out) and getSessionTime returns -1. apply() writes to disk asynchronously, but reads
     * through the same SharedPreferences see the new values at once. The "sessionkey" entry read
     * by getKey is not reset here.
     */
    public static void logoutNoAskAndGo(Context c){
        SharedPreferences sp = c.getSharedPreferences("sSessionID", Context.MODE_PRIVATE);
        sp.getString("sSessionID", null);
        SharedPreferences.Editor editor = sp.edit();

        editor.putString("username", "");
        editor.putString("password", "");
        editor.putString("ukey", "");
        editor.putString("sSessionID","");
        editor.putLong("sessiontime", -1);
        editor.apply();
    }

    /**
     * True only when a session id is stored and non-empty; null (never logged in) and "" (after
     * logout) both give false.
     */
    public static boolean isLogin(Context c) {
        return !(getSid(c) == null || getSid(c).equals(""));
    }

    /**
     * Fixed number reported by getVersionCode and compared with the server's version; it is not
     * read from the package, so it changes only when this literal changes.
     */
    private static int versionCode = 18;
    /**
     * The single dialog behind showDefWaitingWindow and dismissDefWaitingWindow; null means none
     * is open.
     */
    private static ProgressDialog myPg = null;
    /**
     * Monitor the session getters hold while they read the preferences file.
     */
    private static Object lckSessionInfo = new Object();

    /**
     * Asks the server for the latest version. The reply must carry errtype, msg when errtype is
     * not "ok", and ret.android with version, apkurl and updateTip. A network error always shows a
     * toast, while the up-to-date toast appears only when showInfo is true, so a silent background
     * check can pass false.
     */
    public static void CheckNewVersion(final Context c, final boolean showInfo) {
        APICaller.postWithSign(c, "/api/version", "{}", new FutureCallback<JSONObject>() {
            @Override
            public void onCompleted(Exception e, JSONObject result) {
                if (e != null) {
                    Toast.makeText(c, "无法获取软件升级信息，无网络或网络不稳定", Toast.LENGTH_SHORT).show();
                } else {
                    try{
                        // A missing field or a wrong type throws inside this try and is only
                        // printed, so a malformed reply shows nothing to the user.
                        if (!((String) result.get("errtype")).equals("ok")) {
                            Toast.makeText(c, (String) result.get("msg"), Toast.LENGTH_LONG).show();
                        } else {
                            JSONObject androidinfo = (JSONObject) ((JSONObject) result.get("ret")).get("android");
                            // The string compare is a shortcut and the numeric compare below
                            // decides. Example with local 18: server "19" offers the update,
                            // server "17" only gives the up-to-date toast, and a non-numeric
                            // version throws NumberFormatException into the catch.
                            if (!((String) androidinfo.get("version")).equals(Integer.toString(getVersionCode(c)))) {
                                String newVer = (String) androidinfo.get("version");
                                int newVerCode = Integer.parseInt(newVer);
                                if (newVerCode > getVersionCode(c)) {
                                    // The download URL is kept in a static field and read again
                                    // when the positive button is pressed.
                                    MainHandler.Apk_Url = (String) androidinfo.get("apkurl");

                                    AlertDialog.Builder builder = new AlertDialog.Builder(c);
                                    builder.setMessage((String) androidinfo.get("updateTip"));
                                    builder.setTitle("边做边学有新版本");
                                    //最好禁用返回按钮
                                    builder.setCancelable(false);
                                    builder.setPositiveButton("确认", new android.content.DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                                    intent.setData(Uri.parse(MainHandler.Apk_Url));
                                                    c.startActivity(intent);
                                                }
                                            }
                                    );
                                    // Cancel only closes the dialog; the update is offered again
                                    // on the next check.
                                    builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                }
                                            }
                                    );
                                    builder.create().show();
                                } else {
                                    if (showInfo) Toast.makeText(c, "您正在使用最新版本", Toast.LENGTH_LONG).show();
                                }
                            } else {
                                if (showInfo) Toast.makeText(c, "您正在使用最新版本", Toast.LENGTH_LONG).show();
                            }
                        }
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Truncates instead of rounding, and anything under 1024 bytes, including 0 or a negative
     * size, reports "1 KB". Example: 1,572,864 bytes is under 1 GiB, so 1,572,864 / 1,048,576 = 1
     * and the result is "1 MB".
     */
    public static String toHumanSize(long size) {
        return size < 1024 ? "1 KB" :
                (size < 1024 * 1024 ? size / 1024 + " KB" :
                        (size < 1024 * 1024 * 1024 ? size / (1024 * 1024) + " MB" :
                                size / (1024 * 1024 * 1024) + " GB"));
    }

    /**
     * Reads versionName from the package manager; returns "" when the name is null or empty or
     * when the lookup throws.
     */
    public static String getVersionName(Context context) {
        String versionName = "";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
            if (versionName == null || versionName.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
        }
        return versionName;
    }

    /**
     * Ignores the context and returns the versionCode field, the same value CheckNewVersion
     * compares and shareCommit puts into the share URL.
     */
    public static int getVersionCode(Context context) {
        return versionCode;
    }

    /**
     * Shows a new, independent progress dialog each call; the caller owns it and must dismiss it.
     */
    public static ProgressDialog showWaitingWindow(Context context, String waitFor) {
        ProgressDialog pd = ProgressDialog.show(context, "边做边学", waitFor);
        return pd;
    }

    /**
     * The first call shows the shared dialog; later calls only change its message, so a call from
     * a second context updates the dialog already open instead of showing one there.
     */
    public static void showDefWaitingWindow(Context context, String waitFor) {
        if( myPg == null ) {
            myPg = ProgressDialog.show(context, "边做边学", waitFor);
        }else{
            myPg.setMessage(waitFor);
        }
    }

    /**
     * When no dialog is open this only resets the field to null, so extra calls have no effect.
     */
    public static void dismissDefWaitingWindow() {
        if (myPg != null)
            myPg.dismiss();
        myPg = null;
    }

    /**
     * Opens the head-image picker with the default back label.
     */
    public static void OpenSelectHeadImage(Context c) {
        OpenSelectHeadImage(c,"返回");
    }

    public static void OpenSelectHeadImage(Context c,String parentName) {
        Intent i = new Intent(c, SingleFragmentActivity.class);
        i.putExtra("fragment", "SelectHeadImageFragment");
        i.putExtra("title", "设置头像");
        i.putExtra("parent", parentName);
        c.startActivity(i);
    }

    public static void showCommitDetail(Context context, String commit_id, boolean isTaskId) {
        Intent i = new Intent(context, SingleFragmentActivity.class);
        i.putExtra("fragment", "CommitContentFragment");
        // The same id goes under "task_id" or "commit_id", depending on isTaskId.
        if (isTaskId) i.putExtra("task_id", commit_id);
        else i.putExtra("commit_id", commit_id);
        i.putExtra("title", "文章详情");
        context.startActivity(i);
    }

    /**
     * Opens the bundled asset page on the given tab. The caller's Bundle is changed in place by
     * adding a "tab" key; null is replaced by a new Bundle.
     */
    public static void openWebTab(Context c,String tab,Bundle b){
        if(b == null){
            b = new Bundle();
        }
        b.putString("tab",tab);
        openWebViewActivity(c, "file:///android_asset/webv2/index.html",b);
    }

    public static void openHotSubjects(final Context c){
        StringCache.Get(c, "discover_subject_url");
        Bundle b = new Bundle();
        b.putString("finish_direct","1");
        openWebTab(c, "hot-subjects", b);
    }

    /**
     * Both shorter overloads run without FLAG_ACTIVITY_NEW_TASK, so they need an Activity context.
     */
    public static void openWebViewActivity(Context c, String url) {
        openWebViewActivity(c, url, new Bundle(), false);
    }

    public static void openWebViewActivity(Context c, String url, Bundle arguments) {
        openWebViewActivity(c, url, arguments, false);
    }

    /**
     * All extras in arguments are copied after "fragment" and "url", so a Bundle holding either
     * key overrides them. needNewTask adds FLAG_ACTIVITY_NEW_TASK, which Android requires when c
     * is not an Activity.
     */
    public static void openWebViewActivity(Context c, String url, Bundle arguments, boolean needNewTask) {
        Intent i = new Intent(c, SingleFragmentActivity.class);
        i.putExtra("fragment", "WebviewFragment");
        i.putExtra("url", url);
        if(arguments !=null ){
            i.putExtras(arguments);
        }
        if (needNewTask) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        c.startActivity(i);
    }

    /**
     * Same screen as openResetPasswordActivity, but without the resetPassword extra.
     */
    public static void openVerifyPhoneNumberActivity(Context c,String parentName) {
        Intent i = new Intent(c, SingleFragmentActivity.class);
        i.putExtra("fragment", "VerifyPhoneNumberFragment");
        i.putExtra("title", "验 证 手 机 号 码");
        i.putExtra("parent", parentName);
        c.startActivity(i);
    }

    /**
     * Not cancelable, so back cannot close it; only the button does, and its click does nothing
     * else.
     */
    public static void showMessageBox(Context c, String message) {
        Dialog dlg = new AlertDialog.Builder(c)
                .setMessage(message).setCancelable(false)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                }).create();
        dlg.show();
    }

    /**
     * Takes an Activity, so no new-task flag is needed; resetPassword is passed as the int 1.
     */
    public static void openResetPasswordActivity(Activity c,String parent) {
        Intent i = new Intent(c, SingleFragmentActivity.class);
        i.putExtra("fragment", "VerifyPhoneNumberFragment");
        i.putExtra("title", "重 设 密 码");
        i.putExtra("parent", parent);
        i.putExtra("resetPassword", 1);
        c.startActivity(i);
    }

    /**
     * Returns -1 when no session time is stored, the same value logout writes.
     */
    public static long getSessionTime(Context c) {
        synchronized (lckSessionInfo) {
            SharedPreferences sp = c.getSharedPreferences("sSessionID", Context.MODE_PRIVATE);
            return sp.getLong("sessiontime", -1);
        }
    }

    /**
     * Returns null when nothing is stored; any Throwable, such as one from a null context, is
     * reported to the statistics SDK and also yields null, which isLogin reads as logged out.
     */
    public static String getSid(Context c) {
        try {
            synchronized (lckSessionInfo) {
                SharedPreferences sp = c.getSharedPreferences("sSessionID", Context.MODE_PRIVATE);
                return sp.getString("sSessionID", null);
            }
        } catch (Throwable t) {
            MiStatInterface.recordException(t);
            return null;
        }
    }

    /**
     * Returns null when the key was never stored.
     */
    public static String getKey(Context c) {
        synchronized (lckSessionInfo) {
            SharedPreferences sp = c.getSharedPreferences("sSessionID", Context.MODE_PRIVATE);
            return sp.getString("sessionkey", null);
        }
    }

    /**
     * Defaults to "" rather than null, unlike getSid and getKey.
     */
    public static String getUkey(Context context) {
        synchronized (lckSessionInfo) {
            SharedPreferences sp = context.getSharedPreferences("sSessionID", Context.MODE_PRIVATE);
            return sp.getString("ukey", "");
        }
    }

    /**
     * Cache for getStatusBarHeight; -1 means not yet resolved.
     */
    private static int statusBarHeight = -1;
    /**
     * Finds the internal status_bar_height resource id by reflection on
     * com.android.internal.R$dimen, converts it to pixels and caches the result. If reflection
     * fails the cache stays -1, -1 is returned, and the next call tries again.
     */
    public static int getStatusBarHeight(Context cc){
        if(CommonHelper.statusBarHeight != -1){
            return CommonHelper.statusBarHeight;
        }else{
            try {
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object obj = c.newInstance();
                Field field = c.getField("status_bar_height");
                int x = Integer.parseInt(field.get(obj).toString());
                CommonHelper.statusBarHeight =  cc.getResources().getDimensionPixelSize(x);
            } catch (Exception e1)
            {
                e1.printStackTrace();
            }
            return CommonHelper.statusBarHeight;
        }
    }

    /**
     * Parses an ISO-8601 string into a DateTime in a fixed UTC+8 zone; a string with its own
     * offset is converted into that zone, and one without is read as UTC+8. The overload compares
     * instants, so the zone only affects the absolute stamp.
     */
    public static String getHumanTime(String offsetTime) {
        DateTimeZone timeZone = DateTimeZone.forOffsetHours(8);
        DateTime dateTime = new DateTime(offsetTime, timeZone);
        return getHumanTime(dateTime);
    }

    /**
     * Relative label for the time compared with now. Example with now at 12:00: 11:58 gives "刚刚",
     * 11:13 gives "47 分钟前", 03:00 gives "9 小时前", three days earlier gives "3 天前", and six days
     * earlier or 12:05 gives the absolute stamp.
     */
    public static String getHumanTime(DateTime time) {
        DateTime now = DateTime.now();

        // The outer window runs from five days ago to two minutes ahead; anything outside it
        // falls through to an absolute "yyyy/MM/dd HH:mm" stamp.
        if (!time.isAfter(now.plusMinutes(2)) && !time.isBefore(now.minusDays(5))) {
            // Also catches times up to two minutes in the future, so a small clock difference
            // reads as just now.
            if (time.isAfter(now.minusMinutes(3))) {
                return "刚刚";
            } else if (time.isAfter(now.minusHours(1))) {
                // Whole minutes, truncated; values here run from 3 to 59.
                Minutes minutes = Minutes.minutesBetween(time, now);
                return Integer.toString(minutes.getMinutes()) + " 分钟前";
            } else if (time.isAfter(now.minusDays(1))) {
                // Hours here run from 1 to 23.
                Hours hours = Hours.hoursBetween(time, now);
                return Integer.toString(hours.getHours()) + " 小时前";
            } else if (time.isAfter(now.minusDays(5))) {
                // Days here run from 1 to 4.
                Days days = Days.daysBetween(time, now);
                return Integer.toString(days.getDays()) + " 天前";
            } else {
                // Reached only when time is exactly five days before now, which passes the outer
                // check but not the strict isAfter above.
                return time.toString("yyyy/MM/dd HH:mm");
            }
        } else {
            return time.toString("yyyy/MM/dd HH:mm");
        }
    }


    /**
     * The object id always goes under "commit_id"; only the "parent" label depends on objType,
     * with "commit" getting its own label and every other type the generic back label.
     */
    public static void showCommentsActivity(Context c, String objId, String objType) {
        Intent intent = new Intent(c, SingleFragmentActivity.class);
        intent.putExtra("fragment", "CommentsFragment");
        intent.putExtra("title", "评 论");
        intent.putExtra("commit_id", objId);
        intent.putExtra("obj_type", objType);
        intent.putExtra("parent", "commit".equals(objType) ? "作品":"返回");
        c.startActivity(intent);
    }

    /**
     * Opens the share sheet, and every Throwable during setup or showing is swallowed, so failure
     * is silent. A platform of null, "" or the string "null" leaves it unset, so the user picks
     * one. Only a completed share posts a record to /api/share/callback; errors are reported to
     * the statistics SDK and a cancel does nothing.
     */
    public static void shareAnything(final Context c,final String url, final String title, String introInput, final String imgUrl, String platform) {
        try {
            if (introInput == null || introInput.equals("")) introInput = "点击查看";
            // Intros longer than 30 characters keep the first 30 plus "…".
            final String intro = introInput.length() > 30 ? introInput.substring(0, 30) + "…" : introInput;
            ShareSDK.initSDK(c);
            OnekeyShare oks = new OnekeyShare();
            //关闭sso授权
            oks.disableSSOWhenAuthorize();
            oks.addHiddenPlatform("Renren");

            if (platform != null && !platform.equals("") && !platform.equals("null")) {
                oks.setPlatform(platform);
            }

            // title标题
            oks.setTitle(title);
            // titleUrl是标题的网络链接
            oks.setTitleUrl(url);
            // text是分享文本
            oks.setText(intro);
            oks.setUrl(url);
            // site是分享此内容的网站名称
            oks.setSite("边做边学");
            // siteUrl是分享此内容的网站地址
            oks.setSiteUrl(url);
            // A fixed default image is used only when imgUrl is null; an empty string is passed
            // through as it is.
            oks.setImageUrl(imgUrl!=null?imgUrl:"https://www.learnapp.example/static_cdn/images/share.jpg");
            oks.setCallback(new PlatformActionListener() {
                @Override
                public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                    // Here platform is the callback's Platform object, which shadows the method's
                    // String parameter.
                    MiStatInterface.recordCountEvent("share", platform.getName());
                    try {
                        JSONObject p = new JSONObject();
                        p.put("url", url);
                        p.put("imgurl", imgUrl);
                        p.put("title", title);
                        p.put("intro", intro);
                        p.put("platform", platform.getName());
                        // The user key and session id are read when the share completes. A null
                        // imgUrl or sid leaves that key out of the payload, since JSONObject.put
                        // with null removes the mapping.
                        p.put("ukey", CommonHelper.getUkey(c));
                        p.put("sid", CommonHelper.getSid(c));
                        p.put("time", DateTime.now().toString());
                        p.put("fix_exception", 1);

                        // Only transport errors are recorded; the reply body is not inspected.
                        APICaller.postWithSign(c, "/api/share/callback", p.toString(), new FutureCallback<JSONObject>() {
                            @Override
                            public void onCompleted(Exception e, JSONObject jsonObject) {
                                if (e != null) {
                                    MiStatInterface.recordException(e);
                                }
                            }
                        });
                    } catch (Throwable t) {
                        MiStatInterface.recordException(t);
                    }
                }

                @Override
                public void onError(Platform platform, int i, Throwable throwable) {
                    MiStatInterface.recordException(throwable);
                }

                @Override
                public void onCancel(Platform platform, int i) {

                }
            });
            // 启动分享GUI
            oks.show(c);
        } catch (Throwable e) {
        }
    }

    /**
     * Builds the public page URL from the commit id plus share_from and app_ver query values; id
     * "abc" with version code 18 ends in "/commit/abc?share_from=app_android&app_ver=18".
     * commit_content becomes the intro, so it is cut to 30 characters.
     */
    public static void shareCommit(Context c, String commit_id, String commit_title, String commit_content, String imgUrl){
        String url = "http://web.learnapp.example/commit/" + commit_id + "?share_from=app_android&app_ver=" + CommonHelper.getVersionCode(c);
        shareAnything(c, url, commit_title, commit_content, imgUrl,null);
    }

    /**
     * Set while a like request is in flight; like() ignores calls until the response handler
     * clears it.
     */
    private static boolean isLiking = false;

    /**
     * Sets or removes a like on obj_id via /{obj_type}/like/{obj_id}, with /remove appended when
     * like is false, e.g. "/commit/like/42/remove". Calls made while another is pending are
     * dropped without calling back. A null id, type or callback skips the request, but the
     * statistics event is still recorded first.
     */
    public static void like(final Context c, final String obj_id,
                            final String obj_type, final boolean like, final FutureCallback<Integer> callback) {
        if (isLiking) return;
        MiStatInterface.recordCountEvent(like ? "Like" : "LikeRemove", obj_type);
        if (obj_id != null && obj_type != null && callback != null) {
            isLiking = true;
            APICaller.postWithSign(c, "/" + obj_type + "/like/" + obj_id + (!like ? "/remove" : ""), "{}", new FutureCallback<JSONObject>() {
                @Override
                public void onCompleted(Exception e, final JSONObject jsonObject) {
                    try {
                        // Success needs no error, a body and errtype "ok"; ret.count is the new
                        // like total.
                        if (e == null && jsonObject != null && jsonObject.getString("errtype").equals("ok")) {
                            Toast.makeText(c, like ? "您赞了这篇作品" : "您取消了自己的赞", Toast.LENGTH_SHORT).show();
                            // Only commits have list items to patch; for other types only the
                            // callback receives the new count.
                            if(obj_type.equals("commit")){
                                CardListAdapter.UpdateItem(new CardListAdapter.UpdateCondition() {
                                    @Override
                                    public boolean isThis(String type, JSONObject obj) {
                                        try{
                                            // "c" marks commit cards; a matching item is updated
                                            // in place and true is returned.
                                            if(type.equals("c")){
                                                if(obj.getString("commit_id").equals(obj_id)){
                                                    obj.put("count_like", jsonObject.getJSONObject("ret").getInt("count"));
                                                    obj.put("i_liked", like);
                                                    return true;
                                                }
                                            }
                                            return false;
                                        }catch(Throwable e){
                                            return false;
                                        }
                                    }
                                });
                            }
                            // Any exception in this handler, such as a missing ret.count, is
                            // swallowed; the callback may then not run at all, though the flag is
                            // still cleared in finally.
                            callback.onCompleted(null, jsonObject.getJSONObject("ret").getInt("count"));
                        } else {
                            if(jsonObject!=null){
                                Toast.makeText(c, jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
                            }else{
                                Toast.makeText(c, "获取数据失败，请检查网络连接", Toast.LENGTH_LONG).show();
                            }
                            // On failure the callback gets the transport error, or null when the
                            // server answered with a non-ok errtype.
                            callback.onCompleted(e, null);
                        }
                    } catch (Throwable e2) {
                    } finally {
                        isLiking = false;
                    }
                }
            });
        }

    }

    /**
     * Writes new_count as count_comment into every commit card whose commit_id equals obj_id;
     * other types change nothing. JSON errors inside the match are swallowed and the item counts
     * as not matching.
     */
    public static void UpdateCommentsCountOfAllAdapters(final String obj_id, final String obj_type, final int new_count){
        if (obj_type.equals("commit")) {
            CardListAdapter.UpdateItem(new CardListAdapter.UpdateCondition() {
                @Override
                public boolean isThis(String type, JSONObject obj) {
                    try {
                        if (type.equals("c")) {
                            if (obj.getString("commit_id").equals(obj_id)) {
                                obj.put("count_comment", new_count);
                                return true;
                            }
                        }
                    } catch (Throwable e) {
                    }
                    return false;
                }
            });
        }
    }


    /**
     * One menu row: its label, and the listener run after the popup is dismissed.
     */
    public static class PopupMenuItem{
        public String text;
        public View.OnClickListener clickListener;
        public PopupMenuItem(String text, View.OnClickListener clickListener){
            this.text = text;
            this.clickListener = clickListener;
        }
    }

    /**
     * Builds and shows a centered full-screen popup with one row per item, dividers between rows,
     * and an optional title bar with an icon. The row container is 85% of the screen width, e.g.
     * 918 px on a 1080 px screen. A tap outside the rows, or the back or menu key, dismisses it.
     */
    public static void OpenPopupMenu(View parent, final List<PopupMenuItem> items,final CharSequence title,Drawable img) {

        LinearLayout rootView = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.popup_dynamic_menu, null);

        DisplayMetrics dm = parent.getContext().getResources().getDisplayMetrics();
        int w_screen = dm.widthPixels;

        // Full-screen and focusable so the root view receives taps outside the menu as well as key
        // events.
        final PopupWindow mPopupWindow = new PopupWindow(rootView,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setAnimationStyle(android.R.style.Animation);
        mPopupWindow.update();
        mPopupWindow.setTouchable(true);
        mPopupWindow.setFocusable(true);

        LinearLayout container = (LinearLayout) rootView.findViewById(R.id.dynamic_menu_container);
        ViewGroup.LayoutParams params = container.getLayoutParams();
        params.width = (int)(w_screen * 0.85);
        container.setLayoutParams(params);

        int padding = 0;
        for(int i=0;i<items.size();i++){
            // With a title, a divider is added before the first row to separate it from the title
            // bar.
            if(i == 0 && title != null){
                // show split_wnd
                container.addView(getSplitedView(parent.getContext()));
            }

            TextView menuView = new TextView(parent.getContext());
            menuView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            menuView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            menuView.setBackgroundColor(Color.WHITE);
            menuView.setSingleLine(true);
            menuView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            // Padding is computed once, from the first row's text size: 16 dp at density 2.0 is 32
            // px, giving 25 px. The 13 dp fallback applies only if that comes out as 0.
            if (padding == 0) {
                padding = (int)(menuView.getTextSize() * 0.8);
            }
            if (padding == 0) {
                padding = dip2px(parent.getContext(), 13);
            }
            menuView.setText(items.get(i).text);

            // Copied into a final local so each click listener calls the item at its own index.
            final int j=i;
            FrameLayout itemWrapper = new FrameLayout(container.getContext());

            itemWrapper.addView(menuView);
            FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            titleParams.setMargins(padding * 2, padding, padding, padding);
            menuView.setLayoutParams(titleParams);
            menuView.setBackgroundColor(Color.TRANSPARENT);

            container.addView(itemWrapper);

            itemWrapper.setClickable(true);
            itemWrapper.setFocusable(true);
            itemWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup is dismissed before the item's listener runs; the listener
                    // receives the row wrapper as its view.
                    mPopupWindow.dismiss();
                    items.get(j).clickListener.onClick(v);
                }
            });
            // Gives each row the theme's selectable-item background for touch feedback; the
            // TypedArray is recycled right after use.
            int[] attrs = new int[] { R.attr.selectableItemBackground };
            final TypedArray typedArray = parent.getContext().obtainStyledAttributes(attrs);
            final int backgroundResource = typedArray.getResourceId(0, 0);
            itemWrapper.setBackgroundResource(backgroundResource);
            typedArray.recycle();

            // Dividers go between rows only, never after the last one.
            if(i!=items.size()-1){
                // show split_wnd
                container.addView(getSplitedView(parent.getContext()));
            }
        }

        RelativeLayout titlebar = (RelativeLayout) rootView.findViewById(R.id.dynamic_menu_titlebar);
        if( title != null ){
            titlebar.setVisibility(View.VISIBLE);
            TextView titleView = (TextView) rootView.findViewById(R.id.list_attachment_view_text_filename);

            titleView.setText(title);
            // Without an image the thumbnail is hidden and the title takes the left margin; with
            // one, the image takes it. With an empty item list padding is still 0, so no margin is
            // added.
            if(img == null){
                rootView.findViewById(R.id.list_attachment_view_image_thumbnail).setVisibility(View.GONE);

                RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams)titleView.getLayoutParams();
                titleParams.setMargins(padding * 2, 0, 0, 0);
                titleView.setLayoutParams(titleParams);
            }else{
                ImageView imgView = (ImageView)rootView.findViewById(R.id.list_attachment_view_image_thumbnail);
                imgView.setImageDrawable(img);
                RelativeLayout.LayoutParams titleParams = (RelativeLayout.LayoutParams)imgView.getLayoutParams();
                titleParams.setMargins(padding * 2, 0, 0, 0);
                imgView.setLayoutParams(titleParams);
            }
        }else{
            titlebar.setVisibility(View.GONE);
        }
        // Taps that reach the root view, outside the clickable rows, close the popup.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
            }
        });
        // Focusable in touch mode so the key listener below receives back and menu presses.
        rootView.setFocusableInTouchMode(true);
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (((keyCode == KeyEvent.KEYCODE_MENU))
                        && mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();//这里写明模拟menu的PopupWindow退出就行
                    return true; //不往下传递事件
                } else if (keyCode == KeyEvent.KEYCODE_BACK
                        && mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                    return true;
                }
                return false;  //默认返回 false
            }
        });
        mPopupWindow.showAtLocation(parent,Gravity.CENTER, 0, 0);
    }




    /**
     * A full-width, 1-pixel light gray divider.
     */
    private static View getSplitedView(Context c){
        View splitedView = new View(c);

        splitedView.setBackgroundColor(Color.LTGRAY);
        ViewGroup.LayoutParams p =
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 1
                );
        splitedView.setLayoutParams(p);
        return splitedView;
    }

    /**
     * Converts dp to px, rounding to nearest: 13 dp at density 1.5 gives 19.5 + 0.5 = 20 px.
     */
    public static int dip2px(Context context, float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    public static void showHomePageForUser(Context context, String ukey) {
        Intent intent = new Intent(context, SingleFragmentActivity.class);
        intent.putExtra("fragment", "UserHomepageFragment");
        intent.putExtra("ukey", ukey);
        context.startActivity(intent);
    }

    public static void showCommitsForTask(Context context, String task_id) {
        Intent intent = new Intent(context, SingleFragmentActivity.class);
        intent.putExtra("fragment", "CardListFragment");
        intent.putExtra("card_type", "commit_of_tasks");
        intent.putExtra("task_id", task_id);
        intent.putExtra("title", "相关作品");
        context.startActivity(intent);
    }
    public static void showTasksForSubject(Context context, String subject_id) {
        Intent intent = new Intent(context, SingleFragmentActivity.class);
        intent.putExtra("fragment", "CardListFragment");
        intent.putExtra("card_type", "tasks_of_subject");
        intent.putExtra("subject_id", subject_id);
        intent.putExtra("title", "相关任务");
        context.startActivity(intent);
    }

    public static void showTaskDetail(Context context, String task_id) {
        Intent intent = new Intent(context, SingleFragmentActivity.class);
        intent.putExtra("fragment", "TaskDetailFragment");
        intent.putExtra("task_id", task_id);
        intent.putExtra("title", "任务详情");
        context.startActivity(intent);
    }

    public static void showSubjectDetail(Context context, String subject_id) {
        Intent intent = new Intent(context, SingleFragmentActivity.class);
        intent.putExtra("fragment", "SubjectDetailFragment");
        intent.putExtra("subject_id", subject_id);
        intent.putExtra("title", "课程详情");
        context.startActivity(intent);
    }

    public static void showVideoPlay(Context context, String url) {
        Intent intent = new Intent(context, SingleFragmentActivity.class);
        intent.putExtra("fragment", "VideoPlayFragment");
        intent.putExtra("url", url);
        intent.putExtra("title", "视频播放");
        context.startActivity(intent);
    }

    /**
     * Receives the yes or no answer from showAskDialog.
     */
    public interface onAskCallback{
        public void onYes();
        public void onNo();
    }

    public static void showAskDialog(Context context,String msg,final onAskCallback callback){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg);
        builder.setTitle("边做边学");
        builder.setPositiveButton("是", new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onYes();
            }
        });
        builder.setNegativeButton("否", new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onNo();
            }
        });
        // Not cancelable, so back or an outside touch cannot close the dialog without one of the
        // callbacks running.
        builder.setCancelable(false);
        builder.create().show();
    }

    public static void showEditCommitActivity(Context context, String task_id, String task_title) {
        Intent intent = new Intent(context, SingleFragmentActivity.class);
        intent.putExtra("task_id", task_id);
        intent.putExtra("title", "作品编辑");
        intent.putExtra("task_title", task_title);
        intent.putExtra("fragment", "WorksPublicFragment");
        context.startActivity(intent);
    }
    /**
     * Asks for a rating. The positive choice opens this package's store page through a market: URI
     * with FLAG_ACTIVITY_NEW_TASK; the negative one opens a second dialog for written feedback,
     * which is recorded only as a statistics event and not sent to the API.
     */
    public static void showRank(final Context c){

        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        builder.setMessage("边做边学好用吗？我们需要你的反馈做得更好哦。");
        builder.setTitle("边做边学");

        builder.setPositiveButton("不错，给个好评", new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(c, "在应用市场给边做边学一个好评吧！", Toast.LENGTH_LONG).show();
                MiStatInterface.recordCountEvent("rank", "good");
                try {
                    Uri uri = Uri.parse("market://details?id=" + c.getPackageName());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    c.startActivity(intent);
                } catch (Throwable t) {
                    MiStatInterface.recordException(t);
                }
            }
        });

        builder.setNegativeButton("还不够好用", new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                final EditText inputServer = new EditText(c);
                inputServer.setText("我觉得…");
                inputServer.setFocusable(true);
                AlertDialog.Builder builder = new AlertDialog.Builder(c);
                // Cancel has a null listener, so it only closes the dialog and records nothing.
                builder.setTitle("给点建议吧：").setView(inputServer) .setNegativeButton("取消", null);
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            String input = inputServer.getText().toString();
                            // The text is recorded as it is, including the prefilled words if the
                            // user left them unchanged.
                            MiStatInterface.recordStringPropertyEvent("rank", "advice", input);
                            MiStatInterface.recordCountEvent("rank", "not_good");
                            Toast.makeText(c, "谢谢评价，我们会做得更好！", Toast.LENGTH_LONG).show();
                        } catch (Throwable t) {
                            MiStatInterface.recordException(t);
                        } finally {
                            // Also closes the shared waiting dialog if one is open.
                            CommonHelper.dismissDefWaitingWindow();
                        }
                    }
                });
                builder.show();
                // Focus is requested 600 ms after showing, once the dialog's window is up; any
                // failure is ignored.
                inputServer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            inputServer.requestFocus();
                            inputServer.requestFocusFromTouch();
                        }catch(Throwable t){

                        }
                    }
                },600);

            }
        });
        // Not cancelable, so the user has to pick one of the two answers.
        builder.setCancelable(false);
        builder.create().show();

    }


}
