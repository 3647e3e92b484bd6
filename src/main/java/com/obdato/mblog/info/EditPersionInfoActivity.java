/*
 * Lets the signed-in user edit their profile: sex, age, email, country, address, school and
 * interests, plus a head portrait taken from the album or the camera. initData copies the stored
 * values from UserInfoManager into the views and into the m* working fields. The click handlers,
 * dialogs and child screens change only those working fields until Done is pressed. updateUserInfo
 * then sends them in the background and writes them back to UserInfoManager only on a "1" result,
 * while doUpdateTimeRun runs a parallel ten-second watchdog. The portrait goes through pick or
 * capture, then crop, then postHeadPortrait, which uploads it on its own right away.
 */
package com.obdato.mblog.info;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdato.mblog.R;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.entity.Task;
import com.obdato.mblog.exception.HttpResponseException;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.info.entity.EditUserInfoResult;
import com.obdato.mblog.utils.Constants;
import com.obdato.mblog.utils.FileUtils;
import com.obdato.mblog.utils.MD5Util;
import com.obdato.mblog.utils.PatternUtil;
import com.obdato.mblog.utils.SpaceUtils;
import com.obdato.mblog.utils.Util;
import com.obdato.mblog.widget.WebImageView;
import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.io.IOException;

import org.apache.http.ParseException;

/**
 * Single activity that is both the click listener for every editable row and the receiver of all
 * child-screen and image results, told apart by request code in onActivityResult.
 */
