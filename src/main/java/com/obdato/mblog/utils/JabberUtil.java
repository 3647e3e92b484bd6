package com.obdato.mblog.utils;

import com.google.gson.Gson;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.circle.chat.entity.JoinedRoomUserInfo;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The XMPP connection to Constants.XMPPConfig and the JIDs the chat uses: users are
 * "&lt;mimier&gt;@SERVER_DOMAIN", rooms "&lt;roomId&gt;@conference.SERVER_DOMAIN".
 */
public class JabberUtil {
	/** The resource XMPPConnection.login(user, password) binds, so the one every user is online with. */
	private static final String RESOURCE = "Smack";

	private static final String ROOM_SERVICE = "conference." + Constants.XMPPConfig.SERVER_DOMAIN;

	private static XMPPConnection sConnection;

	/**
	 * The app's one connection, created unconnected on first call; XMPPCenter connects and logs in.
	 * No TLS (security mode disabled), SASL authentication.
	 */
	public static synchronized XMPPConnection getConnection() {
		if (sConnection == null) {
			// The three-argument form names the host, so no DNS SRV lookup is made.
			ConnectionConfiguration config = new ConnectionConfiguration(Constants.XMPPConfig.SERVER_HOST,
					Constants.XMPPConfig.SERVER_PORT, Constants.XMPPConfig.SERVER_DOMAIN);
			config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
			config.setSASLAuthenticationEnabled(true);
			sConnection = new XMPPConnection(config);
		}
		return sConnection;
	}

	/** Full JID of a user: mimier@domain/Smack. */
	public static String toJID(String mimier) {
		return toJIDWithoutSource(mimier) + "/" + RESOURCE;
	}

	/** Bare JID of a user: mimier@domain. */
	public static String toJIDWithoutSource(String mimier) {
		return mimier + "@" + Constants.XMPPConfig.SERVER_DOMAIN;
	}

	/** The mimier of a bare or full user JID. */
	public static String fromJID(String jid) {
		return StringUtils.parseName(jid);
	}

	/** Room JID of a circle's chat room: roomId@conference.domain (the roomId is kept as given). */
	public static String toRoomConferenceId(String roomId) {
		return roomId + "@" + ROOM_SERVICE;
	}

	/**
	 * The current user as JSON of JoinedRoomUserInfo, used as the room nickname so that the other
	 * occupants read mimier, nickname and avatar from it.
	 */
	public static String generateJoinRoomInfo() {
		JoinedRoomUserInfo info = new JoinedRoomUserInfo();
		info.setMimier(UserInfoManager.getMimier());
		info.setNickname(UserInfoManager.getName());
		info.setAvatar(UserInfoManager.getHeadPortrait());
		return new Gson().toJson(info);
	}
}
