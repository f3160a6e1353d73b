/*
 * Collects a username and password, signs in through APICaller, then opens the main tab screen. In
 * onCreate it resets the current user. If a username was saved in the "sSessionID" preferences, it
 * fills both fields from there and logs in at once. A successful login starts a client config
 * fetch into StringCache, stores the session data and credentials in those preferences, rebuilds
 * the current user and hands off to MainTabActivity. login(String,String) only fills the fields;
 * the actual sign-in waits for the next onResume.
 */
package com.torbeto.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.torbeto.R;
import com.torbeto.business.User;
import com.torbeto.business.models.LoginResponse;
import com.torbeto.controller.MainHandler;
import com.torbeto.util.APICaller;
import com.torbeto.util.BZBXApplication;
import com.torbeto.util.CommonHelper;
import com.torbeto.util.StringCache;
import com.koushikdutta.async.future.FutureCallback;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class LoginActivity extends Activity {

    private EditText username;
    private EditText password;
    private String usernameValue;
    private String passwordValue;
    private View btn_register;
    private View btn_login;
    private ProgressDialog pd;
    /**
     * Set in onCreate to the most recently created LoginActivity and never cleared in this class.
     */
    public static LoginActivity instance;
    /**
     * Set by login(String,String) and read once in onResume, which clears it before signing in so
     * the deferred login runs a single time.
     */
    private boolean loginOnResume = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        instance = this;

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);

        // Hide the hint while the field has focus and restore it afterwards
        username = (EditText) findViewById(R.id.inputbox_username);
        username.setText("");
        username.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                EditText _v = ((EditText) v);
                if (!hasFocus) {
                    // Restores the hint that was saved in the tag when the field gained focus, so
                    // the field must have had focus before losing it.
                    _v.setHint(_v.getTag().toString());
                } else {
                    // The current hint is stored in the view tag so that it can be put back on
                    // blur.
                    String hint = _v.getHint().toString();
                    _v.setTag(hint);
                    _v.setHint("");
                }
            }
        });

        password = (EditText) findViewById(R.id.inputbox_pwd);
        password.setText("");
        // Same hint hiding and restoring as the username field.
        password.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                EditText _v = ((EditText) v);
                if (!hasFocus) {
                    _v.setHint(_v.getTag().toString());
                } else {
                    String hint = _v.getHint().toString();
                    _v.setTag(hint);
                    _v.setHint("");
                }
            }
        });

        btn_login = (ImageButton) findViewById(R.id.button_login);
        btn_login.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                login();
            }
        });
        btn_register = findViewById(R.id.button_register);
        btn_register.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The register screen is a SingleFragmentActivity; the extras choose its fragment,
                // title and parent label.
                Intent intent = new Intent(LoginActivity.this, SingleFragmentActivity.class);
                intent.putExtra("fragment", "RegisterFragment");
                intent.putExtra("title", "注 册");
                intent.putExtra("parent", "登录");
                startActivity(intent);
            }
        });

        findViewById(R.id.login_resetpassword).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonHelper.openResetPasswordActivity(LoginActivity.this, "登录");
            }
        });

        // The shared current user starts as a blank User before any saved login runs.
        MainHandler.current_user = new User();

        // This is the same preferences file the success handler writes. A missing or empty
        // username skips auto-login, so the user must type credentials.
        SharedPreferences preferences = getSharedPreferences("sSessionID", MODE_PRIVATE);
        String username_store = preferences.getString("username", null);

        if (username_store != null && !username_store.equals("")) {
            this.username.setText(username_store);
            this.password.setText(preferences.getString("password", ""));
            // Auto-login runs during onCreate, so the progress dialog appears as soon as the
            // screen opens.
            login();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page statistics start here and end in onPause.
        MiStatInterface.recordPageStart(this, "登录");
        if (loginOnResume) {
            loginOnResume = false;
            login();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MiStatInterface.recordPageEnd();
    }

    /**
     * Starts MainTabActivity and forwards an int "tab" extra only when this activity's own intent
     * carries one. If the intent also has "shouldLoadURL", it finishes first and then opens that
     * URL in a web view activity, so both screens are launched. needFinish keeps finish from being
     * called twice.
     */
    private void openMainScreen() {
        Intent intent = new Intent(this, MainTabActivity.class);
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("tab")) {
            intent.putExtra("tab", getIntent().getIntExtra("tab", 0));
        }
        startActivity(intent);
        Intent ii = getIntent();
        boolean needFinish = true;
        if (ii != null) {
            Bundle extras = ii.getExtras();
            if (extras != null && extras.containsKey("shouldLoadURL")) {
                needFinish = false;
                finish();
                String shouldLoadURL = extras.getString("shouldLoadURL");
                CommonHelper.openWebViewActivity(this, shouldLoadURL);
            }
        }
        if (needFinish) {
            finish();
        }
    }

    /**
     * Only sets the field texts and the flag. The sign-in itself happens on the next onResume. Any
     * throwable is logged through the application instead of being thrown.
     */
    public void login(String _username, String _password) {
        try {
            username.setText(_username);
            password.setText(_password);
            loginOnResume = true;
        } catch (Throwable t) {
            ((BZBXApplication)getApplication()).logThrowable("LoginActivity.login", t);
        }
    }

    public void login() {
        // Hides the soft keyboard before the progress dialog covers the screen.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
        usernameValue = this.username.getText().toString();
        passwordValue = this.password.getText().toString();
        // The dialog is kept in pd so that the success and failure callbacks can both dismiss it.
        pd = ProgressDialog.show(LoginActivity.this, "登录", "正在登录中…");
        APICaller.login(this, usernameValue, passwordValue, new APICaller.OnAPIResultCallback<LoginResponse>() {
            @Override
            public void onSuccess(Context context, LoginResponse obj) {
                pd.dismiss();
                try {
                    // The config request is not awaited. Its results go into the StringCache keys
                    // "urlToHeadBackground", "discover_subject_url" and "discover_banners". Any
                    // request error or malformed JSON is dropped silently and does not affect the
                    // login.
                    APICaller.getWithSign(LoginActivity.this, "/api/client/config", new FutureCallback<JSONObject>() {
                        @Override
                        public void onCompleted(Exception e, JSONObject result) {
                            if (e == null && result != null) {
                                try {
                                    result = result.getJSONObject("ret");
                                    result = result.getJSONObject("config");
                                    String urlToHeadBackground;
                                    // A JSON null is stored as a Java null; getString would have
                                    // returned the text of the null value instead.
                                    if (result.isNull("head_image_background_url")) {
                                        urlToHeadBackground = null;
                                    } else {
                                        urlToHeadBackground = result.getString("head_image_background_url");
                                    }
                                    StringCache.Set(LoginActivity.this, "urlToHeadBackground", urlToHeadBackground);
                                    APICaller.cacheImage(LoginActivity.this, urlToHeadBackground);

                                    // If "discover_subject_url" is missing, getString throws into
                                    // the empty catch, so "discover_banners" is not cached either.
                                    StringCache.Set(LoginActivity.this, "discover_subject_url", result.getString("discover_subject_url"));
                                    if (result.has("discover_banners")) {
                                        String discover_banners = result.getString("discover_banners");
                                        // Only a value that starts with "[" is cached, since it is
                                        // treated as a JSON array.
                                        if (discover_banners != null && discover_banners.startsWith("["))
                                            StringCache.Set(LoginActivity.this, "discover_banners", discover_banners);
                                    }
                                } catch (Throwable t) {
                                }
                            }
                        }
                    });

                    // These writes run right after the config request is sent, not after it
                    // finishes. They are what the next onCreate reads for auto-login.
                    SharedPreferences preferences = getSharedPreferences("sSessionID", MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("sSessionID", obj.ret.sessionid);
                    editor.putString("sessionkey", obj.ret.key);
                    editor.putString("username", usernameValue);
                    editor.putString("password", passwordValue);
                    editor.putString("ukey", obj.ret.ukey);
                    // Login time is stored in milliseconds since the epoch; apply() writes it
                    // asynchronously.
                    editor.putLong("sessiontime", System.currentTimeMillis());
                    editor.apply();

                    // The current user is replaced with a new object holding the typed credentials
                    // and the new session id.
                    MainHandler.current_user = new User();
                    MainHandler.current_user.SetBasicProfile(usernameValue, passwordValue);
                    MainHandler.current_user.sessionID = obj.ret.sessionid;
                    openMainScreen();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Context context, Throwable error, LoginResponse obj) {
                pd.dismiss();
                // After dismissing the dialog, failure handling is left to the callback's base
                // implementation.
                super.onFailure(context, error, obj);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation. Confirming ends the whole process with System.exit instead
        // of just finishing this activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("确定要退出吗?");
        builder.setTitle("提示");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                System.exit(0);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private boolean checkEdit() {
        String pwd = ((EditText) findViewById(R.id.inputbox_pwd)).getText()
                .toString();
        // Accepts a trimmed password of length 6 to 12. For example, "abc12" (5 chars) shows the
        // toast and returns false, while "abc123" returns true.
        if (pwd.trim().length() < 6 || pwd.trim().length() > 12) {
            Toast.makeText(this, "密码不合法，请正确输入", Toast.LENGTH_SHORT).show();
            return false;
        } else {
            return true;
        }
    }
}
