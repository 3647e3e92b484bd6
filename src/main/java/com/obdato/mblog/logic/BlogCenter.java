/*
 * Builds request parameter maps for the blog service and hands them to HttpUtil, returning the
 * typed object, list or map it parses from the response. Each method puts its arguments as strings
 * under server keys, and many first normalise paging values. It then calls post, getJSON,
 * postJSON, getJSONArray or uploadFile on a Constants.Interface URL. The class holds no state, so
 * one instance can serve any number of calls; getRadioList alone also reads the MainActivity
 * instance. Network and response exceptions are not caught here and reach the caller through the
 * declared throws clauses.
 */
package com.obdato.mblog.logic;

import android.text.TextUtils;

import com.obdato.mblog.MainActivity;
import com.obdato.mblog.entity.Result;
import com.obdato.mblog.exception.HttpResponseException;
import com.obdato.mblog.http.HttpUtil;
import com.obdato.mblog.info.entity.AtMeList;
import com.obdato.mblog.info.entity.CommentMeList;
import com.obdato.mblog.info.entity.UserItem;
import com.obdato.mblog.radio.entry.Blog;
import com.obdato.mblog.radio.entry.CommentInfo;
import com.obdato.mblog.radio.entry.RadioBlogInfo;
import com.obdato.mblog.square.entity.BloggerList;
import com.obdato.mblog.utils.Constants;
import com.obdato.mblog.utils.Util;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;

public class BlogCenter {
	
	/**
	 * No fields are set, so an instance carries nothing between calls.
	 */
	public BlogCenter(){
		
	}

	/**
	 * 查询@我的提醒消息
	 * @param obdato
	 * @param from
	 * @param size
	 * @return
	 * @throws IOException 
	 * @throws ParseException 
	 * @throws HttpResponseException 
	 * @throws ClientProtocolException 
	 */
	public AtMeList getAtMeList(String obdato, int from, int size) throws ClientProtocolException, HttpResponseException, IOException{
		// Paging is normalised before sending: a page below 1 becomes 1 and a size below 1 becomes
		// 20, so from 0 and size -5 request page 1 with pageSize 20.
		if(from < 1){
			from = 1;
		}
		if(size < 1){
			size = 20;
		}
		Map<String, String> data = new HashMap<String, String>();
		// This endpoint takes the user under the key name and receives the String id unchanged,
		// unlike the later methods, which send a numeric id under mimier.
		data.put("name", obdato);
		data.put("page", Util.getString(from));
		data.put("pageSize", Util.getString(size));
		// HttpUtil parses the reply into AtMeList, and the result is returned without a null
		// check, so callers see exactly what HttpUtil gives.
		AtMeList result = (AtMeList)HttpUtil.post(
				Constants.Interface.AT_ME_URL, data, AtMeList.class);
		return result;
	}
	
	/**
	 * 查询评论我的提醒消息
	 * @param obdato
	 * @param from
	 * @param size
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 * @throws HttpResponseException
	 */
	public CommentMeList getCommentMeList(String obdato, int from, int size) throws ParseException, IOException, HttpResponseException{
		// Uses the same normalisation and keys as getAtMeList; only the URL and the result type
		// differ.
		if(from < 1){
			from = 1;
		}
		if(size < 1){
			size = 20;
		}
		Map<String, String> data = new HashMap<String, String>();
		data.put("name", obdato);
		data.put("page", Util.getString(from));
		data.put("pageSize", Util.getString(size));
		CommentMeList result = (CommentMeList)HttpUtil.post(
					Constants.Interface.COMMENT_ME_URL, data, CommentMeList.class);
		return result;
	}
	
