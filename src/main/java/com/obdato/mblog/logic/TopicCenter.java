/*
 * Wraps topic and place requests: each method fills a fresh string map and posts it through
 * HttpUtil to an endpoint from Constants.Interface, getting back the type named by the class
 * argument. No fields are kept, so calls are independent and may run in any order. Most paged
 * methods default a page below 1 to 1 and a size below 1 to 20. Cancelling a subscription uses one
 * endpoint for both kinds, told apart by a type code, and TextUtils.isEmpty decides whether
 * optional ids and names are sent.
 */
package com.obdato.mblog.logic;

import android.text.TextUtils;

import com.obdato.mblog.entity.Result;
import com.obdato.mblog.exception.HttpResponseException;
import com.obdato.mblog.http.HttpUtil;
import com.obdato.mblog.info.entity.TopicItem;
import com.obdato.mblog.info.entity.TopicList;
import com.obdato.mblog.radio.entry.RadioBlogInfo;
import com.obdato.mblog.utils.Constants;
import com.obdato.mblog.utils.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;

public class TopicCenter {

	public TopicList getSubscribeTopic(long mimier, int pageSize,
			int currentPage) throws ClientProtocolException,
			HttpResponseException, IOException {
		// Parameters arrive as (pageSize, currentPage), the reverse of searchTopicByName and
		// queryTopic, and swapping them at a call site still compiles because both are int.
		pageSize = (pageSize < 1) ? 20 : pageSize;
		currentPage = (currentPage < 1) ? 1 : currentPage;
		Map<String, String> param = new HashMap<String, String>();
		param.put("mimier", Util.getString(mimier));
		param.put("page", Util.getString(currentPage));
		param.put("pageSize", Util.getString(pageSize));
		return HttpUtil.post(Constants.Interface.GET_SUBSCRIBE_TOPIC_URL,
				param, TopicList.class);
	}

	public List<TopicItem> getSquareMaqueueTopic() throws IllegalStateException, ClientProtocolException, IOException,
			HttpResponseException {
		// Sends no parameter map and asks HttpUtil.postJSONArray to read the reply as a list of
		// TopicItem.
		return HttpUtil.postJSONArray(
				Constants.Interface.TOPIC_SQUARE_MAQUEUE_URL, null,  TopicItem.class);
	}

	public TopicList searchTopicByName(long mimier, String name, int currentPage,
			int pageSize) throws ParseException, IOException,
			HttpResponseException {
		pageSize = (pageSize < 1) ? 20 : pageSize;
		currentPage = (currentPage < 1) ? 1 : currentPage;
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("mimier", Util.getString(mimier));
		// The name is put as given, so a null name is stored in the map rather than left out.
		paramMap.put("name", name);
		paramMap.put("page", Util.getString(currentPage));
		paramMap.put("pageSize", Util.getString(pageSize));
		return HttpUtil.post(Constants.Interface.TOPIC_SEARCH_BY_NAME_URL,
				paramMap, TopicList.class);
	}

	public TopicList getTopicByHot(long mimier, int pageSize, int currentPage)
			throws ParseException, IOException, HttpResponseException {
		currentPage = (currentPage < 1) ? 1 : currentPage;
		pageSize = (pageSize < 1) ? 20 : pageSize;
		Map<String, String> param = new HashMap<String, String>();
		param.put("page", Util.getString(currentPage));
		param.put("pageSize", Util.getString(pageSize));
		param.put("mimier", Util.getString(mimier));
		return HttpUtil.post(Constants.Interface.HOT_TOPIC_URL, param,
				TopicList.class);
	}

	/*
	 * 订阅话题
	 */
	public Result subscribeTopic(long mimier, String topicId, String topicName)
			throws ParseException, IOException, HttpResponseException {
		Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("mimier", Util.getString(mimier));
		// An empty or null topicId is sent as "0", so a subscribe by name alone still carries an
		// id, and the name key is added only when topicName is non-null; for example (m, null,
		// "x") sends id 0 and name x.
		paramMap.put("id", TextUtils.isEmpty(topicId) ? "0" : topicId);
		if (topicName != null)
			paramMap.put("name", topicName);
		return HttpUtil.post(Constants.Interface.SUBSCRIBE_TOPIC_URL, paramMap,
				Result.class);
	}

