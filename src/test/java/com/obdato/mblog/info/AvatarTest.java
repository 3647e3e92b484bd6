package com.obdato.mblog.info;

import static com.obdato.mblog.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.obdato.mblog.AppTestSupport;
import com.obdato.mblog.R;
import com.obdato.mblog.ShadowFileImageView;
import com.obdato.mblog.UserInfoManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** I2 change the avatar from the me tab: album, crop, upload. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFileImageView.class)
public class AvatarTest {

    @Before
    public void backend() throws Exception {
        AppTestSupport.startBackend();
        // Reset for each test so that the avatar flow finds external storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void anAlbumPictureCroppedIsUploadedAsTheAvatar() throws Exception {
        Me.logIn(AppTestSupport.newName(), "secret1");
        PersonalInfoActivity page = Me.openMeTab();
        page.findViewById(R.id.user_head).performClick();
        // Item 0 of the dialog is the one that leads to the album request below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent album = Me.started(Intent.ACTION_GET_CONTENT);
        assertEquals("image/*", album.getType());

        ContentValues photo = new ContentValues();
        photo.put(MediaStore.Images.Media.DISPLAY_NAME, "photo.png");
        photo.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // Inserting a media store row gives a real content Uri, which must come back as the data
        // of the crop request.
        Uri picked = page.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);
        Me.answer(page, album, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = Me.started("com.android.camera.action.CROP");
        assertEquals(picked, crop.getData());
        // The crop is asked for 96 pixels, the size of the bitmap returned below.
        assertEquals(96, crop.getIntExtra("outputX", 0));

        Bitmap cropped = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        cropped.eraseColor(Color.RED);
        // The crop answers with the bitmap itself in the "data" extra, not with a Uri.
        Me.answer(page, crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        waitFor(() -> page.getString(R.string.upload_user_info_success).equals(ShadowToast.getTextOfLatestToast()));

        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // The expected bytes are the same bitmap compressed as a PNG at quality 100, so the upload
        // must match that encoding exactly.
        cropped.compress(Bitmap.CompressFormat.PNG, 100, sent);
        try (InputStream served = new URL("http://file.mobile.voiceblog.example/" + UserInfoManager.getHeadPortrait()).openStream()) {
            // readAllBytes reads the whole served file, so extra or missing bytes fail as well.
            assertArrayEquals(sent.toByteArray(), served.readAllBytes());
        }
    }
}
