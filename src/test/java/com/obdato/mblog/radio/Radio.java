package com.obdato.mblog.radio;

import static com.obdato.mblog.AppTestSupport.shows;
import static com.obdato.mblog.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ComponentCaller;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.obdato.mblog.AppTestSupport;
import com.obdato.mblog.MainActivity;
import com.obdato.mblog.R;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.http.HttpUtil;
import com.obdato.mblog.radio.entry.Blog;
import com.obdato.mblog.utils.Constants;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextWrapper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/** What the listen-tab tests share: users, blogs posted as the speech screen posts them, and list reading. */
final class Radio {
    static final String PASSWORD = "secret1";

    private Radio() {
    }

    /** A user registered through the app. */
    static final class User {
        final String name = AppTestSupport.newName();
        final long id;

        User() throws Exception {
            id = AppTestSupport.register(name, PASSWORD);
        }

        /** Stores the session as LoginActivity does. */
        User logIn() {
            AppTestSupport.storeSession(id, PASSWORD);
            UserInfoManager.setName(name);
            return this;
        }
    }

    /** Posts as the speech screen does (BlogAddBlog, multipart), with the given files ("voice", "picture"). */
    static void post(User author, String text, String... files) throws Exception {
        post(author, text, Constants.Interface.BLOG_SPEECH_URL, new HashMap<String, String>(), files);
    }

    static void post(User author, String text, String url, Map<String, String> params, String... files) throws Exception {
        params.put(url.equals(Constants.Interface.BLOG_SPEECH_URL) ? "mimier" : "fwMimier", String.valueOf(author.id));
        params.put("content", text);
        params.put("voiceLength", "3");
        params.put("clientType", "1");
        Map<String, File> parts = new HashMap<>();
        for (String name : files) {
            File f = File.createTempFile(name, name.equals("voice") ? ".3gpp" : ".png");
            if (name.equals("voice")) {
                Files.write(f.toPath(), new byte[2048]);
            } else {
                ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", f);
            }
            parts.put(name, f);
        }
        assertEquals("1", HttpUtil.uploadFile(url, params, parts).get("result"));
    }

    /** The phone knows where it is: a last fix of its GPS there. */
    static void phoneAt(double lat, double lon) {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** Opens the app on its tab bar (the listen tab first) for the user logged in. */
    static RadioMainActivity listenTab(ActivityController<MainActivity> main) {
        return (RadioMainActivity) main.setup().get().getLocalActivityManager().getActivity("RadioMainActivity");
    }

    static ActivityController<MainActivity> main() {
        return Robolectric.buildActivity(MainActivity.class);
    }

    /** The row of a list (headers and footers counted) that shows the text, or -1. */
    static int row(ListView list, String text) {
        Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (shows(adapter.getView(i, null, list), text)) {
                return i;
            }
        }
        return -1;
    }

    static int rows(ListView list, String text) {
        int n = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            n += shows(list.getAdapter().getView(i, null, list), text) ? 1 : 0;
        }
        return n;
    }

    static void tap(ListView list, int row) {
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
    }

    static Blog blog(ListView list, int row) {
        return (Blog) list.getAdapter().getItem(row);
    }

    /** A finger pulls the list down from its top and lets go. */
    static void pull(ListView list) {
        long t = SystemClock.uptimeMillis();
        for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 2000}, {MotionEvent.ACTION_UP, 2000}}) {
            list.onTouchEvent(MotionEvent.obtain(t, t, e[0], 10, e[1], 0));
        }
    }

    /** Taps the item of the popup shown last. */
    static void choose(String label) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = (ListView) popup.getContentView();
        tap(items, row(items, label));
    }

    /** Deletes the blog on the detail screen the app started last, from its settings menu, and waits for it to close. */
    static RadioBlogDetailActivity deleteBlog() throws Exception {
        RadioBlogDetailActivity detail = started(RadioBlogDetailActivity.class).get();
        ListView page = (ListView) detail.findViewById(R.id.blog_detail_list);
        waitFor(() -> row(page, detail.getString(R.string.no_comment)) > 0);
        detail.findViewById(R.id.settings).performClick();
        choose(detail.getString(R.string.delete_blog));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(detail::isFinishing);
        return detail;
    }

    /** Opens the screen the app started last, as the phone would. */
    static <T extends Activity> ActivityController<T> started(Class<T> cls) {
        ShadowContextWrapper app = shadowOf(RuntimeEnvironment.getApplication());
        app.getNextStartedActivity();
        IntentForResult next = app.getNextStartedActivityForResult();
        assertEquals(cls.getName(), next.intent.getComponent().getClassName());
        ActivityController<T> screen = Robolectric.buildActivity(cls, next.intent).setup();
        ASKED.put(screen.get(), next.requestCode);
        return screen;
    }

    private static final Map<Activity, Integer> ASKED = new HashMap<>();

    /** Finishes a screen with its back button and hands its result to the screen that asked for it. */
    static void back(Activity screen, Activity requester) {
        screen.findViewById(com.obdato.mblog.R.id.back).performClick();
        result(screen, requester);
    }

    /**
     * Hands a finished screen's result to the screen that asked for it, as the phone does: through its tab host
     * when that one is embedded (Robolectric records no requester for a start from an embedded activity).
     */
    static void result(Activity screen, Activity requester) {
        Activity host = requester.getParent();
        ReflectionHelpers.callInstanceMethod(Activity.class, host == null ? requester : host, "dispatchActivityResult",
                ClassParameter.from(String.class, host == null ? null : ReflectionHelpers.getField(requester, "mEmbeddedID")),
                ClassParameter.from(int.class, ASKED.get(screen)),
                ClassParameter.from(int.class, shadowOf(screen).getResultCode()),
                ClassParameter.from(Intent.class, shadowOf(screen).getResultIntent()),
                ClassParameter.from(ComponentCaller.class, null), ClassParameter.from(String.class, "result"));
    }
}
