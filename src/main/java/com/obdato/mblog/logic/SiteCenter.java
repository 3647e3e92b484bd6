/*
 * Builds string parameter maps for site requests and hands each to HttpUtil.post, along with an
 * endpoint from Constants.Interface and the class the reply should be read into. The class holds
 * no state, so its methods can be called in any order. Paged calls that clamp their inputs turn a
 * page below 1 into 1 and a page size below 1 into 20 before sending.
 */
package com.obdato.mblog.logic;

import com.obdato.mblog.entity.Result;
import com.obdato.mblog.exception.HttpResponseException;
import com.obdato.mblog.http.HttpUtil;
import com.obdato.mblog.info.entity.SiteList;
import com.obdato.mblog.utils.Constants;
import com.obdato.mblog.utils.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.ParseException;

public class SiteCenter
{
	

	public SiteList getSubscribeSite(long mimier,
			int currentPage,
			int pageSize) throws ParseException,
	IOException, HttpResponseException
	{
		// Example: getSubscribeSite(m, 0, -5) sends page 1 and pageSize 20, while a page of 3 with
		// a size of 10 passes through unchanged.
		pageSize = (pageSize < 1) ? 20 : pageSize;
		currentPage = (currentPage < 1) ? 1 : currentPage;
		Map<String, String> data = new HashMap<String, String>();
		data.put("mimier", Util.getString(mimier));
		data.put("page", Util.getString(currentPage));
		data.put("pageSize", Util.getString(pageSize));
		return HttpUtil.post(Constants.Interface.GET_SUBCRIBE_SITE_URL, data,
				SiteList.class);
	}
	
	public Result subscribeSite(long mimier,String siteId) throws ParseException, IOException,
			HttpResponseException{
		Map<String,String> data = new HashMap<String, String>();
		data.put("mimier", Util.getString(mimier));
		// The site is named by the id key, the same key the cancel call below uses for its target.
		data.put("id", siteId);
		return HttpUtil.post(Constants.Interface.SUBSCRIBE_SITE_URL, data, Result.class);
	}
	
	public SiteList searchSiteByName(long mimier,
			int currentPage,
			int pageSize,
			String siteName) throws ParseException,IOException, HttpResponseException
	{
		// Same clamping as getSubscribeSite, so a search for page 0 asks for the first page of 20
		// results.
		pageSize = (pageSize < 1) ? 20 : pageSize;
		currentPage = (currentPage < 1) ? 1 : currentPage;
		Map<String,String> paramMap = new HashMap<String, String>();
		paramMap.put("mimier", Util.getString(mimier));
		paramMap.put("page", Util.getString(currentPage));
		paramMap.put("pageSize", Util.getString(pageSize));
		paramMap.put("name", siteName);
		return HttpUtil.post(Constants.Interface.SITE_SEARCH_URL, paramMap, SiteList.class);
	}
	
	public SiteList getPopularitySites(int currentPage,
			int pageSize) throws ParseException, IOException, HttpResponseException{
		Map<String,String> data = new HashMap<String, String>();
		data.put("page", Util.getString(currentPage));
		data.put("pageSize", Util.getString(pageSize));
		return HttpUtil.post(Constants.Interface.POPULARITY_SITE_URL, data, SiteList.class);
	}
	
	/*
	 * 取消订阅话题或者场地
	 */
	public Result cancleSubscribSite(long mimier, String placeId) throws ParseException,
			IOException, HttpResponseException{
		Map<String,  String> param = new HashMap<String, String>();
		param.put("mimier", Util.getString(mimier));
		param.put("id", placeId);
		// Type 1 marks the id as a site, and TopicCenter sends type 2 to the same endpoint to
		// cancel a topic subscription.
		param.put("type", "1");
		return HttpUtil.post(Constants.Interface.CANCLE_SUBSCRIBE_TOPIC_OR_SITE_URL, 
				param, Result.class);
	}

}
