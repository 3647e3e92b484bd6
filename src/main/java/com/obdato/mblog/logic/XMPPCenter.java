/*
 * Runs the app's XMPP session: it connects and logs in, sends chat, receipt, probe and group
 * messages, and turns incoming stanzas into stored messages that are rebroadcast inside the app.
 * Connectivity broadcasts reach onReceive, which updates HttpUtil's network flags and either marks
 * the session DISCONNECTED or starts login() on a pool thread. login() connects, authenticates,
 * attaches the filtered packet listener, rejoins the stored group rooms and then notifies the
 * registered login listeners. The shared state field, together with the connection-listener
 * callbacks, decides when a new login may start. Joined rooms are cached in mucRooms and their
 * members in participants, both updated by the room listeners. The deprecated block methods keep a
 * server-side privacy list.
 */
package com.obdato.mblog.logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.obdato.mblog.BlogApplication;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.circle.chat.entity.AbstactMessage;
import com.obdato.mblog.circle.chat.entity.InvitationRoomReason;
import com.obdato.mblog.circle.chat.entity.JoinedRoomUserInfo;
import com.obdato.mblog.circle.chat.entity.Threads;
import com.obdato.mblog.circle.chat.util.MessageUtil;
import com.obdato.mblog.circle.chat.xmpp.XmppConnectionLoginStatusChangeListener;
import com.obdato.mblog.dao.MessageDao;
import com.obdato.mblog.dao.ThreadsDao;
import com.obdato.mblog.http.HttpUtil;
import com.obdato.mblog.utils.ApnUtil;
import com.obdato.mblog.utils.JabberUtil;
import com.obdato.mblog.utils.LogUtil;
import com.obdato.mblog.utils.ThreadPoolUtil;
import com.obdato.mblog.utils.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.PrivacyList;
import org.jivesoftware.smack.PrivacyListListener;
import org.jivesoftware.smack.PrivacyListManager;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.PrivacyItem;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.ParticipantStatusListener;
import org.jivesoftware.smackx.packet.MUCUser;

/**
 * 处理用户基于XMPP协议的功能模块
 */
public class XMPPCenter extends BroadcastReceiver {
    /**
     * Name of the one server-side privacy list that every block and unblock method reads and
     * writes.
     */
    public static final String BLACK_LIST = "blacklist" ;
    /**
     * 当前连接状态
     */
    private ConnectionState state = ConnectionState.DISCONNECTED;

    /**
     * 手机上下文对象
     */
    private Context context = BlogApplication.getContext();

    /**
     * 群聊聊天服务对象
     * 存储用户所加入的聊天室
     */
    private Map<String, MultiUserChat> mucRooms = null;

    /**
     * 聊天室
     */
    private List<Threads> threads = null;

    /**
     * Assigned only in login() after authentication succeeds, so the block and unblock methods
     * that use it require a completed login.
     */
    private PrivacyListManager privacyListManager;

    // 用户登录状态改变监听
    protected final Collection<XmppConnectionLoginStatusChangeListener> loginStatusChangeListeners = new CopyOnWriteArrayList<XmppConnectionLoginStatusChangeListener>();

    // 聊天室成员
    private HashMap<String, List<JoinedRoomUserInfo>> participants = new HashMap<String, List<JoinedRoomUserInfo>>();

    /**
     * 连接信息
     */
    private XMPPConnection connection;

    /**
     * Starts at construction time. packetFilter compares it with
     * UserInfoManager.getBlockListUpdateTime() and reloads blockedUser whenever the two differ, so
     * the stored block list is normally read on the first filtered packet.
     */
    private long updateBlockedUserTime = System.currentTimeMillis() ;
    /**
     * Stays null until packetFilter first reloads it; while null, every packet passes. Its keys
     * are matched against the local part of the sender JID.
     */
    private Map<String,String> blockedUser = null ;

    /**
     * Does no network I/O. It only takes the connection from JabberUtil and creates the empty room
     * cache; the socket is opened later by connect() or login().
     */
    public XMPPCenter() {
        // The listener is added through a static method of XMPPConnection, so it applies to
        // connections created afterwards, not only to the one stored here.
        XMPPConnection.addConnectionCreationListener(connectionCreationListener);
        connection = JabberUtil.getConnection();
        mucRooms = new HashMap<String, MultiUserChat>();
    }

    /**
     * Handles only the connectivity action. It first sets HttpUtil's APN and wifi flags from the
     * currently active network, then decides on a reconnect from the network described in the
     * intent extra.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            LogUtil.debug("############当前网络状态改变##############");
            // No active network: the APN name is cleared and wifi is set false. An active network
            // that is neither wifi nor mobile leaves HttpUtil untouched.
            if (info == null) {
                HttpUtil.setApnName("");
                HttpUtil.setWifi(false);
            } else {
                LogUtil.debug("******当前活动网络为:" + info.getTypeName());
                if (ConnectivityManager.TYPE_WIFI == info.getType()) {
                    HttpUtil.setApnName("");
                    HttpUtil.setWifi(true);
                } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    // On mobile data the APN type reported by ApnUtil is handed to HttpUtil so
                    // that HTTP requests can take it into account.
                    HttpUtil.setApnName(ApnUtil.getApnType(context));
                    HttpUtil.setWifi(false);
                }
            }
            // The extra describes the network this broadcast is about, which can differ from the
            // active network read above.
            NetworkInfo netinfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            NetworkInfo.State netState = netinfo.getState();
            // Any state other than CONNECTED marks the session DISCONNECTED. login() proceeds only
            // from DISCONNECTED, so this is what allows the next CONNECTED broadcast to log in
            // again.
            if (netState != NetworkInfo.State.CONNECTED) {
                state = ConnectionState.DISCONNECTED;
            } else {
                // login() blocks on network I/O and onReceive runs on the main thread, so the work
                // is handed to the pool.
                ThreadPoolUtil.execute(new Runnable() {
                    @Override
                    public void run() {
                        // A positive mimier means the user is signed in to the app. login() checks
                        // this again inside its lock.
                        if (UserInfoManager.getMimier() > 0) {// 已经登录成功
                            login();
                        }
                    }
                });
            }
        }
    }

    /**
     * Set to CONNECTING when login starts, to CONNECTED on success or reconnection, and to
     * DISCONNECTED by network loss, login failure or any connection-closing callback.
     */
    private enum ConnectionState {
        CONNECTING, CONNECTED, DISCONNECTED
    }

