/*
 * Holds one reply of nearby users. Nothing here ties total to the size of users.
 */
package com.obdato.mblog.info.entity;

import java.util.List;

/**
 * 附近在线用户列表实体类对应从云端获得的原始数据。
 *
 */
public class NearbyUserList {
	/**
	 * 用户的总数量，Int型
	 */
	private int total;
	/**
	 * 附近用户的集合
	 */
	private List<UserItem> users;

	public int getTotal() {
		return total;
	}

	public List<UserItem> getUsers() {
		return users;
	}

}
