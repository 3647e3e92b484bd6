/*
 * Builds form-field requests for the server's user, contact, messaging and blocking endpoints, and
 * returns the parsed replies. Each method fills a fresh String-to-String map, converting numbers
 * with Util.getString, and hands it with an Interface URL constant to one of HttpUtil's post,
 * uploadFile, getJSON, getJSONArray or postJSON calls. The class has no instance fields, so calls
 * do not depend on each other and need no order. Every paged method except getNearOnlineUser
 * raises a page below 1 to 1 and a pageSize below 1 to 20 before sending. Methods taking a Long[]
 * send the ids as one comma-separated field, and exceptions from HttpUtil reach the caller
 * unchanged.
 */
package com.obdato.mblog.logic;

import android.text.TextUtils;

import com.obdato.mblog.BlogApplication;
import com.obdato.mblog.R;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.circle.chat.entity.SimpleUserInfo;
import com.obdato.mblog.circle.entity.CirclePublicApplication;
import com.obdato.mblog.entity.LoginResult;
import com.obdato.mblog.entity.RegistResult;
import com.obdato.mblog.entity.Result;
import com.obdato.mblog.exception.HttpResponseException;
import com.obdato.mblog.http.HttpUtil;
import com.obdato.mblog.info.entity.AddContactResult;
import com.obdato.mblog.info.entity.ApplyContactDynamic;
import com.obdato.mblog.info.entity.EditUserInfoResult;
import com.obdato.mblog.info.entity.NearbyUserList;
import com.obdato.mblog.info.entity.PrivateMessage;
import com.obdato.mblog.info.entity.PrivateMessageConversation;
import com.obdato.mblog.info.entity.UserDetail;
import com.obdato.mblog.info.entity.UserList;
import com.obdato.mblog.square.entity.BloggerList;
import com.obdato.mblog.utils.Constants.Interface;
import com.obdato.mblog.utils.Util;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;

public class UserInfoCenter {
	/**
	 * Passed as the content argument of sendSms, this value makes that method add a textInfo field
	 * read from the request_verify_code_content string resource.
	 */
	public static final String REQUEST_VERIFY_CODE = "codeCheck";
	
	/** 找回密码对应的 sms 内容 */
	public static final String FIND_PASSWORD = "getPwd";
	
	/**
	 * Requests one user's detail. mimier is always sent, while targetMimier and name are added
	 * only when they pass the checks below, so the server gets a different set of keys depending
	 * on which lookups the caller supplies.
	 */
	public UserDetail getUserDetail(long mimier, long targetMimier, String name) throws HttpResponseException, IOException {
		UserDetail result = null;
		Map<String, String> post = new HashMap<String, String>();
		post.put("mimier", Util.getString(mimier));
		// targetMimier is sent only when it is greater than 10000. For example, 10000 and 0 leave
		// the key out, and 10001 sends it.
		if(targetMimier > 10000L) {
			post.put("targetMimier", Util.getString(targetMimier));
		}
		// TextUtils.isEmpty is true for both null and "", so neither value adds a name key.
		if(!TextUtils.isEmpty(name)) {
			post.put("name", name);
		}
		// HttpUtil.post receives the class to build the result from, and this method returns that
		// object directly.
		result = HttpUtil.post(Interface.USER_DETAIL_URL, post, UserDetail.class);
		return result;
	}
	
	/** 修改个人信息 */
	public EditUserInfoResult updateUserInfo(long mimier, String name, String pwd, File headPortrait, 
			String sex, String age, String province, String city, String school, String fond, String email,
			String country) throws ParseException, 
		IOException, HttpResponseException {
		// name is always put, even when it is null or empty. Every other text field below is put
		// only when it is non-empty.
		Map<String, String> data = new HashMap<String, String>();
		data.put("mimier", Util.getString(mimier));
		data.put("name", name);
		// In each of these checks an empty or null argument leaves its key out of the request
		// entirely, rather than sending an empty string.
		if(!TextUtils.isEmpty(pwd)) {
			data.put("pwd", pwd);
		}
		if(!TextUtils.isEmpty(sex)) {
			data.put("sex", sex);
		}
		if(!TextUtils.isEmpty(age)) {
			data.put("age", age);
		}
		if(!TextUtils.isEmpty(province)) {
			data.put("province", province);
		}
		if(!TextUtils.isEmpty(city)) {
			data.put("city", city);
		}
		if(!TextUtils.isEmpty(school)) {
			data.put("school", school);
		}
		if(!TextUtils.isEmpty(fond)) {
			data.put("fond", fond);
		}
		if(!TextUtils.isEmpty(email)) {
			data.put("email", email);
		}
		if(!TextUtils.isEmpty(country)) {
			data.put("country", country);
		}
		// The file map stays null when there is no new head portrait, so uploadFile receives a
		// null map in that case and a single "headFile" entry otherwise.
		Map<String, File> files = null;
		if(headPortrait != null) {
			files = new HashMap<String, File>();
			files.put("headFile", headPortrait);
		}
		// This goes through uploadFile rather than post, because the request may carry the head
		// portrait file.
		EditUserInfoResult result = HttpUtil.uploadFile(Interface.USER_SET_INFO_URL, data, files, EditUserInfoResult.class);
		return result;
	}
	
