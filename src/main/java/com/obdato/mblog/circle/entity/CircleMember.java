/*
 * Adds the circle owner's name, number and head image to the inherited user list. There are no
 * setters, so after construction these fields change only through reflection.
 */
package com.obdato.mblog.circle.entity;

import com.obdato.mblog.info.entity.UserList;

/**
 * 圈子成员列表（friendTotal, friendInfos）及圈主信息。
 */
public class CircleMember extends UserList {

	// 圈主昵称
	private String ownerName;
	// 圈主编号
	private Long ownerMimier;
	// 圈主头像
	private String ownerHead;

	public String getOwnerName() {
		return ownerName;
	}
	public Long getOwnerMimier() {
		return ownerMimier;
	}
	public String getOwnerHead() {
		return ownerHead;
	}

}
