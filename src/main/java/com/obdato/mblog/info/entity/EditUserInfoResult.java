package com.obdato.mblog.info.entity;

import com.obdato.mblog.entity.Result;

/**
 * 修改用户资料的结果："1" 成功，"0" 失败，"2" 昵称重复；head 为新头像地址。
 */
public class EditUserInfoResult extends Result {
	/**
	 * 用户头像地址，String型
	 */
	private String head;

	public String getHead() {
		return head;
	}

}
