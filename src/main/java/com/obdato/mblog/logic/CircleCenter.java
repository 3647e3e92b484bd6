/*
 * Sends the app's circle, membership, invitation, search and chat-room requests to the server, one
 * form POST per public method. Each method builds a fresh string map holding the caller's mimier
 * and its own fields, then hands it with an endpoint constant and a response class to
 * HttpUtil.post, returning what that call yields. The class has no fields, so calls share no state
 * and need no particular order. Paged methods correct their page and size before sending, array
 * arguments are flattened into comma-separated text, and exceptions from HttpUtil reach the caller
 * unchanged.
 */
package com.obdato.mblog.logic;

import android.text.TextUtils;

import com.obdato.mblog.circle.chat.entity.NearbyChatRoom;
import com.obdato.mblog.circle.entity.Circle;
import com.obdato.mblog.circle.entity.CircleItem;
import com.obdato.mblog.circle.entity.CircleMember;
import com.obdato.mblog.entity.Result;
import com.obdato.mblog.exception.HttpResponseException;
import com.obdato.mblog.http.HttpUtil;
import com.obdato.mblog.info.entity.UserList;
import com.obdato.mblog.utils.Constants;
import com.obdato.mblog.utils.Util;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.ParseException;

public class CircleCenter {

    /**
     * Shared body of addPrivateCircle and addPublicCircle, which differ only in the type code they
     * pass; name and introduction go through as given, null included, and the new circle comes
     * back parsed as a CircleItem.
     */
    private CircleItem addCircle(long mimier, String name, String type, String circleIntroduce)
			   								throws ParseException, IOException, HttpResponseException {
		Map<String, String> data = new HashMap<String, String>();
		data.put("mimier", Util.getString(mimier));
		data.put("name", name);
		data.put("type", type);
		data.put("introduction", circleIntroduce);
		return HttpUtil.post(Constants.Interface.ADD_CIRCLE_URL, data, CircleItem.class);
	}

	public CircleItem addPrivateCircle(long mimier, String name, String circleIntroduce)
											throws ParseException, IOException, HttpResponseException {
		// Type code "1" is also the one searchPrivateCircle and getPrivate send, so the private
		// create, search and list calls stay on one value.
		return addCircle(mimier, name, "1", circleIntroduce);
	}

	public CircleItem addPublicCircle(long mimier, String name, String circleIntroduce)
			                    			throws ParseException, IOException, HttpResponseException {
		// Type code "2" matches the one searchPublicCircle sends; changing either side alone would
		// put creation and search on different codes.
		return addCircle(mimier, name, "2", circleIntroduce);
	}
	
	
	/**
	 * Name and introduction are both put on every call, even when null, alongside the circle id.
	 */
	public Result modifyCircleInfo(long mimier, String id, String name, String introduce)
											throws ParseException, IOException, HttpResponseException {
		Map<String, String> data = new HashMap<String, String>();
		data.put("mimier", Util.getString(mimier));
		data.put("name", name);
		data.put("id", id);
		data.put("introduction", introduce);
		return HttpUtil.post(Constants.Interface.MODIFY_CIRCLE_INFO_URL, data, Result.class);
	}

    /**
     * Deletion is keyed only by the circle id together with the acting mimier.
     */
    public Result deleteCircle(long mimier, String id)
                                    throws ParseException, IOException, HttpResponseException {
        Map<String, String> data = new HashMap<String, String>();
        data.put("mimier", Util.getString(mimier));
        data.put("id", id);
        return HttpUtil.post(Constants.Interface.DELETE_CIRCLE_URL, data, Result.class);
    }
	