	/**
	 * Shares getUserlist with getContactList and getListenerList, so the three differ only in the
	 * URL they pass.
	 */
	public UserList getCloseFriendList(int page, int pageSize, long mimier) throws HttpResponseException, IOException{
		UserList result = getUserlist(Interface.CLOSE_FRIEND_URL, page, pageSize, mimier);
		return result;
	}
	
	public UserList getContactList(int page, int pageSize, long mimier) throws HttpResponseException, IOException{
		UserList result = getUserlist(Interface.CONTACTS_URL, page, pageSize, mimier);
		return result;
	}
	
	public UserList getListenerList(int page, int pageSize, long mimier) throws HttpResponseException, IOException {
		UserList result = getUserlist(Interface.LISTENER_URL, page, pageSize, mimier);
		return result;
	}
	
	/**
	 * Common body of the three list getters. It normalises paging, sends mimier, page and
	 * pageSize, and parses the reply as a UserList.
	 */
	private UserList getUserlist(String url, int page, int pageSize, long mimier) throws HttpResponseException, IOException {
		// For example, page 0 with pageSize -5 is sent as page 1 with pageSize 20. A page of 3
		// with a pageSize of 50 is sent unchanged.
		if(page < 1) {
			page = 1;
		}
		if(pageSize < 1) {
			pageSize = 20;
		}
		Map<String, String> data = new HashMap<String, String>();
		data.put("mimier", Util.getString(mimier));
		data.put("pageSize", Util.getString(pageSize));
		data.put("page", Util.getString(page));
		UserList result = HttpUtil.post(url, data, UserList.class);
		return result;
	}
	
	/**
	 * 登录
	 * @param mimier
	 * @param telephone
	 * @param pwd
	 * @return
	 * @throws HttpResponseException
	 * @throws IOException
	 */
	public LoginResult login(String mimier, String telephone, String pwd) throws HttpResponseException, IOException{
		// Null or empty arguments are replaced with "" so that all three keys are always present
		// in the request. This means a login by mimier or by telephone uses the same request
		// shape.
		if(TextUtils.isEmpty(mimier)) {
			mimier = "";
		}
		if(TextUtils.isEmpty(telephone)) {
			telephone = "";
		}
		if(TextUtils.isEmpty(pwd)) {
			pwd = "";
		}
		Map<String, String> post = new HashMap<String, String>();
		post.put("mimier", mimier);
		post.put("telephone", telephone);
		post.put("pwd", pwd);
		// platform is a fixed "1" here, as it is in regist, registNew and finishTask.
		post.put("platform", "1");
		LoginResult result = HttpUtil.post(Interface.USER_LOGIN_URL, post, LoginResult.class);
		return result;
	}
	
	/**
	 * 发送信息到手机
	 * @param telephone
	 * @param content
	 * @return
	 * @throws ClientProtocolException
	 * @throws HttpResponseException
	 * @throws IOException
	 */
	public Result sendSms(String telephone, String content) throws ClientProtocolException, HttpResponseException, IOException{
		// telephone is put as given, with no empty check.
		Map<String, String > data = new HashMap<String, String>();
		data.put("telephone", telephone);
		data.put("content", content);
		// content is compared by value against the two constants. Because the constant is on the
		// left, a null content skips both branches instead of throwing. Any content other than the
		// two constants is sent without a textInfo field.
		if(REQUEST_VERIFY_CODE.equals(content)) {
			data.put("textInfo", BlogApplication.getContext().getString(R.string.request_verify_code_content));
		}else if(FIND_PASSWORD.equals(content)) {
			data.put("textInfo", BlogApplication.getContext().getString(R.string.request_find_password_content));
		}
		Result result = HttpUtil.post(Interface.SEND_SMS_URL, data, Result.class);
		return result;
	}

	/**
	 * 注册
	 * @param regName
	 * @param regTelephone
	 * @param regPwd
	 * @param regVerifyCode
	 * @param deviceId app deviceId
	 * @param channel market channel
	 * @return
	 * @throws HttpResponseException 
	 * @throws IOException 
	 */
	public RegistResult regist(String regName, String regTelephone, String regPwd,
			String regVerifyCode, String deviceId, String channel) throws HttpResponseException, IOException {
		// Only the verify code is defaulted to "". The other arguments are put as given, including
		// null.
		if(TextUtils.isEmpty(regVerifyCode)) {
			regVerifyCode = "";
		}
		Map<String, String> data = new HashMap<String, String>();
		data.put("name", regName);
		data.put("telephone", regTelephone);
		data.put("code", regVerifyCode);
		data.put("platform", "1");
		data.put("pwd", regPwd);
		// The version name is read from BlogApplication at call time. finishTask sends the version
		// code instead.
		data.put("version", BlogApplication.getVersionName());
		data.put("deviceId", deviceId);
		data.put("channel", channel);
		RegistResult result = HttpUtil.post(Interface.USER_REG_URL, data, RegistResult.class);
		return result;
	}
	