	/**
	 * 获取广场图片墙
	 * @param obdato
	 * @param number
	 * @param page
	 * @param time
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 * @throws HttpResponseException
	 */
	public RadioBlogInfo getSquarePicWall(long obdato, int number, int page, long time) throws ParseException, IOException, HttpResponseException{
		
		Map<String, String> data = new HashMap<String, String>();
		// There is no paging normalisation here. number is sent as given, while page and time are
		// sent only when positive, so passing 0 leaves the key out instead of sending "0".
		data.put("mimier", Util.getString(obdato));
		data.put("number", Util.getString(number));
		if(page > 0){
			data.put("page", page + "");
		}
		if(time > 0){
			data.put("time", time + "");
		}
		
		RadioBlogInfo bloggerList = (RadioBlogInfo)HttpUtil.post(
				Constants.Interface.SQUARE_PICTURE_WALL_URL, data, RadioBlogInfo.class);
		return bloggerList;
	}
	
	/**
	 * 根据热度排序
	 * @param obdato
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 * @throws HttpResponseException
	 */
	public RadioBlogInfo getVoiceBlogByHot(long obdato, int currentPage, int pageSize) throws ParseException, IOException, HttpResponseException{
		if(currentPage < 1){
			currentPage = 1;
		}
		if(pageSize < 1){
			pageSize = 20;
		}
		Map<String, String> data = new HashMap<String, String>();
		data.put("page", Util.getString(currentPage));
		data.put("pageSize", Util.getString(pageSize));
		data.put("mimier", String.valueOf(obdato));
		
		// Unlike the post-based lists, this one goes through HttpUtil.getJSON, so that helper
		// decides how the request is made.
		RadioBlogInfo bloggerList = (RadioBlogInfo)HttpUtil.getJSON(
				Constants.Interface.HOT_VOICE_BLOG_SEARCH_URL, data, RadioBlogInfo.class);
		return bloggerList;
		
	}
	
	/**
	 * Fetches a page of random blogs through HttpUtil.post, with paging normalised as in the other
	 * list methods and time sent only when it is positive.
	 */
	public RadioBlogInfo getRandomBlogs(long obdato, long time, int currentPage, int pageSize) throws ParseException, IOException, HttpResponseException{
		if(currentPage < 1){
			currentPage = 1;
		}
		if(pageSize < 1){
			pageSize = 20;
		}
		Map<String, String> data = new HashMap<String, String>();
		data.put("page", Util.getString(currentPage));
		data.put("pageSize", Util.getString(pageSize));
		data.put("mimier", String.valueOf(obdato));
		if(time > 0){
			data.put("time", Util.getString(time));
		}
		RadioBlogInfo bloggerList = (RadioBlogInfo)HttpUtil.post(Constants.Interface.RANDOM_BLOG_URL, data, RadioBlogInfo.class);
		return bloggerList;
	}
	
	/**
	 * 获取收听列表
	 * @param listener
	 * @param currentPage
	 * @param pageSize
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 * @throws HttpResponseException
	 */
	public RadioBlogInfo getRadioList(long listener, long obdato, int currentPage, int pageSize, long maxShareId) throws ParseException, IOException, HttpResponseException{
		if(currentPage < 1){
			currentPage = 1;
		}
		if(pageSize < 1){
			pageSize = 20;
		}
		Map<String, String> data = new HashMap<String, String>();
		// The listener id is sent as mimier and the obdato id as targetMimier, so swapping the two
		// arguments swaps the server keys.
		data.put("mimier", String.valueOf(listener));
		data.put("targetMimier", String.valueOf(obdato));
		data.put("page", Util.getString(currentPage));
		data.put("pageSize", Util.getString(pageSize));
		// maxShareId travels under the key time and only when positive; 0 leaves that key out.
		if(maxShareId > 0){
			data.put("time", Util.getString(maxShareId));
		}
		
		// isFirstEnter depends on the MainActivity instance at call time. With no instance the
		// text "1" is sent, otherwise the string form of activity.isFirstEnter(), so the request
		// can change with app state and not only with the arguments.
		MainActivity activity = MainActivity.getInstance();
		data.put("isFirstEnter", String.valueOf(activity == null?1:activity.isFirstEnter()));
		
		RadioBlogInfo bloggerList = (RadioBlogInfo)HttpUtil.getJSON(
				Constants.Interface.RADIO_HOME_URL, data, RadioBlogInfo.class);
		return bloggerList;
	}
	