	/**
	 * Removes several members in one request; a null or empty hohools array sends nothing and
	 * returns null, so callers must handle a null Result as well as the declared exceptions.
	 */
	public Result deleteCircleMember(long mimier, String id, Long[] hohools)
												throws ParseException, IOException, HttpResponseException {
		Result result = null;
		if (null != hohools && hohools.length >= 1) {
			Map<String, String> data = new HashMap<String, String>();
			data.put("mimier", Util.getString(mimier));
			data.put("id", id);
			// Arrays.toString gives the bracketed form, for example {3L, 7L} becomes "[3, 7]", and
			// the substring drops the first and last characters so "3, 7" is sent, with a comma
			// and a space between ids.
			String targets = Arrays.toString(hohools);
	        data.put("userIds", targets.substring(1, targets.length() - 1));
			result = HttpUtil.post(Constants.Interface.DELETE_CIRCLE_MEMBER_URL, data, Result.class);
		}
		return result;
	}
	
	/**
	 * Out-of-range paging is corrected rather than rejected: currentPage 0 with pageSize -5 is
	 * sent as page "1" and pageSize "20", while page 3 with size 10 passes through unchanged.
	 * targetMimier picks whose circles are listed, separately from the acting mimier.
	 */
	public Circle getUserCircles(long mimier, long targetMimier, int currentPage, int pageSize)
			 						   throws ParseException, IOException, HttpResponseException {
		     int page = (currentPage <  1) ? 1 : currentPage;
		     int size = (pageSize    < 1)  ? 20 : pageSize;   		
       	     Map<String, String> data = new HashMap<String, String>();
             data.put("mimier", Util.getString(mimier));
             data.put("page", Util.getString(page));
			 data.put("pageSize", Util.getString(size));
			 data.put("targetMimier", Util.getString(targetMimier));
			 return HttpUtil.post(Constants.Interface.GET_USER_CIRCLE_URL, data, Circle.class);
	}

	
	/**
	 * Pages through the members of circle id with the same clamping; the reply is parsed as
	 * CircleMember, whereas getAllUser parses a UserList.
	 */
	public CircleMember getCircleMembers(long mimier, String id, int currentPage, int pageSize)
									throws ParseException, IOException, HttpResponseException {
		  int page = (currentPage <  1) ? 1 : currentPage;
		  int size = (pageSize    < 1)  ? 20 : pageSize;
    	  Map<String, String> data = new HashMap<String, String>();
          data.put("mimier", Util.getString(mimier));
		  data.put("page", Util.getString(page));
		  data.put("pageSize", Util.getString(size));
		  data.put("id", id);
		  return HttpUtil.post(Constants.Interface.GET_CIRCLE_MEMBERS_URL, data, CircleMember.class);
	}
	
	/**
	 * Shared body of the two search wrappers below; condition is sent unchanged while page and
	 * size get the usual defaults of 1 and 20.
	 */
	private Circle searchCircle(String condition, long mimier, String type, int currentPage, int pageSize)
							throws ParseException, IOException, HttpResponseException {
		int page = (currentPage < 1) ? 1 : currentPage;
		int size = (pageSize    < 1) ? 20 : pageSize;
		Map<String, String> data = new HashMap<String, String>();
		data.put("mimier", Util.getString(mimier));
		data.put("page", Util.getString(page));
		data.put("pageSize", Util.getString(size));
		data.put("type", type);
		data.put("condition", condition);
		return HttpUtil.post(Constants.Interface.SEARCH_CIRCLE_URL, data, Circle.class);
	}

	public Circle searchPublicCircle(String condition, long mimier, int currentPage, int pageSize)
	                                                     throws ParseException, IOException, HttpResponseException {
		// Sends type "2", the same code addPublicCircle uses.
		return searchCircle(condition, mimier, "2", currentPage, pageSize);
	}

	public Circle searchPrivateCircle(String condition, long mimier, int currentPage, int pageSize)
															throws ParseException, IOException, HttpResponseException {
		// Sends type "1", the same code addPrivateCircle uses.
		return searchCircle(condition, mimier, "1", currentPage, pageSize);
	}
	