	/**
	 * 无手机验证码注册
	 * @param name
	 * @param password
	 * @param sex
	 * @param deviceId
	 * @param channel
	 * @return
	 * @throws HttpResponseException
	 * @throws IOException
	 */
	public RegistResult registNew(String name, String password, int sex, String deviceId, String channel)
			throws HttpResponseException, IOException {
		Map<String, String> data = new HashMap<String, String>();
		data.put("name", name);
		data.put("platform", "1");
		data.put("pwd", password);
		data.put("version", BlogApplication.getVersionName());
		// A null deviceId is sent as "". In contrast, regist puts deviceId without this check.
		data.put("deviceId", null == deviceId ? "" : deviceId);
		data.put("channel", channel);
		// sex is an int here and is turned into text with Util.getString.
		data.put("sex", Util.getString(sex));
		RegistResult result = HttpUtil.post(Interface.USER_REG_NEW_URL, data, RegistResult.class);
		return result;
	}
	
	/**
	 * 收听用户
	 * @param mimier 
	 * @param follwerMimier
	 * @return
	 * @throws HttpResponseException
	 * @throws IOException
	 */
	public Result listenUser(long mimier, long follwerMimier) throws HttpResponseException, IOException{
		// The target id goes under the key targetMimier. cancleListenUser builds the same
		// two-field map and differs only in the URL.
		Map<String, String> data = new HashMap<String, String>();
		data.put("mimier", Util.getString(mimier));
		data.put("targetMimier", Util.getString(follwerMimier));
		Result result = HttpUtil.post(Interface.LISTEN_USER_URL, data, Result.class);
		return result;
	}
	
	/**
	 * 取消收听
	 * @param mimier
	 * @param follwerMimier
	 * @return
	 * @throws HttpResponseException
	 * @throws IOException
	 */
	public Result cancleListenUser(long mimier, long follwerMimier) throws HttpResponseException, IOException {
		Map<String, String> data = new HashMap<String, String>();
		data.put("mimier", Util.getString(mimier));
		data.put("targetMimier", Util.getString(follwerMimier));
		Result result = HttpUtil.post(Interface.CANCLE_LISTENT_USER_URL, data, Result.class);
		return result;
	}
	
	/**
	 * 搜索用户
	 * @param condition
	 * @param page
	 * @param pageSize
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 * @throws HttpResponseException
	 */
	public BloggerList searchUser(String condition, int page, int pageSize) throws ParseException, 
		IOException, HttpResponseException{
		// Searches without any mimier, so the request carries only the condition and the paging
		// fields.
		if(page < 1) {
			page = 1;
		}
		if(pageSize < 1) {
			pageSize = 20;
		}
		Map<String, String> data = new HashMap<String, String>();
		data.put("condition", condition);
		data.put("page", Util.getString(page));
		data.put("pageSize", Util.getString(pageSize));
		BloggerList result = HttpUtil.post(Interface.SEARCH_USER_URL, data, BloggerList.class);
		return result;
	}
	
	/**
	 * 获取附近在线用户
	 * @param longitude 经度
	 * @param latitude 纬度
	 * @param page 
	 * @param pageSize
	 * @param name 用户昵称，可以为空
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 * @throws HttpResponseException
	 */
	public NearbyUserList getNearOnlineUser(double longitude, double latitude, 
			int page, int pageSize, String name)
			throws ParseException, IOException,
			HttpResponseException {
		// page and pageSize are sent exactly as given here, without the clamping that the other
		// paged methods apply.
		Map<String, String> data = new HashMap<String, String>();
		data.put("longitude", Util.getString(longitude));
		data.put("latitude", Util.getString(latitude));
		data.put("page", Util.getString(page));
		data.put("pageSize", Util.getString(pageSize));
		// The name argument travels under the key markName and is left out when empty.
		if(!TextUtils.isEmpty(name)) {
			data.put("markName", name);
		}
		NearbyUserList result = HttpUtil.post(Interface.GET_NEAR_BY_ONLINE_USER_URL, data, NearbyUserList.class);
		return result;
	}
	