public class EditPersionInfoActivity extends Activity implements
        View.OnClickListener {

    /**
     * Request codes for the image pipeline: album pick, then camera capture, then crop. They are
     * kept apart from the detail codes 2 and 3 and from SHOW_INTEREST and SHOW_COUNTRY so
     * onActivityResult can route each result without overlap.
     */
    private static final int REQUEST_CODE_ALBUM = 2000;
    private static final int REQUEST_CODE_CAPTURE = 2001;
    private static final int REQUEST_CODE_PROCESS_PHOTO = 2002;

    /**
     * Item ids used by contextMenuListener and matched again in onContextItemSelected.
     */
    private static final int MENU_ALBUM = 0x07D3;
    private static final int MENU_CAPTURE = 0x07D4;
    private static final String MIME_TYPE_IMAGE = "image/*";

    /**
     * Message.what codes read by mHandler; for SHOW_TOAST_MSG, arg1 carries a string resource id.
     */
    public static final int SHOW_PROGRESS_DIALOG = 0x07D5;
    public static final int SHOW_TOAST_MSG = 0x07D6;

    private Button changePwdBtn;

    private WebImageView headportraitImg;
    private LinearLayout editHeadView;

    private Button backBtn;
    private Button doneBtn;

    private TextView obdatoTxt;
    private TextView nicknameTxt;

    private Button sexMan;
    private Button sexGirl;

    private TextView ageTxt;
    private TextView addressTxt;
    private TextView safeEmail;
    private TextView schoolTxt;
    private TextView interestTxt;
    private TextView countryTxt;
    private ProgressDialog progressDialog;

    AlertDialog.Builder selectHobby;

    private RelativeLayout countryLayout;
    private RelativeLayout addressLayout;
    private RelativeLayout schoolLayout;
    private RelativeLayout interestLayout;
    private RelativeLayout ageLayout;

    /**
     * Request codes for InterestActivity and CountryListActivity, handled in onActivityResult next
     * to the codes 2 and 3 used for the school and address pickers.
     */
    public final int SHOW_INTEREST = 1024;
    public final int SHOW_COUNTRY = 2048;

    /**
     * The address and school rows open only while countryTxt shows exactly this text.
     */
    public final String CONUTRY_BASE = "中国";

    /**
     * Separate dialog for the Done update, so doUpdateTimeRun can check whether that update is
     * still pending without mixing it up with the portrait upload's progressDialog.
     */
    private ProgressDialog updateProgress;

    /**
     * Working copies of the profile that updateUserInfo sends. mSex uses 0 for the girl button and
     * 1 for the man button, and mAge 0 means no age is set, which matches the "0" check in
     * initData. The empty strings are sent as-is when the user never sets a value.
     */
    private int mSex = 1;
    private String mProvince = "";
    private String mEmail = "";
    private int mAge = 0;
    private String mCity = "";
    private String mSchool = "";
    private String mHobby = "";
    private String mCountry = "";

    /**
     * File URI handed to the camera as EXTRA_OUTPUT; REQUEST_CODE_CAPTURE falls back to it when
     * the result carries no thumbnail bitmap.
     */
    private Uri capturePhotoUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.info_edit);
        // Views must be looked up before initData writes the stored profile into them.
        initComponent();
        initData();
        MobclickAgent.onError(this);

    }

    /**
     * Looks up each view and registers this activity as click listener for every tappable row. The
     * head layout also gets the context menu listener, so a tap there can open the album/camera
     * menu.
     */
    private void initComponent() {
        backBtn = (Button) findViewById(R.id.backBtn);
        backBtn.setOnClickListener(this);

        doneBtn = (Button) findViewById(R.id.doneBtn);
        doneBtn.setOnClickListener(this);

        editHeadView = (LinearLayout) findViewById(R.id.edit_head_layout);
        editHeadView.setOnClickListener(this);
        editHeadView.setOnCreateContextMenuListener(contextMenuListener);
        headportraitImg = (WebImageView) findViewById(R.id.head_portrait);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.submit_data));
        progressDialog.setCancelable(false);

        // No message is set here; showProgress sets it each time just before showing.
        updateProgress = new ProgressDialog(this);
        updateProgress.setCancelable(false);

        obdatoTxt = (TextView) findViewById(R.id.obdatoTxt);

        nicknameTxt = (TextView) findViewById(R.id.nicknameTxt);
        nicknameTxt.setOnClickListener(this);

        changePwdBtn = (Button) findViewById(R.id.change_password_btn);
        changePwdBtn.setOnClickListener(this);

        sexMan = (Button) findViewById(R.id.btn_man);
        sexMan.setOnClickListener(this);

        sexGirl = (Button) findViewById(R.id.btn_girl);
        sexGirl.setOnClickListener(this);

        ageTxt = (TextView) findViewById(R.id.tv_ageTxt);

        addressTxt = (TextView) findViewById(R.id.tv_addressTxt);
        schoolTxt = (TextView) findViewById(R.id.tv_schoolTxt);
        interestTxt = (TextView) findViewById(R.id.tv_interestTxt);
        interestTxt.setOnClickListener(this);
        countryTxt = (TextView) findViewById(R.id.tv_countryTxt);

        safeEmail = (TextView) findViewById(R.id.tv_safemail);
        safeEmail.setOnClickListener(this);

        selectHobby = new AlertDialog.Builder(this);

        ageLayout = (RelativeLayout) findViewById(R.id.age_layout);
        ageLayout.setOnClickListener(this);

        addressLayout = (RelativeLayout) findViewById(R.id.address_layout);
        addressLayout.setOnClickListener(this);

        schoolLayout = (RelativeLayout) findViewById(R.id.school_layout);
        schoolLayout.setOnClickListener(this);

        interestLayout = (RelativeLayout) findViewById(R.id.interest_layout);
        interestLayout.setOnClickListener(this);

        countryLayout = (RelativeLayout) findViewById(R.id.country_layout);
        countryLayout.setOnClickListener(this);

    }

    /**
     * Fills the rows from UserInfoManager. A value is copied into its m* field only when it is
     * non-empty, so an empty stored value leaves the field's default and shows R.string.unknow.
     */
    private void initData() {
        obdatoTxt.setText(Util.getString(UserInfoManager.getMimier()));
        nicknameTxt.setText(UserInfoManager.getName());

        // Age is stored as a string, with "0" meaning unset. For example, "25" shows 25 and sets
        // mAge to 25, while "0" shows unknow and leaves mAge at 0.
        if (UserInfoManager.getAge().equals("0")) {
            ageTxt.setText(R.string.unknow);
        } else {
            ageTxt.setText(String.valueOf(UserInfoManager.getAge()));
            mAge = Integer.parseInt(UserInfoManager.getAge());
        }

        // mProvince is taken even when the city is empty, so the next update resends the stored
        // province although the row shows unknow.
        if (!TextUtils.isEmpty(UserInfoManager.getProvince())) {
            mProvince = UserInfoManager.getProvince();
        }
        // 省市地址的合并处理
        if (!TextUtils.isEmpty(UserInfoManager.getCity())) {
            // Shown as "province,city", the same shape onActivityResult builds for request code 3.
            addressTxt.setText(UserInfoManager.getProvince() + ","
                    + UserInfoManager.getCity());
            mCity = UserInfoManager.getCity();
        } else {
            addressTxt.setText(R.string.unknow);
        }

        if (!TextUtils.isEmpty(UserInfoManager.getEmail())) {
            safeEmail.setText(UserInfoManager.getEmail());
            mEmail = UserInfoManager.getEmail();
        } else {
            safeEmail.setText(R.string.unknow);
        }

        if (!TextUtils.isEmpty(UserInfoManager.getSchool())) {
            schoolTxt.setText(UserInfoManager.getSchool());
            mSchool = UserInfoManager.getSchool();
        } else {
            schoolTxt.setText(R.string.unknow);
        }
        if (!TextUtils.isEmpty(UserInfoManager.getHobby())) {
            interestTxt.setText(UserInfoManager.getHobby());
            mHobby = UserInfoManager.getHobby();
        } else {
            interestTxt.setText(R.string.unknow);
        }
        // Only "0" and "1" change the selection. Any other stored value keeps mSex at 1 and the
        // buttons' layout backgrounds.
        if (UserInfoManager.getSex().equals("0")) {
            mSex = 0;
            sexMan.setBackgroundResource(R.drawable.button_switch_left_normal);
            sexGirl.setBackgroundResource(R.drawable.button_switch_right_selected);
        } else if(UserInfoManager.getSex().equals("1")){
            mSex = 1;
            sexMan.setBackgroundResource(R.drawable.button_switch_left_selected);
            sexGirl.setBackgroundResource(R.drawable.button_switch_right_normal);
        }
        if (!TextUtils.isEmpty(UserInfoManager.getCountry())) {
            countryTxt.setText(UserInfoManager.getCountry());
            mCountry = UserInfoManager.getCountry();
        } else {
            countryTxt.setText(R.string.unknow);
        }
        // Loads the stored portrait URL into the head image, falling back to the default drawable.
        resetHeadProtrait();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Re-read each time the screen returns, so a name changed on another screen, such as the
        // nickname editor, shows here and is the name passed back on exit.
        nicknameTxt.setText(UserInfoManager.getName());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

        // Hands the shown nickname back as "name" with RESULT_OK, so the caller can refresh even
        // when nothing was saved.
        case R.id.backBtn:
            Intent endIntent = new Intent();
            endIntent.putExtra("name", nicknameTxt.getText().toString());
            setResult(RESULT_OK, endIntent);
            finish();
            break;

        case R.id.doneBtn:
            // The watchdog is started before the update so it counts from the moment Done is
            // pressed.
            doUpdateTimeRun();
            updateUserInfo();
            break;

        case R.id.edit_head_layout:
            // Turns a plain tap into a long click, which opens the context menu registered in
            // initComponent.
            view.performLongClick();
            break;

        case R.id.tv_safemail:
            AlertDialog.Builder editmail = new AlertDialog.Builder(this);
            LayoutInflater flater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            LinearLayout layoutMail = (LinearLayout) flater.inflate(
                    R.layout.edit_persion_alter_view, null);
            editmail.setView(layoutMail);
            final EditText editEmail = (EditText) layoutMail
                    .findViewById(R.id.alter_edit_txt);
            editEmail.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            editmail.setTitle(R.string.alter_input_email_title);
            editmail.setPositiveButton(R.string.alert_dialog_ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Empty input gets the title text as a prompt toast. Non-empty input
                            // must match the email regex resource, or it gets the error toast and
                            // mEmail keeps its old value.
                            if (!TextUtils.isEmpty(editEmail.getText())) {
                                String email = editEmail.getText().toString();
                                if (isEmail(email)) {
                                    safeEmail.setText(email);
                                    mEmail = email;
                                } else {
                                    Toast.makeText(getApplicationContext(),
                                            R.string.alter_input_email_erro,
                                            Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(),
                                        R.string.alter_input_email_title,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
            editmail.setNegativeButton(R.string.alert_dialog_cancel, null);
            editmail.create().show();
            break;

        case R.id.nicknameTxt:
            Intent editNickname = new Intent(this, EditNicknameActivity.class);
            startActivity(editNickname);
            break;
        // The sex buttons only swap their backgrounds and mSex; nothing is saved until Done.
        case R.id.btn_girl:
            sexMan.setBackgroundResource(R.drawable.button_switch_left_normal);
            sexGirl.setBackgroundResource(R.drawable.button_switch_right_selected);
            mSex = 0;
            break;

        case R.id.btn_man:
            sexMan.setBackgroundResource(R.drawable.button_switch_left_selected);
            sexGirl.setBackgroundResource(R.drawable.button_switch_right_normal);
            mSex = 1;
            break;

        case R.id.age_layout:
            AlertDialog.Builder editAge = new AlertDialog.Builder(this);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            LinearLayout layout = (LinearLayout) inflater.inflate(
                    R.layout.edit_persion_alter_view, null);
            editAge.setView(layout);
            final EditText edit = (EditText) layout
                    .findViewById(R.id.alter_edit_txt);
            edit.setInputType(InputType.TYPE_CLASS_NUMBER);
            editAge.setTitle(R.string.age_txthint);
            editAge.setPositiveButton(R.string.alert_dialog_ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Starts at -1 so empty input and a NumberFormatException both end up
                            // outside the allowed range below.
                            int age = -1;
                            if (!TextUtils.isEmpty(edit.getText())) {
                                try {
                                    age = Integer.parseInt(edit.getText()
                                            .toString());
                                } catch (NumberFormatException e) {
                                    age = -1;
                                }
                            }
                            // Accepts 1 to 100 inclusive. For example, "100" is kept, while "0",
                            // "150" or an empty field shows the input_right_age toast and leaves
                            // mAge unchanged.
                            if (age >= 1 & age <= 100) {
                                ageTxt.setText(String.valueOf(age));
                                mAge = age;
                            } else {
                                Toast.makeText(getApplicationContext(),
                                        R.string.input_right_age,
                                        Toast.LENGTH_SHORT).show();
                            }

                        }
                    });
            editAge.setNegativeButton(R.string.alert_dialog_cancel, null);
            editAge.create().show();
            break;

        case R.id.country_layout:
            Intent countryIntent = new Intent(this, CountryListActivity.class);
            startActivityForResult(countryIntent, SHOW_COUNTRY);
            break;
        case R.id.address_layout:
            // Address and school lists open only when the country row reads CONUTRY_BASE;
            // otherwise a toast is shown and the handler returns early.
            if (!countryTxt.getText().equals(CONUTRY_BASE)) {
                Toast.makeText(this, getString(R.string.cannot_select_info),
                        Toast.LENGTH_LONG).show();
                return;
            }
            Intent addressIntent = new Intent(this, SelectDetailActivity.class);
            // The same number is passed as "start_type" and used as the request code, so
            // onActivityResult's case 3 reads the address result.
            addressIntent.putExtra("start_type", 3);
            startActivityForResult(addressIntent, 3);
            break;

        case R.id.school_layout:
            if (!countryTxt.getText().equals(CONUTRY_BASE)) {
                Toast.makeText(this, getString(R.string.cannot_select_info),
                        Toast.LENGTH_LONG).show();
                return;
            }
            Intent schoolIntent = new Intent(this, SelectDetailActivity.class);
            schoolIntent.putExtra("start_type", 2);
            startActivityForResult(schoolIntent, 2);

            break;

        case R.id.interest_layout:

            Intent interestIntent = new Intent(this, InterestActivity.class);
            // Passes the row's current text, which can be the unknow string when no interests are
            // set.
            interestIntent.putExtra("interest", interestTxt.getText());
            startActivityForResult(interestIntent, SHOW_INTEREST);
            break;

        case R.id.tv_interestTxt:
            Intent interestIntent2 = new Intent(this, InterestActivity.class);
            interestIntent2.putExtra("interest", interestTxt.getText());
            startActivityForResult(interestIntent2, SHOW_INTEREST);
            break;
        case R.id.change_password_btn:
            Intent intent = new Intent(this, ChangePasswordActivity.class);
            startActivity(intent);
        default:
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A canceled or failed child screen changes nothing. Every case below assumes data is
        // non-null, except REQUEST_CODE_CAPTURE, which checks it.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case 2:
                String school = data.getStringExtra("school");
                schoolTxt.setText(school);
                mSchool = school;
                break;

            case 3:
                // Stores the picked province and city (the "address" extra) separately and shows
                // them as "province,city".
                String address = data.getStringExtra("address");
                String province = data
                        .getStringExtra("province");
                mProvince = province;
                mCity = address;
                addressTxt
                        .setText(new StringBuilder(String.valueOf(mProvince))
                                .append(",").append(address).toString());
                break;
            case SHOW_INTEREST:
                mHobby = data.getStringExtra("interest");
                interestTxt.setText(mHobby);
                break;

            // A non-image pick is rejected with a toast. A URI whose scheme is not content, for
            // example a file URI, is first registered in MediaStore so the crop step gets a
            // content URI.
            case REQUEST_CODE_ALBUM:
                if (resultCode == RESULT_OK) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        if (!FileUtils.isImage(this, uri)) {
                            Toast.makeText(this,
                                    R.string.image_type_choose_error,
                                    Toast.LENGTH_SHORT).show();
                            break;
                        }
                        if (!ContentResolver.SCHEME_CONTENT
                                .equals(uri.getScheme())) {
                            uri = storeImageFile(uri);
                        }
                        requestProcessPhoto(uri);
                    }
                }
                break;
            case REQUEST_CODE_CAPTURE:
                // Some camera apps return only a small bitmap in the "data" extra, which is
                // written to a timestamped PNG in TMP_DIR and then recycled. Otherwise the full
                // picture is expected at capturePhotoUri, which was set when the camera was
                // launched.
                Uri captureUri = null;
                if (data != null && data.getExtras() != null
                        && data.getExtras().get("data") != null) {

                    Bitmap small_bitmap = (Bitmap) data.getExtras().get("data");
                    String fileName = Constants.TMP_DIR + System.currentTimeMillis()
                            + ".png";
                    captureUri = FileUtils.storeBitmapToFile(this, small_bitmap,
                            fileName);
                    small_bitmap.recycle();
                } else {
                    captureUri = capturePhotoUri;
                }
                requestProcessPhoto(captureUri);
                break;

            case REQUEST_CODE_PROCESS_PHOTO:
                // The crop was asked to return its bitmap inline ("return-data"), so it is read
                // from "data" and saved to a timestamped file in TMP_DIR.
                Bitmap headBitmap = (Bitmap) data.getParcelableExtra("data");
                String filename = Constants.TMP_DIR + System.currentTimeMillis();
                Uri head_portrait_uri = FileUtils.storeBitmapToFile(this,
                        headBitmap, filename);
                headportraitImg.setImageURI(head_portrait_uri);
                // The cropped image is shown at once and uploaded at once. It does not wait for
                // Done, and a failed upload switches the view back to the stored portrait.
                postHeadPortrait(head_portrait_uri);
                break;
            case SHOW_COUNTRY:
                mCountry = data.getStringExtra("country");
                countryTxt.setText(mCountry);
                break;
            }
        }

    }

    /**
     * Posts to the UI thread because it is called from AsyncTask callbacks; a null dialog is
     * ignored.
     */
    private void showProgressDialog(final ProgressDialog dialog) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (dialog != null) {
                    dialog.show();
                }
            }
        });
    }

    /**
     * Safe to call from doInBackground because it posts to the UI thread. It dismisses only a
     * dialog that is still showing.
     */
    private void dismissProgressDiaglog(final ProgressDialog dialog) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Uploads the portrait file by itself, passing null for every other profile field. The shared
     * progressDialog is shown before the upload and dismissed at the end of doInBackground on
     * every path, whether the upload succeeded, failed, threw or found no file.
     */
    public void postHeadPortrait(final Uri uri) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                showProgressDialog(progressDialog);
            }

            @Override
            protected Void doInBackground(Void... params) {

                // The URI is resolved to a file path. If no file exists at that path, nothing is
                // sent and the view goes back to the stored portrait.
                String filePath = FileUtils.queryFileAbsolutePath(
                        EditPersionInfoActivity.this, uri);
                File headPortraitFile = new File(filePath);
                if (headPortraitFile.exists()) {
                    try {
                        EditUserInfoResult result = ObdatoFactory
                                .createUserInfoCenter().updateUserInfo(
                                        UserInfoManager.getMimier(),
                                        UserInfoManager.getName(),
                                        UserInfoManager.getPassword(),
                                        headPortraitFile,
                                        null,
                                        null,
                                        null,
                                        null,
                                        null,
                                        null,
                                        null, null);

                        // "1" means success. The returned head name is stored, and the local file
                        // is copied into CACHE_HEAD_DIR under the MD5 of that name.
                        if (result != null && result.getResult().equals("1")) {
                            UserInfoManager.setHeadPortrait(result.getHead());
                            File storeFile = new File(Constants.CACHE_HEAD_DIR
                                    + MD5Util.encoder(result.getHead()));
                            FileUtils.copyFile(headPortraitFile, storeFile);
                            // The toast is sent through mHandler because this code runs on a
                            // background thread.
                            Message msg = Message.obtain();
                            msg.what = SHOW_TOAST_MSG;
                            msg.arg1 = R.string.upload_user_info_success;
                            mHandler.sendMessage(msg);
                            // After a successful upload, task 9 in UserInfoManager, if it exists,
                            // has its finished count raised by one and is saved.
                            Task task = UserInfoManager
                                    .getTaskById(9);
                            if (task != null) {
                                task.setFinishedCount(task.getFinishedCount() + 1);
                                UserInfoManager.updateTask(task);
                            }
                        } else {
                            Message msg = Message.obtain();
                            msg.what = SHOW_TOAST_MSG;
                            msg.arg1 = R.string.upload_user_info_failure;
                            mHandler.sendMessage(msg);
                            // A failed upload undoes the preview set in onActivityResult by
                            // reloading the stored portrait.
                            resetHeadProtrait();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Message msg = Message.obtain();
                        msg.what = SHOW_TOAST_MSG;
                        msg.arg1 = R.string.upload_user_info_failure;
                        mHandler.sendMessage(msg);
                        resetHeadProtrait();
                    }
                } else {
                    resetHeadProtrait();
                }
                dismissProgressDiaglog(progressDialog);
                return null;
            }
        }.execute();
    }

    /**
     * Reloads the head image from a fixed base URL plus the stored portrait name, with the cache
     * file from SpaceUtils and the default drawable as fallback. It posts to the UI thread so it
     * can be called from background work.
     */
    private void resetHeadProtrait() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String headPortrait = UserInfoManager
                        .getHeadPortrait();
                headportraitImg
                        .setImageUrl(
                                "http://files.example/"
                                        + headPortrait,
                                SpaceUtils
                                        .getCachePortraitFile(headPortrait),
                                R.drawable.default_head_small);
            }
        });
    }

    /**
     * Created with the activity on the main thread, so messages from the upload thread are handled
     * on the UI thread. A SHOW_PROGRESS_DIALOG message shows progressDialog when arg1 is 1 and
     * dismisses it for any other value.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case SHOW_PROGRESS_DIALOG:
                int show = msg.arg1;
                if (show == 1) {
                    progressDialog.show();
                } else {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                break;
            // arg1 is used as a string resource id, for example R.string.upload_user_info_success.
            case SHOW_TOAST_MSG:
                Toast.makeText(EditPersionInfoActivity.this,
                        getString(msg.arg1), Toast.LENGTH_LONG).show();
                break;
            default:
                break;
            }
        }
    };

    /**
     * Registers a file-path image with MediaStore's external images and returns the new content
     * URI, or null for a null input. The row gets four columns: title, date added, MIME type and
     * file path.
     */
    private Uri storeImageFile(Uri uri) {
        Uri resultUri = null;
        if (uri == null) {
            return resultUri;
        }

        File file = new File(uri.getPath());
        ContentValues values = new ContentValues(4);
        long current = System.currentTimeMillis();
        values.put(android.provider.MediaStore.Images.ImageColumns.TITLE,
                "image" + file.getName());
        // DATE_ADDED is in seconds, so the millisecond clock is divided by 1000; for example,
        // 5,999 ms becomes 5.
        values.put(android.provider.MediaStore.Images.ImageColumns.DATE_ADDED,
                (int) (current / 1000));
        values.put(android.provider.MediaStore.Images.ImageColumns.MIME_TYPE,
                "image/png");
        values.put(android.provider.MediaStore.Images.ImageColumns.DATA,
                file.getAbsolutePath());
        ContentResolver resolver = getContentResolver();
        resultUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return resultUri;
    }

    /**
     * Asks a crop activity for a square 1:1 crop scaled to 96 by 96 pixels. With "return-data" the
     * bitmap comes back in the result extras, which REQUEST_CODE_PROCESS_PHOTO reads.
     */
    private void requestProcessPhoto(Uri photoUri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(photoUri, MIME_TYPE_IMAGE);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 96);
        intent.putExtra("outputY", 96);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, REQUEST_CODE_PROCESS_PHOTO);
    }

    /*
     * Context menu for picking the head portrait from the album or the camera
     */
    private View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                ContextMenu.ContextMenuInfo menuInfo) {
            // The header title is a single space rather than empty text, shown next to the prompt
            // icon.
            menu.setHeaderIcon(R.drawable.prompt);
            menu.setHeaderTitle(" ");
            menu.add(0, MENU_ALBUM, 0, R.string.album);
            menu.add(0, MENU_CAPTURE, 0, R.string.capture);
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(EditPersionInfoActivity.this);
    }

    /**
     * Both choices need the SD card. Without it a toast is shown and true is returned to mark the
     * item handled; after launching a picker, false is returned.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case MENU_ALBUM:
            if (!FileUtils.isSDCardAvailible()) {
                Toast.makeText(this, R.string.install_sdcard, Toast.LENGTH_SHORT)
                        .show();
                return true;
            }
            // Opens any app that can supply an openable image; the chosen URI comes back under
            // REQUEST_CODE_ALBUM.
            Intent imageIntent = new Intent(Intent.ACTION_GET_CONTENT);
            imageIntent.addCategory(Intent.CATEGORY_OPENABLE);
            imageIntent.setType(MIME_TYPE_IMAGE);
            startActivityForResult(imageIntent, REQUEST_CODE_ALBUM);
            break;
        case MENU_CAPTURE:
            if (!FileUtils.isSDCardAvailible()) {
                Toast.makeText(this, R.string.install_sdcard, Toast.LENGTH_SHORT)
                        .show();
                return true;
            }
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The target file name is a timestamped PNG in TMP_DIR. Its URI is kept in
            // capturePhotoUri because a camera that writes to EXTRA_OUTPUT may return no bitmap in
            // its result.
            String filename = Constants.TMP_DIR + System.currentTimeMillis() + ".png";
            File storeFile = new File(filename);
            capturePhotoUri = Uri.fromFile(storeFile);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, capturePhotoUri);
            cameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 86);
            startActivityForResult(cameraIntent, REQUEST_CODE_CAPTURE);
            break;
        }
        return false;
    }

    /**
     * Sends every working field at once, with a null head file so the portrait is left as it is.
     * On a "1" result the same values are written back to UserInfoManager, which the next initData
     * reads.
     */
    private void updateUserInfo() {

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Runs inside doInBackground, but showProgress posts to the UI thread, so the
                    // dialog appears before the network call blocks.
                    showProgress();
                    EditUserInfoResult result = ObdatoFactory
                            .createUserInfoCenter().updateUserInfo(
                                    UserInfoManager.getMimier(),
                                    UserInfoManager.getName(),
                                    UserInfoManager.getPassword(),
                                    null,
                                    String.valueOf(mSex),
                                    String.valueOf(mAge),
                                    mProvince,
                                    mCity,
                                    mSchool,
                                    mHobby,
                                    mEmail, mCountry);

                    // The result is compared as "1".equals(...) so a null result code counts as
                    // failure here.
                    if (result != null && "1".equals(result.getResult())) {
                        UserInfoManager.setAge(String.valueOf(mAge));
                        UserInfoManager.setSex(String.valueOf(mSex));
                        UserInfoManager.setProvince(mProvince);
                        UserInfoManager.setEmail(mEmail);
                        UserInfoManager.setCity(mCity);
                        UserInfoManager.setHobby(mHobby);
                        UserInfoManager.setSchool(mSchool);
                        UserInfoManager.setCountry(mCountry);
                    }

                    // Any reply, including a missing one mapped to "0", goes to dismissProgress,
                    // which closes the screen. If one of the caught exceptions is thrown, this
                    // line is skipped and the dialog stays up until doUpdateTimeRun fires with
                    // "3".
                    dismissProgress(result == null ? "0" : result.getResult());
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (HttpResponseException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();

    }

    /**
     * Sets the update message and shows updateProgress on the UI thread; dismissProgress or the
     * watchdog hides it.
     */
    private void showProgress() {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                updateProgress
                        .setMessage(getString(R.string.trying_update_user_info));
                updateProgress.show();
            }
        });
    }

    /**
     * Always finishes the activity after closing the dialog, whatever the code, handing the shown
     * nickname back as "name" with RESULT_OK like the back button. "0" is failure (or no reply),
     * "1" is success and "2" is a repeated nickname, all from the server result. "3" comes only
     * from the doUpdateTimeRun watchdog. Any other code closes the screen with no toast.
     */
    private void dismissProgress(final String theEnd) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Dismisses only if the dialog is still showing, since both the update task and
                // the watchdog can reach this point.
                if (updateProgress != null && updateProgress.isShowing()) {
                    updateProgress.dismiss();
                }
                if (theEnd.equals("0")) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.update_defeated),
                            Toast.LENGTH_SHORT).show();
                } else if (theEnd.equals("2")) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.nickname_repeat),
                            Toast.LENGTH_SHORT).show();

                } else if (theEnd.equals("1")) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.update_success),
                            Toast.LENGTH_SHORT).show();

                } else if (theEnd.equals("3")) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.init_network_exception),
                            Toast.LENGTH_SHORT).show();
                }

                // Returns the shown nickname as "name", the same extra the back button sets.
                setResult(RESULT_OK, new Intent().putExtra("name", nicknameTxt.getText().toString()));
                finish();
            }
        });
    }

    /**
     * Watchdog for updateUserInfo. It runs on THREAD_POOL_EXECUTOR so its sleeping does not queue
     * with the update task on AsyncTask's default serial executor.
     */
    private void doUpdateTimeRun() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // The counter starts at 10 and drops by one after each one-second sleep, so it
                // reaches 0 after about ten seconds. At that point, if updateProgress is still
                // showing, the update is treated as timed out with code "3". One more sleep takes
                // the counter to -1 and ends the loop.
                int time = 10;
                while (time >= 0) {
                    try {
                        Thread.sleep(1000);

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    time -= 1;
                    if (time == 0) {
                        if (updateProgress.isShowing()) {
                            dismissProgress("3");
                        }
                    }
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Validates against the regex held in the string resource regex_email, used by the email
     * dialog's OK button.
     */
    private boolean isEmail(String email) {
        return PatternUtil.isMatch(getString(R.string.regex_email), email);
    }
}