    /**
     * 断开连接
     */
    public void disconnect() {
        // Disconnect errors are only printed. Login listeners get onLogout in every case, even
        // when the connection was null or already closed.
        try {
            if (connection != null && connection.isConnected()) {
                connection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        notifyLogout();
    }

    /**
     * 连接到XMPP服务器
     */
    public void connect() throws XMPPException {
        // Opens the socket but does not authenticate, and skips the connect call when the
        // connection is already authenticated.
        LogUtil.debug("connect to jabber server.");
        if (connection == null) {
            connection = createConnection();
        }
        if (!connection.isAuthenticated()) {
            connection.connect();
        }
    }

    /**
     * Used by connect() only when the connection field is null; a subclass may override it to
     * supply a different connection.
     */
    protected XMPPConnection createConnection() {
        return JabberUtil.getConnection();
    }

    public XMPPConnection getXMPPConnection() {
        return connection;
    }

    /**
     * 检测用户的账号是否已经成功登入XMPP服务器
     * 
     * @return
     */
    public boolean checkAccountIsLogined() {
        // All three checks must hold. Room joins and the initial callback to a newly added login
        // listener rely on this to decide whether the session is usable.
        return (connection != null && connection.isConnected() && connection.isAuthenticated());
    }

    /**
     * 发送探测消息
     * 
     * @return
     */
    public boolean sendProbeMessage(long receiver) {
        // A probe is type 2 with status 0 and empty content, addressed to the receiver's id as a
        // string. sendMessage's case 2 sends it as a plain body with no chat type set.
        com.obdato.mblog.circle.chat.entity.Message message = new com.obdato.mblog.circle.chat.entity.Message();
        message.setType(2);
        message.setStatus(0);
        message.setPartner(receiver + "");
        message.setContent("");
        return sendMessage(message);
    }

    /**
     * 发送消息
     * @param message  消息实体对象
     * @return  true 成功  false 失败
     */
    public synchronized boolean sendMessage(com.obdato.mblog.circle.chat.entity.Message message) {
        // Synchronized so that concurrent senders go one at a time. True means only that no
        // exception was thrown while building and handing off the packet. A type outside 0–3
        // builds its content but sends nothing, and still returns true.
        boolean isSuccess = false ;
        try {
            // A null message returns false before any work is done.
            if (message == null) {
                return isSuccess;
            }
            String jid;
            String msgContent ;
            Threads threads ;
            Message msg;
            // Computed for every type, but the group case ignores it and addresses the room stored
            // in the thread instead.
            jid = JabberUtil.toJID(message.getPartner());
            msg = new Message();
            LogUtil.debug("XMPPCenter.sendMessage" + message.toString());
            switch (message.getType()) {
            // Ordinary chat: the stanza type is chat and the body is the entity's toString(), sent
            // directly to the partner's JID.
            case 0:
                msg.setType(Message.Type.chat);
                msgContent = message.toString();
                msg.setTo(jid);
                msg.setBody(msgContent);
                connection.sendPacket(msg);
                break;

            // Receipt: the body comes from toReceiptMessageString(), and the stanza type is left
            // at Smack's default.
            case 1:
                msgContent = message.toReceiptMessageString();
                msg.setTo(jid);
                msg.setBody(msgContent);
                connection.sendPacket(msg);
                break;

                case 2:
                    msgContent = message.toString();
                    msg.setTo(jid);
                    msg.setBody(msgContent);
                    connection.sendPacket(msg);
                    break;

                // Group message: the room JID and password come from the stored thread. If no
                // stored thread has a positive id, nothing is sent, but the method still returns
                // true.
                case 3:
                    msgContent = message.toString();
                    threads = ThreadsDao.queryThreadsById(context, message.getThreadId());
                    if (threads != null && threads.getId() > 0) {
                        msg.setBody(msgContent);
                        msg.setType(Message.Type.groupchat);
                        msg.setTo(threads.getPartner());
                        // Reuses the cached room, or creates and joins it now when it is not in
                        // mucRooms.
                        MultiUserChat muc = getMultiUserChat(threads.getPartner(), threads.getPassword());
                        muc.sendMessage(msg);
                    }
                    break;
                default:
                    msgContent = message.toString();
                    break;
            }
            // Reached by every type whose send path did not throw.
            isSuccess = true ;
        } catch (Exception e) {
           e.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * 登陆到XMPP服务器
     */
    public void login() {
        // Locks on the connection object, so overlapping calls from several connectivity
        // broadcasts run one after another. notifyAll below wakes any thread waiting on this
        // monitor.
        synchronized (connection) {
            if (UserInfoManager.getMimier() > 0) {// 已经登录成功
                try {
                    // Only a DISCONNECTED, unauthenticated session starts a login. For example,
                    // with two queued broadcasts, the first logs in and sets CONNECTED; the second
                    // then sees CONNECTED and does nothing.
                    if (ConnectionState.DISCONNECTED == state && !connection.isAuthenticated()) {// 没有登录成功
                        state = ConnectionState.CONNECTING;
                        if (!connection.isAuthenticated()) {
                            // Any earlier stream is dropped before a fresh connect, so the login
                            // always runs on a new session.
                            connection.disconnect();
                            // Fetches the privacy manager for this connection before it connects;
                            // the same call after login stores it in privacyListManager.
                            PrivacyListManager.getInstanceFor(connection);
                            connection.connect();
                            // Added on every successful connect. From here on, the connection
                            // callbacks at the end of this class keep state and the login
                            // listeners in step with the session.
                            connection.addConnectionListener(connectionListener);
                            LogUtil.info("prepare to login xmpp server.......");
                            // The username is the user's mimier number as a decimal string; the
                            // password comes from UserInfoManager.
                            connection.login(UserInfoManager.getMimier() + "", UserInfoManager.getPassword());
                            LogUtil.info("login xmpp server success!");
                            // 配置Block 用户
                            privacyListManager = PrivacyListManager.getInstanceFor(connection);
                             // Listener and filter are added together, so stanzas from blocked
                             // senders are dropped before processPacket sees them.
                             connection.addPacketListener(packetListener, packetFilter);
                            // A fresh session is in no room yet: join the stored ones again.
                            reJoinRooms();
                            notityLogin();
                        }
                        // Set even when the inner check found the connection already authenticated
                        // and skipped the login steps.
                        state = ConnectionState.CONNECTED;
                        connection.notifyAll();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    state = ConnectionState.DISCONNECTED;
                    notifyLogout();
                }
            }
        }
    }

    /**
     * 绑定到聊天室
     */
    private void bindMucRooms() {
        try {
            LogUtil.info("查询聊天室");
            threads = ThreadsDao.queryGroupThreads(context);
            LogUtil.info("绑定监听器");
            MultiUserChat.addInvitationListener(connection, mucRoomInvitationListener);
            LogUtil.info("加入房间");
            reJoinRooms();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 增加连接状态监听器
     * @param loginStatusChangeListener
     */
    public void addConnectionLoginStatusChangeListener(XmppConnectionLoginStatusChangeListener loginStatusChangeListener) {
        // Null and already-registered listeners are ignored. A new listener is told the current
        // status at once, with onLogined or onLogout, instead of waiting for the next change.
        if(loginStatusChangeListener != null && !loginStatusChangeListeners.contains(loginStatusChangeListener)){
            loginStatusChangeListeners.add(loginStatusChangeListener);
            if(checkAccountIsLogined()){
                loginStatusChangeListener.onLogined(connection);
            }else{
                loginStatusChangeListener.onLogout();
            }
        }
    }

    public void removeConnectionLoginStatusChangeListener(XmppConnectionLoginStatusChangeListener loginStatusChangeListener) {
        loginStatusChangeListeners.remove(loginStatusChangeListener) ;
    }

    /**
     * 通知连接成功到所有监听器
     */
    private void notityLogin() {
        // loginStatusChangeListeners is a CopyOnWriteArrayList, so the loop runs over a snapshot
        // and a listener may add or remove listeners during its callback.
        for (XmppConnectionLoginStatusChangeListener listener :loginStatusChangeListeners) {
             listener.onLogined(connection);
        }
    }

    /**
     * 通知登出到所有监听器
     */
    private void notifyLogout() {
        for (XmppConnectionLoginStatusChangeListener listener :loginStatusChangeListeners) {
            listener.onLogout();
        }
    }

    /**
     * Returns null, not an empty list, for a room with no recorded members. The list returned is
     * the live one that participant events modify.
     */
    public List<JoinedRoomUserInfo> getParticipant(String roomId) {
        return participants.containsKey(roomId) ? participants.get(roomId) : null;
    }

    /**
     * 增加聊天室用户
     * 
     * @param participant
     */
    private void addParticipant(String participant) {
        // The participant is a full room JID: the bare part is the room key, and the resource is
        // the member's nickname, which here is expected to be JSON describing the user.
        String roomID = StringUtils.parseBareAddress(participant);
        String nickname = StringUtils.parseResource(participant);
        JoinedRoomUserInfo roomUserInfo = null;
        try {
            // A nickname that is not valid JSON only prints the parse error; roomUserInfo stays
            // null and nothing is recorded.
            roomUserInfo = new Gson().fromJson(nickname, JoinedRoomUserInfo.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        if (roomUserInfo != null) {
            // Members are matched by mimier. A match gets its avatar and nickname updated in
            // place, so repeated joins through this method do not add a second entry for the same
            // user.
            if (participants.containsKey(roomID)) {
                List<JoinedRoomUserInfo> list = participants.get(roomID);
                JoinedRoomUserInfo tempUser = null;
                if (list != null && !list.isEmpty()) {
                    for (int i = 0; i < list.size(); i++) {
                        JoinedRoomUserInfo userInfo = list.get(i);
                        if (userInfo.getMimier() == roomUserInfo.getMimier()) {
                            tempUser = list.get(i);
                        }
                    }
                }
                if (tempUser != null) {
                    tempUser.setAvatar(roomUserInfo.getAvatar());
                    tempUser.setNickname(roomUserInfo.getNickname());
                } else {
                    list.add(roomUserInfo);
                }
            } else {
                // The first member seen for a room creates that room's list.
                List<JoinedRoomUserInfo> list = new ArrayList<JoinedRoomUserInfo>();
                list.add(roomUserInfo);
                participants.put(roomID, list);
            }
        }
    }

    /**
     * 删除聊天室用户
     * 
     * @param participant
     */
    private void removeParticipant(String participant) {
        // Parses the JID the same way as addParticipant. The backward loop stops at its first hit,
        // so only the last entry with a matching mimier is removed.
        String roomID = StringUtils.parseBareAddress(participant);
        String nickname = StringUtils.parseResource(participant);
        JoinedRoomUserInfo roomUserInfo = null;
        try {
            roomUserInfo = new Gson().fromJson(nickname, JoinedRoomUserInfo.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        if (roomUserInfo != null && participants.containsKey(roomID)) {
            List<JoinedRoomUserInfo> list = participants.get(roomID);
            if (list != null && !list.isEmpty()) {
                for (int i = list.size() - 1; i >= 0; i--) {
                    JoinedRoomUserInfo userInfo = list.get(i);
                    if (userInfo.getMimier() == roomUserInfo.getMimier()) {
                        list.remove(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * 消息过滤器
     */
    private final PacketFilter packetFilter = new PacketFilter() {
        // Runs on every incoming packet before packetListener. It refreshes the cached block map
        // when the stored update time has changed, then rejects senders whose local part is a key
        // in the map.
        @Override
        public boolean accept(Packet packet) {
            if(updateBlockedUserTime != UserInfoManager.getBlockListUpdateTime()){
                blockedUser = UserInfoManager.getBlockedUser() ;
                updateBlockedUserTime = UserInfoManager.getBlockListUpdateTime() ;
            }
            String from = packet.getFrom() ;
            // parseName keeps only the part before '@'. For example, "123@host/res" gives "123",
            // which is then looked up among the blocked keys.
            String mimier = StringUtils.parseName(from) ;
            return !(blockedUser != null && blockedUser.containsKey(mimier)) ;
        }
    };

    /**
     * PacketListener 接收来自服务器的消息
     */
    private final PacketListener packetListener = new PacketListener() {
        // Only Message packets with a non-empty body are handled. The body is parsed into
        // AbstactMessage just to read its type, and the raw body, sender JID and packet id are
        // then passed to handleMessage.
        @Override
        public void processPacket(Packet packet) {
            try {
                LogUtil.info("Received Package : " + packet.toXML());
                if (packet instanceof Message) {
                    Message message = (Message) packet;
                    LogUtil.info("receive message sender[" + message.getFrom() + "] receiver[ " + message.getTo()
                            + " ] msg[" + message.getBody() + "]");
                    String msg = message.getBody();
                    if (!TextUtils.isEmpty(msg)) {
                        AbstactMessage mess = null;
                        try {
                            mess = (AbstactMessage) new Gson().fromJson(msg, AbstactMessage.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // A body Gson cannot parse is dropped after its error is printed.
                        if (mess != null)
                            handleMessage(msg, mess.getType(), message.getFrom(), packet.getPacketID());
                    }
                }
            } catch (Exception e) {
                // Any other failure while handling a packet closes the whole connection, which
                // also notifies the listeners of logout.
                disconnect();
                LogUtil.error("XMPPCenter -> receive message failure error: " + e.getMessage());
            }
        }
    };

    /**
     * PacketListener 接收来自服务器的聊天室 消息
     */
    private final PacketListener mucPacketListener = new PacketListener() {
        // Added to each room in joinRoom. The flow is the same as packetListener, but the sender
        // is roomJID/nickname, where the nickname carries the member's JSON.
        @Override
        public void processPacket(Packet packet) {
            try {
                LogUtil.info("Received Package : " + packet.toXML());
                if (packet instanceof Message) {
                    Message message = (Message) packet;
                    LogUtil.info("receive message sender[" + message.getFrom() + "] receiver[ " + message.getTo()
                            + " ] msg[" + message.getBody() + "]");
                    String msg = message.getBody();
                    if (!TextUtils.isEmpty(msg)) {
                        AbstactMessage mess = null;
                        LogUtil.println(msg);
                        try {
                            mess = (AbstactMessage) new Gson().fromJson(msg, AbstactMessage.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (mess != null)
                            handleMessage(msg, mess.getType(), message.getFrom(), packet.getPacketID());
                    }
                }
            } catch (Exception e) {
                // As in packetListener, an unexpected error closes the connection and notifies
                // logout.
                disconnect();
                LogUtil.error("XMPPCenter -> receive message failure error: " + e.getMessage());
            }
        }
    };

    /**
     * 处理来自用户或聊天室消息
     * 
     * @param messageBody
     *            消息内容
     * @param messageType
     *            消息类型
     * @param jid
     *            message 发送者
     * @param sid
     *            message 标识
     */
    private void handleMessage(String messageBody, int messageType, String jid, String sid) {
        // Dispatches on the parsed type: 0 is a chat message, 1 a receipt and 3 a group message.
        // Any other type, including probes (type 2), has no case and is ignored.
        com.obdato.mblog.circle.chat.entity.Message message;
        String partnerName;
        String nickname;
        JoinedRoomUserInfo roomUserInfo;
        Threads threads;
        com.obdato.mblog.circle.chat.entity.Message tempMsg;
        switch (messageType) {
        // 普通消息
        case 0:
            try {
                // Only the bare sender address is passed, so the sender's resource plays no part
                // in choosing the thread.
                message = MessageUtil.toNormalMessage(messageBody, StringUtils.parseBareAddress(jid));
                if (message != null) {
                    threads = ThreadsDao.getOrCreateThreads(context, message.getPartner(), message.getSenderName(),
                            message.getSenderAvatar());
                    if (threads != null) {
                        message.setThreadId(threads.getId());
                        // The message is stored before the receipt goes out. The receipt carries
                        // status 3, which case 1 on the sending side turns into send status 3 for
                        // its own copy.
                        MessageDao.addMessage(context, message);
                        // 发送接收回执
                        sendReceiptMessage(message.getRemoteId(), message.getSenderMimier() + "", 3);
                        // 更新线索
                        ThreadsDao.updateThreadsPartnerInfo(context, threads.getId(), message.getSenderName(),
                                message.getSenderAvatar());
                        sendReceiveMessageBroadCast(message);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;

        // 回执消息
        case 1:
            try {
                // A status of 3 sets the local message's send status to 3, and a status of 4 sets
                // its read flag to 1. Receipts with any other status are only rebroadcast.
                message = MessageUtil.toReceiptMessage(messageBody, jid);
                if (3 == message.getStatus()) {
                    MessageDao.updateMessageSendStatus(context, message.getId(), 3);
                } else if (4 == message.getStatus()) {
                    MessageDao.updateMessageReadStatus(context, message.getId(), 1);
                }
                sendReceiveMessageBroadCast(message);
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;

        // 群聊消息
        case 3:
            try {
                // The room replays up to four past stanzas on every join (see joinRoom), so a
                // stanza whose packet id is already stored is dropped here.
                if (MessageDao.getMessageBySid(context, sid) > 0) {// 已经接收过，直接丢掉
                    return;
                }
                // The resource of a room JID is the sender's nickname, which is parsed as
                // JoinedRoomUserInfo JSON to learn who sent the message.
                nickname = StringUtils.parseResource(jid);
                roomUserInfo = null;
                try {
                    roomUserInfo = new Gson().fromJson(nickname, JoinedRoomUserInfo.class);
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
                if (roomUserInfo != null) {
                    // The bare room JID is the partner key under which the group thread is stored.
                    partnerName = StringUtils.parseBareAddress(jid);
                    message = MessageUtil.toGroupMessage(messageBody, partnerName);
                    if (message != null) {
                        // 检查是否存在对应的聊天线程
                        threads = ThreadsDao.queryThreadsByPartner(context, partnerName);
                        // Messages for rooms that have no stored thread are discarded.
                        if (threads != null) {
                            // The room echoes the user's own messages back. If a stored message
                            // with the same room and timestamp already exists, which is the copy
                            // saved when sending, the echo is skipped.
                            if (UserInfoManager.getMimier()  == roomUserInfo.getMimier()) {
                                // 防重复接收自己的消息
                                tempMsg = MessageDao.getMessageByPartnerAndTimestamp(context, partnerName,
                                        message.getTimestamp());
                                if (tempMsg != null) {
                                    // 忽略
                                    return;
                                }
                            }
                            // 设置聊天线程ID
                            message.setSenderMimier(roomUserInfo.getMimier());
                            // Storing the sid is what lets the duplicate check above recognise
                            // this stanza when the room replays it.
                            message.setThreadId(threads.getId());
                            message.setSid(sid);
                            MessageDao.addMessage(context, message);
                            sendReceiveMessageBroadCast(message);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        }
    }

    /**
     * 处理完XMPP消息之后，需要以消息的方式发送到本地，处理消息将由它所涉及的各个模块接手处理。
     * @param message  消息实体对象
     * 
     */
    private void sendReceiveMessageBroadCast(com.obdato.mblog.circle.chat.entity.Message message) {
        // An ordered broadcast limited to this app's package, carrying the message entity under
        // "message" and motion 2004 for the receivers that handle it.
        Intent intent = new Intent("com.obdato.mblog.action.RECEIVE_MESSAGE");
        intent.setPackage(context.getPackageName());
        intent.putExtra("message", message);
        intent.putExtra("motion", 2004);
        context.sendOrderedBroadcast(intent, null);
    }

    /**
     * 发送回执消息
     * 
     * @param remoteId
     * @param partner
     * @param status
     */
    public void sendReceiptMessage(long remoteId, String partner, int status) {
        // Receipts are type 1 and carry the remote message id and the status. The boolean returned
        // by sendMessage is not used here.
        com.obdato.mblog.circle.chat.entity.Message message = new com.obdato.mblog.circle.chat.entity.Message();
        message.setRemoteId(remoteId);
        message.setPartner(partner);
        message.setStatus(status);
        message.setType(1);
        sendMessage(message);
    }

    /**
     * 重新加入到已存在的聊天室
     */
    public synchronized void reJoinRooms() {
        // Only a logged-in session may join (a join sent before it ends the stream); login()
        // calls this again once it is.
        if (!checkAccountIsLogined()) {
            return;
        }
        // The cache is cleared first, so only rooms that rejoin successfully end up in it. A
        // failure in one room is logged and the loop moves on to the next. The rooms are read
        // again, as the start-up room sync may just have stored new ones.
        threads = ThreadsDao.queryGroupThreads(context);
        mucRooms.clear();
        if (threads != null && !threads.isEmpty()) {
            MultiUserChat muc;
            Threads thread;
            String roomId;
            for (int i = 0; i < threads.size(); i++) {
                thread = threads.get(i);
                roomId = thread.getPartner();
                // The cache was just cleared, so each room gets a new MultiUserChat on the current
                // connection; joinRoom adds it to mucRooms only after its join returns.
                muc = new MultiUserChat(connection, roomId);
                try {
                    joinRoom(muc, thread.getPassword());
                } catch (XMPPException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 获取群聊对应的多用户聊天实例
     * @param roomId
     * @param password
     * @return
     */
    public MultiUserChat getMultiUserChat(String roomId, String password) {
        // A cached instance is returned without checking isJoined. If joining a new instance
        // fails, that instance is still returned, but it is not cached.
        MultiUserChat muc = null;
        if (mucRooms.containsKey(roomId)) {
            muc = mucRooms.get(roomId);
        } else {
            try {
                muc = new MultiUserChat(connection, roomId);
                joinRoom(muc, password);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (XMPPException e) {
                e.printStackTrace();
            }
        }
        return muc;
    }

    /**
     * 获取多用户聊天实例
     * 
     * @param thread
     * @return
     */
    public MultiUserChat getMultiUserChat(Threads thread) {
        return getMultiUserChat(thread.getPartner(), thread.getPassword());
    }

    /**
     * 新建群聊对应的多用户聊天实例
     * @param thread
     */
    public boolean addMultiUserChat(Threads thread) {
        // A null thread throws IllegalArgumentException. When the account is not logged in, the
        // method returns false without any network call.
        if (thread == null) {
            throw new IllegalArgumentException("null argument");
        }
        if (checkAccountIsLogined()) {
            try {
                // getMultiUserChat already joins rooms that are not cached, so the joinRoom below
                // usually does nothing. If that first join failed, joinRoom tries again, and a
                // second failure returns false.
                MultiUserChat muc = getMultiUserChat(thread);
                if (muc == null) {
                    muc = new MultiUserChat(connection, thread.getPartner());
                }
                joinRoom(muc, thread.getPassword());
                return true;
            } catch (XMPPException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 邀请用户加入到聊天室
     * 
     * @param roomId
     * @param password
     * @param userJid
     * @param circleName
     * @param circleOwnerName
     * @param circleType
     */
    public void inviteJoinRoom(String roomId, String password, String userJid, String circleName,
            String circleOwnerName, int circleType) {
        // Resolves the room the same way as getMultiUserChat, but catches every exception. The
        // invite goes out only when the room is actually joined.
        MultiUserChat muc = null;
        if (mucRooms.containsKey(roomId)) {
            muc = mucRooms.get(roomId);
        } else {
            try {
                muc = new MultiUserChat(connection, roomId);
                joinRoom(muc, password);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (muc != null && muc.isJoined()) {
            InvitationRoomReason reason = new InvitationRoomReason();
            reason.setCircleName(circleName);
            reason.setCircleOwnerName(circleOwnerName);
            reason.setCircleType(circleType);
            // The invitation reason is the InvitationRoomReason text carrying the circle name,
            // owner name and circle type.
            muc.invite(userJid, reason.toString());
        }
    }

    /**
     * 加入到聊天室
     * 
     * @param muc
     * @param password
     * @throws XMPPException
     * @throws IllegalArgumentException
     */
    public void joinRoom(MultiUserChat muc, String password) throws XMPPException, IllegalArgumentException {
        // Does nothing if the room is already joined. The listeners are added before join() so
        // that the presences and history stanzas arriving during the join are seen. The room is
        // cached under its JID only after join() returns without throwing.
        if (muc == null) {
            throw new IllegalArgumentException("muc should not be null");
        }
        if (!muc.isJoined()) {
            muc.addParticipantStatusListener(participantStatusListener);
            muc.addMessageListener(mucPacketListener);
            muc.addParticipantListener(mucParticipantListener);
            // An empty password becomes null, so the join is sent without a password.
            String s = TextUtils.isEmpty(password) ? null : password;
            DiscussionHistory history = new DiscussionHistory();
            // Limits the history the room replays on each join to four stanzas; handleMessage
            // drops replayed ones by sid.
            history.setMaxStanzas(4);
            // Blocks for up to Smack's configured packet reply timeout and throws XMPPException if
            // the room does not confirm the join.
            muc.join(JabberUtil.generateJoinRoomInfo(), s, history, SmackConfiguration.getPacketReplyTimeout());
            mucRooms.put(muc.getRoom(), muc);
        }
    }

    /**
     * 离开聊天室
     * 
     * @param muc
     */
    public void leaveRoom(MultiUserChat muc) {
        // Removes the participant listener, the status listener and the cache entry before sending
        // the leave presence. A null room is ignored.
        if (muc != null) {
            muc.removeParticipantListener(mucParticipantListener);
            muc.removeParticipantStatusListener(participantStatusListener);
            mucRooms.remove(muc.getRoom());
            muc.leave();
        }
    }

    /**
     * 删除聊天室
     * @param muc
     * @throws XMPPException
     */
    public void destroyRoom(MultiUserChat muc) throws XMPPException {
        // A null room is ignored. The cache is not changed here; the destroy presence handled by
        // mucParticipantListener removes the room and its thread.
        if(muc != null)
            muc.destroy("destroy", "");
    }

    /**
     * 将用户加入黑名单
     * @param mimier
     * @throws XMPPException
     */
    @Deprecated
    public synchronized void blockUser(long mimier) throws XMPPException {
        // Reads the current list, returning early if the user is already in it, and appends a deny
        // item whose order is one above the highest existing order. For example, existing orders 1
        // and 3 give 4; with no items the order is 1. The whole list is then written back and set
        // as both active and default.
        String jid = JabberUtil.toJIDWithoutSource(mimier + "");
        PrivacyList privacyList = null;
        try {
            // A failed fetch is treated the same as having no list, so a new list is started.
            privacyList = privacyListManager.getPrivacyList(BLACK_LIST);
        } catch (Exception e) {
            e.printStackTrace();
        }
        int order = 1 ;
        List<PrivacyItem> itemList ;
        if(privacyList != null){
            itemList = privacyList.getItems() ;
            boolean exists = false ;
            if(itemList != null && !itemList.isEmpty()){
                PrivacyItem pItem ;
                for (int i = 0; i < itemList.size(); i++) {
                    pItem = itemList.get(i) ;
                    if((mimier + "").equals(StringUtils.parseName(pItem.getValue()))){
                        exists = true ;
                        break ;
                    }
                    if(pItem.getOrder() >= order){
                        order = pItem.getOrder() + 1 ;
                    }
                }
            }
            if(exists)
                return ;
        } else {
            itemList = new ArrayList<PrivacyItem>() ;
        }
        // false means deny. The item below blocks messages, IQ stanzas and incoming presence from
        // that JID.
        PrivacyItem item = new PrivacyItem(PrivacyItem.Type.jid.name(), false, order);
        item.setValue(jid);
        item.setFilterMessage(true);
        item.setFilterIQ(true);
        item.setFilterPresence_in(true);
        itemList.add(item) ;
        privacyListManager.createPrivacyList(BLACK_LIST, itemList);
        privacyListManager.setActiveListName(BLACK_LIST);
        privacyListManager.setDefaultListName(BLACK_LIST);
    }

    /**
     * 重新加载黑名单用户
     */
    @Deprecated
    private void reLoadBlockedUsers() {
        // Builds the new set of usernames from the list's jid-type items, keyed by local part, and
        // then replaces the contents of blockedUsers with it.
        PrivacyItem p = null;
        try {
            PrivacyList pList = privacyListManager.getPrivacyList(BLACK_LIST);
            String username;
            HashMap<String, String> tempUsers = new HashMap<String, String>() ;
            for (int i = 0; i < pList.getItems().size(); i++) {
                p = (PrivacyItem) pList.getItems().get(i);
                  if (p.getType().equals(PrivacyItem.Type.jid)) {
                      username = StringUtils.parseName(p.getValue());
                      if(!tempUsers.containsKey(username))
                          tempUsers.put(username,username) ;
                  }
            }
            blockedUsers.clear() ;
            blockedUsers.putAll(tempUsers) ;
            tempUsers.clear() ;
        } catch (XMPPException e) {
            String errString = e.getMessage();
            // An error whose message starts with item-not-found is taken to mean the list does not
            // exist, so the cache is emptied. Other errors leave the cache unchanged.
            if (!TextUtils.isEmpty(errString) && errString.startsWith("item-not-found")) {
                blockedUsers.clear();
            }
            e.printStackTrace();
        }
    }

    @Deprecated
    public List<String> getBlockedUsers() {
        // An empty cache triggers a reload from the server, so with an empty blacklist every call
        // goes to the server.
        if (blockedUsers.isEmpty()) {
            reLoadBlockedUsers();
        }
        return new LinkedList<String>(blockedUsers.keySet());
    }

    @Deprecated
    public boolean isUserBlocked(long mimier) {
        if (blockedUsers.isEmpty()) {
            reLoadBlockedUsers();
        }
        // Keys are the local parts of the blocked JIDs, so the mimier is compared as a decimal
        // string.
        return blockedUsers.containsKey(mimier + "");
    }

    @Deprecated
    public void unblockUser(String username) throws XMPPException {
        PrivacyList privacyList = null;
        try {
            privacyList = privacyListManager.getPrivacyList(BLACK_LIST);
        } catch (Exception e) {
            e.printStackTrace();
        }
        List<PrivacyItem> itemList = null;
        if(privacyList != null){
            itemList = privacyList.getItems() ;
            if(itemList != null && !itemList.isEmpty()){
                PrivacyItem pItem ;
                for (int i = itemList.size() - 1; i >= 0; i--) {
                    pItem = itemList.get(i) ;
                    if(username.equals(StringUtils.parseName(pItem.getValue()))){
                        itemList.remove(i);
                    }
                }
            }
        }
        // A failed fetch leaves itemList null; it is replaced by an empty list, which leads to the
        // delete branch.
        if(itemList == null)
            itemList = new ArrayList<PrivacyItem>() ;
        if(itemList.isEmpty()){
            privacyListManager.declineActiveList() ;         
            privacyListManager.declineDefaultList() ;
            privacyListManager.deletePrivacyList(BLACK_LIST) ;
        }else{
            privacyListManager.updatePrivacyList(BLACK_LIST, itemList);
            privacyListManager.setActiveListName(BLACK_LIST);
            privacyListManager.setDefaultListName(BLACK_LIST);
        }
    }

    @Deprecated
    public void unblockUser(Map<String,String> users) throws XMPPException {
        PrivacyList privacyList = null;
        try {
            privacyList = privacyListManager.getPrivacyList(BLACK_LIST);
        } catch (Exception e) {
            e.printStackTrace();
        }
        List<PrivacyItem> itemList = null;
        if(privacyList != null){
            itemList = privacyList.getItems() ;
            if(itemList != null && !itemList.isEmpty()){
                PrivacyItem pItem ;
                for (int i = itemList.size() - 1; i >= 0; i--) {
                    pItem = itemList.get(i) ;
                    if(users.containsKey(StringUtils.parseName(pItem.getValue()))){
                        itemList.remove(i);
                    }
                }
            }
        }
        if(itemList == null)
            itemList = new ArrayList<PrivacyItem>() ;
        if(itemList.isEmpty()){
            privacyListManager.declineActiveList() ;
            privacyListManager.declineDefaultList() ;
            privacyListManager.deletePrivacyList(BLACK_LIST) ;
        }else{
            privacyListManager.updatePrivacyList(BLACK_LIST, itemList);
            privacyListManager.setActiveListName(BLACK_LIST);
            privacyListManager.setDefaultListName(BLACK_LIST);
        }
    }

    /**
     * 监听连接状态改变
     */
    private ConnectionListener connectionListener = new ConnectionListener() {
        // Every closing or reconnection-failure callback sets DISCONNECTED and notifies logout,
        // including reconnectingIn, so listeners see a logout while Smack counts down to its next
        // reconnection attempt.
        @Override
        public void connectionClosed() {
            state = ConnectionState.DISCONNECTED;
            notifyLogout();
        }

        @Override
        public void connectionClosedOnError(Exception e) {
            state = ConnectionState.DISCONNECTED;
            notifyLogout();
        }

        @Override
        public void reconnectingIn(int seconds) {
            state = ConnectionState.DISCONNECTED;
            notifyLogout();
        }

        @Override
        public void reconnectionFailed(Exception e) {
            state = ConnectionState.DISCONNECTED;
            notifyLogout();
        }

        @Override
        public void reconnectionSuccessful() {
            // A reconnected session starts in no room, so the stored rooms are rejoined before the
            // listeners are told about the login.
            state = ConnectionState.CONNECTED;
            reJoinRooms();
            notityLogin();
        }
    };

    /**
     * 创建连接监听器
     */
    private ConnectionCreationListener connectionCreationListener = new ConnectionCreationListener() {
        @Override
        public void connectionCreated(Connection connection) {
        }
    };

    /**
     * 邀请人加入到指定聊天室
     */
    private InvitationListener mucRoomInvitationListener = new InvitationListener() {
        @Override
        public void invitationReceived(Connection conn, String room, String inviter, String reason, String password,
                Message message) {
            if (!"1".equals("1") && !TextUtils.isEmpty(reason)) {
                    InvitationRoomReason invitationRoomReason = null;
                    try {
                        invitationRoomReason = new Gson().fromJson(reason, InvitationRoomReason.class);
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                    }
                    if (invitationRoomReason != null) {
                        String inviterMimier = JabberUtil.fromJID(inviter);
                        Threads thread = ThreadsDao.getOrCreateThreads(context, room,
                                invitationRoomReason.getCircleName(), invitationRoomReason.getCircleOwnerName(),
                                Util.getLong(inviterMimier, 0L), password, invitationRoomReason.getCircleType(), 0);
                        addMultiUserChat(thread) ;
                    }
            }
        }
    };

    /**
     * 监听黑名单状态改变
     */
    private PrivacyListListener privacyListListener = new PrivacyListListener() {
        @Override
        public void updatedPrivacyList(String listName) {
            reLoadBlockedUsers();
        }

        @Override
        public void setPrivacyList(String listName, List<PrivacyItem> listItem) {
            reLoadBlockedUsers();
        }
    };

    /**
     * Cache for the deprecated block methods, with each username stored as both key and value. It
     * is separate from blockedUser, which packetFilter uses.
     */
    private HashMap<String, String> blockedUsers = new HashMap<String, String>();

    /**
     * 聊天室成员的状态变化监听，
     * 例如: 聊天室用户加入/离开，成员自身被踢除，ADMIN 减员等等
     */
    private final ParticipantStatusListener participantStatusListener = new ParticipantStatusListener() {
        // Only joined, left, kicked and nicknameChanged update the participants map; the other
        // callbacks do nothing.
        @Override
        public void voiceRevoked(String participant) {

        }

        @Override
        public void voiceGranted(String participant) {

        }

        @Override
        public void ownershipRevoked(String participant) {

        }

        @Override
        public void ownershipGranted(String participant) {

        }

        @Override
        public void nicknameChanged(String participant, String newNickname) {
            // A nickname change is handled as a leave under the old nickname followed by a join
            // under the new one.
            left(participant);
            joined(newNickname);
        }

        @Override
        public void moderatorRevoked(String participant) {

        }

        @Override
        public void moderatorGranted(String participant) {

        }

        @Override
        public void membershipRevoked(String participant) {

        }

        @Override
        public void membershipGranted(String participant) {

        }

        @Override
        public void left(String participant) {
            removeParticipant(participant);
        }

        @Override
        public void kicked(String participant, String actor, String reason) {
            // A kicked member is removed from the cached list exactly as one who left.
            removeParticipant(participant);
        }

        @Override
        public void joined(String participant) {
            addParticipant(participant);
        }

        @Override
        public void banned(String participant, String actor, String reason) {

        }

        @Override
        public void adminRevoked(String participant) {

        }

        @Override
        public void adminGranted(String participant) {

        }
    };

    /**
     * 加入到聊天室后，监听聊天室的用户变化情况，例如：聊天室解散状态(DESTROY)
     */
    private final PacketListener mucParticipantListener = new PacketListener() {

        @Override
        public void processPacket(Packet packet) {
            // Logs each packet. Only error-free presences that carry a destroy element in their
            // MUC user extension change anything.
            LogUtil.info(packet.toXML());
            // The participant listener's packets that are not messages are handled as presences.
            if (!(packet instanceof Message)) {
              Presence p = (Presence) packet;
              if(p.getError() == null){
                  // The muc#user extension is where a room's destroy notice arrives.
                  MUCUser mucExtension = (MUCUser) packet.getExtension("x", "http://jabber.org/protocol/muc#user");
                  if (mucExtension != null) {
                      MUCUser.Destroy destroy = mucExtension.getDestroy();
                      if (destroy != null) {
                          // The bare address of the sender is the room JID, which is the stored
                          // thread's partner key; the thread is deleted and the room dropped from
                          // the cache.
                          String partner = StringUtils.parseBareAddress(packet.getFrom()) ;
                          Threads threads = ThreadsDao.queryThreadsByPartner(context, partner);
                          if (threads != null) {
                              ThreadsDao.deleteThreads(context, threads.getId());// 删除聊天线程
                          }
                          mucRooms.remove(partner) ;
                      }
                  }
              }
            }
        }
    };
}