	/**
	 * Member listing keyed by circleId rather than the id key the other circle calls use, and
	 * parsed into a UserList.
	 */
	public UserList getAllUser(long mimier, String circleId, int currentPage, int pageSize)
													throws ParseException, IOException, HttpResponseException {
        int page = (currentPage < 1) ? 1 : currentPage;
        int size = (pageSize < 1) ? 20 : pageSize;
		Map<String, String> data = new HashMap<String, String>();
		data.put("mimier", Util.getString(mimier));
		data.put("circleId", circleId);
		data.put("page", Util.getString(page));
		data.put("pageSize", Util.getString(size));
		return HttpUtil.post(Constants.Interface.GET_ALL_MEMBERS_URL, data, UserList.class);
	}
	
	/**
	 * Unlike the other paged methods this one overwrites its own parameters, so page 0 and
	 * pageSize 0 are sent as "1" and "20".
	 */
	public UserList SearchUserByConditions(long mimier, String sex, String age, String province, String city,
			String school, String fond, String country, int page, int pageSize)
							throws ParseException, IOException, HttpResponseException {
		        if (page < 1) {
			     page = 1;
		       }
		
		        if (pageSize < 1) {
			     pageSize = 20;
		       }
	
		// sex and age are put on every call, even when null or empty, while the five location and
		// interest fields below are added only when non-null and non-empty, so otherwise their
		// keys are absent from the request.
		Map<String, String> data = new HashMap<String, String>(10);
		data.put("mimier", Util.getString(mimier));
		data.put("sex", sex);
		data.put("age", age);
		if (!TextUtils.isEmpty(province) && !province.equals("")) {
			data.put("province", province);
		}
		if (!TextUtils.isEmpty(city) && !city.equals("")) {
			data.put("city", city);
		}
		if (!TextUtils.isEmpty(school) && !school.equals("")) {
			data.put("school", school);
		}
		if (!TextUtils.isEmpty(fond) && !fond.equals("")) {
			data.put("fond", fond);
		}
		if (!TextUtils.isEmpty(country) && !country.equals("")) {
			data.put("country", country);
		}
		data.put("page", Util.getString(page));
		data.put("pageSize", Util.getString(pageSize));
		return HttpUtil.post(Constants.Interface.SEARCH_USER_BY_CONDITION_URL, data, UserList.class);
	}
	
	/**
	 * Lists users with no circle or target id, only the acting mimier and clamped paging, and
	 * parses the reply as CircleMember.
	 */
	public CircleMember getAllUserAll(long mimier, int currentPage, int pageSize)
			throws ParseException, IOException, HttpResponseException {
  int page = (currentPage <  1) ? 1 : currentPage;
   int size = (pageSize    < 1)  ? 20 : pageSize;
   
       Map<String, String> data = new HashMap<String, String>();
        data.put("mimier", Util.getString(mimier));
        data.put("page", Util.getString(page));
        data.put("pageSize", Util.getString(size));
        return HttpUtil.post(Constants.Interface.GET_ALL_USERALL_MEMBERS_URL, data, CircleMember.class);
}
	
	/**
	 * Invites every listed target to circleId in one request; targets are flattened as in
	 * deleteCircleMember, so {5L} is sent as "5" and an empty array as an empty string.
	 */
	public Result circleInviteUserJoin(long mimier, Long[] targetMimiers, String circleId)
			              throws ParseException, IOException, HttpResponseException {
	        Map<String, String> data = new HashMap<String, String>();
	        data.put("mimier", Util.getString(mimier));
			String targets = Arrays.toString(targetMimiers);
	        data.put("targetMimiers", targets.substring(1, targets.length() - 1));
	        data.put("id", circleId);
	        return HttpUtil.post(Constants.Interface.INVITE_USER_URL, data, Result.class);
	}
	
	/**
	 * The hot-circle list takes only paging, clamped to the defaults of 1 and 20.
	 */
	public Circle searchHotCircle(long mimier, int currentPage, int pageSize)
			                 throws ParseException, IOException, HttpResponseException {
	        int page = (currentPage < 1) ? 1 : currentPage;
	        int size = (pageSize < 1)  ? 20 : pageSize;
	        Map<String, String> data = new HashMap<String, String>();
	        data.put("mimier", Util.getString(mimier));
	        data.put("page", Util.getString(page));
	        data.put("pageSize", Util.getString(size));
	        return HttpUtil.post(Constants.Interface.GET_ALL_SEARCH_HOT_CIRCLE_URL, data, Circle.class);
	}
	