	/**
	 * 大家可能喜欢
	 * @param obdato
	 * @param currentPage
	 * @param pageSize
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 * @throws HttpResponseException
	 */
	public RadioBlogInfo getBloggerMayBeYouLike(long obdato, int currentPage, int pageSize) throws ParseException, IOException, HttpResponseException{
		if(currentPage < 1){
			currentPage = 1;
		}
		if(pageSize < 1){
			pageSize = 20;
		}
		Map<String, String> data = new HashMap<String, String>();
		// This is a paged post request that carries only the user id, with paging normalised as
		// above.
		data.put("mimier", Util.getString(obdato));
		data.put("page", Util.getString(currentPage));
		data.put("pageSize", Util.getString(pageSize));
		
		RadioBlogInfo bloggerList = (RadioBlogInfo)HttpUtil.post(
				Constants.Interface.BLOGGER_GUESS_YOU_LIKE_URL, data, RadioBlogInfo.class);
		return bloggerList;
	}
	
	/**
	 * 获取我的播客页博文列表
	 * @param myMiMier
	 * @param targetMiMier
	 * @param currentPage
	 * @param pageSize
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 * @throws HttpResponseException
	 */
	public RadioBlogInfo getMyBlogList(long myMiMier, long targetMiMier, int currentPage, int pageSize) throws ParseException, IOException, HttpResponseException{
		
		// Paging is normalised before the map is built; currentPage -1 and pageSize 0 request page
		// 1 of 20.
		if(currentPage < 1){
			currentPage = 1;
		}
		if(pageSize < 1){
			pageSize = 20;
		}
		
		Map<String, String> data = new HashMap<String, String>();
		data.put("mimier", String.valueOf(myMiMier));
		data.put("page", Util.getString(currentPage));
		data.put("pageSize", Util.getString(pageSize));
		data.put("targetMimier", String.valueOf(targetMiMier));
		
		// getJSON needs no cast at this call, so its return type already matches RadioBlogInfo.
		RadioBlogInfo bloggerList = HttpUtil.getJSON(Constants.Interface.BLOG_MY_BLOGS_URL, data, RadioBlogInfo.class);
		
		return bloggerList;
	}
	
	/**
	 * 热点播报页面，获取热点播报
	 * @param mimier
	 * @param currentPage
	 * @param pageSize
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 * @throws HttpResponseException
	 */
	public RadioBlogInfo getHotBlogs(long mimier, int currentPage, int pageSize) throws ParseException, IOException, HttpResponseException{
		if(currentPage < 1){
			currentPage = 1;
		}
		if(pageSize < 1){
			pageSize = 20;
		}
		Map<String, String> data = new HashMap<String, String>();
		data.put("mimier", String.valueOf(mimier));
		data.put("page", Util.getString(currentPage));
		data.put("pageSize", Util.getString(pageSize));
		
		// The hot broadcast list sends normalised paging and the user id only, and is read through
		// getJSON.
		RadioBlogInfo bloggerList = (RadioBlogInfo)HttpUtil.getJSON(
				Constants.Interface.HOT_BLOG_URL, data, RadioBlogInfo.class);
		return bloggerList;
	}
	
