package com.obdato.mblog.circle;

import static com.obdato.mblog.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obdato.mblog.AppTestSupport;
import com.obdato.mblog.MainActivity;
import com.obdato.mblog.R;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.circle.entity.CircleItem;
import com.obdato.mblog.circle.entity.CirclePublicApplicationMessage;
import com.obdato.mblog.factory.ObdatoFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.LockSupport;

/**
 * The circle tests' steps: users registered through the app, the circle tab opened as the tab bar opens it, the
 * next screen brought up as the phone would, rows read and tapped, popups and dialogs answered.
 */
final class CircleSteps {
    static final String PASSWORD = "secret1";

    private CircleSteps() {
    }

    /** A user registered through the app: the mimier and the nickname. */
    static final class User {
        final long id;
        final String name;

        User() throws Exception {
            name = AppTestSupport.newName();
            id = AppTestSupport.register(name, PASSWORD);
        }
    }

    /** The app process ends: its XMPP session closes and the screens' static flags go, as after a restart. */
    static void endProcess() {
        ObdatoFactory.createXmppCenter().disconnect();
        // Background tasks that the screens started (e.g. the main screen's daily recommendation) end in this test,
        // not in the next one's set-up.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (long end = System.currentTimeMillis() + 5000; pool.getActiveCount() > 0 && System.currentTimeMillis() < end;) {
            LockSupport.parkNanos(20_000_000);
        }
        shadowOf(Looper.getMainLooper()).idle();
        CircleListActivity.CIRCLE_NAME_IS_CHANGE = false;
        CircleMainActivity.ADD_MEMBER = false;
        CircleMemberActivity.ADD_MEMBER = false;
    }

    /** The user's stored session; whoever an earlier step left logged in to XMPP is logged out first. */
    static void logIn(User user) {
        ObdatoFactory.createXmppCenter().disconnect();
        UserInfoManager.clear();
        AppTestSupport.storeSession(user.id, PASSWORD);
        UserInfoManager.setName(user.name);
    }

    /** A circle the user makes through the app's CircleCenter (public ones cannot be made on a screen). */
    static CircleItem circle(User owner, String name, boolean isPublic) throws Exception {
        return isPublic ? ObdatoFactory.createCircleCenter().addPublicCircle(owner.id, name, "公开圈简介")
                : ObdatoFactory.createCircleCenter().addPrivateCircle(owner.id, name, "");
    }

    /** The owner invites the user into the public circle and the user accepts, through the app's calls. */
    static void join(User user, CircleItem circle) throws Exception {
        ObdatoFactory.createCircleCenter().circleInviteUserJoin(circle.getMimier(), new Long[] {user.id}, circle.getId());
        CirclePublicApplicationMessage invite = ObdatoFactory.createUserInfoCenter().getCirclePublicApplicationList(user.id, 1, 20)
                .getMessages().get(0);
        ObdatoFactory.createCircleCenter().doUserInvite(user.id, circle.getMimier(), invite.getContent().getFid(), circle.getId(),
                invite.getIndex(), 1);
    }

    /** The tab host opened on the circle tab at this page; the circle main screen embedded in it. */
    static CircleMainActivity circleTab(int page) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra(MainActivity.KEY_CURRENT_ITEM, 1)
                .putExtra(CircleMainActivity.FLIPING_ITEM, page);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return (CircleMainActivity) main.getLocalActivityManager().getActivity(CircleMainActivity.class.getSimpleName());
    }

    /** The circles page of the circle tab, once its first page of circles has come. */
    static CircleListActivity circleList(CircleMainActivity tab) throws Exception {
        CircleListActivity list = (CircleListActivity) tab.getLocalActivityManager().getActivity("circle");
        loaded(list.getListView());
        return list;
    }

    /** Waits until the list's "more" footer no longer says it is loading. */
    static void loaded(ListView list) throws Exception {
        String waiting = list.getContext().getString(R.string.waiting_text);
        waitFor(() -> {
            String[] rows = rows(list);
            return rows.length > 0 && !rows[rows.length - 1].equals(waiting);
        });
    }

    /** The intent of the next screen the app started. */
    static Intent nextIntent(Class<? extends Activity> cls) throws Exception {
        Intent intent = waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The next screen the app started, which must be of this class, brought up as the phone would. */
    static <T extends Activity> T next(Class<T> cls) throws Exception {
        return Robolectric.buildActivity(cls, nextIntent(cls)).setup().get();
    }

    /** The texts of every row of the list (headers and footer included), each row's texts joined by spaces. */
    static String[] rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        String[] out = new String[adapter == null ? 0 : adapter.getCount()];
        for (int i = 0; i < out.length; i++) {
            out[i] = text(adapter.getView(i, null, list)).trim();
        }
        return out;
    }

    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** Waits until some row shows the text; returns that row's position. */
    static int row(ListView list, String text) throws Exception {
        return waitFor(() -> {
            String[] rows = rows(list);
            for (int i = 0; i < rows.length; i++) {
                if (rows[i].contains(text)) {
                    return i;
                }
            }
            return null;
        });
    }

    /** Taps the row at this position, as a finger would. */
    static void tap(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
    }

    /** Taps the row that shows this text. */
    static void tap(ListView list, String text) throws Exception {
        tap(list, row(list, text));
    }

    /** Picks the entry with this label in the popup menu that the last tap opened. */
    static void pick(String label) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        tap((ListView) popup.getContentView(), rowOf((ListView) popup.getContentView(), label));
    }

    private static int rowOf(ListView list, String label) {
        String[] rows = rows(list);
        for (int i = 0; i < rows.length; i++) {
            if (rows[i].equals(label)) {
                return i;
            }
        }
        throw new AssertionError("no " + label + " in " + String.join(",", rows));
    }

    /** Presses the positive button of the dialog now showing. */
    static void confirm() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Waits for a toast with this text. */
    static void toast(Activity activity, int text) throws Exception {
        String expected = activity.getString(text);
        waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }
}