	/**
	 * Posts to the same endpoint as getPrivate, but without a type field.
	 */
	public Circle getPrivateOrPublicByMimier(long mimier, long targetMimier, int currentPage, int pageSize)
			           throws ParseException, IOException, HttpResponseException {
	        int page = (currentPage < 1) ? 1 : currentPage;
	        int size = (pageSize < 1)    ? 20 : pageSize;
	        Map<String, String> data = new HashMap<String, String>();
	        data.put("mimier", Util.getString(mimier));
	        data.put("page", Util.getString(page));
	        data.put("pageSize", Util.getString(size));
	        data.put("targetMimier", Util.getString(targetMimier));
	        return HttpUtil.post(Constants.Interface.GET_PRIVATEORPUBLIC_CIRCLE_BYMIMIER_URL, data, Circle.class);
	}
	
	/**
	 * Identical to getPrivateOrPublicByMimier except for the added type "1", the private code
	 * addPrivateCircle uses.
	 */
	public Circle getPrivate(long mimier, long targetMimier, int currentPage, int pageSize)
										throws ParseException, IOException, HttpResponseException {
		int page = (currentPage < 1) ? 1 : currentPage;
		int size = (pageSize    < 1) ? 20 : pageSize;   
		Map<String, String> data = new HashMap<String, String>();
		data.put("mimier", Util.getString(mimier));
		data.put("page", Util.getString(page));
		data.put("pageSize", Util.getString(size));
		data.put("targetMimier", Util.getString(targetMimier));
		data.put("type", "1");
		return HttpUtil.post(Constants.Interface.GET_PRIVATEORPUBLIC_CIRCLE_BYMIMIER_URL, data, Circle.class);
	}
	
	/**
	 * Answers a circle invitation: fid, id and index pass through as strings and the int answer is
	 * converted with Util.getString; the field set matches doUserApplyJoin and only the endpoint
	 * differs.
	 */
	public Result doUserInvite(long mimier, long targetMimier, String fid, String id, String index, int answer)
			   
			                        throws ParseException, IOException, HttpResponseException {
		  Map<String, String> data = new HashMap<String, String>();
		  data.put("mimier", Util.getString(mimier));
		  data.put("targetMimier", Util.getString(targetMimier));
		  data.put("fid", fid);
		  data.put("id", id);
		  data.put("index", index);
		  data.put("answer", Util.getString(answer));
		  return HttpUtil.post(Constants.Interface.DO_USER_INVITE_URL, data, Result.class);
	 }
	
	/**
	 * Same six fields as doUserInvite, sent to the apply-join endpoint instead.
	 */
	public Result doUserApplyJoin(long mimier, long targetMimier, String fid, String id,String index,int answer)
                                     throws ParseException,IOException, HttpResponseException {
	      Map<String, String> data = new HashMap<String, String>();
	      data.put("mimier", Util.getString(mimier));
	      data.put("targetMimier", Util.getString(targetMimier));
	      data.put("fid", fid);
	      data.put("id", id);
	      data.put("index",index);
	      data.put("answer",Util.getString(answer));
	      return HttpUtil.post(Constants.Interface.DO_USER_APPLY_JOIN_URL, data, Result.class);
	}
	
	/**
	 * Join request for circle id, addressed with targetMimier; the reply is a plain Result.
	 */
	public Result applyJoin(long mimier, long targetMimier, String id)
			     throws ParseException, IOException, HttpResponseException {
	      Map<String, String> data = new HashMap<String, String>();
	      data.put("mimier", Util.getString(mimier));
	      data.put("targetMimier", Util.getString(targetMimier));
	      data.put("id", id);
	      return HttpUtil.post(Constants.Interface.APPLY_JOIN_URL, data, Result.class);
    }
	