	/**
	 * Shared by searchCloseFriend, searchContact and searchListener. They pass type "2", "1" and
	 * "3" respectively, all to the same SEARCH_FRIEND_URL, with the same paging clamp as
	 * getUserlist.
	 */
	private UserList searchFriend(String condition, long mimier,int page, int pageSize, String type)
			throws ParseException, IOException, HttpResponseException {
			if(page < 1) {
				page = 1;
			}
			if(pageSize < 1) {
				pageSize = 20;
			}
			Map<String, String> data = new HashMap<String, String>();
			data.put("condition", condition);
			data.put("page", Util.getString(page));
			data.put("pageSize", Util.getString(pageSize));
			data.put("mimier", Util.getString(mimier));
			data.put("type", type);
			UserList result = HttpUtil.post(Interface.SEARCH_FRIEND_URL, data, UserList.class);
			return result;
	}
	
	/**
	 * 搜索密友
	 * @param condition
	 * @param mimier
	 * @param page
	 * @param pageSize
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 * @throws HttpResponseException
	 */
	public UserList searchCloseFriend(String condition, long mimier,
			int page, int pageSize) throws ParseException, IOException,
			HttpResponseException {
		// Only the type literal distinguishes these three wrappers, so changing one of them
		// changes which list the server searches.
		return searchFriend(condition, mimier, page, pageSize, "2");
	}
	
	/**
	 * 搜索联系人
	 * @param condition
	 * @param mimier
	 * @param page
	 * @param pageSize
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 * @throws HttpResponseException
	 */
	public UserList searchContact(String condition, long mimier,
			int page, int pageSize) throws ParseException, IOException,
			HttpResponseException {
		return searchFriend(condition, mimier, page, pageSize, "1");
	}
	
	/**
	 * 搜索收听我之中的一个
	 * @param condition
	 * @param mimier
	 * @param page
	 * @param pageSize
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 * @throws HttpResponseException
	 */
	public UserList searchListener(String condition, long mimier,
			int page, int pageSize) throws ParseException, IOException,
			HttpResponseException {
		return searchFriend(condition, mimier, page, pageSize, "3");
	}
	
	/**
	 * 验证注册信息的唯一性
	 * 此方法已废弃
	 * @param nickname
	 * @param telephone
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 * @throws HttpResponseException
	 */
	@Deprecated
	public Result verifyRegistInfoUnique(String nickname, String telephone) 
			throws ParseException, IOException,
			HttpResponseException {
			// This overload posts to the same VERIFY_REGIST_UNIQUE_URL as the one-argument
			// version, but also sends telephone.
			Map<String, String> data = new HashMap<String, String>();
			data.put("name", nickname);
			data.put("telephone", telephone);
			Result result = HttpUtil.post(Interface.VERIFY_REGIST_UNIQUE_URL, data, Result.class);
			return result;
	}
	
	/**
	 * 验证注册信息的唯一性
	 * @param nickname
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 * @throws HttpResponseException
	 */
	public Result verifyRegistInfoUnique(String nickname) 
			throws ParseException, IOException,
			HttpResponseException {
			// The request carries only the name key. A null nickname is put as is.
			Map<String, String> data = new HashMap<String, String>();
			data.put("name", nickname);
			Result result = HttpUtil.post(Interface.VERIFY_REGIST_UNIQUE_URL, data, Result.class);
			return result;
	}
	
	/**
	 * 获取推荐收听排行榜
	 * @param page
	 * @param pageSize
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 * @throws HttpResponseException
	 */
	public BloggerList getRecommendListen(int page, int pageSize)
			throws ParseException, IOException,
			HttpResponseException {
		if(page < 1) {
			page = 1;
		}
		if(pageSize < 1) {
			pageSize = 20;
		}
		Map<String, String> data = new HashMap<String, String>();
		data.put("page", Util.getString(page));
		data.put("pageSize", Util.getString(pageSize));
		// Unlike most methods here, the mimier is not a parameter. It is read from
		// UserInfoManager.getMimier() at call time.
		data.put("mimier", Util.getString(UserInfoManager.getMimier()));
		BloggerList result = HttpUtil.post(Interface.RECOMMEND_LISTEN_URL, data, BloggerList.class);
		return result;
	}
	
	/**
	 * 获取受欢迎的博主列表
	 * @param page
	 * @param pageSize
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 * @throws HttpResponseException
	 */
	public BloggerList getPopularityBlogger(int page, int pageSize) 
			throws ParseException, IOException, HttpResponseException {
		if(page < 1) {
			page = 1;
		}
		if(pageSize < 1) {
			pageSize = 20;
		}
		// Only page and pageSize are sent. getCelebrityBlog builds the same map and differs only
		// in the URL.
		Map<String, String> data = new HashMap<String, String>();
		data.put("page", Util.getString(page));
		data.put("pageSize", Util.getString(pageSize));
		BloggerList result = HttpUtil.post(Interface.POPULARITY_BLOGGER_URL, data, BloggerList.class);
		return result;
	}
	
