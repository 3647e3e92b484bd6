/*
 * Describes one task record: its id, name and type category, progress counts, an experience
 * reward, a got flag and an optional finish time. It moves across Android Parcels so that
 * RegistResult can carry a list of tasks. The public constants name the values used for id, type
 * and isGet, but the fields accept any int, so nothing ties a Task to those constants. Reading and
 * writing must keep the same field order.
 */
package com.obdato.mblog.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class Task implements Parcelable {
	/** 已领取 */
	public static final int TASK_GOT = 1;

	/** 登录 系统奖励 */
	public static final int TASK_ID_LOGIN = 1;

	/** 发表开阔 */
	public static final int TASK_ID_SEND_BLOG = 2;
	/** 点评开阔 */
	public static final int TASK_ID_SEND_COMMENT = 3;
	/** 创建活动 */
	public static final int TASK_ID_SUB_TOPIC = 4;
	/** 创建部落 */
	public static final int TASK_ID_SUB_SITE = 5;
	/** 发送私信 */
	public static final int TASK_ID_SEND_PRIVATE_MESSAGE = 6;
	/** 赞一下 */
	public static final int TASK_ID_PRAISE = 7;
	/** 收听 */
	public static final int TASK_ID_LISTEN = 8;
	/** 设置主界面背景图片 */
	public static final int TASK_ID_SET_AVATAR = 9;
	/** 绑定手机号 */
	public static final int TASK_ID_BIND_TELEPHONE = 10;
	/** 升级到最新版本 */
	public static final int TASK_ID_LASTEST_VERSION = 11;
	
	// 被收听人数成就
	/** 30 */
	public static final int TASK_ID_LISTER_30 = 12;
	/**  50*/
	public static final int TASK_ID_LISTER_50 = 13;
	/**  100*/
	public static final int TASK_ID_LISTER_100 = 14;
	/**  300*/
	public static final int TASK_ID_LISTER_300 = 15;
	/**  500*/
	public static final int TASK_ID_LISTER_500 = 16;
	/**  800*/
	public static final int TASK_ID_LISTER_800 = 17;
	/**  1000*/
	public static final int TASK_ID_LISTER_1000 = 18;
	/**  1500*/
	public static final int TASK_ID_LISTER_1500 = 19;
	/**  2000*/
	public static final int TASK_ID_LISTER_2000 = 20;
	/**  5000*/
	public static final int TASK_ID_LISTER_5000 = 21;
	/**  10000*/
	public static final int TASK_ID_LISTER_10000 = 22;
	/**  18000*/
	public static final int TASK_ID_LISTER_18000 = 23;
	/**  30000*/
	public static final int TASK_ID_LISTER_30000 = 24;
	/**  45000*/
	public static final int TASK_ID_LISTER_45000 = 25;
	/**  60000*/
	public static final int TASK_ID_LISTER_60000 = 26;
	
	/** 常规任务 */
	public static final int TYPE_ROUTINE_TASKS = 0;
	/** 成就任务 */
	public static final int TYPE_ACHIEVEMENT_TASKS = 1;
	/** 被动任务 */
	public static final int TYPE_PASSIVE_TASKS = 2;
	/** 被收听成就任务 */
	public static final int TYPE_LISTENER_ACHIEVEMENT_TASKS = 3;

	/**
	 * id is matched against the TASK_ID_ constants and type against the TYPE_ constants. TASK_GOT
	 * and TASK_ID_LOGIN both equal 1, but they apply to different fields (isGet versus id), so the
	 * shared value does not clash.
	 */
	private int id;
	private String name;
	private int type;
	// 完成任务数
	private int needFinishCount;
	// 任务完成数
	private int finishedCount;
	// 任务完成所得经验
	private int exp;
	// 任务条件值
	private int conditionCount;
	// 是否完成
	private int isGet;
	// 任务完成时间
	private Long finishTime;

	/**
	 * Every int field starts at 0 and name and finishTime start as null until the setters fill
	 * them.
	 */
	public Task() {
	}

	public static final Parcelable.Creator<Task> CREATOR = new Creator<Task>() {
		public Task[] newArray(int size) {
			return new Task[size];
		}

		public Task createFromParcel(Parcel source) {
			return new Task(source);
		}
	};

	/**
	 * Reads fields in the same order writeToParcel writes them: id, name, type, needFinishCount,
	 * finishedCount, exp, conditionCount, isGet, then finishTime as a long. Changing one side
	 * alone would shift every later field.
	 */
	public Task(Parcel source) {
		id = source.readInt();
		name = source.readString();
		type = source.readInt();
		needFinishCount = source.readInt();
		finishedCount = source.readInt();
		exp = source.readInt();
		conditionCount = source.readInt();
		isGet = source.readInt();
		// readLong returns a primitive, so finishTime is never null after unparceling; a task
		// written with a null finishTime comes back holding 0.
		finishTime = source.readLong();
	}

	/**
	 * Returns 0 because the parcel holds only plain values and no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeInt(type);
		dest.writeInt(needFinishCount);
		dest.writeInt(finishedCount);
		dest.writeInt(exp);
		dest.writeInt(conditionCount);
		dest.writeInt(isGet);
		// A null finishTime is written as 0 because the slot must always hold a long, which keeps
		// the written fields in step with what the constructor reads.
		dest.writeLong(finishTime == null ? 0L : finishTime);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getNeedFinishCount() {
		return needFinishCount;
	}

	public void setNeedFinishCount(int needFinishCount) {
		this.needFinishCount = needFinishCount;
	}

	public int getFinishedCount() {
		return finishedCount;
	}

	public void setFinishedCount(int finishedCount) {
		this.finishedCount = finishedCount;
	}

	public int getExp() {
		return exp;
	}

	public void setExp(int exp) {
		this.exp = exp;
	}

	public int getConditionCount() {
		return conditionCount;
	}

	public void setConditionCount(int conditionCount) {
		this.conditionCount = conditionCount;
	}

	public int getIsGet() {
		return isGet;
	}

	public void setIsGet(int isGet) {
		this.isGet = isGet;
	}

	/**
	 * This can be null for a Task built with the no-arg constructor, but not for one read from a
	 * Parcel.
	 */
	public Long getFinishTime() {
		return finishTime;
	}

	public void setFinishTime(Long finishTime) {
		this.finishTime = finishTime;
	}

	@Override
	public String toString() {
		// Debug text listing every field; finishTime shows as null when it was never set.
		return "Task [id=" + id + ", name=" + name + ", type=" + type
				+ ", needFinishCount=" + needFinishCount + ", finishedCount="
				+ finishedCount + ", exp=" + exp + ", conditionCount="
				+ conditionCount + ", isGet=" + isGet + ", finishTime="
				+ finishTime + "]";
	}

}
