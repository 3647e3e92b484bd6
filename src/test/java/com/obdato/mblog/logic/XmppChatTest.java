package com.obdato.mblog.logic;

import static com.obdato.mblog.AppTestSupport.newName;
import static com.obdato.mblog.AppTestSupport.register;
import static com.obdato.mblog.AppTestSupport.storeSession;
import static com.obdato.mblog.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.google.gson.Gson;
import com.obdato.mblog.AppTestSupport;
import com.obdato.mblog.MainActivity;
import com.obdato.mblog.R;
import com.obdato.mblog.circle.InviteJoinCircleMessageActivity;
import com.obdato.mblog.circle.chat.MessageSendManager;
import com.obdato.mblog.circle.chat.entity.JoinedRoomUserInfo;
import com.obdato.mblog.circle.chat.entity.Message;
import com.obdato.mblog.circle.chat.entity.Threads;
import com.obdato.mblog.circle.chat.util.MessageUtil;
import com.obdato.mblog.circle.entity.CircleItem;
import com.obdato.mblog.dao.MessageDao;
import com.obdato.mblog.dao.ThreadsDao;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.utils.Constants;
import com.obdato.mblog.utils.JabberUtil;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/**
 * One-to-one chat with receipts, group chat in a circle's room (with the start-up room sync and the rejoin
 * after a new log-in) and an accepted application inviting into the room, through XMPPCenter and MessageSendManager
 * to prosody. The app is one user; the other user is another phone: a plain Smack session speaking the app's JSON.
 */
@RunWith(RobolectricTestRunner.class)
public class XmppChatTest {
    private Context context;
    private XMPPCenter xmpp;
    private XMPPConnection phone;

    @Before
    public void backend() throws Exception {
        AppTestSupport.startBackend();
        context = RuntimeEnvironment.getApplication();
        AppTestSupport.newXmppProcess();
        xmpp = ObdatoFactory.createXmppCenter();
    }

    @After
    public void hangUp() {
        xmpp.disconnect();
        if (phone != null) {
            phone.disconnect();
        }
    }

    private XMPPConnection phone(long mimier, String password) throws Exception {
        ConnectionConfiguration config = new ConnectionConfiguration(Constants.XMPPConfig.SERVER_HOST,
                Constants.XMPPConfig.SERVER_PORT, Constants.XMPPConfig.SERVER_DOMAIN);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        phone = new XMPPConnection(config);
        phone.connect();
        phone.login(String.valueOf(mimier), password);
        return phone;
    }

    private static Message message(int type, long id, long sender, String content) {
        Message m = new Message();
        m.setType(type);
        m.setId(id);
        m.setSenderMimier(sender);
        m.setSenderName("对方");
        m.setContent(content);
        m.setTimestamp(System.currentTimeMillis());
        return m;
    }

    /** Sends a text as ChatActivity does: a MessageSendManager set up from the thread. */
    private static void send(Threads thread, String text) throws Exception {
        MessageSendManager manager = new MessageSendManager(null);
        manager.setPartner(thread.getPartner());
        manager.setGroupChat(thread.isGroupChat());
        manager.setPartnerName(thread.getPartnerName());
        manager.setThreadId(thread.getId());
        manager.setContent(text);
        manager.send();
    }

    private Message newest(long threadId) {
        List<Message> rows = MessageDao.getMessagesBeforId(context, 0, threadId, 10);
        return rows == null ? null : rows.get(0);
    }

