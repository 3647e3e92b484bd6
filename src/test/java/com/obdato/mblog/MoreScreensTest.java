/*
 * Walks the settings, notice, privacy, about and friends screens as a signed-in user, each opened
 * from the tab host that MainTabsTest.openMain builds. fromMenu and open take the intent a click
 * queued and build that activity, so every screen is reached along the app's own navigation.
 * Backend.userField then checks what the app sent to the server.
 */
package com.obdato.mblog;

import static com.obdato.mblog.AppTestSupport.screen;
import static com.obdato.mblog.AppTestSupport.shows;
import static com.obdato.mblog.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.telephony.SmsManager;
import android.widget.ListView;

import com.obdato.mblog.info.PersonalInfoActivity;
import com.obdato.mblog.more.AboutActivity;
import com.obdato.mblog.more.FriendsActivity;
import com.obdato.mblog.more.NoticeActivity;
import com.obdato.mblog.more.PrivacyActivity;
import com.obdato.mblog.more.SystemActivity;
import com.obdato.mblog.utils.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.server.Backend;

/** Settings, notice flags and privacy; about and privacy statement; inviting phone contacts. */
@RunWith(RobolectricTestRunner.class)
public class MoreScreensTest {

    @Before
    public void backend() throws Exception {
        AppTestSupport.startBackend();
        // External storage is reported as mounted before any screen is built, for the tests that
        // write and clear the picture cache.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Opens the screen the tab host's menu item starts. */
    private static <T extends Activity> T fromMenu(int item, Class<T> cls) throws Exception {
        MainActivity main = MainTabsTest.openMain().get();
        shadowOf((Activity) main).clickMenuItem(item);
        return open(main, cls);
    }

    private static <T extends Activity> T open(Activity from, Class<T> cls) {
        // open does not wait, so it only works where the click starts the activity at once;
        // RegistTest.next waits instead.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    @Test
    public void settingsStoreTheSwitchesSendThePrivacyAndClearThePictureCache() throws Exception {
        SystemActivity system = fromMenu(R.id.menu_item_settings, SystemActivity.class);
        system.findViewById(R.id.more_system_tip).performClick();
        // After one click the prompt-sound setting is expected to read false.
        assertFalse(SettingManager.getPromptSound());

        system.findViewById(R.id.more_system_notice).performClick();
        NoticeActivity notice = open(system, NoticeActivity.class);
        notice.findViewById(R.id.comment).performClick();
        assertFalse(SettingManager.getCommentNotice());

        system.findViewById(R.id.more_system_privacy).performClick();
        PrivacyActivity privacy = open(system, PrivacyActivity.class);
        privacy.findViewById(R.id.refuseBtn).performClick();
        // The privacy choice is sent in the background, so the test waits for the local setting
        // and then expects the Backend user's privacy field to be 1.
        waitFor(() -> SettingManager.getPrivacy() == SettingManager.AddContact.REFUSE);
        assertEquals(1, Backend.userField(UserInfoManager.getMimier(), "privacy"));

        // The picture cache holds one 2 KB picture.
        File cache = new File(Constants.CACHE_DIR);
        if (cache.exists()) {
            // Sorting the paths in reverse puts each file before its parent directory, so every
            // directory is already empty when it is deleted and the cache starts from nothing.
            Files.walk(cache.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
        cache.mkdirs();
        // 2048 bytes divided by 1024 gives the "2" that, followed by kb_string, the freed-space
        // toast is expected to show.
        try (FileOutputStream out = new FileOutputStream(Constants.CACHE_DIR + "pic.jpg")) {
            out.write(new byte[2048]);
        }
        system.findViewById(R.id.clear_picture_btn).performClick();
        // Clearing asks first, and only the positive button deletes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String freed = system.getString(R.string.save_storage_space, "2" + system.getString(R.string.kb_string));
        waitFor(() -> ShadowToast.showedToast(freed));
        assertFalse(new File(Constants.CACHE_DIR + "pic.jpg").exists());
    }

    @Test
    public void aboutShowsTheVersionTheStatementAndFollowsTheOfficialAccount() throws Exception {
        AboutActivity about = fromMenu(R.id.menu_item_about, AboutActivity.class);
        // shows matches any visible TextView that contains the text, so the version line only has
        // to include the formatted string.
        assertTrue(shows(screen(about), about.getString(R.string.version, "1.0")));
        about.findViewById(R.id.statement).performClick();
        assertTrue(shows(screen(open(about, PrivacyStatementActivity.class)), about.getString(R.string.private_statement)));

        about.findViewById(R.id.attention_us).performClick();
        waitFor(() -> ShadowToast.showedToast(about.getString(R.string.listen_success)));
        // contains uses equals, which never matches an Integer against a Long, so the literal's
        // type has to match the set's elements.
        assertTrue(((Set<?>) Backend.userField(UserInfoManager.getMimier(), "listens")).contains(10000L));
    }

    @Test
    public void thePhoneContactsAreListedAndTheTickedOnesGetAnInviteSms() throws Exception {
        // Phonebook answers queries for the contacts authority with one person, NAME, and one
        // number.
        Robolectric.setupContentProvider(Phonebook.class, "contacts");
        MainActivity main = MainTabsTest.openMain().get();
        main.findViewById(R.id.item_more).performClick();
        Activity me = MainTabsTest.tab(main, PersonalInfoActivity.class);
        me.findViewById(R.id.more_friends).performClick();
        FriendsActivity friends = open(me, FriendsActivity.class);
        ListView list = friends.getListView();
        // The list fills after a background load, and exactly one row is expected for the one
        // person.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertTrue(shows(screen(friends), Phonebook.NAME));
        // Phonebook's number is +86138-0013-8000, yet the screen is expected to show 13800138000:
        // the +86 prefix and the dashes are removed.
        assertTrue(shows(screen(friends), "13800138000"));

        // Clicking the first row ticks it, and the send button then invites the ticked contacts.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        friends.findViewById(R.id.more_friends_send).performClick();
        waitFor(friends::isFinishing);
        assertEquals(friends.getString(R.string.invite_success), ShadowToast.getTextOfLatestToast());
        SmsManager sms = SmsManager.getDefault();
        // The invite goes out as a multipart SMS to the number without prefix and dashes, and its
        // parts joined back together must equal invite_friend_message formatted with the contact's
        // name.
        assertEquals("13800138000", shadowOf(sms).getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertEquals(friends.getString(R.string.invite_friend_message, Phonebook.NAME),
                String.join("", shadowOf(sms).getLastSentMultipartTextMessageParams().getParts()));
    }
}
