/*
 * Collects a new account's username, password twice, phone, nickname and user type, and sends them
 * through APICaller.register once the two passwords are equal. A progress dialog covers the
 * request and is dismissed in the callback. The callback shows the server's msg when errtype is
 * not ok; on success it logs in through LoginActivity.instance when one exists and closes the
 * screen. The Back key goes back to LoginActivity rather than only closing this screen.
 */
package com.torbeto.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.torbeto.R;
import com.torbeto.business.User;
import com.torbeto.util.APICaller;
import com.koushikdutta.async.future.FutureCallback;

import org.json.JSONObject;

/**
 * 注册
 */
public class RegisterActivity extends Activity {
    private EditText username;
    private EditText pass1;
    private EditText pass2;
    private EditText phone;
    private EditText nickname;
    private Spinner type;
    private ImageButton btn_ok;
    /**
     * Shown on each confirm tap and dismissed first thing in the register callback, whatever the
     * outcome.
     */
    private ProgressDialog pd;
    private Handler handler;
    private String regInfo;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_register);
        username = (EditText) findViewById(R.id.register_username_edit);
        pass1 = (EditText) findViewById(R.id.register_pwd_edit);
        pass2 = (EditText) findViewById(R.id.register_pwd2_edit);
        phone = (EditText) findViewById(R.id.register_phone_edit);
        nickname = (EditText) findViewById(R.id.register_nickname_edit);
        type = (Spinner) findViewById(R.id.register_type_spinner);
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.usertype_arry, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        type.setAdapter(adapter);
        btn_ok = (ImageButton) findViewById(R.id.register_confirm);
        btn_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Only equality is checked here, so two empty passwords count as matching and go
                // on to the server.
                if(!checkPasswordsMatch()){
                    Toast.makeText(RegisterActivity.this,"注册失败,两次密码输入不同或者为空!",Toast.LENGTH_SHORT).show();
                    return;
                }
                pd = ProgressDialog.show(RegisterActivity.this, "注册", "正在注册新用户…");

                final String sName = username.getText().toString();
                final String sPass1 = pass1.getText().toString();
                final String sPhone = phone.getText().toString();
                // ArrayAdapter reports a row's position as its id, so picking the second spinner
                // entry sends User.USER_TYPE[1]. The usertype_arry resource and USER_TYPE must
                // keep the same order.
                final String sType = User.USER_TYPE[(int)(type.getSelectedItemId())];
                final String sNickname = nickname.getText().toString();
                APICaller.register(RegisterActivity.this,sName, sPass1,sPhone,sType,sNickname,new FutureCallback<JSONObject>() {
                    @Override
                    public void onCompleted(Exception e, JSONObject result) {
                            pd.dismiss();
                            // A null result is taken as a network failure; the Exception argument
                            // is not read.
                            if(result==null)
                            {
                                Toast.makeText(RegisterActivity.this,"注册失败，无网络或网络不稳定",Toast.LENGTH_SHORT).show();
                            }
                            else{
                                try {
                                    // The server marks success with errtype "ok", and any other
                                    // value has its msg shown. A reply missing either key ends in
                                    // the empty catch, with the dialog already closed and no
                                    // message shown.
                                    if(!result.getString("errtype").equals("ok")){
                                        Toast.makeText(RegisterActivity.this,result.getString("msg"),Toast.LENGTH_SHORT).show();
                                    }else{
                                        // Logs in with the credentials just registered, reusing
                                        // the login screen's flow; without a live instance the
                                        // screen only closes.
                                        if(LoginActivity.instance!=null)
                                            LoginActivity.instance.login(sName,sPass1);
                                        finish();
                                    }
                                }catch(Throwable t) {}
                            }
                    }
                });
            }
        });
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first Back press (repeat count 0) reopens LoginActivity and finishes. Returning
        // false leaves every key, Back included, unconsumed.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            Intent intent=new Intent(this,LoginActivity.class);
            startActivity(intent);
            finish();
        }
        return false;
    }

    /**
     * Stricter than the check the button uses: the username must be at least 5 characters ("abcd"
     * fails at length 4), the password at least 4 characters and matching its copy, and phone and
     * nickname must not be empty.
     */
    private boolean checkEdit()
    {
        if(username.getText().toString()==null||username.getText().toString().length()<=4)
            return false;
        if(pass1.getText().toString()==null||pass2.getText().toString()==null)
            return false;
        if(pass1.getText().toString().length()<=3||!pass1.getText().toString().equals(pass2.getText().toString()))
            return false;
        if(phone.getText().toString()==null||phone.getText().toString().length()<=0)
            return false;
        if(nickname.getText().toString()==null||nickname.getText().toString().length()<=0)
            return false;

        return true;
    }

    /**
     * True exactly when both password fields hold the same text, empty included.
     */
    private boolean checkPasswordsMatch()
    {
        if(pass1.getText().toString()==null||pass2.getText().toString()==null)
            return false;
        if(!(pass1.getText().toString().equals(pass2.getText().toString())))
            return false;
        return true;
    }

}