	/**
	 * Leaves circle id on behalf of the acting mimier.
	 */
	public Result exitCircleById(long mimier, String id)
            throws ParseException, IOException, HttpResponseException {
	      Map<String, String> data = new HashMap<String, String>();
	       data.put("mimier", Util.getString(mimier));
	       data.put("id", id);
	       return HttpUtil.post(Constants.Interface.EXIT_BY_ID_URL, data, Result.class);
    }
		
	/**
	 * Both id arrays are flattened like the Long lists elsewhere, so {"a","b"} is sent as "a, b",
	 * and each list goes under its own key.
	 */
	public Result circleMoveUser(long mimier, long targetMimier, String[] newId, String[] oldId)
			throws ParseException, IOException, HttpResponseException {
        Map<String, String> data = new HashMap<String, String>();
        data.put("mimier", Util.getString(mimier));
        data.put("targetMimier", Util.getString(targetMimier));
        String new_Id = Arrays.toString(newId);
        data.put("newId",new_Id.substring(1, new_Id.length() - 1));
        String old_Id = Arrays.toString(oldId);
        data.put("oldId",old_Id.substring(1, old_Id.length() - 1));
        return HttpUtil.post(Constants.Interface.CIRCLE_MOVE_USER_URL,data,Result.class);
    }

	
	/**
	 * Region names go through as given, null included, while the coordinates are converted with
	 * Util.getString before sending.
	 */
	public NearbyChatRoom getNearByChatRoom(long mimier, String province, String city, String county,
			                                double longitude, double latitude)
			                                throws ParseException, IOException, HttpResponseException {
	          Map<String, String> data = new HashMap<String, String>();
	          data.put("mimier", Util.getString(mimier));
	          data.put("province", province);
	          data.put("city", city);
	          data.put("county", county);
	          data.put("longitude", Util.getString(longitude));
	          data.put("latitude", Util.getString(latitude));
	          return HttpUtil.post(Constants.Interface.GET_NEAR_BY_CHAT_ROOM_URL, data,NearbyChatRoom.class);
	 }
	
	/**
	 * Same paging clamp as the other lists; the chat-room list is parsed as a Circle.
	 */
	public Circle sychGroupChatRoom(long mimier, int currentPage, int pageSize)
			                throws ParseException, IOException, HttpResponseException {
	          int page = (currentPage <  1) ? 1 : currentPage;
	          int size = (pageSize    < 1)  ? 20 : pageSize;   		
	          Map<String, String> data = new HashMap<String, String>();
	          data.put("mimier", Util.getString(mimier));
	          data.put("page", Util.getString(page));
	          data.put("pageSize", Util.getString(size));
	          return HttpUtil.post(Constants.Interface.SYCH_GROUP_CHAT_URL, data, Circle.class);
	 }
	
	/**
	 * Leaves the chat room, keyed by roomId rather than id.
	 */
	public Result quitChatRoom(long mimier, String roomId)
            throws ParseException, IOException, HttpResponseException {
	        Map<String, String> data = new HashMap<String, String>();
            data.put("mimier", Util.getString(mimier));
            data.put("roomId", roomId);
	        return HttpUtil.post(Constants.Interface.EXIT_CHAT_ROOM_URL, data, Result.class);
     }
	
	/**
	 * Adds contacts directly, flattened as in circleInviteUserJoin, and sends the circle under key
	 * id although the parameter is circleId.
	 */
	public Result circleAddUserToCircle(long mimier, Long[] targetContactIds, String circleId)
			throws ParseException, IOException, HttpResponseException {
        Map<String, String> data = new HashMap<String, String>();
        data.put("mimier", Util.getString(mimier));
		String targets = Arrays.toString(targetContactIds);
        data.put("targetContactIds", targets.substring(1, targets.length() - 1));
        data.put("id", circleId);
        return HttpUtil.post(Constants.Interface.ADD_CIRCLE_MEMBER_URL, data, Result.class);
}
}
