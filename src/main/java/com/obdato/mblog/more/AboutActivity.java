/*
 * Shows the about screen: a version line, plus taps that close the screen, open the help page in a
 * browser, open the privacy statement, or send a follow request to the server. The follow request
 * runs on a pool thread and reports back through the handler field, which turns a message carrying
 * a string resource id into a short toast on the UI thread.
 */
package com.obdato.mblog.more;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.obdato.mblog.BlogApplication;
import com.obdato.mblog.PrivacyStatementActivity;
import com.obdato.mblog.R;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.entity.Result;
import com.obdato.mblog.exception.HttpResponseException;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.utils.ThreadPoolUtil;

import java.io.IOException;

public class AboutActivity extends Activity implements View.OnClickListener {

    /**
     * Message code checked by the handler; arg1 of such a message holds the string resource id to
     * show.
     */
    private final static int SHOW_TOAST = 270001;
    private final static String HELP_URL = "http://mobile.sample-blog.example/FAQ.html";

    private Button backBtn;
    private TextView helpTxt, statementTxt, attentionTxt, versionTxt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_us);
        initComponent();
    }

    public void initComponent() {
        backBtn = (Button) findViewById(R.id.backBtn);
        backBtn.setOnClickListener(this);
        helpTxt = (TextView) findViewById(R.id.help);
        helpTxt.setOnClickListener(this);
        statementTxt = (TextView) findViewById(R.id.statement);
        statementTxt.setOnClickListener(this);
        attentionTxt = (TextView) findViewById(R.id.attention_us);
        attentionTxt.setOnClickListener(this);
        versionTxt = (TextView) findViewById(R.id.version);
        // The version string resource is used as a format, with the application's version name
        // filled in.
        versionTxt.setText(getString(R.string.version, BlogApplication.getVersionName()));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.backBtn:
            this.finish();
            break;
        case R.id.help:
            // An implicit view intent lets whatever app handles the URL's scheme open the help
            // page.
            Uri uri = Uri.parse(HELP_URL);
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(i);
            break;
        case R.id.statement:
            i = new Intent(this, PrivacyStatementActivity.class);
            startActivity(i);
            break;
        case R.id.attention_us:
            listenUser();
            break;
        }
    }

    @SuppressWarnings("static-access")
    private void listenUser() {
        // The network call must stay off the UI thread; its outcome comes back only as a message
        // to the handler.
        ThreadPoolUtil.execute(new Runnable() {
            @Override
            public void run() {
                Message msg = Message.obtain();
                msg.what = SHOW_TOAST;
                try {
                    Result result = ObdatoFactory.createUserInfoCenter().listenUser(
                            UserInfoManager.getMimier(), 10000);
                    // Only a result whose code is the string "1" counts as success; a null result
                    // or any other code shows the failure text.
                    if (result != null && "1".equals(result.getResult())) {
                        msg.arg1 = R.string.listen_success;
                    } else {
                        msg.arg1 = R.string.listen_failed;
                    }
                } catch (HttpResponseException e) {
                    e.printStackTrace();
                    msg.arg1 = R.string.request_server_error;
                } catch (IOException e) {
                    e.printStackTrace();
                    msg.arg1 = R.string.request_timeout_error;
                } finally {
                    // Sent in finally, so a toast appears after a response, a server error or an
                    // I/O error alike.
                    handler.sendMessage(msg);
                }

            }
        });
    }

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there,
     * where Toast may be used.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case SHOW_TOAST:
                Toast.makeText(AboutActivity.this, msg.arg1, Toast.LENGTH_SHORT).show();
                break;
            }
        }

    };
}