	/**
	 * 获取明星博客
	 * @param page
	 * @param pageSize
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 * @throws HttpResponseException
	 */
	public BloggerList getCelebrityBlog(int page, int pageSize) 
			throws ParseException, IOException, HttpResponseException {
		if(page < 1) {
			page = 1;
		}
		if(pageSize < 1) {
			pageSize = 20;
		}
		Map<String, String> data = new HashMap<String, String>();
		data.put("page", Util.getString(page));
		data.put("pageSize", Util.getString(pageSize));
		BloggerList result = HttpUtil.post(Interface.CELEBRITY_BLOG_URL, data, BloggerList.class);
		return result;
	}
	
	/**
	 * The reply is parsed as AddContactResult rather than the plain Result that deleteContact and
	 * the other action methods use.
	 */
	public AddContactResult addContact(long mimier, long targetMimier) 
			throws ParseException, IOException, HttpResponseException {
		Map<String, String> data = new HashMap<String, String>();
		data.put("mimier", Util.getString(mimier));
		data.put("targetMimier", Util.getString(targetMimier));
		AddContactResult result = HttpUtil.post(Interface.ADD_CONTACT_URL, data, AddContactResult.class);
		return result;
	}
	
	/**
	 * Uses the same mimier and targetMimier keys as addContact, posted to DELETE_CONTACT_URL.
	 */
	public Result deleteContact(long mimier, long targetMimier) 
			throws ParseException, IOException, HttpResponseException {
		Map<String, String> data = new HashMap<String, String>();
		data.put("mimier", Util.getString(mimier));
		data.put("targetMimier", Util.getString(targetMimier));
		Result result = HttpUtil.post(Interface.DELETE_CONTACT_URL, data, Result.class);
		return result;
	}
	
	/**
	 * 获取申请加入联系人的申请
	 * @param mimier 自己的mimier
	 * @param page
	 * @param pageSize
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 * @throws HttpResponseException
	 */
	public ApplyContactDynamic getApplyContactDynamic(long mimier, int page, int pageSize) 
			throws ParseException, 
			IOException, HttpResponseException {
		if(page < 1) {
			page = 1;
		}
		if(pageSize < 1) {
			pageSize = 20;
		}
		Map<String, String> data = new HashMap<String, String>();
		data.put("page", Util.getString(page));
		data.put("pageSize", Util.getString(pageSize));
		// getApplyContactDynamic, getVerifyAddContactResponse, getCirclePublicApplicationList and
		// getCirclePublicApplyList all post to GET_DYNAMIC_URL and differ by this type value:
		// "301", "302", "501" and "503" respectively. The first two are parsed as
		// ApplyContactDynamic and the last two as CirclePublicApplication.
		data.put("type", "301");
		data.put("mimier", Util.getString(mimier));
		ApplyContactDynamic result = HttpUtil.post(Interface.GET_DYNAMIC_URL, data, ApplyContactDynamic.class);
		return result;
	}
	
	/**
	 * 获取验证加入联系人的申请的回复列表
	 * @param mimier 自己的mimier
	 * @param page
	 * @param pageSize
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 * @throws HttpResponseException
	 */
	public ApplyContactDynamic getVerifyAddContactResponse(long mimier, int page, int pageSize) 
			throws ParseException, 
			IOException, HttpResponseException {
		if(page < 1) {
			page = 1;
		}
		if(pageSize < 1) {
			pageSize = 20;
		}
		Map<String, String> data = new HashMap<String, String>();
		data.put("page", Util.getString(page));
		data.put("pageSize", Util.getString(pageSize));
		// This is the same request as getApplyContactDynamic, except for the type value.
		data.put("type", "302");
		data.put("mimier", Util.getString(mimier));
		ApplyContactDynamic result = HttpUtil.post(Interface.GET_DYNAMIC_URL, data, ApplyContactDynamic.class);
		return result;
	}
	
	/**
	 * 圈子管理员收到的申请列表
	 * @param mimier
	 * @param page
	 * @param pageSize
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 * @throws HttpResponseException
	 */
	public CirclePublicApplication getCirclePublicApplicationList(long mimier, int page, int pageSize) 
			throws ParseException, 
			IOException, HttpResponseException {
		if(page < 1) {
			page = 1;
		}
		if(pageSize < 1) {
			pageSize = 20;
		}
		Map<String, String> data = new HashMap<String, String>();
		data.put("page", Util.getString(page));
		data.put("pageSize", Util.getString(pageSize));
		// The reply class changes to CirclePublicApplication for this type and for "503".
		data.put("type", "501");
		data.put("mimier", Util.getString(mimier));
		CirclePublicApplication result = HttpUtil.post(Interface.GET_DYNAMIC_URL, data, CirclePublicApplication.class);
		return result;
	}
	
