/*
 * Holds nine independent lists of string-keyed maps, each reached only through its own getter and
 * setter pair. Nothing is computed or checked here, so callers fill in the lists they have and
 * read back only those. Every list starts as null rather than empty, so a reader must check for
 * null before iterating any list that may not have been set.
 */
package com.obdato.mblog.entity;

import java.util.List;
import java.util.Map;

public class PushNotices {

	/**
	 * Each list entry is one record of string keys and string values; this class puts no rule on
	 * which keys a record carries or how many records a list holds.
	 */
	private List<Map<String, String>> pChatList = null;
	private List<Map<String, String>> huoDongList = null;
	private List<Map<String, String>> careMeList = null;
	private List<Map<String, String>> commentMeList = null;

	/**
	 * These five lists work the same way as the four above: they stay null until their setter is
	 * called and have no default.
	 */
	private List<Map<String, String>> applicationList = null;
	private List<Map<String, String>> applicationAnswerList = null;
	private List<Map<String, String>> friendShareList = null;
	private List<Map<String, String>> listenMeList = null;
	private List<Map<String, String>> nearShareList = null;

	public List<Map<String, String>> getHuoDongList() {
		return huoDongList;
	}

	/**
	 * Setters keep the caller's list reference itself, so later changes made through that
	 * reference show up in what the getter returns.
	 */
	public void setHuoDongList(List<Map<String, String>> huoDongList) {
		this.huoDongList = huoDongList;
	}

	/**
	 * The accessor pair is spelled with a capital P (getPChatList), so it does not match the field
	 * name pChatList letter for letter.
	 */
	public List<Map<String, String>> getPChatList() {
		return pChatList;
	}

	public void setPChatList(List<Map<String, String>> pChatList) {
		this.pChatList = pChatList;
	}

	public List<Map<String, String>> getCareMeList() {
		return careMeList;
	}

	public void setCareMeList(List<Map<String, String>> careMeList) {
		this.careMeList = careMeList;
	}

	public List<Map<String, String>> getCommentMeList() {
		return commentMeList;
	}

	public void setCommentMeList(List<Map<String, String>> commentMeList) {
		this.commentMeList = commentMeList;
	}

	public List<Map<String, String>> getApplicationList() {
		return applicationList;
	}

	public void setApplicationList(List<Map<String, String>> applicationList) {
		this.applicationList = applicationList;
	}

	public List<Map<String, String>> getApplicationAnswerList() {
		return applicationAnswerList;
	}

	public void setApplicationAnswerList(
			List<Map<String, String>> applicationAnswerList) {
		this.applicationAnswerList = applicationAnswerList;
	}

	public List<Map<String, String>> getFriendShareList() {
		return friendShareList;
	}

	public void setFriendShareList(List<Map<String, String>> friendShareList) {
		this.friendShareList = friendShareList;
	}

	public List<Map<String, String>> getListenMeList() {
		return listenMeList;
	}

	public void setListenMeList(List<Map<String, String>> listenMeList) {
		this.listenMeList = listenMeList;
	}

	public List<Map<String, String>> getNearShareList() {
		return nearShareList;
	}

	public void setNearShareList(List<Map<String, String>> nearShareList) {
		this.nearShareList = nearShareList;
	}

}
