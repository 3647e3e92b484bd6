/*
 * Holds pages of radio posts with their overall total; addBlogList appends each newly loaded page
 * to the same list.
 */
package com.obdato.mblog.radio.entry;

import java.util.ArrayList;
import java.util.List;

/**
 * 微电台列表：一页微电台及其总数。
 *
 */
public class RadioBlogInfo {

	/**
	 * 微电台总数
	 */
	private int total;

	/**
	 * 订阅状态：0 不可订阅，2 未订阅，其他为已订阅
	 */
	private int state;

	/**
	 * 话题或地点编号
	 */
	private String id;

	/**
	 * 微电台列表，云端未返回时为空列表
	 */
	private List<Blog> blogList = new ArrayList<Blog>();

	public RadioBlogInfo() {

	}

	public List<Blog> getBlogList() {
		return blogList;
	}

	public void setBlogList(List<Blog> blogList) {
		this.blogList = blogList;
	}

	/**
	 * 追加一页微电台
	 *
	 * @param blogList
	 */
	public void addBlogList(List<Blog> blogList) {
		// Appends after the pages already held, in order; the list starts empty rather than null,
		// so the first page can be added directly.
		this.blogList.addAll(blogList);
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getState() {
		return state;
	}

	public String getId() {
		return id;
	}

}