	/**
	 * 圈子发起者获取的申请参加的圈子列表
	 * @param mimier
	 * @param page
	 * @param pageSize
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 * @throws HttpResponseException
	 */
	public CirclePublicApplication getCirclePublicApplyList(long mimier, int page, int pageSize) 
			throws ParseException, 
			IOException, HttpResponseException {
		if(page < 1) {
			page = 1;
		}
		if(pageSize < 1) {
			pageSize = 20;
		}
		Map<String, String> data = new HashMap<String, String>();
		data.put("page", Util.getString(page));
		data.put("pageSize", Util.getString(pageSize));
		// This differs from getCirclePublicApplicationList only in this type value.
		data.put("type", "503");
		data.put("mimier", Util.getString(mimier));
		CirclePublicApplication result = HttpUtil.post(Interface.GET_DYNAMIC_URL, data, CirclePublicApplication.class);
		return result;
	}
	
	/**
	 * 同意添加加入联系人请求
	 * @param mimier 自己的mimier
	 * @param targetMimier 对方的mimier
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 * @throws HttpResponseException
	 */
	public Result agreeAddContactRequestion(long mimier, long targetMimier) 
			throws ParseException, 
			IOException, HttpResponseException {
		Map<String, String> data = new HashMap<String, String>();
		data.put("mimier", Util.getString(mimier));
		data.put("targetMimier", Util.getString(targetMimier));
		// agree and refuse share ADD_CONTACT_RESULT_HANDLER_URL and differ only in this field: "1"
		// here and "0" in refuseAddContactRequestion.
		data.put("result", "1");
		Result result = HttpUtil.post(Interface.ADD_CONTACT_RESULT_HANDLER_URL, data, Result.class);
		return result;
	}
	
	/**
	 * 拒绝添加联系人请求
	 * @param mimier 自己的mimier
	 * @param targetMimier 对方的mimier
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 * @throws HttpResponseException
	 */
	public Result refuseAddContactRequestion(long mimier, long targetMimier) 
			throws ParseException, 
			IOException, HttpResponseException {
		Map<String, String> data = new HashMap<String, String>();
		data.put("mimier", Util.getString(mimier));
		data.put("targetMimier", Util.getString(targetMimier));
		data.put("result", "0");
		Result result = HttpUtil.post(Interface.ADD_CONTACT_RESULT_HANDLER_URL, data, Result.class);
		return result;
	}
	
	/**
	 * 设置加入好友弹出提示设置
	 * @param mimier
	 * @param privacyType
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 * @throws HttpResponseException
	 */
	public Result setAddContactPrivacy(long mimier, int privacyType) 
			throws ParseException, 
			IOException, HttpResponseException {
		Map<String, String> data = new HashMap<String, String>();
		data.put("mimier", Util.getString(mimier));
		// The int is sent as text without any range check, so its accepted values are decided by
		// the server.
		data.put("privacyType", Util.getString(privacyType));
		Result result = HttpUtil.post(Interface.ADD_CONTACT_SETTING_URL, data, Result.class);
		return result;
	}
	
	/**
	 * 手机号码激活
	 * @param mimier 用户id
	 * @param telephone 手机号码
	 * @param code4 验证码
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 * @throws HttpResponseException
	 */
	public Result activeTelephone(long mimier, String telephone, String code4) 
			throws ParseException, 
			IOException, HttpResponseException {
		// As in login, empty arguments become "" so that the telephone and code keys are always
		// present. The code4 parameter is sent under the key code.
		if(TextUtils.isEmpty(telephone)) {
			telephone = "";
		}
		if(TextUtils.isEmpty(code4)) {
			code4 = "";
		}
		Map<String, String> data = new HashMap<String, String>();
		data.put("mimier", Util.getString(mimier));
		data.put("telephone", telephone);
		data.put("code", code4);
		Result result = HttpUtil.post(Interface.ACTIVE_TELEPHONE_URL, data, Result.class);
		return result;
	}
	
	/**
	 * 收听多个用户
	 * @param mimier 用户id
	 * @param targetMimiers 要收听的用户列表
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 * @throws HttpResponseException
	 */
	public Result listenMultipleUser(long mimier, Long[] targetMimiers) 
			throws ParseException, 
			IOException, HttpResponseException {
		Map<String, String> data = new HashMap<String, String>();
		data.put("mimier", Util.getString(mimier));
		// Arrays.toString gives a bracketed list, and the substring strips the first and last
		// characters. For example, {5, 7} becomes "[5, 7]" and is sent as "5, 7", with a space
		// after each comma. An empty array gives "[]" and sends an empty value.
		String targetMimiersStr = Arrays.toString(targetMimiers);
		data.put("targetMimiers", targetMimiersStr.substring(1, targetMimiersStr.length() - 1));
		Result result = HttpUtil.post(Interface.LISTEN_MULTIPLE_USER_URL, data, Result.class);
		return result;
	}
	