	/**
	 * 获取播客当前评论
	 * @param obdato
	 * @param targetObdato
	 * @param bsId
	 * @param page
	 * @param pageSize
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 * @throws HttpResponseException
	 */
	public CommentInfo getBlogComments(long obdato, long targetObdato, String bsId, int page, int pageSize) throws ParseException, IOException, HttpResponseException{
		if(page < 1){
			page = 1;
		}
		if(pageSize < 1){
			pageSize = 20;
		}
		
		Map<String, String> param = new HashMap<String, String>();
		param.put("mimier", String.valueOf(obdato));
		param.put("targetMimier", String.valueOf(targetObdato));
		// bsId is put unchanged; only page and pageSize are normalised, so page 0 becomes 1.
		param.put("bsId", bsId);
		param.put("page", String.valueOf(page));
		param.put("pageSize", String.valueOf(pageSize));
		
		
		// Comments are fetched with post and parsed into CommentInfo.
		CommentInfo result = (CommentInfo)HttpUtil.post(Constants.Interface.BLOG_GET_COMMENTS_URL, param, CommentInfo.class);
		return result;
	}
	
	
	/**
	 * 获取@我好友列表
	 * @param obdato
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 * @throws HttpResponseException
	 */
	public List<UserItem> getAtFriendList(long obdato) throws ParseException, IOException, HttpResponseException{
		
		// A capacity of 1 fits the single parameter. postJSON's result is cast unchecked to
		// List<UserItem>, so an element of the wrong type would only fail where it is used.
		Map<String, String> param = new HashMap<String, String>(1);
		param.put("mimier", String.valueOf(obdato));
		List<UserItem> result = (List<UserItem>)HttpUtil.postJSON(Constants.Interface.BLOG_QUERY_FRIENDS_URL, param, UserItem.class);
		return result;
	}
	
	/**
	 * 获取播客详情
	 * @param myMiMier
	 * @param shareId
	 * @param commentId
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 * @throws HttpResponseException
	 */
	public Blog getBlogInfo(long myMiMier, String shareId, String commentId) throws ParseException, IOException, HttpResponseException{
		Map<String, String> param = new HashMap<String, String>();
		param.put("mimier", String.valueOf(myMiMier));
		param.put("bsId", shareId);
		// commentId is optional. TextUtils.isEmpty skips both null and "", so the key is sent only
		// when it has text.
		if(!TextUtils.isEmpty(commentId)){
			param.put("commentId", commentId);
		}
		
		Blog result = (Blog)HttpUtil.post(Constants.Interface.BLOG_VISITE_URL, param, Blog.class);
		return result;
	}
	
	/**
	 * 根据分类查询所有播客
	 * @param myMiMier
	 * @param tagId
	 * @param page
	 * @param pageSize
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 * @throws HttpResponseException
	 */
	public RadioBlogInfo getVoiceBlogByTag(long myMiMier, int tagId, int page, int pageSize) throws ParseException, IOException, HttpResponseException{
		if(page < 1){
			page = 1;
		}
		if(pageSize < 1){
			pageSize = 20;
		}
		
		Map<String, String> param = new HashMap<String, String>();
		param.put("mimier", String.valueOf(myMiMier));
		// The tag id is sent under the plain key id.
		param.put("id", String.valueOf(tagId));
		param.put("page", String.valueOf(page));
		param.put("pageSize", String.valueOf(pageSize));
		
		RadioBlogInfo result = (RadioBlogInfo)HttpUtil.getJSON(Constants.Interface.BLOG_VOICE_TAG_URL, param, RadioBlogInfo.class);
		return result;
	}
	
	/**
	 * 私密播客
	 * @param myMiMier
	 * @param targetMiMier
	 * @param page
	 * @param pageSize
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 * @throws HttpResponseException
	 */
	public RadioBlogInfo getPrivateBlog(long myMiMier, long targetMiMier, int page, int pageSize) throws ParseException, IOException, HttpResponseException{
		if(page < 1){
			page = 1;
		}
		if(pageSize < 1){
			pageSize = 20;
		}
		
		// Sends the same mimier and targetMimier pair as getMyBlogList, with normalised paging.
		Map<String, String> param = new HashMap<String, String>();
		param.put("mimier", String.valueOf(myMiMier));
		param.put("targetMimier", String.valueOf(targetMiMier));
		param.put("page", String.valueOf(page));
		param.put("pageSize", String.valueOf(pageSize));
		
		RadioBlogInfo result = (RadioBlogInfo)HttpUtil.getJSON(Constants.Interface.BLOG_GET_PRIVATE_URL, param, RadioBlogInfo.class);
		return result;
	}
	
