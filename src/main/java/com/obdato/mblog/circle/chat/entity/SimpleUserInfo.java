/*
 * Read-only holder of a user's number, name and avatar: it has getters but no setters and no
 * constructor that takes values.
 */
package com.obdato.mblog.circle.chat.entity;

/**
 * 用户的简要信息（如黑名单中的用户）。
 */
public class SimpleUserInfo {
	/** 用户编号 */
	private long mimier;
	/** 昵称 */
	private String name;
	/** 头像地址 */
	private String avatar;

	public long getMimier() {
		return mimier;
	}

	public String getName() {
		return name;
	}

	public String getAvatar() {
		return avatar;
	}
}
