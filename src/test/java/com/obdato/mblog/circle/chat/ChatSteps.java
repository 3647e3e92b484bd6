package com.obdato.mblog.circle.chat;

import static com.obdato.mblog.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obdato.mblog.AppTestSupport;
import com.obdato.mblog.MainActivity;
import com.obdato.mblog.R;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.circle.chat.entity.JoinedRoomUserInfo;
import com.obdato.mblog.circle.chat.entity.Message;
import com.obdato.mblog.circle.entity.CircleItem;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.radio.RadioUserMainActivity;
import com.obdato.mblog.receiver.MessageReceiver;
import com.obdato.mblog.utils.Constants;
import com.obdato.mblog.utils.JabberUtil;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastPendingResult;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * The chat tests' steps: the phone's user signed in with the tab host open, the other user's phone, screens
 * brought up as the phone would, rows read and tapped, context menus answered.
 */
final class ChatSteps {
    static final String PASSWORD = "secret1";

    private ChatSteps() {
    }

    /**
     * Another user with the app on another phone: registered through the app, online with a plain Smack session
     * that sends and reads the app's message JSON as the app does.
     */
    static final class Phone {
        final String name = AppTestSupport.newName();
        final long id;
        final XMPPConnection xmpp;
        /** The app messages this phone got (chat, receipts, room messages), in arrival order. */
        final List<Message> inbox = new CopyOnWriteArrayList<Message>();
        private long nextId = 1;

        Phone() throws Exception {
            id = AppTestSupport.register(name, PASSWORD);
            ConnectionConfiguration config = new ConnectionConfiguration(Constants.XMPPConfig.SERVER_HOST,
                    Constants.XMPPConfig.SERVER_PORT, Constants.XMPPConfig.SERVER_DOMAIN);
            config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
            xmpp = new XMPPConnection(config);
            xmpp.connect();
            xmpp.login(String.valueOf(id), PASSWORD);
            xmpp.addPacketListener(packet -> {
                String body = ((org.jivesoftware.smack.packet.Message) packet).getBody();
                if (body != null && body.startsWith("{")) {
                    inbox.add(new Gson().fromJson(body, Message.class));
                }
            }, new PacketTypeFilter(org.jivesoftware.smack.packet.Message.class));
        }

        /** A message of this phone's user as the app makes it; its id is this phone's local id. */
        Message message(int type, String text) {
            Message m = new Message();
            m.setType(type);
            m.setId(nextId++);
            m.setContent(text);
            m.setSenderMimier(id);
            m.setSenderName(name);
            m.setTemp("");
            m.setTimestamp(System.currentTimeMillis());
            return m;
        }

        /** Sends the app message to the user as a one-to-one chat, without waiting (for one the app drops). */
        Message post(long to, Message m) {
            org.jivesoftware.smack.packet.Message packet = new org.jivesoftware.smack.packet.Message(JabberUtil.toJID(to + ""),
                    org.jivesoftware.smack.packet.Message.Type.chat);
            packet.setBody(m.toString());
            xmpp.sendPacket(packet);
            return m;
        }

        /**
         * Sends the app message and waits until the app has taken it: its new-message broadcast delivered. Host gap:
         * Robolectric hands ordered broadcasts that follow each other to the same receiver one shared pending result
         * (the second delivery fails), where a phone delivers them one by one; so this phone writes one at a time.
         */
        Message send(long to, Message m) throws Exception {
            Map<BroadcastReceiver, BroadcastReceiver.PendingResult> before = deliveries();
            post(to, m);
            waitFor(() -> delivered(before));
            return m;
        }

        Message say(long to, String text) throws Exception {
            return send(to, message(0, text));
        }

        /** Answers the user's message with this id: delivered (3) or read (4), as the app answers. */
        void receipt(long to, long id, int status) throws Exception {
            Message receipt = new Message();
            receipt.setRemoteId(id);
            receipt.setStatus(status);
            org.jivesoftware.smack.packet.Message packet = new org.jivesoftware.smack.packet.Message(JabberUtil.toJID(to + ""));
            packet.setBody(receipt.toReceiptMessageString());
            Map<BroadcastReceiver, BroadcastReceiver.PendingResult> before = deliveries();
            xmpp.sendPacket(packet);
            waitFor(() -> delivered(before));
        }

        /** Waits for an app message that matches. */
        Message got(Predicate<Message> match) throws Exception {
            return waitFor(() -> inbox.stream().filter(match).findFirst().orElse(null));
        }

