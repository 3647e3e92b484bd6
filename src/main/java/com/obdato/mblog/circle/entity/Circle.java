/*
 * Read-only page of circles with counts; nothing in the class sets its fields.
 */
package com.obdato.mblog.circle.entity;

import java.util.List;

/**
 * 圈子列表：一页圈子及其总数，另有成员总数和未处理的邀请、申请数。
 */
public class Circle {

	private int total;
	// 各圈子成员总数
	private int memberCount;
	// 未处理的邀请和申请数
	private int messageCount;
	/**
	 * Null unless filled from outside, since the class never initialises it.
	 */
	private List<CircleItem> circles;

	public int getTotal() {
		return total;
	}
	public int getMemberCount() {
		return memberCount;
	}
	public int getMessageCount() {
		return messageCount;
	}
	public List<CircleItem> getCircles() {
		return circles;
	}

}