	/**
	 * 删除微博
	 * @param myMiMier
	 * @param shareId
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 * @throws HttpResponseException
	 */
	public Map<String, String> deleteBlog(long myMiMier, String shareId) throws ParseException, IOException, HttpResponseException{
		Map<String, String> param = new HashMap<String, String>();
		param.put("mimier", String.valueOf(myMiMier));
		param.put("bsId", shareId);
		
		// This overload of HttpUtil.post takes no result class, and its return is cast to
		// Map<String, String> without a check.
		Map<String, String> result = (Map<String, String>)HttpUtil.post(Constants.Interface.DELETE_BLOG_URL, param);
		return result;
	}
	
	/**
	 * 删除@我、评论我的消息
	 * @param obdato
	 * @param shareIndex
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 * @throws HttpResponseException
	 */
	public Result deleteMsg(long obdato, String shareIndex) throws ParseException, IOException, HttpResponseException{
		Map<String, String> param = new HashMap<String, String>();
		param.put("mimier", Util.getString(obdato));
		// The message to delete is identified by shareIndex under the key index, not by bsId.
		param.put("index", shareIndex);
		Result result = (Result)HttpUtil.post(Constants.Interface.BLOG_DELTE_MSG_URL, param, Result.class);
		return result;
	}
	
	/**
	 * 赞微博
	 * @param mimier
	 * @param bsMimier
	 * @param bsId
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 * @throws HttpResponseException
	 */
	public Map<String, String> praiseBlog(long mimier, long bsMimier, String bsId) throws ParseException, IOException, HttpResponseException{
		Map<String, String> param = new HashMap<String, String>(3);
		param.put("mimier", Util.getString(mimier));
		param.put("bsMimier", Util.getString(bsMimier));
		param.put("bsId", bsId);
		// Passing the raw Map.class makes the cast unchecked; the values are only assumed to be
		// strings.
		Map<String, String> result = (Map<String, String>)HttpUtil.post(Constants.Interface.PRAISE_BLOG_URL, param, Map.class);
		return result;
	}
	
	/**
	 * 微播放
	 * @param type
	 * @param mimier
	 * @param targetMimier
	 * @param euqModelType
	 * @param time
	 * @param size
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 * @throws HttpResponseException
	 */
	public List<Blog> realTimePlay(int type, long mimier, long targetMimier, int euqModelType, long time, int size) throws ParseException, IOException, HttpResponseException{
		// Nothing is normalised here: time and size are sent even when 0, and euqModelType goes
		// under the key related. getJSONArray returns a list of Blog.
		Map<String, String> param = new HashMap<String, String>(6);
		param.put("mimier", Util.getString(mimier));
		param.put("targetMimier", Util.getString(targetMimier));
		param.put("type", String.valueOf(type));
		param.put("related", String.valueOf(euqModelType));
		param.put("time", String.valueOf(time));
		param.put("size", String.valueOf(size));
		List<Blog> result = (List<Blog>)HttpUtil.getJSONArray(Constants.Interface.REAL_TIME_PLAY_URL, param, Blog.class);
		return result;
	}
	
	/**
	 * 获取新的收听数量
	 * @param obdato
	 * @param fromTime 收听页面可见上一次更新时间
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 * @throws HttpResponseException
	 */
	public Map<String, String> GetNewListenNum(long obdato, long fromTime) throws ParseException, IOException, HttpResponseException{
		Map<String, String> param = new HashMap<String, String>(2);
		param.put("mimier", String.valueOf(obdato));
		// fromTime is sent under the key lastEnterTime as String.valueOf text.
		param.put("lastEnterTime", String.valueOf(fromTime));
		Map<String, String> result = (Map<String, String>)HttpUtil.getJSON(Constants.Interface.GET_NEW_LISTEN_NUM, param, Map.class);
		return (Map<String, String>)result;
	}
	
