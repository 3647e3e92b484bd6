/*
 * Holds the login reply as read, with getters only. mimier has to be checked before anything else,
 * because it doubles as an error code. age is a String, not a number. taskInfo stays null unless
 * something fills it.
 */
package com.obdato.mblog.entity;

import java.util.List;

/**
 * 登录结果：成功时 mimier 为用户编号（大于 10），否则为错误码；其余为登录用户的资料和任务。
 */
public class LoginResult {
	/**
	 * 用户编号或错误码
	 */
	private long mimier;
	/**
	 * 昵称
	 */
	private String name;
	/**
	 * 绑定的手机号码，未绑定时为空
	 */
	private String telephone;
	/**
	 * 头像地址
	 */
	private String head;
	/**
	 * 性别
	 */
	private String sex;
	/**
	 * 年龄
	 */
	private String age;
	/**
	 * 电子邮箱
	 */
	private String email;
	/**
	 * 国家
	 */
	private String country;
	/**
	 * 省份
	 */
	private String province;
	/**
	 * 城市
	 */
	private String city;
	/**
	 * 毕业院校
	 */
	private String school;
	/**
	 * 爱好
	 */
	private String fond;
	/**
	 * 积分
	 */
	private int exp;
	/**
	 * 任务列表
	 */
	private List<Task> taskInfo;

	public LoginResult() {
	}

	public long getMimier() {
		return mimier;
	}

	public String getName() {
		return name;
	}

	public String getTelephone() {
		return telephone;
	}

	public String getHead() {
		return head;
	}

	public String getSex() {
		return sex;
	}

	public String getAge() {
		return age;
	}

	public String getEmail() {
		return email;
	}

	public String getCountry() {
		return country;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getSchool() {
		return school;
	}

	public String getFond() {
		return fond;
	}

	/**
	 * Points are an int, so any total above 2147483647 would not fit.
	 */
	public int getExp() {
		return exp;
	}

	public List<Task> getTaskInfo() {
		return taskInfo;
	}

}
