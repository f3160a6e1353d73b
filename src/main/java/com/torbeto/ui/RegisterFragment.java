/*
 * Shows the same registration form as RegisterActivity, hosted as a fragment. onCreateView
 * inflates activity_register, fills the user-type spinner and wires the confirm button. A tap with
 * equal passwords shows a progress dialog and sends the fields through APICaller.register. The
 * callback dismisses the dialog, then reports a network problem when an exception arrives, shows
 * the server's msg for an errtype other than ok, or on success logs in through
 * LoginActivity.instance and finishes the host activity.
 */
package com.torbeto.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
public class RegisterFragment extends Fragment {
    private EditText username;
    private EditText pass1;
    private EditText pass2;
    private EditText phone;
    private EditText nickname;
    private Spinner type;
    private View rootView;
    private ImageButton btn_ok;
    /**
     * Created on each confirm tap and dismissed first thing in the callback.
     */
    private ProgressDialog pd;
    private Handler handler;
    private String regInfo;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_register, container, false);
        username = (EditText) rootView.findViewById(R.id.register_username_edit);
        pass1 = (EditText) rootView.findViewById(R.id.register_pwd_edit);
        pass2 = (EditText) rootView.findViewById(R.id.register_pwd2_edit);
        phone = (EditText) rootView.findViewById(R.id.register_phone_edit);
        nickname = (EditText) rootView.findViewById(R.id.register_nickname_edit);
        type = (Spinner) rootView.findViewById(R.id.register_type_spinner);
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.usertype_arry, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        type.setAdapter(adapter);
        btn_ok = (ImageButton) rootView.findViewById(R.id.register_confirm);
        btn_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Only equality is tested, so two empty passwords pass and reach the server.
                if (!checkPasswordsMatch()) {
                    Toast.makeText(getActivity(), "注册失败,两次密码输入不同或没有输入密码", Toast.LENGTH_SHORT).show();
                    return;
                }
                pd = ProgressDialog.show(getActivity(), "注册", "正在注册新用户…");

                final String sName = username.getText().toString();
                final String sPass1 = pass1.getText().toString();
                final String sPhone = phone.getText().toString();
                // ArrayAdapter's item id is the row position, so the spinner's third entry sends
                // User.USER_TYPE[2]. The spinner's array and USER_TYPE must keep the same order.
                final String sType = User.USER_TYPE[(int) (type.getSelectedItemId())];
                final String sNickname = nickname.getText().toString();
                APICaller.register(getActivity(), sName, sPass1, sPhone, sType, sNickname, new FutureCallback<JSONObject>() {
                    @Override
                    public void onCompleted(Exception e, JSONObject result) {
                        pd.dismiss();
                        // Failure is judged by the exception here, whereas RegisterActivity tests
                        // for a null result.
                        if (e != null) {
                            Toast.makeText(getActivity(), "注册失败，无网络或网络不稳定", Toast.LENGTH_SHORT).show();
                        } else {
                            try {
                                // A reply missing errtype or msg falls into the empty catch, so no
                                // message follows the closed dialog.
                                if (!result.getString("errtype").equals("ok")) {
                                    Toast.makeText(getActivity(), result.getString("msg"), Toast.LENGTH_SHORT).show();
                                } else {
                                    // Logs in with the name and password just registered, but only
                                    // when a login screen instance exists.
                                    if (LoginActivity.instance != null)
                                        LoginActivity.instance.login(sName, sPass1);
                                    // Closes the whole host activity, not only this fragment.
                                    getActivity().finish();
                                }
                            } catch (Throwable t) {
                            }
                        }
                    }
                });
            }
        });
        return rootView;
    }
    /**
     * Requires a username longer than 4 characters, a matching password longer than 3, and
     * non-empty phone and nickname; for example, password "abc" fails at length 3.
     */
    private boolean checkEdit() {
        if (username.getText().toString() == null || username.getText().toString().length() <= 4)
            return false;
        if (pass1.getText().toString() == null || pass2.getText().toString() == null)
            return false;
        if (pass1.getText().toString().length() <= 3 || !pass1.getText().toString().equals(pass2.getText().toString()))
            return false;
        if (phone.getText().toString() == null || phone.getText().toString().length() <= 0)
            return false;
        if (nickname.getText().toString() == null || nickname.getText().toString().length() <= 0)
            return false;

        return true;
    }
    /**
     * True exactly when both password fields hold the same text.
     */
    private boolean checkPasswordsMatch() {
        if (pass1.getText().toString() == null || pass2.getText().toString() == null)
            return false;
        if (!(pass1.getText().toString().equals(pass2.getText().toString())))
            return false;
        return true;
    }
}