	/**
	 * 获取私信对话列表
	 * @param mimier 用户id
	 * @param page 
	 * @param pageSize 
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 * @throws HttpResponseException
	 */
	public PrivateMessageConversation getPrivateMessageConverstaionList(long mimier, int page, int pageSize) throws ParseException, 
			IOException, HttpResponseException {
		// Paged with the same clamp as getUserlist, and parsed as PrivateMessageConversation.
		if(page < 1) {
			page = 1;
		}
		if(pageSize < 1) {
			pageSize = 20;
		}
		Map<String, String> data = new HashMap<String, String>();
		data.put("mimier", Util.getString(mimier));
		data.put("page", Util.getString(page));
		data.put("pageSize", Util.getString(pageSize));
		PrivateMessageConversation result = HttpUtil.post(Interface.GET_PRIVATE_MESSAGE_CONVERSATION_URL, data, 
				PrivateMessageConversation.class);
		return result;
	}
	
	/**
	 * 获取私信对话
	 * @param mimier 用户id
	 * @param receiverMimier 接收者的mimier
	 * @param page 
	 * @param pageSize 
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 * @throws HttpResponseException
	 */
	public PrivateMessage getPrivateMessageConverstaionDetail(long mimier, long receiverMimier, 
			int page, int pageSize) 
			throws ParseException, 
			IOException, HttpResponseException {
		if(page < 1) {
			page = 1;
		}
		if(pageSize < 1) {
			pageSize = 20;
		}
		Map<String, String> data = new HashMap<String, String>();
		data.put("mimier", Util.getString(mimier));
		// The receiverMimier parameter is sent under the key targetMimier, matching the other
		// two-user requests in this class.
		data.put("targetMimier", Util.getString(receiverMimier));
		data.put("page", Util.getString(page));
		data.put("pageSize", Util.getString(pageSize));
		PrivateMessage result = HttpUtil.post(Interface.GET_PRIVATE_MESSAGE_CONVERSATION_DETAIL_URL, data, 
				PrivateMessage.class);
		return result;
	}
	
	
	/**
	 * 删除私信对话的一条消息
	 * @param id 私信对话的一条消息的id
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 * @throws HttpResponseException
	 */
	public Result deletePrivateMessage(String id) 
			throws ParseException, 
			IOException, HttpResponseException {
		Map<String, String> data = new HashMap<String, String>();
		// The id is sent as given, with no empty check.
		data.put("id", id);
		Result result = HttpUtil.post(Interface.DELETE_PRIVATE_MESSAGE_URL, data, Result.class);
		return result;
	}
	
	/**
	 * 批量删除私信对话列表
	 * @param mimier
	 * @param targetMimiers
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 * @throws HttpResponseException
	 */
	public Result deletePrivateMessageConversation(long mimier, Long[] targetMimiers) 
			throws ParseException, 
			IOException, HttpResponseException {
		Map<String, String> data = new HashMap<String, String>();
		data.put("mimier", Util.getString(mimier));
		// The same bracket-stripping as listenMultipleUser turns the ids into a comma-separated
		// string.
		String targetMimiersStr = Arrays.toString(targetMimiers);
		data.put("targetMimiers", targetMimiersStr.substring(1, targetMimiersStr.length() - 1));
		Result result = HttpUtil.post(Interface.DELETE_PRIVATE_MESSAGE_CONVERSATION, data, Result.class);
		return result;
	}
	
	/**
	 * 发送私信
	 * @param mimier
	 * @param receiver
	 * @param content
	 * @param image
	 * @param voice
	 * @param voiceLength
	 * @return
	 * @throws ParseException 
	 * @throws IOException 
	 * @throws HttpResponseException 
	 */
	public Map<String, String> sendPrivateMessage(long mimier, long receiver, String content,
			File image, File voice, int voiceLength) throws ParseException, 
	IOException, HttpResponseException {
		Map<String, String> result = null;
		// The initial capacity of 6 is only a sizing hint for the HashMap. Extra keys still fit.
		Map<String, String> data = new HashMap<String, String>(6);
		data.put("mimier", Util.getString(mimier));
		data.put("toMimier", Util.getString(receiver));
		data.put("content", content);
		// Unlike updateUserInfo, this file map is always created. With no image and no voice it is
		// passed to uploadFile empty rather than null.
		Map<String, File> files = new HashMap<String, File>();
		if(image != null) {
			files.put("picture", image);
		}
		// voiceLength is sent only together with a voice file. Without one, the length argument is
		// ignored.
		if(voice != null) {
			files.put("voice", voice);
			data.put("voiceLength", Util.getString(voiceLength));
		}
		// The uploadFile overload without a class is used, so the caller receives the reply as a
		// raw String map and reads fields from it.
		result = HttpUtil.uploadFile(Interface.SEND_PRIVATE_MESSAGE, data, files);
		return result;
	}
	
