/*
 * Acts as the menu of extra features: each button starts another screen, opens the feedback
 * library's screen, runs an update check, or asks to log out. Logout goes through a managed dialog
 * with id LOGOUT. Confirming it clears cached posts, settings and user info, closes the parent
 * activity if there is one, and starts the login screen.
 */
package com.obdato.mblog.more;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.feedback.UMFeedbackService;
import com.obdato.mblog.LoginActivity;
import com.obdato.mblog.R;
import com.obdato.mblog.SettingManager;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.db.util.RadioCacheHelper;
import com.obdato.mblog.update.AutoUpdate;
import com.mobclick.android.MobclickAgent;

public class MoreActivity extends Activity implements View.OnClickListener {

    /**
     * Dialog id passed to showDialog and matched in onCreateDialog.
     */
    private final static int LOGOUT = 28000;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more);
        initComponent();
        // Hands this activity to the analytics agent's onError call at start-up.
        com.mobclick.android.MobclickAgent.onError(this);
    }

    public void initComponent() {
        Button redeempoints = (Button) findViewById(R.id.more_redeempoints);
        Button systrem = (Button) findViewById(R.id.more_system);
        Button feedback = (Button) findViewById(R.id.more_feedback);
        Button friends = (Button) findViewById(R.id.more_friends);
        Button update = (Button) findViewById(R.id.more_update);
        Button us = (Button) findViewById(R.id.more_we);
        Button logout = (Button) findViewById(R.id.logout);

        redeempoints.setOnClickListener(this);
        systrem.setOnClickListener(this);
        feedback.setOnClickListener(this);
        friends.setOnClickListener(this);
        update.setOnClickListener(this);
        us.setOnClickListener(this);
        logout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // One intent serves all cases; only the cases that start a screen set its target class
        // before using it.
        Intent intent = new Intent();
        switch (v.getId()) {
        case R.id.logout:
            // showDialog builds the dialog through onCreateDialog the first time and reuses it on
            // later taps.
            showDialog(LOGOUT);
            break;
        case R.id.more_friends:
            intent.setClass(this, FriendsActivity.class);
            startActivity(intent);
            break;
        case R.id.more_system:
            intent.setClass(this, SystemActivity.class);
            startActivity(intent);
            break;
        case R.id.more_feedback:
            UMFeedbackService.openUmengFeedbackSDK(this);
            break;
        case R.id.more_we:
            intent.setClass(this, AboutActivity.class);
            startActivity(intent);
            break;
        case R.id.more_redeempoints:
            intent.setClass(this, RedeemPointsActivity.class);
            startActivity(intent);
            break;
        case R.id.more_update:
            new AutoUpdate(this).checkUpdate(true);
            break;
        }
    }

    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    };

    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    };

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case LOGOUT:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.prompt);
            builder.setMessage(R.string.logout_prompt);
            // Not cancelable, so only Cancel or OK closes it.
            builder.setCancelable(false);
            builder.setNegativeButton(R.string.alert_dialog_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.setPositiveButton(R.string.alert_dialog_ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 清除消息表
                            RadioCacheHelper.clearBlogCache(MoreActivity.this);
                            // Settings and user info are cleared after the cache and before any
                            // screen is closed, so the stored state is gone before the login
                            // screen starts.
                            SettingManager.clear();
                            UserInfoManager.clear();
                            // getParent returns the activity this screen is embedded in, such as a
                            // tab host, or null when it runs on its own. The parent is finished so
                            // it does not stay behind the login screen.
                            Activity mainActivity = getParent();
                            if (mainActivity != null) {
                                mainActivity.finish();
                            }
                            Intent intent = new Intent(MoreActivity.this, LoginActivity.class);
                            // If a LoginActivity is already in the task, FLAG_ACTIVITY_CLEAR_TOP
                            // closes the activities above it rather than adding a second copy on
                            // top.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            MoreActivity.this.startActivity(intent);
                            MoreActivity.this.finish();
                        }
                    });
            dialog = builder.create();
            break;
        default:
            // Other ids fall back to the platform's default, which returns null for ids it does
            // not know.
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }
}
