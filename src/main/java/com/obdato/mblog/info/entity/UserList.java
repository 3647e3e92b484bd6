/*
 * Holds one page of users as the cloud returns it: the overall user count and the user entries,
 * both read through getters.
 */
package com.obdato.mblog.info.entity;

import java.util.List;

/**
 * 用户列表（听众、收听、铁杆、搜索结果）实体类对应从云端获得的原始数据。
 *
 */
public class UserList {
	/**
	 * 用户的总数量，Int型
	 */
	private int friendTotal;
	/**
	 * 用户实体的集合
	 */
	private List<UserItem> friendInfos;

	public int getFriendTotal() {
		return friendTotal;
	}

	public List<UserItem> getFriendInfos() {
		return friendInfos;
	}

}