	/*
	 * 获取某个place或者话题的信息
	 */
	public RadioBlogInfo getTopicOrPlaceShareInfo(long mimier, String topicId,
			String type, String topicName, int pageSize, int currentPage)
			throws ParseException, IOException, HttpResponseException {
		Map<String, String> param = new HashMap<String, String>();
		pageSize = (pageSize < 1) ? 20 : pageSize;
		currentPage = (currentPage < 1) ? 1 : currentPage;
		param.put("mimier", "" + mimier);
		// The id and name are sent only when non-empty, so a lookup may go by id, by name or by
		// both, while type is always put, even when null.
		if (!TextUtils.isEmpty(topicId))
			param.put("id", topicId);
		param.put("page", String.valueOf(currentPage));
		param.put("pageSize", String.valueOf(pageSize));
		param.put("type", type);
		if (!TextUtils.isEmpty(topicName))
			param.put("name", topicName);
		String url = Constants.Interface.TOPIC_SUB_SHARE_INFO_URL;
		return HttpUtil.post(url, param, RadioBlogInfo.class);
	}

	/**
	 * Takes (currentPage, pageSize) and reads the reply through HttpUtil.postJSON as a list of
	 * TopicItem instead of a TopicList wrapper.
	 */
	public List<TopicItem> queryTopic(long mimier, int currentPage, int pageSize)
			throws ParseException, IOException, HttpResponseException {
		pageSize = (pageSize < 1) ? 20 : pageSize;
		currentPage = (currentPage < 1) ? 1 : currentPage;
		Map<String, String> param = new HashMap<String, String>();
		param.put("mimier", Util.getString(mimier));
		param.put("page", Util.getString(currentPage));
		param.put("pageSize", Util.getString(pageSize));
		String url = Constants.Interface.BLOG_QUERY_TOPICS_URL;
		return HttpUtil.postJSON(url, param, TopicItem.class);
	}

	/*
	 * 取消订阅话题或者场地
	 */
	public Result cancleSubscribTopic(long mimier, String placeId)
			throws ParseException, IOException, HttpResponseException {
		Map<String, String> param = new HashMap<String, String>();
		param.put("mimier", Util.getString(mimier));
		param.put("id", placeId);
		// Type 2 marks the id as a topic, and cancleSubscribSite below sends type 1 for a site to
		// the same endpoint.
		param.put("type", "2");
		return HttpUtil.post(Constants.Interface.CANCLE_SUBSCRIBE_TOPIC_OR_SITE_URL, param, Result.class);
	}

	/*
	 * 取消订阅话题或者场地
	 */
	public Result cancleSubscribSite(long mimier, String placeId)
			throws ParseException, IOException, HttpResponseException {
		Map<String, String> param = new HashMap<String, String>();
		param.put("mimier", Util.getString(mimier));
		param.put("id", placeId);
		// Same request as SiteCenter.cancleSubscribSite, with type 1 for a site.
		param.put("type", "1");
		return HttpUtil.post(Constants.Interface.CANCLE_SUBSCRIBE_TOPIC_OR_SITE_URL,
				param, Result.class);
	}

	/**
	 * 获取推荐
	 */
	public TopicList getRecommendTopics(long mimier, int pageSize,
			int currentPage) throws ParseException, IOException,
			HttpResponseException {
		// Sends page, pageSize and mimier exactly as getTopicByHot does, differing only in the
		// endpoint.
		currentPage = (currentPage < 1) ? 1 : currentPage;
		pageSize = (pageSize < 1) ? 20 : pageSize;
		Map<String, String> param = new HashMap<String, String>();
		param.put("page", Util.getString(currentPage));
		param.put("pageSize", Util.getString(pageSize));
		param.put("mimier", Util.getString(mimier));
		return HttpUtil.post(Constants.Interface.RECOMMEND_TOPIC_URL, param,
				TopicList.class);
	}
}
