/*
 * Tests the friend-chat notification under Robolectric. A newly registered user signs in, and the
 * phone other sends two messages while no chat is open. The test polls until a notification with
 * the two-message text is posted, then checks that its pending intent opens MainActivity on the
 * expected item. With the chat with other open, a message from third still posts the notification,
 * while a message from other appears in the open list and posts none.
 */
package com.obdato.mblog.circle.chat;

import static com.obdato.mblog.AppTestSupport.waitFor;
import static com.obdato.mblog.circle.chat.ChatSteps.chatWith;
import static com.obdato.mblog.circle.chat.ChatSteps.row;
import static com.obdato.mblog.circle.chat.ChatSteps.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.obdato.mblog.AppTestSupport;
import com.obdato.mblog.MainActivity;
import com.obdato.mblog.R;
import com.obdato.mblog.circle.chat.ChatSteps.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A chat message that arrives while its chat is not open posts the new-message notification. */
@RunWith(RobolectricTestRunner.class)
public class NewMessageNotificationTest {
    /**
     * other is the partner whose chat gets opened; third is the outsider whose message must still
     * be notified while that chat is on screen.
     */
    private Phone other, third;

    @Before
    public void start() throws Exception {
        // Every test starts the backend first, then gets two new phones, so no phone is carried
        // over from an earlier test.
        AppTestSupport.startBackend();
        other = new Phone();
        third = new Phone();
    }

    @After
    public void hangUp() {
        // Both phones are hung up after every test, whether it passed or not.
        ChatSteps.hangUp(other, third);
    }

    @Test
    public void aMessageOutsideItsChatIsNotifiedAndTheNotificationOpensTheConversations() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String name = AppTestSupport.newName();
        // register returns the numeric user id, which is the address other.say and third.say send
        // to.
        long me = AppTestSupport.register(name, ChatSteps.PASSWORD);
        signIn(me, name);

        other.say(me, "你好");
        other.say(me, "在吗");
        // The notification is looked up under the id R.string.dynamic_notice_friendchat. Its text
        // must equal that string formatted with 2, so a notification still counting 1 after the
        // first message keeps the poll going until both are counted; the matching Notification is
        // what waitFor hands back.
        Notification posted = waitFor(() -> {
            Notification n = shadowOf(notifications).getNotification(R.string.dynamic_notice_friendchat);
            return n != null && app.getString(R.string.dynamic_notice_friendchat, 2)
                    .equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))) ? n : null;
        });
        // getSavedIntent yields the Intent the notification's PendingIntent was built from, so its
        // target and extras can be checked without sending it.
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The -1 defaults make a missing extra fail these checks instead of passing as 0.
        assertEquals(1, open.getIntExtra(MainActivity.KEY_CURRENT_ITEM, -1));
        assertEquals(0, open.getIntExtra("fliping_item", -1));

        // With that chat open, its screen takes its messages; another user's message is still notified.
        notifications.cancelAll();
        ChatActivity chat = chatWith(other);
        third.say(me, "我是新朋友");
        // Only the presence of a notification is awaited here, not its text.
        waitFor(() -> shadowOf(notifications).getNotification(R.string.dynamic_notice_friendchat));
        notifications.cancelAll();
        other.say(me, "看到了吗");
        // Waiting for the row proves other's message has arrived before the absence of a
        // notification is judged.
        waitFor(() -> row(chat.getListView(), "看到了吗") >= 0);
        ChatSteps.settle();
        // Null at this point, after the message reached the open list, shows the open chat took it
        // without notifying.
        assertNull(shadowOf(notifications).getNotification(R.string.dynamic_notice_friendchat));
    }
}
