/*
 * Runs a two-step phone check. First the user enters a phone number and an image captcha, and a
 * signed POST asks the server to send an SMS or voice code. On success, the SMS-code field and
 * verify button appear, plus a new-password field when the "resetPassword" argument key is
 * present, and a countdown blocks resending. The verify button posts the phone and code either to
 * phone verification or to password reset, then closes the activity on success. startTimer drives
 * the countdown through the shared timer and seconds fields, and onDestroy cancels it.
 */
package com.torbeto.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.torbeto.R;
import com.torbeto.util.APICaller;
import com.torbeto.util.BZBXApplication;
import com.torbeto.util.CommonHelper;
import com.koushikdutta.async.future.FutureCallback;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.util.Timer;
import java.util.TimerTask;

import okhttp3.HttpUrl;

import org.json.JSONObject;

public class VerifyPhoneNumberFragment extends Fragment {
    private View mProgressView;
    private View mLoginFormView;
    private EditText phoneBox;
    private Button btnSendSMS;
    private Button btnVerify;
    /**
     * startTimer overwrites this with 126 before each countdown, so this starting value is never
     * shown.
     */
    private int seconds = 125;
    /**
     * Created anew on each successful send; cancelled when the countdown reaches zero, when the UI
     * cannot be reached, or in onDestroy.
     */
    private Timer timer;
    private ImageView codeImageView;
    private Handler handler;

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Any exception during setup is reported to the statistics SDK and logged, and null is
        // returned, so the fragment then shows no view.
        try {
            rootView = inflater.inflate(R.layout.fragment_verify_phone, container, false);
            mLoginFormView = rootView.findViewById(R.id.login_form);
            mProgressView = rootView.findViewById(R.id.login_progress);
            codeImageView = (ImageView) rootView.findViewById(R.id.virefy_codeimg);
            // Loads the first captcha image before any listener exists; tapping the image loads a
            // fresh one.
            changeCode();
            codeImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeCode();
                }
            });

            phoneBox = (EditText) rootView.findViewById(R.id.virefy_phone);
            btnSendSMS = (Button) rootView.findViewById(R.id.btn_send_sms);
            btnVerify = (Button) rootView.findViewById(R.id.btn_verify);
            // Only the presence of the key matters, not its value; arguments must be set, or the
            // outer catch returns a null view.
            final boolean isResetPassword = getArguments().containsKey("resetPassword");

            btnSendSMS.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the captcha cookie stored for the API root URL; without it the click
                    // does nothing and the send button stays enabled.
                    String captcha = APICaller.getCookie(getActivity(), HttpUrl.parse(APICaller.getAbsoluteURL("/")), "bzbxapi_captcha");
                    if (captcha == null) {
                        //取不到captcha无法发送
                        return;
                    }
                    final String phone = phoneBox.getText().toString();
                    String piccode = ((EditText) rootView.findViewById(R.id.virefy_piccode)).getText().toString();
                    // Becomes a bare JSON boolean literal in the body below, not a quoted string.
                    String backphone = ((CheckBox) rootView.findViewById(R.id.call_phone)).isChecked() ? "true" : "false";

                    //更改发送按钮文本
                    btnSendSMS.setEnabled(false);
                    btnSendSMS.setText("正在发送...");

                    // Enabled before the reply arrives; every failure path below disables it
                    // again.
                    btnVerify.setEnabled(true);

                    // The body is assembled by hand; JSONObject.quote escapes the phone and
                    // captcha text into valid JSON string literals, e.g. a phone of 138"0 becomes
                    // "138\"0".
                    APICaller.postWithSign(getActivity(), "/sms/send/code", "{\"phone\":" + JSONObject.quote(phone) + ", \"captcha\":" + JSONObject.quote(piccode) + ", \"voiceCode\":" + backphone + "}", new FutureCallback<JSONObject>() {
                        @Override
                        public void onCompleted(Exception e, JSONObject jsonObject) {
                            // Each reply, success or not, loads a new captcha image and clears the
                            // typed code, so a retry needs the new image's code.
                            changeCode();
                            try {
                                ((EditText) rootView.findViewById(R.id.virefy_piccode)).setText("");
                                if (jsonObject != null) {
                                    // A reply without "errtype" makes get throw, which lands in
                                    // the catch below and is handled like a failed send.
                                    if(jsonObject.get("errtype").equals("ok")){
                                        // Hides the phone and captcha inputs while the countdown
                                        // runs; the countdown shows them again when it reaches
                                        // zero.
                                        rootView.findViewById(R.id.verify_phone_input_box_container).setVisibility(View.GONE);
                                        startTimer();
                                        btnSendSMS.setText("发送成功，请等待送达");
                                        Toast.makeText(getActivity(), "发送成功", Toast.LENGTH_LONG).show();
                                        EditText smsCodeEdit = ((EditText) rootView.findViewById(R.id.virefy_smscode));
                                        smsCodeEdit.setVisibility(View.VISIBLE);
                                        if(isResetPassword)
                                            rootView.findViewById(R.id.virefy_newpassword).setVisibility(View.VISIBLE);
                                        rootView.findViewById(R.id.btn_verify).setVisibility(View.VISIBLE);
                                        // Makes the SMS-code field focusable and moves focus into
                                        // it, for touch mode as well, so the user can type the
                                        // code at once.
                                        smsCodeEdit.setFocusable(true);
                                        smsCodeEdit.setFocusableInTouchMode(true);
                                        smsCodeEdit.requestFocus();
                                        smsCodeEdit.requestFocusFromTouch();
                                    }else {
                                        // Server-reported error: the inputs stay visible and the
                                        // server's "msg" is shown in a dialog whose button only
                                        // dismisses it.
                                        rootView.findViewById(R.id.verify_phone_input_box_container).setVisibility(View.VISIBLE);
                                        btnVerify.setEnabled(false);
                                        Dialog dlg = new AlertDialog.Builder(getActivity())
                                                .setMessage((String) jsonObject.get("msg"))
                                                .setCancelable(true)
                                                .setPositiveButton("我知道了",
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                            }
                                                        }
                                                )
                                                .create();
                                        dlg.show();
                                        btnSendSMS.setText("发送验证码");
                                        btnSendSMS.setEnabled(true);
                                    }

                                } else {
                                    // Null reply (the request failed): restores the send button
                                    // and disables verify.
                                    btnVerify.setEnabled(false);
                                    btnSendSMS.setText("发送验证码");
                                    btnSendSMS.setEnabled(true);
                                    Toast.makeText(getActivity(), "发送失败，请重试", Toast.LENGTH_LONG).show();
                                }
                            } catch (Throwable e2) {
                                ((BZBXApplication) getActivity().getApplication()).logThrowable("VerifyPhoneNumberFragment.sendSMSCode", e2);
                                // Any exception in the reply handling is logged under the method
                                // tag and resets the buttons, just as a failed send does.
                                btnVerify.setEnabled(false);
                                btnSendSMS.setText("发送验证码");
                                btnSendSMS.setEnabled(true);
                                Toast.makeText(getActivity(), "发送失败，请重试", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            });

            // For a logged-in user, the phone box is filled from the profile's ret.phone; request
            // errors and missing fields are ignored.
            if(CommonHelper.isLogin(getActivity())){
                APICaller.postWithSign(getActivity(), "/user/self", "{}", new FutureCallback<JSONObject>() {
                    @Override
                    public void onCompleted(Exception e, JSONObject jsonObject) {
                        if(e != null)
                            return;
                        try {
                            phoneBox.setText(jsonObject.getJSONObject("ret").getString("phone"));
                        }catch (Throwable t){}
                    }
                });
            }
            btnVerify.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //更改验证按钮文本
                    btnVerify.setEnabled(false);
                    // Disabled while the request is pending; the callback re-enables it whatever
                    // the outcome.
                    btnVerify.setText("正在验证...");

                    final String phone = phoneBox.getText().toString();
                    String smscode = ((EditText) rootView.findViewById(R.id.virefy_smscode)).getText().toString();
                    String password = ((EditText) rootView.findViewById(R.id.virefy_newpassword)).getText().toString();

                    //向服务器端发送验证手机的请求
                    String path = "/user/verify/phone";
                    // The reset mode changes the path, the success message and the body keys:
                    // loginName, code and password instead of phone and code.
                    if(isResetPassword)
                        path = "/user/resetpswd";
                    String okMsg = "手机号码验证通过";
                    if(isResetPassword)
                        okMsg = "重置密码成功";
                    JSONObject param = new JSONObject();
                    try {
                        if(isResetPassword){
                            param.put("loginName", phone);
                            param.put("code", smscode);
                            param.put("password", password);
                        }
                        else {
                            param.put("phone", phone);
                            param.put("code", smscode);
                        }
                    } catch (Throwable t) {
                    }

                    // A final copy is needed because the anonymous callback can only capture final
                    // locals.
                    final String s = okMsg;
                    APICaller.postWithSign(getActivity(), path, param.toString(), new FutureCallback<JSONObject>() {
                        @Override
                        public void onCompleted(Exception e, JSONObject jsonObject) {
                            btnVerify.setEnabled(true);
                            btnVerify.setText("验证");
                            // The captcha is refreshed after a verify reply too, so a later send
                            // needs the new image's code.
                            changeCode();
                            if (jsonObject != null) {
                                try {
                                    if (jsonObject.getString("errtype").equals("ok")) {
                                        Toast.makeText(getActivity(), s, Toast.LENGTH_LONG).show();
                                        // After a successful password reset, the user is logged
                                        // out through CommonHelper before the activity closes.
                                        if (isResetPassword)
                                            CommonHelper.logoutNoAskAndGo(getContext());
                                        getActivity().finish();
                                    } else {
                                        // A non-"ok" errtype shows the server's "msg"; a reply
                                        // that cannot be parsed falls to the catch and is reported
                                        // as a network error.
                                        CommonHelper.showMessageBox(getActivity(), (String) jsonObject.get("msg"));
                                    }
                                } catch (Throwable t) {
                                    Toast.makeText(getActivity(), "验证出错，请检查网络连接", Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(getActivity(), "验证出错，请检查网络连接", Toast.LENGTH_LONG).show();
                            }

                        }
                    });

                }
            });
        }catch(Exception e){
            MiStatInterface.recordException(e);
            Log.e("VerifyPhoneNumber",  "onCreate throw Exception", e);
            return null;
        }

        return rootView;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Stops the countdown so its ticks no longer post updates once the fragment is gone.
        if(timer != null)
            timer.cancel();
    }

    /**
     * Counts down once per second with no initial delay: seconds starts at 126, the first tick at
     * 0 ms shows 125, and the tick at 125 s reaches 0, which restores the send button and the
     * inputs.
     */
    private void startTimer() {
        // A daemon timer thread, so it does not keep the process alive.
        timer = new Timer(true);
        seconds=126;
        btnSendSMS.setEnabled(false);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    // The task runs on the timer thread, so view updates are posted to the UI
                    // thread; if getActivity() is null after detach, the exception is caught and
                    // the timer stops.
                    getActivity().runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            try {
                                // Decremented only on the UI thread, where it is also read.
                                seconds--;
                                btnSendSMS.setText("请等待送达，" + seconds + " 秒后可重发");
                                if (seconds == 0) {
                                    timer.cancel();
                                    btnSendSMS.setText("发送短信验证码");
                                    btnSendSMS.setEnabled(true);
                                    rootView.findViewById(R.id.verify_phone_input_box_container).setVisibility(View.VISIBLE);
                                }
                            }catch(Throwable t){}
                        }
                    });
                }catch(Throwable t){
                    timer.cancel();
                }
            }
        }, 0, 1000);
    }

    private void changeCode(){
        // The current-time query makes each captcha URL distinct; the send handler later reads the
        // captcha cookie.
        APICaller.getImageToViewWithCookie("/api/captcha?r=" + System.currentTimeMillis(), codeImageView);
    }
}
