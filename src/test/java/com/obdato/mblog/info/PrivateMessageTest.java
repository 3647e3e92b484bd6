/*
 * Follows one private message from another user to the logged-in user. The pull service raises a
 * notification, and its content intent opens the conversation list. A row opens the conversation,
 * a reply is sent from the speak screen, one message is deleted from the conversation, and then
 * the whole conversation is deleted from the list. After each step the test reads the conversation
 * back through the user info center to see what the server kept.
 */
package com.obdato.mblog.info;

import static com.obdato.mblog.AppTestSupport.register;
import static com.obdato.mblog.AppTestSupport.screen;
import static com.obdato.mblog.AppTestSupport.shows;
import static com.obdato.mblog.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.obdato.mblog.AppTestSupport;
import com.obdato.mblog.R;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.info.entity.PrivateMessageItem;
import com.obdato.mblog.logic.UserInfoCenter;
import com.obdato.mblog.radio.RadioSpeechActivity;
import com.obdato.mblog.service.PullClientService;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/** I11 private messages: the notice of the pull service, the conversation, reply and delete. */
@RunWith(RobolectricTestRunner.class)
public class PrivateMessageTest {
    /**
     * Used by the test and by the conversation helper to send and read messages directly, without
     * going through the screens.
     */
    private final UserInfoCenter users = ObdatoFactory.createUserInfoCenter();

    @Before
    public void backend() throws Exception {
        AppTestSupport.startBackend();
    }

    /**
     * Returns the texts of the first page (up to 20) of the conversation between the two ids, in
     * the order the server gives; the test expects the newest message first.
     */
    private List<String> conversation(long of, long with) throws Exception {
        return users.getPrivateMessageConverstaionDetail(of, with, 1, 20).getMessageList().stream()
                .map(PrivateMessageItem::getContent).collect(Collectors.toList());
    }

    @Test
    public void aMessageIsNoticedReadRepliedToAndDeleted() throws Exception {
        long me = Me.logIn(AppTestSupport.newName(), "secret1");
        String name = AppTestSupport.newName();
        long other = register(name, "secret1");
        Me.openMeTab();
        Intent started;
        // Opening the tab may start several services, so started intents are taken one at a time
        // until the pull service's intent turns up; the loop relies on it being among them.
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!PullClientService.class.getName().equals(started.getComponent().getClassName()));
        // The service is only created here; its start command is sent after the message exists, so
        // the pull finds it.
        ServiceController<PullClientService> pull = Robolectric.buildService(PullClientService.class, started).create();
        users.sendPrivateMessage(other, me, "你好", null, null, 0);
        pull.startCommand(0, 1);
        NotificationManager notices = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under the private-message string id, and the test polls for
        // it by that id.
        Notification notice = waitFor(() -> shadowOf(notices).getNotification(R.string.private_msg));
        pull.destroy();

        // The list is started with the intent saved inside the notification's pending intent, as
        // tapping the notice would.
        PrivateMessageListActivity list = Robolectric.buildActivity(PrivateMessageListActivity.class,
                shadowOf(notice.contentIntent).getSavedIntent()).setup().get();
        waitFor(() -> shows(screen(list), name) && shows(screen(list), "你好"));
        // Tapping the first row must open the conversation with the sender, titled with the
        // sender's name.
        shadowOf(list.getListView()).performItemClick(0);
        PrivateMessageDetailActivity detail = Me.next(PrivateMessageDetailActivity.class);
        waitFor(() -> shows(screen(detail), "你好"));
        assertTrue(shows(detail.findViewById(R.id.title), name));

        // Once the speak screen finishes, the conversation read from the sender's side holds the
        // reply first and the original message second.
        detail.findViewById(R.id.replyBtn).performClick();
        RadioSpeechActivity reply = Me.next(RadioSpeechActivity.class);
        ((EditText) reply.findViewById(R.id.text_edit)).setText("收到");
        reply.findViewById(R.id.speech_send).performClick();
        waitFor(reply::isFinishing);
        assertEquals(List.of("收到", "你好"), conversation(other, me));

        // Clicking row 0 brings up a dialog whose item at index 1 deletes that message; afterwards
        // only the reply is left on the server.
        shadowOf(detail.getListView()).performItemClick(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor(() -> !shows(screen(detail), "你好") && conversation(other, me).size() == 1);
        assertEquals(List.of("收到"), conversation(other, me));

        // In the list's option mode the first conversation is selected and deleted. The logged-in
        // user's list must then be empty, while the sender's side still holds the reply.
        list.findViewById(R.id.optBtn).performClick();
        shadowOf(list.getListView()).performItemClick(0);
        list.findViewById(R.id.deleteBtn).performClick();
        waitFor(() -> !shows(screen(list), name) && users.getPrivateMessageConverstaionList(me, 1, 20).getTotal() == 0);
        assertEquals(List.of("收到"), conversation(other, me));
    }
}
