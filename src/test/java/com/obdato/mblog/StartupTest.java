/*
 * Drives MainActivity's startup against the backend and checks the background work it sets off:
 * the block list, group chat rooms, XMPP login, the idol content provider, the phone-book upload
 * and the start of PullClientService. Each test seeds server state through the ObdatoFactory
 * centres and stores a session, so the launch runs as a logged-in user. It then builds
 * MainActivity and polls with waitFor until each asynchronous effect shows. Two tests set the
 * LastLoginTime preference in "obdato_mblog_setting" to control which refreshes and news counts a
 * start covers. started() drains Robolectric's queue of started services, so every call consumes
 * the intents it passes over.
 */
package com.obdato.mblog;

import static com.obdato.mblog.AppTestSupport.register;
import static com.obdato.mblog.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;

import com.obdato.mblog.circle.CircleMainActivity;
import com.obdato.mblog.circle.chat.entity.Threads;
import com.obdato.mblog.dao.ThreadsDao;
import com.obdato.mblog.db.DBIdolColumns;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.info.PrivateMessageListActivity;
import com.obdato.mblog.info.entity.UserItem;
import com.obdato.mblog.logic.XMPPCenter;
import com.obdato.mblog.service.PullClientService;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import stub.server.Backend;

/** The work the tab host starts: block list, chat rooms, XMPP login, idol cache, contact sync, pull service. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void backend() throws Exception {
        // Runs before every test, so the registrations and logins in each test body reach a
        // running backend.
        AppTestSupport.startBackend();
        AppTestSupport.newXmppProcess();
    }

    /** The intent with which the app started this service, or null. */
    private Intent started(Class<?> service) {
        // Each getNextStartedService call removes the intent it returns. Intents for other
        // services are therefore dropped while searching, and a second call for the same service
        // finds nothing unless the app started it again. The loop returns null once the queue is
        // empty.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            // Matches on the component's class name, so the intents looked for here are explicit
            // ones.
            if (service.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }

    private boolean idolsHold(String name) {
        // Looks up the idol provider by exact name. The check passes only when exactly one row
        // matches, so a duplicate row fails it just as a missing one does.
        Cursor c = app.getContentResolver().query(DBIdolColumns.IDOL_CONTENT_URI, null, "name=?", new String[] {name}, null);
        try {
            return c != null && c.getCount() == 1;
        } finally {
            // Closing in finally releases the cursor whether the count check returns normally or
            // throws.
            if (c != null) {
                c.close();
            }
        }
    }

    @Test
    public void openingTheTabHostSyncsBlocksRoomsXmppIdolsAndContactsAndStartsThePullService() throws Exception {
        String idol = AppTestSupport.newName();
        // Three accounts: the user who logs in, one to block, and one to listen to. The name of
        // the third is kept so the idol cache can be searched for it.
        long me = register(AppTestSupport.newName(), "secret8"), blocked = register(AppTestSupport.newName(), "x12345"),
                listened = register(idol, "x12345");
        ObdatoFactory.createUserInfoCenter().blockUser(me, new Long[] {blocked});
        ObdatoFactory.createUserInfoCenter().listenUser(me, listened);
        ObdatoFactory.createCircleCenter().addPrivateCircle(me, "我的聊天室", "");
        // Registers Phonebook under the contacts authority, so the app's contact sync has a
        // contacts provider to read.
        Robolectric.setupContentProvider(Phonebook.class, "com.android.contacts");
        // Gives each user a distinct number: for me = 5, "137" + (10000000 + 5) is "13710000005".
        String phone = "137" + (10000000 + me);
        ObdatoFactory.createUserInfoCenter().sendSms(phone, "");
        // Activates the phone with the code the backend recorded for that number when the SMS was
        // sent on the line above, so the send must come first.
        ObdatoFactory.createUserInfoCenter().activeTelephone(me, phone, Backend.lastSms(phone));
        AppTestSupport.storeSession(me, "secret8");

        // Each waitFor below polls on its own until its effect appears. Their order does not
        // depend on the order in which the startup tasks finish.
        Robolectric.buildActivity(MainActivity.class, MainTabsTest.launch()).setup();
        waitFor(() -> UserInfoManager.getBlockedUser().containsKey(String.valueOf(blocked)));
        waitFor(() -> {
            List<Threads> rooms = ThreadsDao.queryGroupThreads(app);
            // queryGroupThreads can return null before the room sync lands; that case counts as no
            // rooms yet.
            for (Threads t : rooms == null ? Collections.<Threads>emptyList() : rooms) {
                if ("我的聊天室".equals(t.getCircleName())) {
                    return true;
                }
            }
            return false;
        });
        XMPPCenter xmpp = ObdatoFactory.createXmppCenter();
        // Being logged in is not enough. The connection's user must start with this account's id
        // followed by "@", so a session left over from another account fails.
        waitFor(() -> xmpp.checkAccountIsLogined() && xmpp.getXMPPConnection().getUser().startsWith(me + "@"));
        waitFor(() -> idolsHold(idol));
        waitFor(() -> ((Set<?>) Backend.userField(me, "phoneBook")).contains("13800138000"));
        // This drains the started-service queue, so a later started() call in this test would not
        // find this intent.
        assertNotNull(started(PullClientService.class));
    }

    @Test
    public void theIdolCacheIsRefreshedAgainEightHoursAfterTheLastStart() throws Exception {
        String idol = AppTestSupport.newName();
        long me = register(AppTestSupport.newName(), "secret8");
        ObdatoFactory.createUserInfoCenter().listenUser(me, register(idol, "x12345"));
        AppTestSupport.storeSession(me, "secret8");
        // Nine hours ago is past the eight hours in the test name, so this start refreshes the
        // idols. 9 * 3600 * 1000L is 32,400,000 ms.
        app.getSharedPreferences("obdato_mblog_setting", Context.MODE_PRIVATE).edit()
                .putLong("LastLoginTime", System.currentTimeMillis() - 9 * 3600 * 1000L).commit();
        Robolectric.buildActivity(MainActivity.class, MainTabsTest.launch()).setup();
        waitFor(() -> idolsHold(idol));
    }

    @Test
    public void thePullServiceNotifiesACommentPostsThePositionAndTheNoticeOpensTheComments() throws Exception {
        long other = register(AppTestSupport.newName(), "x12345");
        ActivityController<MainActivity> main = MainTabsTest.openMain();
        long me = UserInfoManager.getMimier();
        String blog = MainTabsTest.post(me, "评论我吧", false);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Enables GPS and feeds a fix at 31.23, 121.47, so the pull service has a position to
        // post. The nearby-user search below looks for this latitude.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.23);
        here.setLongitude(121.47);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(here);

        // The phone runs the service MainActivity started.
        ServiceController<PullClientService> pull = Robolectric.buildService(PullClientService.class,
                started(PullClientService.class)).create();
        // Spins until the millisecond clock moves on, so the comment below is stamped strictly
        // later than the moment the service was created and not in the same millisecond.
        long t = System.currentTimeMillis();
        while (System.currentTimeMillis() == t) {
            Thread.yield();
        }
        ObdatoFactory.createBlogCenter().commentBlog(blog, other, me, "写得好", null, 0);
        // Flags 0 and start id 1. This runs the service's command once, after the comment exists.
        pull.startCommand(0, 1);
        try {
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // Returns the notification once it exists. It is posted under the id of the
            // dynamic_notice_comment_me string resource.
            Notification notice = waitFor(() -> shadowOf(nm).getNotification(R.string.dynamic_notice_comment_me));
            // The ticker is that string formatted with a count of 1, for the one comment.
            assertEquals(app.getString(R.string.dynamic_notice_comment_me, 1), notice.tickerText.toString());
            waitFor(() -> {
                // Searches for users near the fed position, with longitude passed before latitude.
                // The match proves the service posted this user's location.
                for (UserItem u : ObdatoFactory.createUserInfoCenter().getNearOnlineUser(121.47, 31.23, 1, 10000, "").getUsers()) {
                    if (u.getMimier() == me && u.getLatitude() == 31.23) {
                        return true;
                    }
                }
                return false;
            });

            // A tap on the notice reaches the running tab host (singleTask) with the new intent.
            Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
            // newIntent delivers the tapped intent to the MainActivity already running, as
            // singleTask would, instead of building a new one.
            main.newIntent(tap);
            CircleMainActivity circle = (CircleMainActivity) main.get().getLocalActivityManager().getCurrentActivity();
            assertNotNull(circle);
            // The embedded circle screen must open on the comments-to-me item. A missing extra
            // reads as 0 and fails.
            assertEquals(CircleMainActivity.ITEM_COMMENT_ME, circle.getIntent().getIntExtra(CircleMainActivity.FLIPING_ITEM, 0));
            // An identity check: MainActivity must have taken the very intent delivered to it as
            // its current intent.
            assertTrue(main.get().getIntent() == tap);
        } finally {
            // Destroyed in finally, so the service stops even when an assertion above fails.
            pull.destroy();
        }
    }

    @Test
    public void newsThatCameWhileTheAppWasClosedIsCountedOnTheMeTabAndNoticedOnce() throws Exception {
        String name = AppTestSupport.newName();
        long me = register(name, "secret8"), other = register(AppTestSupport.newName(), "x12345");
        String blog = MainTabsTest.post(me, "我的一句", false);
        AppTestSupport.storeSession(me, "secret8");
        // the app last started a moment ago, then closed
        app.getSharedPreferences("obdato_mblog_setting", Context.MODE_PRIVATE).edit()
                .putLong("LastLoginTime", System.currentTimeMillis() - 1000).commit();
        ObdatoFactory.createUserInfoCenter().sendPrivateMessage(other, me, "你在吗", null, null, 0);
        MainTabsTest.post(other, "@" + name + " 听听这个", false);
        // A private message, a mention in a post and a comment: three items, which the me tab must
        // show as "3".
        ObdatoFactory.createBlogCenter().commentBlog(blog, other, me, "说得好", null, 0);

        MainActivity main = Robolectric.buildActivity(MainActivity.class, MainTabsTest.launch()).setup().get();
        waitFor(() -> AppTestSupport.shows(main.findViewById(R.id.radio_new_more_num), "3"));
        ServiceController<PullClientService> pull = Robolectric.buildService(PullClientService.class,
                started(PullClientService.class)).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notice = waitFor(() -> shadowOf(nm).getNotification(R.string.private_msg));
        // Destroyed before the notice is opened, so the service does no further polling during the
        // rest of the test.
        pull.destroy();
        PrivateMessageListActivity list = Robolectric.buildActivity(PrivateMessageListActivity.class,
                shadowOf(notice.contentIntent).getSavedIntent()).setup().get();
        waitFor(() -> AppTestSupport.shows(list.getWindow().getDecorView(), "你在吗"));

        // the next start covers only what came after this one: nothing
        Robolectric.buildActivity(MainActivity.class, MainTabsTest.launch()).setup();
        // The second start passes its own LastLoginTime to the pull service. The earlier started()
        // call consumed the first intent, so this finds the second one. Nothing new came after it,
        // so every count is 0.
        long since = started(PullClientService.class).getLongExtra("LastLoginTime", 0);
        assertEquals("[0,0,0]", ObdatoFactory.createUserInfoCenter().getMoreNewsNum(me, since).get("result"));
    }
}
