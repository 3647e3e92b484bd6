/*
 * Runs registration as a phone user would, from LoginActivity's register button through the
 * avatar, success and guide screens to the first post and MainActivity, and checks the rejections
 * the form gives. next builds each screen from the intent the previous one started and waits for
 * that intent with waitFor. Backend records what the app stored. Every test has external storage
 * mounted and READ_PHONE_STATE granted.
 */
package com.obdato.mblog;

import static com.obdato.mblog.AppTestSupport.register;
import static com.obdato.mblog.AppTestSupport.screen;
import static com.obdato.mblog.AppTestSupport.shows;
import static com.obdato.mblog.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.radio.RadioSpeechActivity;
import com.obdato.mblog.regist.RegistActivity;
import com.obdato.mblog.regist.RegistAvatarActivity;
import com.obdato.mblog.regist.RegistSuccessActivity2;
import com.obdato.mblog.regist.RegistUserGuideActivity;

import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.server.Backend;

/** Registration: nickname → avatar and recommended users → success → guide → first post → main. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFileImageView.class)
public class RegistTest {

    @Before
    public void phone() throws Exception {
        AppTestSupport.startBackend();
        // A phone with an SD card whose user granted the install-time permissions.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The permission is granted on the test's Application, so the screens find it held
        // whenever they check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    private static RegistActivity registScreen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.regist_btn).performClick();
        // The register button's intent is taken without waiting, because the click starts
        // RegistActivity at once.
        return Robolectric.buildActivity(RegistActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    private static void fill(RegistActivity regist, String name, String password) {
        ((EditText) regist.findViewById(R.id.regist_nickname)).setText(name);
        ((EditText) regist.findViewById(R.id.regist_password)).setText(password);
    }

    private static <T extends Activity> T next(Activity from, Class<T> cls) throws Exception {
        // Each call consumes the next queued intent, so any other start ahead of the wanted one
        // fails the class check.
        Intent intent = waitFor(() -> shadowOf(from).getNextStartedActivity());
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    @Test
    public void aNewUserRegistersPicksAnAvatarListensToTheRecommendedAndPostsFirst() throws Exception {
        // Another account is registered first, so Backend holds at least one other user when the
        // avatar screen loads its recommendations.
        register(AppTestSupport.newName(), "secret9");
        String name = AppTestSupport.newName();
        RegistActivity regist = registScreen();
        fill(regist, name, "secret3");
        regist.findViewById(R.id.btn_man).performClick();
        regist.findViewById(R.id.next_step).performClick();

        RegistAvatarActivity avatar = next(regist, RegistAvatarActivity.class);
        // The next-step click registered the user, so the session already holds the new mimier;
        // sex "1" follows the btn_man click.
        long mimier = UserInfoManager.getMimier();
        assertTrue(mimier > 10);
        assertEquals("1", UserInfoManager.getSex());
        GridView grid = (GridView) avatar.findViewById(R.id.recomend_grid);
        // The recommended users load in the background, and the grid needs an adapter with at
        // least one entry before the test goes on.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);

        // The album hands back a picture, then the crop hands back the 96×96 head.
        avatar.findViewById(R.id.ac_choose).performClick();
        Intent album = shadowOf(avatar).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
        ContentValues photo = new ContentValues();
        photo.put(MediaStore.Images.Media.DISPLAY_NAME, "album.png");
        photo.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // Inserting a row into MediaStore gives a real content Uri to hand back as the album's
        // choice.
        Uri picked = avatar.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);
        shadowOf(avatar).receiveResult(album, Activity.RESULT_OK, new Intent().setData(picked));
        // Only after the album result does the screen ask for a crop, again for a result.
        Intent crop = shadowOf(avatar).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        shadowOf(avatar).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)));
        waitFor(() -> ShadowToast.showedToast(avatar.getString(R.string.avatar_modify_success)));
        assertFalse(UserInfoManager.getHeadPortrait().isEmpty());
        // The stored head portrait must be non-empty and equal to the head field Backend holds for
        // this mimier, which shows the upload reached the server.
        assertEquals(UserInfoManager.getHeadPortrait(), Backend.userField(mimier, "head"));

        // One tap listens to everyone recommended.
        int recommended = grid.getAdapter().getCount();
        // The count was captured before this click, so the wait compares the listens set against
        // the number of recommended users shown.
        avatar.findViewById(R.id.compelete).performClick();
        waitFor(() -> ((Set<?>) Backend.userField(mimier, "listens")).size() == recommended);

        RegistSuccessActivity2 success = next(avatar, RegistSuccessActivity2.class);
        // The success screen is expected to show the nickname, the password and the mimier.
        assertTrue(shows(screen(success), name));
        assertTrue(shows(screen(success), "secret3"));
        assertTrue(shows(screen(success), String.valueOf(mimier)));
        success.findViewById(R.id.btn_ok).performClick();

        RegistUserGuideActivity guide = next(success, RegistUserGuideActivity.class);
        // Five guide pages: each tap shows the next, the tap on the last opens the first post.
        View pages = ((ViewGroup) guide.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < 5; i++) {
            pages.performClick();
        }
        RadioSpeechActivity speech = next(guide, RadioSpeechActivity.class);
        // The first post opens with speech_type 111, not the 101 that the tab host's speech item
        // uses.
        assertEquals(111, speech.getIntent().getIntExtra("speech_type", 0));
        ((EditText) speech.findViewById(R.id.text_edit)).setText("大家好");
        speech.findViewById(R.id.speech_send).performClick();
        // other intents of the app's background work may come first: wait for the tab host
        waitFor(() -> {
            // Each poll pops one started intent, so intents queued ahead of MainActivity's are
            // dropped until it appears.
            Intent next = shadowOf(speech).getNextStartedActivity();
            return next != null && next.getComponent() != null
                    && MainActivity.class.getName().equals(next.getComponent().getClassName());
        });
        // The post is confirmed from the server: the first blog in the new user's own list must
        // carry the text just sent.
        assertEquals("大家好", ObdatoFactory.createBlogCenter().getMyBlogList(mimier, mimier, 1, 5).getBlogList().get(0).getContent().getText());
    }

    @Test
    public void aBadNicknameAnUncheckedStatementAndATakenNicknameStayOnTheForm() throws Exception {
        String taken = AppTestSupport.newName();
        register(taken, "secret4");
        RegistActivity regist = registScreen();
        // A one-letter nickname fails the nickname rule, and the toast is read right away without
        // waiting, so this check happens on the click itself.
        fill(regist, "x", "secret4");
        regist.findViewById(R.id.next_step).performClick();
        assertEquals(regist.getString(R.string.nickname_format_error), ShadowToast.getTextOfLatestToast());

        fill(regist, AppTestSupport.newName(), "secret4");
        // agree_txt toggles the statement check: this click unchecks it, and the later click
        // checks it again.
        regist.findViewById(R.id.agree_txt).performClick();
        regist.findViewById(R.id.next_step).performClick();
        assertEquals(regist.getString(R.string.uncheck_private_statement_error), ShadowToast.getTextOfLatestToast());

        regist.findViewById(R.id.agree_txt).performClick();
        fill(regist, taken, "secret4");
        regist.findViewById(R.id.next_step).performClick();
        // The taken name is only refused after the registration call returns, so the test waits
        // for regist_nickname_rush.
        waitFor(() -> ShadowToast.showedToast(regist.getString(R.string.regist_nickname_rush)));
        assertFalse(regist.isFinishing());
        // A zero mimier shows that none of the three attempts stored a session.
        assertEquals(0, UserInfoManager.getMimier());
    }
}
