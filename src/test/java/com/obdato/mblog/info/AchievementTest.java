/*
 * Tests the achievements screen opened from the me tab against the test backend. Each test
 * registers a user, creates the activity that a task depends on (an uploaded avatar, posts and a
 * comment, a login dated yesterday, or thirty listeners), and logs in. It then reads the task rows
 * of AchievementActivity. Take-out clicks are checked by their toast, by the row's new label and
 * listener, and by the experience value both on the phone and on the backend. The device clock is
 * moved to the host's current time before each test.
 */
package com.obdato.mblog.info;

import static com.obdato.mblog.AppTestSupport.shows;
import static com.obdato.mblog.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.widget.TextView;

import com.obdato.mblog.AppTestSupport;
import com.obdato.mblog.MainTabsTest;
import com.obdato.mblog.R;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.utils.Util;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.server.Backend;

/** I12 achievements: take out the points of a finished task, from the me tab. */
@RunWith(RobolectricTestRunner.class)
public class AchievementTest {

    @Before
    public void backend() throws Exception {
        AppTestSupport.startBackend();
        // Host gap: Robolectric's clock starts in 1970; a phone's shows today, which the daily tasks are kept for.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    @Test
    public void theFinishedAvatarTaskPaysOutOnceAndAnUnfinishedOneCannot() throws Exception {
        String name = AppTestSupport.newName();
        long me = AppTestSupport.register(name, "secret1");
        File head = File.createTempFile("head", ".png");
        Files.write(head.toPath(), new byte[] {1, 2, 3});
        // Sending a head image with the profile update is what makes the avatar task finished,
        // while the bind task stays unfinished.
        ObdatoFactory.createUserInfoCenter().updateUserInfo(me, name, "secret1", head, "1", "0", "", "", "", "", "", "");
        Me.logIn(me, "secret1");
        PersonalInfoActivity page = Me.openMeTab();
        page.findViewById(R.id.txt_my_achievement).performClick();
        AchievementActivity achievement = Me.next(AchievementActivity.class);

        TextView bind = achievement.findViewById(R.id.bind_experience_take_out);
        assertEquals(achievement.getString(R.string.not_finished), bind.getText().toString());
        // An unfinished task offers no click listener, so it cannot be taken out at all.
        assertFalse(bind.hasOnClickListeners());
        TextView avatar = achievement.findViewById(R.id.avatar_experience_take_out);
        assertEquals(achievement.getString(R.string.take_out), avatar.getText().toString());
        avatar.performClick();
        waitFor(() -> achievement.getString(R.string.draw_success).equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> achievement.getString(R.string.already_got).equals(avatar.getText().toString()));
        // Once paid, the avatar row drops its listener, so a second tap cannot pay again.
        assertFalse(avatar.hasOnClickListeners());
        // today's login 5, the avatar 10
        assertEquals(15, UserInfoManager.getEmpiricValue());
        // The level threshold comes from the app's own Util.nextLevelEmpiricValue, so the check
        // holds whatever the level table is.
        assertEquals("15/" + Util.nextLevelEmpiricValue(15), ((TextView) achievement.findViewById(R.id.experience)).getText().toString());
        // The backend must agree with the phone's 15, so the payout was not just shown locally.
        assertEquals(15, ObdatoFactory.createUserInfoCenter().getUserDetail(me, me, null).getExp());
    }

    @Test
    public void todaysLoginPostsAndCommentShowAsDoneDailyTasksEachPaidOnce() throws Exception {
        // Two posts and one comment, all dated today, before the first login.
        long me = AppTestSupport.register(AppTestSupport.newName(), "secret1");
        String blog = MainTabsTest.post(me, "今天说一句", false);
        MainTabsTest.post(me, "今天再说一句", false);
        ObdatoFactory.createBlogCenter().commentBlog(blog, me, me, "自己评一下", null, 0);
        Me.logIn(me, "secret1");
        Me.openMeTab().findViewById(R.id.txt_my_achievement).performClick();
        AchievementActivity achievement = Me.next(AchievementActivity.class);

        String done = achievement.getString(R.string.already_done);
        // Login, post and comment each show as done.
        for (int status : new int[] {R.id.login_experience_status, R.id.blog_experience_status, R.id.comment_experience_status}) {
            assertEquals(done, ((TextView) achievement.findViewById(status)).getText().toString());
        }
        // The praise task shows a progress of 0 out of 1, since nothing was praised.
        assertEquals(achievement.getString(R.string.task_finish_progress, 0, 1),
                ((TextView) achievement.findViewById(R.id.praise_experience_status)).getText().toString());
        // login 5, post 5, comment 2
        assertEquals("12/" + Util.nextLevelEmpiricValue(12), ((TextView) achievement.findViewById(R.id.experience)).getText().toString());
    }

    @Test
    public void aStoredSessionFromYesterdayCountsTodaysLoginOnceAtTheStart() throws Exception {
        long me = AppTestSupport.register(AppTestSupport.newName(), "secret1");
        // One day is 86,400,000 milliseconds.
        long day = 24 * 3600 * 1000L;
        // registration was yesterday's login, on the backend and in the tasks the phone keeps
        for (Object claim : (List<?>) Backend.userField(me, "claims")) {
            ((long[]) claim)[1] -= day;
        }
        // Only a session is stored here, with no pass through the login screen, so launching
        // starts with it.
        AppTestSupport.storeSession(me, "secret1");
        UserInfoManager.setTaskRecordTime(System.currentTimeMillis() - day);

        // Yesterday's claim gave 5, and today's login, counted at the start, adds 5, giving 10.
        MainTabsTest.launch();
        assertEquals(10, ObdatoFactory.createUserInfoCenter().getUserDetail(me, me, null).getExp());
        Me.openMeTab().findViewById(R.id.txt_my_achievement).performClick();
        AchievementActivity achievement = Me.next(AchievementActivity.class);
        assertEquals(achievement.getString(R.string.already_done),
                ((TextView) achievement.findViewById(R.id.login_experience_status)).getText().toString());
        // A second launch on the same day leaves the total at 10, so today's login is paid once.
        MainTabsTest.launch();
        assertEquals(10, ObdatoFactory.createUserInfoCenter().getUserDetail(me, me, null).getExp());
    }

    @Test
    public void theListenerMilestoneCountsListenersNotTheListenedTo() throws Exception {
        String name = AppTestSupport.newName();
        long me = AppTestSupport.register(name, "secret1");
        // Each of 30 new users listens to me, so me has 30 listeners while listening to no one.
        for (int i = 0; i < 30; i++) {
            ObdatoFactory.createUserInfoCenter().listenUser(AppTestSupport.register(AppTestSupport.newName(), "secret1"), me);
        }
        Me.logIn(me, "secret1");
        PersonalInfoActivity page = Me.openMeTab();
        // The page loads its counts asynchronously, so the test waits for 30 to show before moving
        // on.
        waitFor(() -> shows(page.findViewById(R.id.follower_count), "30"));
        page.findViewById(R.id.txt_my_achievement).performClick();
        AchievementActivity achievement = Me.next(AchievementActivity.class);
        assertTrue(shows(achievement.findViewById(R.id.listener_number), achievement.getString(R.string.reach_number, 30)));
        TextView listeners = achievement.findViewById(R.id.listener_experience_take_out);
        listeners.performClick();
        waitFor(() -> achievement.getString(R.string.draw_success).equals(ShadowToast.getTextOfLatestToast()));
        // After the 30 milestone is paid, the row moves on to 50, which is not reached yet.
        waitFor(() -> shows(achievement.findViewById(R.id.listener_number), achievement.getString(R.string.reach_number, 50)));
        assertEquals(achievement.getString(R.string.not_finished), listeners.getText().toString());
    }
}