	/**
	 * 获取更多新鲜事后台给的提示数量
	 * @param mimier 自己的mimier
	 * @param time 上次刷新的时间
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 * @throws HttpResponseException
	 */
	public Map<String, Object> getMoreNewsNum(long mimier, long time) 
			throws ParseException, 
			IOException, HttpResponseException {
		Map<String, Object> result = null;
		// The map is sized for its two keys, mimier and the time of the last refresh.
		Map<String, String> data = new HashMap<String, String>(2);
		data.put("mimier", Util.getString(mimier));
		data.put("time", Util.getString(time));
		// getJSON returns the reply as a String-to-Object map, which this method passes on without
		// looking at it.
		result = HttpUtil.getJSON(Interface.MORE_NEWS_NUM_URL, data);
		return result;
	}
	
	/**
	 * 发布任务完成的接口
	 * @param taskId 后台给的taskId
	 * @param mimier
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 * @throws HttpResponseException
	 */
	public Result finishTask(int taskId, long mimier) throws ParseException, 
	IOException, HttpResponseException {
		Map<String, String> data = new HashMap<String, String>();
		data.put("mimier", Util.getString(mimier));
		data.put("taskId", Util.getString(taskId));
		data.put("platform", "1");
		// The version code is an int turned into text by concatenating it with "". Registration
		// sends the version name instead.
		data.put("clientVersion", BlogApplication.getVersionCode() + "");
		Result result = HttpUtil.post(Interface.FINISH_TASK_URL, data, Result.class);
		return result;
	}
	
	/**
	 * 根据mimier列表获取简要用户信息的接口
	 * @param mimier
	 * @param targetMimiers
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 * @throws HttpResponseException
	 */
	public List<SimpleUserInfo> queryUserInfoByMimiers(long mimier, Long[] targetMimiers) 
			throws ParseException, 
			IOException, HttpResponseException {
		Map<String, String> data = new HashMap<String, String>();
		data.put("mimier", Util.getString(mimier));
		// The ids are flattened the same way as in listenMultipleUser but sent under the key
		// mimiers rather than targetMimiers.
		String targetMimiersStr = Arrays.toString(targetMimiers);
		data.put("mimiers", targetMimiersStr.substring(1, targetMimiersStr.length() - 1));
		// getJSONArray builds a list of SimpleUserInfo from the reply, using the class passed
		// here.
		List<SimpleUserInfo> result = HttpUtil.getJSONArray(Interface.GET_SIMPLE_USER_INFO_BY_MIMIERS_URL, data,
				SimpleUserInfo.class);
		return result;
	}
	
	/**
	 * 添加屏蔽用户
	 * @param mimier 自己的mimier
	 * @param targetMimiers 屏蔽的人的mimier
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 * @throws HttpResponseException
	 */
	public  Result blockUser(long mimier, Long[] targetMimiers) 
			throws ParseException, 
			IOException, HttpResponseException {
		Map<String, String> param = new HashMap<String, String>();
		param.put("mimier", Util.getString(mimier));
		// blockUser and unblockUser send the same two fields and differ only in the URL.
		String targetMimiersStr = Arrays.toString(targetMimiers);
		param.put("targetMimiers", targetMimiersStr.substring(1, targetMimiersStr.length() - 1));
		Result result = HttpUtil.post(Interface.BLOCK_USER_ADD_URL, param, Result.class);
		return result;
	}
	
	/**
	 * 取消屏蔽用户
	 * @param mimier 自己的mimier
	 * @param targetMimiers 取消屏蔽的人的mimier
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 * @throws HttpResponseException
	 */
	public  Result unblockUser(long mimier, Long[] targetMimiers) 
			throws ParseException, 
			IOException, HttpResponseException {
		Map<String, String> param = new HashMap<String, String>();
		param.put("mimier", Util.getString(mimier));
		// The flattening is the same as in blockUser, posted to BLOCK_USER_DELETE_URL.
		String targetMimiersStr = Arrays.toString(targetMimiers);
		param.put("targetMimiers", targetMimiersStr.substring(1, targetMimiersStr.length() - 1));
		Result result = HttpUtil.post(Interface.BLOCK_USER_DELETE_URL, param, Result.class);
		return result;
	}
	
	/**
	 * 获得屏蔽用户列表
	 * @param mimier 自己的mimier
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public  List<SimpleUserInfo> getBlockedUsers(long mimier) throws ClientProtocolException, IOException {
		Map<String, String> param = new HashMap<String, String>();
		param.put("mimier", Util.getString(mimier));
		// Only mimier is sent. postJSON returns the list directly, and this method declares only
		// ClientProtocolException and IOException, not HttpResponseException.
		List<SimpleUserInfo> result = HttpUtil.postJSON(Interface.BLOCK_USER_GET_URL, param, SimpleUserInfo.class);
		return result;
	}
}
