/*
 * Holds one reply of private messages. Nothing here ties total to the size of messageList.
 */
package com.obdato.mblog.info.entity;

import java.util.List;

/**
 * 与某个用户的私信记录实体类对应从云端获得的原始数据。
 *
 */
public class PrivateMessage {
	/**
	 * 私信的总数
	 */
	private int total;
	/**
	 * 私信实体的集合
	 */
	private List<PrivateMessageItem> messageList;

	public int getTotal() {
		return total;
	}

	public List<PrivateMessageItem> getMessageList() {
		return messageList;
	}

}