	/**
	 * 获取电台当天推荐的波次
	 * @param mimier
	 * @param page
	 * @param pageSize
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 * @throws HttpResponseException
	 */
	public RadioBlogInfo getDailyRecommendBlogs(long mimier, int page, int pageSize) throws ParseException, IOException, HttpResponseException{
		// page and pageSize are not normalised, so page 0 is sent as "0".
		Map<String, String> param = new HashMap<String, String>(3);
		param.put("mimier", String.valueOf(mimier));
		param.put("page", String.valueOf(page));
		param.put("pageSize", String.valueOf(pageSize));
		RadioBlogInfo result = (RadioBlogInfo)HttpUtil.getJSON(Constants.Interface.DAILY_RECOMMEND_URL, param, RadioBlogInfo.class);
		return result;
	}
	
	/**
	 * 更新微博阅读量
	 * @param mimier
	 * @param bsId
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 * @throws HttpResponseException
	 */
	public Result addBlogClickCount(long mimier, String bsId) throws ParseException, IOException, HttpResponseException{
		Map<String, String> param = new HashMap<String, String>(2);
		param.put("mimier", Util.getString(mimier));
		param.put("bsId", bsId);
		// Reports one read of bsId and returns the server's Result unchanged.
		Result result = (Result)HttpUtil.post(Constants.Interface.ADD_CLICK_COUNT, param, Result.class);
		return result;
	}
	
	/**
	 * 微博评论
	 * @param bsId
	 * @param mimier
	 * @param bsMimier
	 * @param content
	 * @param voice
	 * @param voiceLength
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 * @throws HttpResponseException
	 */
	public Map<String, String> commentBlog(String bsId, long mimier, long bsMimier, String content, File voice, long voiceLength) throws ParseException, IOException, HttpResponseException{
		Map<String, String> params = new HashMap<String, String>(5);
		Map<String, File> fileParam = new HashMap<String, File>(1);
		
		params.put("mimier", Util.getString(mimier));
		params.put("bsMimier", Util.getString(bsMimier));
		params.put("bsId", bsId);
		params.put("content", content);
		// The voice file is attached only if it is non-null and exists on disk. Otherwise
		// voiceLength is forced to "0" and the passed length is ignored, so a missing file with
		// voiceLength 12 still sends "0".
		if(voice != null && voice.exists()){
			params.put("voiceLength", Util.getString(voiceLength));
			fileParam.put("voice", voice);
		}
		else{
			params.put("voiceLength", "0");
		}
		// This uploadFile overload takes no class and returns a Map<String, String> directly,
		// sending the text params and file parts together.
		Map<String, String> result = HttpUtil.uploadFile(Constants.Interface.BLOG_COMMENT_URL, params, fileParam);
		return result;
	}
	
	/**
	 * 获取今日播客，全新推荐
	 * @param currentMiMier
	 * @param currentPage
	 * @param pageSize
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 * @throws HttpResponseException
	 */
	public BloggerList getDailyMaster(long currentMiMier, int currentPage, int pageSize) throws ParseException, IOException, HttpResponseException{
		// There is no paging normalisation; the values go through Util.getString and the reply is
		// parsed as BloggerList.
		Map<String, String> params = new HashMap<String, String>();
		params.put("mimier", Util.getString(currentMiMier));
		params.put("page", Util.getString(currentPage));
		params.put("pageSize", Util.getString(pageSize));
		BloggerList result = (BloggerList)HttpUtil.post(Constants.Interface.DAILY_MASTER_URL, params, BloggerList.class);
		return result;
	}
	
	/**
	 * 文件上传
	 * @param file
	 * @param type:文件类型，标识是mvi还是图片
	 * @return 
	 * @throws ParseException
	 * @throws IOException
	 * @throws HttpResponseException
	 */
	public Result uploadFile(File file, int type) throws ParseException, IOException, HttpResponseException{
		Map<String, String> params = new HashMap<String, String>();
		// type is sent as decimal text, so 3 becomes "3", and the file goes under the part name
		// mfile.
		params.put("type", type +"");
		Map<String, File> files = new HashMap<String, File>();
		files.put("mfile", file);
		// Unlike commentBlog, this call passes Result.class, so the reply is parsed into a Result.
		Result result = (Result)HttpUtil.uploadFile(Constants.Interface.FILE_UPLOAD_URL, params, files, Result.class);
		return result;
	}
}