    /**
     * The new-message notification that MessageReceiver posts when the app's broadcast of a received message is
     * delivered. Waiting for it keeps the next broadcast from being queued before this one is handed out (the host
     * keeps one pending result per receiver).
     */
    private boolean notified() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(R.string.dynamic_notice_friendchat) != null;
    }

    private static String body(Packet packet, String contains) {
        String body = packet == null ? null : ((org.jivesoftware.smack.packet.Message) packet).getBody();
        return body != null && body.contains(contains) ? body : null;
    }

    @Test
    public void aTextIsStoredAtTheReceiverAndTheReceiptMarksItDelivered() throws Exception {
        long other = register(newName(), "pw-other");
        long me = register(newName(), "pw-me");
        PacketCollector atPhone = phone(other, "pw-other").createPacketCollector(new PacketTypeFilter(org.jivesoftware.smack.packet.Message.class));
        storeSession(me, "pw-me");
        xmpp.login();
        assertTrue(xmpp.checkAccountIsLogined());

        // The other phone writes; the app stores the thread and the row and answers "delivered" for remote id 7.
        org.jivesoftware.smack.packet.Message hello = new org.jivesoftware.smack.packet.Message(JabberUtil.toJID(me + ""),
                org.jivesoftware.smack.packet.Message.Type.chat);
        hello.setBody(message(0, 7, other, "你好").toString());
        phone.sendPacket(hello);
        assertEquals("{\"type\":1,\"id\":7,\"status\":3}", waitFor(() -> body(atPhone.pollResult(), "\"type\":1")));
        waitFor(this::notified);
        Threads thread = ThreadsDao.queryThreadsByPartner(context, other + "");
        Message received = newest(thread.getId());
        assertEquals("你好", received.getContent());
        assertEquals(other, received.getSenderMimier());
        assertEquals(7, received.getRemoteId());

        // The app answers in that thread at once (not after the binding wait); the phone's receipt marks it delivered.
        long start = System.currentTimeMillis();
        send(thread, "收到");
        // The row is stored before the manager looks for its service, which binds when the main looper runs next.
        for (long end = start + 20000; !"收到".equals(newest(thread.getId()).getContent()); Thread.sleep(10)) {
            assertTrue(System.currentTimeMillis() < end);
        }
        String text = waitFor(() -> body(atPhone.pollResult(), "收到"));
        Message mine = waitFor(() -> newest(thread.getId()).getStatus() == Message.STATUS_SENT ? newest(thread.getId()) : null);
        assertTrue(System.currentTimeMillis() - start < MessageSendManager.MAX_WAITE_RESULT_TIME * 1000);
        Message parsed = MessageUtil.toNormalMessage(text, JabberUtil.toJID(me + ""));
        assertEquals(mine.getId(), parsed.getRemoteId());
        assertEquals(me, parsed.getSenderMimier());
        Message receipt = new Message();
        receipt.setRemoteId(parsed.getRemoteId());
        receipt.setStatus(Message.STATUS_DILIVERD);
        org.jivesoftware.smack.packet.Message back = new org.jivesoftware.smack.packet.Message(JabberUtil.toJID(me + ""));
        back.setBody(receipt.toReceiptMessageString());
        phone.sendPacket(back);
        waitFor(() -> newest(thread.getId()).getStatus() == Message.STATUS_DILIVERD);
    }

    @Test
    public void aCircleRoomIsJoinedAtStartAndAgainAfterANewLogIn() throws Exception {
        long other = register(newName(), "pw-other");
        long me = register(newName(), "pw-me");
        CircleItem circle = ObdatoFactory.createCircleCenter().addPrivateCircle(me, "同事", "");
        assertEquals("1", ObdatoFactory.createCircleCenter().circleAddUserToCircle(me, new Long[] {other}, circle.getId()).getResult());
        String room = JabberUtil.toRoomConferenceId(circle.getRoomId());

        // The other member's phone is in the room; the app starts and its room sync brings the user in too.
        JoinedRoomUserInfo nick = new JoinedRoomUserInfo();
        nick.setMimier(other);
        nick.setNickname("对方");
        MultiUserChat muc = new MultiUserChat(phone(other, "pw-other"), room);
        muc.join(new Gson().toJson(nick), circle.getRoomPassword());
        storeSession(me, "pw-me");
        Robolectric.buildActivity(MainActivity.class).setup();
        muc.sendMessage(message(3, 1, other, "开会了").toString());
        Threads thread = waitFor(() -> ThreadsDao.queryThreadsByPartner(context, room));
        Message received = waitFor(() -> newest(thread.getId()));
        assertEquals("开会了", received.getContent());
        waitFor(this::notified);
        assertEquals(other, received.getSenderMimier());

        // The app's group message reaches the other member.
        send(thread, "好的");
        waitFor(() -> body(muc.pollMessage(), "好的"));

        // Logged out and in again, the app is back in the room.
        xmpp.disconnect();
        xmpp.login();
        muc.sendMessage(message(3, 2, other, "散会").toString());
        waitFor(() -> "散会".equals(newest(thread.getId()).getContent()));
    }

    @Test
    public void acceptingAnApplicationInvitesTheApplicantIntoTheCircleRoom() throws Exception {
        long applicant = register(newName(), "pw-other");
        long me = register(newName(), "pw-me");
        CircleItem open = ObdatoFactory.createCircleCenter().addPublicCircle(me, "跑友" + me, "");
        ObdatoFactory.createCircleCenter().applyJoin(applicant, me, open.getId());
        PacketCollector invites = phone(applicant, "pw-other").createPacketCollector(
                new PacketExtensionFilter("x", "http://jabber.org/protocol/muc#user"));
        storeSession(me, "pw-me");
        xmpp.login();

        // The owner's join-application list, as "manage circle" opens it: agree, and confirm.
        Intent intent = new Intent(context, InviteJoinCircleMessageActivity.class)
                .putExtra(InviteJoinCircleMessageActivity.FROM, InviteJoinCircleMessageActivity.APPLY_JOIN);
        InviteJoinCircleMessageActivity list = Robolectric.buildActivity(InviteJoinCircleMessageActivity.class, intent).setup().get();
        ListView rows = list.getListView();
        waitFor(() -> rows.getAdapter().getCount() > 1);
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.agreeBtn).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Packet invite = waitFor(invites::pollResult);
        assertEquals(JabberUtil.toRoomConferenceId(open.getRoomId()), invite.getFrom());
    }
}
