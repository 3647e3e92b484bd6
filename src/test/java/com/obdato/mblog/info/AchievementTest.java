package com.obdato.mblog.info;

import static com.obdato.mblog.AppTestSupport.shows;
import static com.obdato.mblog.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.obdato.mblog.AppTestSupport;
import com.obdato.mblog.R;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.factory.ObdatoFactory;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** I12 achievements: take out the points of a finished task, from the me tab. */
@RunWith(RobolectricTestRunner.class)
public class AchievementTest {

    @Before
    public void backend() throws Exception {
        AppTestSupport.startBackend();
    }

    @Test
    public void theFinishedAvatarTaskPaysOutOnceAndAnUnfinishedOneCannot() throws Exception {
        String name = AppTestSupport.newName();
        long me = AppTestSupport.register(name, "secret1");
        File head = File.createTempFile("head", ".png");
        Files.write(head.toPath(), new byte[] {1, 2, 3});
        ObdatoFactory.createUserInfoCenter().updateUserInfo(me, name, "secret1", head, "1", "0", "", "", "", "", "", "");
        Me.logIn(me, "secret1");
        PersonalInfoActivity page = Me.openMeTab();
        page.findViewById(R.id.txt_my_achievement).performClick();
        AchievementActivity achievement = Me.next(AchievementActivity.class);

        TextView bind = achievement.findViewById(R.id.bind_experience_take_out);
        assertEquals(achievement.getString(R.string.not_finished), bind.getText().toString());
        assertFalse(bind.hasOnClickListeners());
        TextView avatar = achievement.findViewById(R.id.avatar_experience_take_out);
        assertEquals(achievement.getString(R.string.take_out), avatar.getText().toString());
        avatar.performClick();
        waitFor(() -> achievement.getString(R.string.draw_success).equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> achievement.getString(R.string.already_got).equals(avatar.getText().toString()));
        assertFalse(avatar.hasOnClickListeners());
        assertEquals(10, UserInfoManager.getEmpiricValue());
        assertTrue(shows(achievement.findViewById(R.id.experience), "10"));
        assertEquals(10, ObdatoFactory.createUserInfoCenter().getUserDetail(me, me, null).getExp());
    }

    @Test
    public void theListenerMilestoneCountsListenersNotTheListenedTo() throws Exception {
        String name = AppTestSupport.newName();
        long me = AppTestSupport.register(name, "secret1");
        for (int i = 0; i < 30; i++) {
            ObdatoFactory.createUserInfoCenter().listenUser(AppTestSupport.register(AppTestSupport.newName(), "secret1"), me);
        }
        Me.logIn(me, "secret1");
        PersonalInfoActivity page = Me.openMeTab();
        waitFor(() -> shows(page.findViewById(R.id.follower_count), "30"));
        page.findViewById(R.id.txt_my_achievement).performClick();
        AchievementActivity achievement = Me.next(AchievementActivity.class);
        assertTrue(shows(achievement.findViewById(R.id.listener_number), achievement.getString(R.string.reach_number, 30)));
        TextView listeners = achievement.findViewById(R.id.listener_experience_take_out);
        listeners.performClick();
        waitFor(() -> achievement.getString(R.string.draw_success).equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> shows(achievement.findViewById(R.id.listener_number), achievement.getString(R.string.reach_number, 50)));
        assertEquals(achievement.getString(R.string.not_finished), listeners.getText().toString());
    }
}
