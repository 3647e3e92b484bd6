/*
 * Exercises MainActivity, the tab host, with users created in Backend: tab switching, the options
 * menu, the exit dialog, the daily recommendation overlay and the new-blog badge. openMain and
 * launch go through LoginActivity, so MainActivity receives the intent the app itself builds. post
 * uploads blogs over HttpUtil the way the speech screen does. MoreScreensTest and MoreTest reuse
 * openMain, launch and tab.
 */
package com.obdato.mblog;

import static com.obdato.mblog.AppTestSupport.register;
import static com.obdato.mblog.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.obdato.mblog.circle.CircleMainActivity;
import com.obdato.mblog.db.util.RadioCacheHelper;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.http.HttpUtil;
import com.obdato.mblog.info.PersonalInfoActivity;
import com.obdato.mblog.more.AboutActivity;
import com.obdato.mblog.more.SystemActivity;
import com.obdato.mblog.radio.RadioBlogDetailActivity;
import com.obdato.mblog.radio.RadioSpeechActivity;
import com.obdato.mblog.radio.entry.Blog;
import com.obdato.mblog.square.SquareMainActivity;
import com.obdato.mblog.utils.Constants;
import com.obdato.mblog.utils.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Tab host and menu, daily recommendation, new-blog badge, feedback. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {

    @Before
    public void backend() throws Exception {
        AppTestSupport.startBackend();
    }

    /** Signs a new user in and opens the tab host from the launcher. */
    static ActivityController<MainActivity> openMain() throws Exception {
        // Each call registers a fresh nickname, so no two tests share an account; all of them use
        // the same password.
        AppTestSupport.storeSession(register(AppTestSupport.newName(), "secret5"), "secret5");
        return Robolectric.buildActivity(MainActivity.class, launch()).setup();
    }

    /** Starts the app from the launcher with the stored session; the intent it opens once logged in. */
    public static Intent launch() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // LoginActivity logs in with the stored session in the background; waitFor returns the
        // first intent it starts, and callers build MainActivity from that intent.
        return waitFor(() -> shadowOf(login).getNextStartedActivity());
    }

    static Activity tab(MainActivity main, Class<?> cls) {
        // Tabs are keyed by the activity's simple class name in the LocalActivityManager; a tab
        // not yet opened gives null, which fails the instanceof checks in the tests.
        return main.getLocalActivityManager().getActivity(cls.getSimpleName());
    }

    /** Posts a blog as the speech screen does; with a picture when asked. Returns its id. */
    public static String post(long mimier, String text, boolean picture) throws Exception {
        Map<String, String> param = new HashMap<String, String>();
        param.put("mimier", String.valueOf(mimier));
        param.put("content", text);
        param.put("clientType", "1");
        Map<String, File> files = new HashMap<String, File>();
        if (picture) {
            // nanoTime keeps the picture files of different posts apart in TMP_DIR.
            String path = Constants.TMP_DIR + System.nanoTime() + ".png";
            FileUtils.storeBitmapToFile(null, Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888), path);
            files.put("picture", new File(path));
        }
        // Any result other than "1" fails the test here, before anything reads the blog.
        assertEquals("1", HttpUtil.uploadFile(Constants.Interface.BLOG_SPEECH_URL, param, files).get("result"));
        // The id is read back as the first entry of the poster's own list; the test counts on that
        // entry being the blog just posted.
        return ObdatoFactory.createBlogCenter().getMyBlogList(mimier, mimier, 1, 1).getBlogList().get(0).getBlogId();
    }

    @Test
    public void theTabsTheMenuAndBackWork() throws Exception {
        MainActivity main = openMain().get();
        main.findViewById(R.id.item_circle).performClick();
        assertTrue(tab(main, CircleMainActivity.class) instanceof CircleMainActivity);
        main.findViewById(R.id.item_square).performClick();
        assertTrue(tab(main, SquareMainActivity.class) instanceof SquareMainActivity);
        main.findViewById(R.id.item_more).performClick();
        assertTrue(tab(main, PersonalInfoActivity.class) instanceof PersonalInfoActivity);
        main.findViewById(R.id.item_speech).performClick();
        // The speech item starts a separate activity instead of switching tabs, with speech_type
        // 101 in its extras.
        Intent speech = shadowOf((Activity) main).getNextStartedActivity();
        assertEquals(RadioSpeechActivity.class.getName(), speech.getComponent().getClassName());
        assertEquals(101, speech.getIntExtra("speech_type", 0));

        assertTrue(shadowOf((Activity) main).clickMenuItem(R.id.menu_item_settings));
        assertEquals(SystemActivity.class.getName(), shadowOf((Activity) main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf((Activity) main).clickMenuItem(R.id.menu_item_about));
        assertEquals(AboutActivity.class.getName(), shadowOf((Activity) main).getNextStartedActivity().getComponent().getClassName());
        // The feedback SDK is a plain stand-in, it opens nothing.
        assertTrue(shadowOf((Activity) main).clickMenuItem(R.id.menu_item_feedback));
        assertNull(shadowOf((Activity) main).getNextStartedActivity());

        // Back on the tab host only asks: the exit dialog carries dialog_exit_message, and the
        // activity keeps running until the positive button is pressed.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.dialog_exit_message), shadowOf(exit).getMessage().toString());
        assertFalse(main.isFinishing());
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // waitFor idles the main looper, so a finish posted there after the click is still seen.
        waitFor(main::isFinishing);
    }

    @Test
    public void todaysPictureBlogsShowInTheOverlayAndATapOpensTheBlog() throws Exception {
        long poster = register(AppTestSupport.newName(), "secret6");
        String id = post(poster, "今日推荐的图片", true);
        for (int i = 0; i < 100; i++) {
            // The blog's click count is raised 100 times before the tab host opens; the test
            // counts on this to make the recommendation loaded at start include this picture blog.
            ObdatoFactory.createBlogCenter().addBlogClickCount(poster, id);
        }
        MainActivity main = openMain().get();
        // The lambda returns the dialog only once it holds the daily flipper, because some other
        // dialog may be the latest one first; waitFor treats null as not yet.
        Dialog overlay = waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.daily_view_flipper) != null ? ShadowDialog.getLatestDialog() : null);
        assertTrue(overlay.isShowing());
        assertEquals("今日推荐的图片", ((TextView) overlay.findViewById(R.id.text_info)).getText().toString());

        View flipper = overlay.findViewById(R.id.daily_view_flipper);
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 20 ms apart, make a tap, and the test expects the
        // flipper to open the blog it shows.
        flipper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        flipper.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, 10, 0));
        Intent detail = shadowOf((Activity) main).getNextStartedActivity();
        assertEquals(RadioBlogDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The blog travels as a Parcelable under KEY_BLOG, and its id must match the one post
        // returned.
        assertEquals(id, ((Blog) detail.getParcelableExtra(RadioBlogDetailActivity.KEY_BLOG)).getBlogId());
    }

    @Test
    public void aNewBlogOfSomeoneIListenToShowsTheBadgeOnTheNextStart() throws Exception {
        long poster = register(AppTestSupport.newName(), "secret7");
        post(poster, "第一条", false);
        long me = register(AppTestSupport.newName(), "secret7");
        // me listens to poster through the app's user center, so poster's blogs belong in me's
        // timeline.
        ObdatoFactory.createUserInfoCenter().listenUser(me, poster);
        AppTestSupport.storeSession(me, "secret7");
        // The first start loads the timeline, caches it and remembers its newest blog.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class, launch()).setup();
        // Both the stored newest-blog time and a non-empty cache must exist before the first start
        // ends; without them the second start has nothing to compare against.
        waitFor(() -> SettingManager.getLastBlogTime() > 0);
        waitFor(() -> {
            Cursor c = RadioCacheHelper.checkDBCache(first.get());
            try {
                return c != null && c.getCount() > 0;
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        });
        // Destroying the first activity makes the next launch a fresh start instead of a resume.
        first.pause().stop().destroy();

        // Exactly one blog is newer than the remembered time, so the badge is expected to read 1.
        post(poster, "第二条", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch()).setup().get();
        TextView badge = (TextView) main.findViewById(R.id.radio_news_num);
        // The badge becomes visible only after the background check, so the test waits before
        // reading its text.
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("1", badge.getText().toString());
    }
}
