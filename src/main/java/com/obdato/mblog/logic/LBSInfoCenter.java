/*
 * Location client: posts coordinates, marks and positions to the location endpoints through
 * HttpUtil and returns the parsed replies. Two static caches are shared by every instance: a
 * nearby-site list that is fetched once and then reused until a refresh is asked for, and a single
 * SiteItem that getAddressFromLocation overwrites and returns. Address names for a point come from
 * the device geocoder via ReverseGeocode with the application context, falling back to text the
 * caller supplies. Exceptions from HttpUtil and the geocoder reach the caller unchanged.
 */
package com.obdato.mblog.logic;

import android.location.Address;
import android.text.TextUtils;

import com.obdato.mblog.BlogApplication;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.entity.PositonResult;
import com.obdato.mblog.entity.Result;
import com.obdato.mblog.entity.SaveMarkResult;
import com.obdato.mblog.exception.HttpResponseException;
import com.obdato.mblog.http.HttpUtil;
import com.obdato.mblog.info.entity.SiteItem;
import com.obdato.mblog.info.entity.SiteList;
import com.obdato.mblog.lbs.entry.DetailAddress;
import com.obdato.mblog.lbs.entry.RidingAddress;
import com.obdato.mblog.lbs.utils.ReverseGeocode;
import com.obdato.mblog.radio.entry.RadioBlogInfo;
import com.obdato.mblog.utils.Constants;
import com.obdato.mblog.utils.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class LBSInfoCenter {
	/**
	 * One SiteItem shared by every instance; getAddressFromLocation overwrites its coordinates and
	 * name and returns this same object, so a reference kept from an earlier call changes on the
	 * next one.
	 */
	private static SiteItem mSiteItem = new SiteItem();
	/**
	 * Null until the caching searchNearAddress first runs; static, so every instance reads and
	 * replaces the same list.
	 */
	private static List<SiteItem> mNearbyLocationSiteItem;
	
	/**
	 * Posts only the two coordinates and returns the server's address for them as a RidingAddress.
	 */
	public RidingAddress getFJRidingAddress(double longitude, double latitude)
									throws ClientProtocolException, HttpResponseException, IOException {
		Map<String, String> postData = new HashMap<String, String>();
		postData.put("longitude", Util.getString(longitude));
		postData.put("latitude", Util.getString(latitude));
		return HttpUtil.post(Constants.Interface.LBS_CURRENT_LOCATION_URL, postData, RidingAddress.class);
	}
	
	/**
	 * Sends the same two coordinates to the same endpoint as getFJRidingAddress and parses the
	 * same type.
	 */
	public RidingAddress searchFJMarkAddress(double longitude, double latitude, String searchString)
									throws ClientProtocolException, HttpResponseException, IOException {
		Map<String, String> postData = new HashMap<String, String>();
		postData.put("longitude", Util.getString(longitude));
		postData.put("latitude", Util.getString(latitude));
		return HttpUtil.post(Constants.Interface.LBS_CURRENT_LOCATION_URL, postData, RidingAddress.class);
	}
	
	/**
	 * Latitude comes before longitude in this parameter list, the reverse of getFJRidingAddress;
	 * the reply is read as a JSON array of SiteItem.
	 */
	public List<SiteItem> searchNearAddress(double latitude, double longitude, String searchString)
									throws ClientProtocolException, HttpResponseException, IOException {
		Map<String, String> postData = new HashMap<String, String>();
		postData.put("longitude", Util.getString(longitude));
		postData.put("latitude", Util.getString(latitude));
		return HttpUtil.getJSONArray(Constants.Interface.LBS_SEARCH_NEAR_ADDRESS_URL, postData, SiteItem.class);
	}
	
	/**
	 * Fetches only on the first call or when isRefesh is true, otherwise returns the stored list
	 * whatever the coordinates: (a, b, false) then (c, d, false) returns the list for (a, b) both
	 * times. A null fetch result leaves the cache null so the next call fetches again, and a
	 * thrown exception keeps the previous list.
	 */
	public List<SiteItem> searchNearAddress(double latitude, double longitude, String searchString, boolean isRefesh)
									throws ClientProtocolException, HttpResponseException, IOException {
		if (null == mNearbyLocationSiteItem || isRefesh) {
			mNearbyLocationSiteItem = searchNearAddress(latitude, longitude, searchString);
		}
		return mNearbyLocationSiteItem;
	}
	
	public DetailAddress getDetailInfoByJson(String json)
									throws ClientProtocolException, ParseException, IOException, HttpResponseException {
		// Null or empty json returns null with no request; otherwise the string is posted as a
		// JSON body rather than as form fields.
		if (TextUtils.isEmpty(json)) {
			return null;
		}
		return HttpUtil.postJSON(Constants.Interface.LBS_GOOGLE_GEARS_URL, json, DetailAddress.class);
	}
	
	/**
	 * realName is sent under key name, while markName keeps its own key.
	 */
	public SaveMarkResult saveMark(String id, String telephone, double latitude, double longitude,
											String markName, String realName)
					throws ClientProtocolException, ParseException, IOException, HttpResponseException {
		Map<String, String> postData = new HashMap<String, String>();
		postData.put("id", id);
		postData.put("telephone", telephone);
		postData.put("latitude", Util.getString(latitude));
		postData.put("longitude", Util.getString(longitude));
		postData.put("name", realName);
		postData.put("markName", markName);
		return HttpUtil.post(Constants.Interface.LBS_SAVE_MARK_URL, postData, SaveMarkResult.class);
	}
	
	public SaveMarkResult saveMark(String telephone, SiteItem si)
										throws ClientProtocolException, ParseException, IOException, HttpResponseException {
		// Passes the item's detailed info as markName and its address name as realName, so the
		// address text reaches the server under name.
		return saveMark(si.getId(), telephone, si.getLatitude(), si.getLongitude(), si.getDetailedInfo(), si.getAddressName());
	}
	
	public SiteItem saveMark(String markName)
					throws ClientProtocolException, ParseException, IOException, HttpResponseException {
		return null;
	}

	/**
	 * page and pageSize go out as given, with no clamping, formatted by String.valueOf; markName
	 * is added only when non-empty, addressName always.
	 */
	public RadioBlogInfo getOnePlaceShare(long mimier, double latitude, double longitude,
							int page, int pageSize, String addressName, String markName)
										throws ParseException, IOException, HttpResponseException {
		Map<String, String> postData = new HashMap<String, String>();
		postData.put("mimier", String.valueOf(mimier));
		postData.put("latitude", Util.getString(latitude));
		postData.put("longitude", Util.getString(longitude));
		postData.put("page", String.valueOf(page));
		postData.put("pageSize", String.valueOf(pageSize));
		postData.put("name", addressName);
		if (!TextUtils.isEmpty(markName)) {
			postData.put("markName", markName);
		}
		return HttpUtil.post(Constants.Interface.SITE_ONE_PLACE_URL, postData, RadioBlogInfo.class);
	}

	/**
	 * No mimier is sent here, unlike both postPosition methods, which post to the same endpoint.
	 */
	public PositonResult updateLocation(String telephone, double latitude, double longitude, String name)
			throws ClientProtocolException, ParseException, IOException, HttpResponseException {
		Map<String, String> postData = new HashMap<String, String>();
		postData.put("telephone", telephone);
		postData.put("latitude", Util.getString(latitude));
		postData.put("longitude", Util.getString(longitude));
		postData.put("name", name);
		return HttpUtil.post(Constants.Interface.LBS_UPDATE_LOCATION_URL,
								   postData, PositonResult.class);
	}
	
	public SiteItem getAddressFromLocation(double lat, double lon, String detailAddress)
									throws JSONException, ClientProtocolException, ParseException, IOException, HttpResponseException {
		// Coordinates are stored before geocoding, so the shared item holds them even when the
		// fallback name is used or the geocoder throws.
		mSiteItem.setLatitude(lat);
		mSiteItem.setLongitude(lon);

		// Geocoding runs on the device with the application context, and only the first result is
		// read.
		List<Address> addressList = ReverseGeocode.getAddressFromLocation(BlogApplication.getContext(), lat, lon);

		if (null == addressList || addressList.size() <= 0) {
			mSiteItem.setAddressName(detailAddress);
		} else {
			Address address = addressList.get(0);
			StringBuilder sb = new StringBuilder();
			// Parts are joined without separators: locality "A", no sub-locality and thoroughfare
			// "C" give "AnullC", which the replace below turns into "AC".
			sb.append(address.getLocality());
			sb.append(address.getSubLocality());
			sb.append(address.getThoroughfare());
			// missing address parts are appended as "null"; strip them out
		    mSiteItem.setAddressName(sb.toString().replace("null", ""));
		}
		return mSiteItem;
	}
	
	public SiteList searchMarkByAddressName(String addressName, int page, boolean isRefresh)
								throws ParseException, IOException, HttpResponseException {
		// The mimier comes from UserInfoManager rather than from the caller; page is sent
		// unclamped and page size is fixed at 20.
		long mimier = UserInfoManager.getMimier();
		Map<String, String> postData = new HashMap<String, String>();
		postData.put("mimier", Util.getString(mimier));
		postData.put("name", addressName);
		
		postData.put("page", Util.getString(page));
		postData.put("pageSize", Util.getString(20));
		
		return HttpUtil.post(Constants.Interface.LBS_SEARCH_MARK_BY_ADDRESS_NAME, postData, SiteList.class);
	}
	
	public String postPosition(long mimier, String telephone, double latitude,double longitude,String addressName)
			throws ParseException, IOException, HttpResponseException {
		Map<String, String> postData = new HashMap<String, String>();
		postData.put("mimier", Util.getString(mimier));
        postData.put("telephone", telephone);
		postData.put("latitude", Util.getString(latitude));
		postData.put("longitude", Util.getString(longitude));
		// A null addressName is sent as an empty string, and the raw response is returned as a
		// String rather than parsed.
		postData.put("name", addressName == null ? "" : addressName);
		return HttpUtil.post(Constants.Interface.LBS_UPDATE_LOCATION_URL, postData, String.class);
	}
	
	/**
	 * Takes coordinates and name from siteItem, for example the shared item getAddressFromLocation
	 * returns; unlike the other overload, a null name is not replaced.
	 */
	public PositonResult postPosition(long mimier, String telephone, SiteItem siteItem)
			throws ParseException, IOException, HttpResponseException {
		Map<String, String> postData = new HashMap<String, String>();
		postData.put("mimier", Util.getString(mimier));
        postData.put("telephone", telephone);
		postData.put("latitude", Util.getString(siteItem.getLatitude()));
		postData.put("longitude", Util.getString(siteItem.getLongitude()));
		postData.put("name", siteItem.getAddressName());
		return HttpUtil.post(Constants.Interface.LBS_UPDATE_LOCATION_URL, postData, PositonResult.class);
	}
	
	public Result updateUserMark(long mimier, String markName)
			throws ParseException, IOException, HttpResponseException {
		Map<String, String> postData = new HashMap<String, String>();
		postData.put("mimier", Util.getString(mimier));
		// The mark name is sent under key mark.
		postData.put("mark", markName);
		return HttpUtil.post(Constants.Interface.LBS_UPDATE_USAER_MARK_URL, postData, Result.class);
	}
}
