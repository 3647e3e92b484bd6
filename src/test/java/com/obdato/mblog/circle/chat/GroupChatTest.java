/*
 * Exercises a circle's group chat end to end. A private circle is built on the backend, the member
 * phone is added and joins the XMPP room, and the user reaches the chat through the circle list
 * and member screen. The test first cancels the joining dialog while the room join is held on a
 * lock, and checks that no chat opens. It then opens the chat and checks messages both ways, the
 * occupant avatars, and the member list leading to a member's page.
 */
package com.obdato.mblog.circle.chat;

import static com.obdato.mblog.AppTestSupport.waitFor;
import static com.obdato.mblog.circle.chat.ChatSteps.choose;
import static com.obdato.mblog.circle.chat.ChatSteps.next;
import static com.obdato.mblog.circle.chat.ChatSteps.row;
import static com.obdato.mblog.circle.chat.ChatSteps.signIn;
import static com.obdato.mblog.circle.chat.ChatSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.obdato.mblog.AppTestSupport;
import com.obdato.mblog.MainActivity;
import com.obdato.mblog.R;
import com.obdato.mblog.circle.CircleListActivity;
import com.obdato.mblog.circle.CircleMainActivity;
import com.obdato.mblog.circle.CircleMemberActivity;
import com.obdato.mblog.circle.chat.ChatSteps.Phone;
import com.obdato.mblog.circle.chat.entity.Message;
import com.obdato.mblog.circle.entity.CircleItem;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.radio.RadioUserMainActivity;

import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** Group chat in a circle's room and its member list. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {
    /**
     * The second circle member, joined to the room before the app user signs in so it is already
     * an occupant.
     */
    private Phone member;

    @Before
    public void start() throws Exception {
        AppTestSupport.startBackend();
        member = new Phone();
    }

    @After
    public void hangUp() {
        ChatSteps.hangUp(member);
    }

    /** Whether a worker thread runs the circle chat's join, in this state unless it is null. */
    private static boolean joining(Thread.State state) {
        // Scans every live thread's stack for a frame whose class name ends in "$JoinMucRoomTask".
        // A null state matches any state, so joining(null) stays true until no such thread is
        // left.
        return Thread.getAllStackTraces().entrySet().stream().anyMatch(t -> (state == null || t.getKey().getState() == state)
                && Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().endsWith("$JoinMucRoomTask")));
    }

    @Test
    public void theCircleRoomCarriesMessagesBothWaysAndListsWhoIsIn() throws Exception {
        String name = AppTestSupport.newName();
        long me = AppTestSupport.register(name, ChatSteps.PASSWORD);
        // The circle name carries the user's id, so each run finds its own row by that text.
        CircleItem circle = ObdatoFactory.createCircleCenter().addPrivateCircle(me, "同事" + me, "");
        ObdatoFactory.createCircleCenter().circleAddUserToCircle(me, new Long[] {member.id}, circle.getId());
        MultiUserChat room = member.join(circle);

        // Circle tab, the circle's row, its members, then its chat.
        MainActivity main = signIn(me, name);
        main.findViewById(R.id.item_circle).performClick();
        CircleMainActivity tab = (CircleMainActivity) main.getLocalActivityManager().getActivity(CircleMainActivity.class.getSimpleName());
        tap(((CircleListActivity) tab.getLocalActivityManager().getActivity("circle")).getListView(), "同事" + me);
        CircleMemberActivity members = next(CircleMemberActivity.class);
        waitFor(() -> row(members.getListView(), member.name) >= 0);

        // Back on the joining dialog while the join runs (held here on the app's factory): no chat opens.
        synchronized (ObdatoFactory.class) {
            members.findViewById(R.id.circle_chat_layout).performClick();
            waitFor(() -> joining(Thread.State.BLOCKED));
            ShadowDialog.getLatestDialog().cancel();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Waits for the released join thread to end, so any chat it would start has already been
        // started before the assertion that none was.
        waitFor(() -> !joining(null));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        members.findViewById(R.id.circle_chat_layout).performClick();
        ChatActivity chat = next(ChatActivity.class);
        assertEquals("同事" + me, ((TextView) chat.findViewById(R.id.title)).getText().toString());

        // Type 3 is the same type the app's own reply is asserted to carry below.
        Message hello = member.message(3, "开会了");
        room.sendMessage(hello.toString());
        ListView messages = chat.getListView();
        // rows joins a row's texts with spaces, so the sender name and the content read as "name
        // 开会了".
        waitFor(() -> row(messages, member.name + " 开会了") >= 0);
        chat.findViewById(R.id.switch_btn).performClick();
        // The attachment popup's text option switches the input to the text box used next.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.chat_attachment_text_radio).performClick();
        ((EditText) chat.findViewById(R.id.text_reply)).setText("马上到");
        chat.findViewById(R.id.sendBtn).performClick();
        // got waits until the member's inbox holds the reply, parsed from the app's JSON.
        Message reply = member.got(m -> "马上到".equals(m.getContent()));
        assertEquals(3, reply.getType());
        assertEquals(me, reply.getSenderMimier());
        assertTrue(row(messages, "马上到") >= 0);

        // The avatars show both occupants; "view members" lists them and opens a member's page.
        waitFor(() -> ((Gallery) chat.findViewById(R.id.avatars)).getAdapter().getCount() == 2);
        chat.findViewById(R.id.setting).performClick();
        choose(chat.getString(R.string.check_conversation_members));
        GroupChatMemberActivity list = next(GroupChatMemberActivity.class);
        assertTrue(row(list.getListView(), name) >= 0);
        tap(list.getListView(), member.name);
        // The member page's intent is read directly rather than through next, which would also
        // build the screen.
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RadioUserMainActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(member.id, page.getLongExtra(RadioUserMainActivity.EXTRA_OBDATO, 0));
    }
}