        /** Joins the circle's room as the app joins it: the nickname is the member's JSON. */
        MultiUserChat join(CircleItem circle) throws Exception {
            JoinedRoomUserInfo nick = new JoinedRoomUserInfo();
            nick.setMimier(id);
            nick.setNickname(name);
            MultiUserChat room = new MultiUserChat(xmpp, JabberUtil.toRoomConferenceId(circle.getRoomId()));
            room.join(new Gson().toJson(nick), circle.getRoomPassword());
            return room;
        }
    }

    /** The app's new-message receivers, each with the pending result of its latest delivery. */
    private static Map<BroadcastReceiver, BroadcastReceiver.PendingResult> deliveries() {
        Map<BroadcastReceiver, BroadcastReceiver.PendingResult> out = new HashMap<BroadcastReceiver, BroadcastReceiver.PendingResult>();
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (w.getIntentFilter().hasAction(MessageReceiver.ACTION)) {
                out.put(w.getBroadcastReceiver(), w.getBroadcastReceiver().getPendingResult());
            }
        }
        return out;
    }

    /** True once a new-message broadcast after the snapshot has reached its receivers and each has finished it. */
    private static boolean delivered(Map<BroadcastReceiver, BroadcastReceiver.PendingResult> before) {
        shadowOf(Looper.getMainLooper()).idle();
        boolean news = false;
        for (Map.Entry<BroadcastReceiver, BroadcastReceiver.PendingResult> now : deliveries().entrySet()) {
            if (now.getValue() != null && !((ShadowBroadcastPendingResult) Shadow.extract(now.getValue())).getFuture().isDone()) {
                return false;
            }
            news |= now.getValue() != before.get(now.getKey());
        }
        return news;
    }

    /**
     * The phone's user: registered, the session stored as LoginActivity stores it (the app's XMPP side as in a new
     * process), the tab host opened and logged in to XMPP.
     */
    static MainActivity signIn(long id, String name) throws Exception {
        AppTestSupport.newXmppProcess();
        UserInfoManager.clear();
        AppTestSupport.storeSession(id, PASSWORD);
        UserInfoManager.setName(name);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ObdatoFactory.createXmppCenter().checkAccountIsLogined());
        return main;
    }

    /** After a test: the other phones go offline and the app's XMPP side is dropped, so the next test starts clean. */
    static void hangUp(Phone... phones) {
        for (Phone phone : phones) {
            phone.xmpp.disconnect();
        }
        AppTestSupport.newXmppProcess();
    }

    /** The chat with the other user, opened as a user opens it: "send message" on that user's page. */
    static ChatActivity chatWith(Phone other) throws Exception {
        Intent page = new Intent(RuntimeEnvironment.getApplication(), RadioUserMainActivity.class)
                .putExtra(RadioUserMainActivity.EXTRA_OBDATO, other.id).putExtra(RadioUserMainActivity.EXTRA_NAME, other.name);
        RadioUserMainActivity user = Robolectric.buildActivity(RadioUserMainActivity.class, page).setup().get();
        waitFor(() -> AppTestSupport.shows(AppTestSupport.screen(user), other.name + "(" + other.id + ")"));
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        user.findViewById(R.id.send_message).performClick();
        return next(ChatActivity.class);
    }

    /** The next screen the app started, which must be of this class, brought up as the phone would. */
    static <T extends Activity> T next(Class<T> cls) throws Exception {
        Intent intent = waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Lets the screen lay itself out (frames are timed by the main looper's clock). */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** The texts of every row of the list (headers and footers too), each row's texts joined by spaces. */
    static String[] rows(ListView list) {
        settle();
        ListAdapter adapter = list.getAdapter();
        String[] out = new String[adapter == null ? 0 : adapter.getCount()];
        for (int i = 0; i < out.length; i++) {
            out[i] = text(adapter.getView(i, null, list)).trim();
        }
        return out;
    }

    private static String text(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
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

    /** The position of the first row that shows the text, or -1. */
    static int row(ListView list, String text) {
        String[] rows = rows(list);
        for (int i = 0; i < rows.length; i++) {
            if (rows[i].contains(text)) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the row that shows this text as a finger would: on the row the list shows. */
    static void tap(ListView list, String text) throws Exception {
        int position = waitFor(() -> row(list, text) >= 0 ? row(list, text) : null);
        list.setSelection(position);
        settle();
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
    }

    /** Picks the entry with this label in the context menu now showing. */
    static void choose(String label) {
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(menu);
        ListView items = menu.getListView();
        int position = row(items, label);
        items.performItemClick(items.getAdapter().getView(position, null, items), position, items.getItemIdAtPosition(position));
    }
}
