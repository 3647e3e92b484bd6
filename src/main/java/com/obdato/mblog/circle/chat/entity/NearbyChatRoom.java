/*
 * Has getters only, so its room id and name are set from outside the class.
 */
package com.obdato.mblog.circle.chat.entity;

/**
 * 附近的临时聊天室。
 */
public class NearbyChatRoom {
	/** 聊天室编号 */
	private String roomId;
	/** 聊天室名称 */
	private String name;

	public String getRoomId() {
		return roomId;
	}

	public String getName() {
		return name;
	}
}
