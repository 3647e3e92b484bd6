/*
 * Lets the user change their password. The three fields are checked locally against the stored
 * password, a password pattern and each other. The new value is then sent to the server on a pool
 * thread, together with the profile values already held by UserInfoManager. A progress dialog
 * covers the request, and both toasts and its dismissal are sent back to the UI thread through
 * runOnUiThread helpers. When the reply's result is "1", the stored password is updated and the
 * screen closes.
 */
package com.obdato.mblog.info;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obdato.mblog.R;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.exception.HttpResponseException;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.info.entity.EditUserInfoResult;
import com.obdato.mblog.utils.PatternUtil;
import com.obdato.mblog.utils.ThreadPoolUtil;

import java.io.IOException;

import org.apache.http.ParseException;

public class ChangePasswordActivity extends Activity implements View.OnClickListener
{
    private Button backBtn;
    private Button doneBtn;
    private EditText oldPwdEdt;
    private EditText newPwdEdt;
    private EditText reNewPwdEdt;
    private ProgressDialog progressDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_change_password);
        initComponent();
    }
    private void initComponent(){
        backBtn = (Button)findViewById(R.id.backBtn);
        backBtn.setOnClickListener(this);
        doneBtn = (Button)findViewById(R.id.doneBtn);
        doneBtn.setOnClickListener(this);
        oldPwdEdt = (EditText)findViewById(R.id.old_password);
        oldPwdEdt.setFocusable(true);
        oldPwdEdt.requestFocus();
        newPwdEdt = (EditText)findViewById(R.id.new_password);
        reNewPwdEdt = (EditText)findViewById(R.id.re_new_password);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.submit_data));
        // Cancelable, so the user can close the dialog with Back while the request keeps running
        // on the pool thread.
        progressDialog.setCancelable(true);
    }
    
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.backBtn :{
                finish();
                break;
            }
            case R.id.doneBtn :{
                modifyPassword();
                break;
            }
        }
    }
    
    private void modifyPassword(){
        final String oldPassword = oldPwdEdt.getText().toString();
        final String newPassword = newPwdEdt.getText().toString();
        String rePassword = reNewPwdEdt.getText().toString();
        // Any empty field stops here without a toast.
        if(TextUtils.isEmpty(oldPassword) || TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(rePassword)){
            return ;
        }
        // Compared with the locally stored password rather than with the server, so a wrong old
        // password never reaches the network.
        if(!UserInfoManager.getPassword().equals(oldPassword)){
            Toast.makeText(this, R.string.old_password_error, Toast.LENGTH_SHORT).show();
            return ;
        }
        // The pattern comes from string resources. It is tested before the confirmation match, so
        // a badly formed new password is reported even when the two new entries also differ.
        if(!PatternUtil.isMatch(getString(R.string.regex_password), newPassword)){
            Toast.makeText(this, R.string.password_format_error, Toast.LENGTH_SHORT).show();
            return ;
        }
        if(!newPassword.equals(rePassword)){
            Toast.makeText(this, R.string.twice_new_password_error, Toast.LENGTH_SHORT).show();
            return ;
        }
        // An unchanged password counts as success with no request: the success toast shows and the
        // screen closes.
        if(oldPassword.equals(newPassword)){
            Toast.makeText(this, R.string.change_password_success, Toast.LENGTH_SHORT).show();
            finish();
            return ;
        }
        progressDialog.show();
        ThreadPoolUtil.execute(new Runnable() {
            
            @Override
            public void run() {
                try {
                    // Sends the new password together with every other profile field read from
                    // UserInfoManager, so apart from the password the update resends the current
                    // profile; the fourth argument is passed as null.
                    EditUserInfoResult result = ObdatoFactory.createUserInfoCenter().updateUserInfo(UserInfoManager.getMimier(),
                            UserInfoManager.getName(), 
                            newPassword, 
                            null,
                            UserInfoManager.getSex(),
                            UserInfoManager.getAge(), 
                            UserInfoManager.getProvince(), 
                            UserInfoManager.getCity(), 
                            UserInfoManager.getSchool(),
                            UserInfoManager.getHobby(), 
                            UserInfoManager.getEmail(), 
                            UserInfoManager.getCountry());
                    // Only a non-null result whose result string is exactly "1" counts as success;
                    // anything else, a null result included, shows the failure toast.
                    if(result != null && "1".equals(result.getResult())){
                        // The local copy changes only after the server accepts, so the
                        // old-password check above stays in step with the account.
                        UserInfoManager.setPassword(newPassword);
                        showToast(R.string.change_password_success,Toast.LENGTH_SHORT);
                        finish();
                    }else{
                        showToast(R.string.change_password_failed,Toast.LENGTH_SHORT);
                    }
                    
                } catch (ParseException e) {
                    showToast(R.string.request_parse_error,Toast.LENGTH_SHORT);
                    e.printStackTrace();
                    return;
                } catch (IOException e) {
                    showToast(R.string.request_timeout_error,Toast.LENGTH_SHORT);
                    e.printStackTrace();
                    return;
                    
                } catch (HttpResponseException e) {
                    showToast(R.string.request_server_error,Toast.LENGTH_SHORT);
                    e.printStackTrace();
                    return;
                } finally{
                    // Runs on every path, including the early returns in the catches, so the
                    // dialog is dismissed whenever a request ends.
                    dismissProgressDialog();
                }
            }
        });
    }
    
    private void dismissProgressDialog(){
        this.runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                // isShowing is checked because the user may already have cancelled the dialog.
                if(progressDialog !=  null && progressDialog.isShowing()){
                    progressDialog.dismiss();
                }
            }
        });
    }
    
    /**
     * Lets the worker thread show toasts by posting them to the UI thread; resId and duration are
     * captured as finals.
     */
    private void showToast(final int resId,final int duration){
        this.runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                Toast.makeText(ChangePasswordActivity.this, resId, duration).show();
            }
        });
    }
}
