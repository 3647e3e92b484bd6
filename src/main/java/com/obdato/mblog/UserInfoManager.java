/*
 * Keeps the signed-in user's profile, counters, experience points, task list and blocked-user set
 * in the app's private SharedPreferences, all through static methods that open the file from
 * BlogApplication's context and commit each write before returning. Most values sit in one file;
 * the user id is also copied into a second login file, so clear() wipes the profile while
 * getLoginMimier still returns the last id. Tasks are held as one JSON array: every task method
 * parses the whole list, edits the parsed copies and writes the full list back through setTask.
 * Blocked users are a JSON object from id strings to empty strings, and each change to it also
 * updates an in-memory timestamp.
 */
package com.obdato.mblog;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.obdato.mblog.circle.chat.entity.SimpleUserInfo;
import com.obdato.mblog.entity.Task;
import com.obdato.mblog.utils.Blowfish;
import com.obdato.mblog.utils.Util;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserInfoManager {
	/**
	 * Name of the main preference file; clear() empties only this file.
	 */
	public static final String USER_INFO_FILE = "obdato_mblog_userinfo";

	private static final String MIMIER = "mimier";
	private static final String PASSWORD = "password";
	private static final String NAME = "name";
	private static final String TELEPHONE = "telephone";
	private static final String HEAD_PORTRAIT = "head_portrait";
	private static final String SEX = "sex";
	private static final String EMAIL = "email";
	private static final String AGE = "age";
	/**
	 * The stored key strings are what is on disk, so editing any of them, spelling included,
	 * leaves values saved under the old key unreadable.
	 */
	private static final String PROVINCE = "privince";
	private static final String CITY = "city";
	private static final String SCHOOL = "school";
	private static final String HOBBY = "hobby";
	private static final String COUNTRY = "country";
	private static final String CONTACT_COUNT = "blog_cout";
	private static final String LISTENER_COUNT = "listener_count";
	private static final String LISTEN_COUNT = "listen_count";

	private static final String TASK_INFO = "task_info";
	private static final String TASK_RECORD_TIME = "task_record_time";

	/**
	 * Second preference file, holding only the id written by setLoginMimier; clear() does not
	 * touch it.
	 */
	private static final String USER_LOGIN_FILE = "user_login";
	private static final String USER_ACTIVATING_STATUS ="user_activating_status";

	private static final String EMPIRIC_VALUE = "empiric_value";
	private static final String LASTEST_VERSION = "lastest_version";
	/**
	 * 账号是否激活 0-未激活，1--已激活
	 */
	public static class UserActivatingStatus {
		/**
		 * Values for the int that setActivatingStatus stores; getActivatingStatus returns 0, which
		 * equals UNACTIVATING, when nothing has been saved.
		 */
		public static final int UNACTIVATING = 0;
		public static final int ACTIVATING = 1;
	}
	private static final String BLOCKED_USER = "blocked_user";
	/**
	 * Kept only in memory, never in preferences: it starts at 0 in each new process, changes on
	 * every blocked-list write, and is not reset by clear().
	 */
	private static long BLOCK_USER_UPDATE_TIME = 0l;
	/**
	 * Stores the id in both preference files, so it is the only setter that also updates what
	 * getLoginMimier returns.
	 */
	public static final void setMimier(long mimier){
		SharedPreferences pref = BlogApplication.getContext().getSharedPreferences(USER_INFO_FILE, Context.MODE_PRIVATE);

		Editor editor = pref.edit();
		editor.putLong(MIMIER, mimier);
		editor.commit();
		
		setLoginMimier(mimier);
	}
	
	/**
	 * Private, so setMimier is the only way the login file gets written.
	 */
	private static final void setLoginMimier(long mimier){
		SharedPreferences pref = BlogApplication.getContext().getSharedPreferences(USER_LOGIN_FILE, Context.MODE_PRIVATE);

		Editor editor = pref.edit();
		editor.putLong(MIMIER, mimier);
		editor.commit();
	}
	/**
	 * 获取登录用户mimier
	 * @return
	 */
	public static final long getLoginMimier(){
		// Returns 0 when no id has ever been saved; this copy remains after clear() empties the
		// main file.
		SharedPreferences pref = BlogApplication.getContext().getSharedPreferences(USER_LOGIN_FILE, Context.MODE_PRIVATE);
		return pref.getLong(MIMIER, 0);
	}
	/**
	 * 获取用户mimier
	 * @return
	 */
	public static final long getMimier(){
		SharedPreferences pref = BlogApplication.getContext().getSharedPreferences(USER_INFO_FILE, Context.MODE_PRIVATE);
		return pref.getLong(MIMIER, 0);
	}
	
	/**
	 * 设置密码
	 * 
	 * @param password
	 */
	public static final void setPassword(String password) {
		SharedPreferences pref = BlogApplication.getContext().getSharedPreferences(USER_INFO_FILE, Context.MODE_PRIVATE);
		// The key comes from getMimier() at call time, so setMimier must run before this. If the
		// id changes afterwards, getPassword decrypts with a different key than the one used here.
		Blowfish blowfish = new Blowfish(Util.getString(getMimier()));
		String encryptPswd = blowfish.encryptString(password);
		Editor editor = pref.edit();
		editor.putString(PASSWORD, encryptPswd);
		editor.commit();
	}

	/**
	 * 获取密码
	 * 
	 * @return
	 */
	public static final String getPassword() {
		SharedPreferences pref = BlogApplication.getContext().getSharedPreferences(USER_INFO_FILE, Context.MODE_PRIVATE);
		// With no password saved, the empty string goes to decryptString, and the result is
		// whatever Blowfish returns for it.
		String encryptPswd = pref.getString(PASSWORD, "");
		Blowfish blowfish = new Blowfish(Util.getString(getMimier()));

		return blowfish.decryptString(encryptPswd);
	}

	/**
	 * 设置用户名
	 * 
	 * @param name
	 */
	public static final void setName(String name) {
		SharedPreferences pref = BlogApplication.getContext().getSharedPreferences(USER_INFO_FILE, Context.MODE_PRIVATE);

		Editor editor = pref.edit();
		editor.putString(NAME, name);
		editor.commit();
	}

	/**
	 * 获取用户名
	 * 
	 * @return
	 */
	public static final String getName() {
		SharedPreferences pref = BlogApplication.getContext().getSharedPreferences(USER_INFO_FILE, Context.MODE_PRIVATE);
		// String getters return "" when the key is missing; getSex and getAge return "0" instead.
		return pref.getString(NAME, "");
	}

	/**
	 * 设置电话号码
	 * 
	 * @param telephone
	 */
	public static final void setTelephone(String telephone) {
		SharedPreferences pref = BlogApplication.getContext().getSharedPreferences(USER_INFO_FILE, Context.MODE_PRIVATE);

		Editor editor = pref.edit();
		editor.putString(TELEPHONE, telephone);
		editor.commit();
	}

	/**
	 * 获取电话号码
	 * 
	 * @return
	 */
	public static final String getTelephone() {
		SharedPreferences pref = BlogApplication.getContext().getSharedPreferences(USER_INFO_FILE, Context.MODE_PRIVATE);
		return pref.getString(TELEPHONE, "");
	}

	/**
	 * 设置头像地址
	 * 
	 * @param head_portrait
	 */
	public static final void setHeadPortrait(String head_portrait) {
		SharedPreferences pref = BlogApplication.getContext().getSharedPreferences(USER_INFO_FILE, Context.MODE_PRIVATE);

		Editor editor = pref.edit();
		editor.putString(HEAD_PORTRAIT, head_portrait);
		editor.commit();
	}

	/**
	 * 获取头像地址
	 * 
	 * @return
	 */
	public static final String getHeadPortrait() {
		SharedPreferences pref = BlogApplication.getContext().getSharedPreferences(USER_INFO_FILE, Context.MODE_PRIVATE);
		return pref.getString(HEAD_PORTRAIT, "");
	}

	/**
	 * 设置性别
	 * 
	 * @param sex
	 */
	public static final void setSex(String sex) {
		SharedPreferences pref = BlogApplication.getContext().getSharedPreferences(USER_INFO_FILE, Context.MODE_PRIVATE);

		Editor editor = pref.edit();
		editor.putString(SEX, sex);
		editor.commit();
	}

	/**
	 * 获取性别
	 * 
	 * @return
	 */
	public static final String getSex() {
		SharedPreferences pref = BlogApplication.getContext().getSharedPreferences(USER_INFO_FILE, Context.MODE_PRIVATE);
		// Defaults to "0" rather than the empty string the other text fields use.
		return pref.getString(SEX, "0");
	}

	/**
	 * 设置email
	 * 
	 * @param eMail
	 */
	public static final void setEmail(String eMail) {
		SharedPreferences pref = BlogApplication.getContext().getSharedPreferences(USER_INFO_FILE, Context.MODE_PRIVATE);

		Editor editor = pref.edit();
		editor.putString(EMAIL, eMail);
		editor.commit();
	}

	/**
	 * 获取邮箱
	 * 
	 * @return
	 */
	public static final String getEmail() {
		SharedPreferences pref = BlogApplication.getContext().getSharedPreferences(USER_INFO_FILE, Context.MODE_PRIVATE);
		return pref.getString(EMAIL, "");
	}

	/**
	 * 设置年龄
	 * 
	 * @param age
	 */
	public static final void setAge(String age) {
		SharedPreferences pref = BlogApplication.getContext().getSharedPreferences(USER_INFO_FILE, Context.MODE_PRIVATE);

		Editor editor = pref.edit();
		editor.putString(AGE, age);
		editor.commit();
	}

	/**
	 * 获取年龄
	 * 
	 * @return
	 */
	public static final String getAge() {
		SharedPreferences pref = BlogApplication.getContext().getSharedPreferences(USER_INFO_FILE, Context.MODE_PRIVATE);
		// Age is stored and returned as text, with "0" when unset.
		return pref.getString(AGE, "0");
	}

	/**
	 * 设置省份
	 * 
	 * @param province
	 */
	public static final void setProvince(String province) {
		SharedPreferences pref = BlogApplication.getContext().getSharedPreferences(USER_INFO_FILE, Context.MODE_PRIVATE);

		Editor editor = pref.edit();
		editor.putString(PROVINCE, province);
		editor.commit();
	}

	/**
	 * 获取省份
	 * 
	 * @return
	 */
	public static final String getProvince() {
		SharedPreferences pref = BlogApplication.getContext().getSharedPreferences(USER_INFO_FILE, Context.MODE_PRIVATE);
		return pref.getString(PROVINCE, "");
	}

	/**
	 * 设置城市
	 * 
	 * @param city
	 */
	public static final void setCity(String city) {
		SharedPreferences pref = BlogApplication.getContext().getSharedPreferences(USER_INFO_FILE, Context.MODE_PRIVATE);

		Editor editor = pref.edit();
		editor.putString(CITY, city);
		editor.commit();
	}

	/**
	 * 获取城市
	 * 
	 * @return
	 */
	public static final String getCity() {
		SharedPreferences pref = BlogApplication.getContext().getSharedPreferences(USER_INFO_FILE, Context.MODE_PRIVATE);
		return pref.getString(CITY, "");
	}

	/**
	 * 设置学校
	 * 
	 * @param school
	 */
	public static final void setSchool(String school) {
		SharedPreferences pref = BlogApplication.getContext().getSharedPreferences(USER_INFO_FILE, Context.MODE_PRIVATE);

		Editor editor = pref.edit();
		editor.putString(SCHOOL, school);
		editor.commit();
	}

	/**
	 * 获取学校
	 * 
	 * @return
	 */
	public static final String getSchool() {
		SharedPreferences pref = BlogApplication.getContext().getSharedPreferences(USER_INFO_FILE, Context.MODE_PRIVATE);
		return pref.getString(SCHOOL, "");
	}

	/**
	 * 设置爱好
	 * 
	 * @param hobby
	 */
	public static final void setHobby(String hobby) {
		SharedPreferences pref = BlogApplication.getContext().getSharedPreferences(USER_INFO_FILE, Context.MODE_PRIVATE);

		Editor editor = pref.edit();
		editor.putString(HOBBY, hobby);
		editor.commit();
	}

	/**
	 * 获取爱好
	 * 
	 * @return
	 */
	public static final String getHobby() {
		SharedPreferences pref = BlogApplication.getContext().getSharedPreferences(USER_INFO_FILE, Context.MODE_PRIVATE);
		return pref.getString(HOBBY, "");
	}

	/**
	 * 设置国家
	 * 
	 * @param country
	 */
	public static final void setCountry(String country) {
		SharedPreferences pref = BlogApplication.getContext().getSharedPreferences(USER_INFO_FILE, Context.MODE_PRIVATE);

		Editor editor = pref.edit();
		editor.putString(COUNTRY, country);
		editor.commit();
	}

	/**
	 * 获取国家
	 * 
	 * @return
	 */
	public static final String getCountry() {
		SharedPreferences pref = BlogApplication.getContext().getSharedPreferences(USER_INFO_FILE, Context.MODE_PRIVATE);
		return pref.getString(COUNTRY, "");
	}
	/**
	 * 获取联系人数量
	 * 
	 * @return
	 */
	public static final int getContactCount() {
		SharedPreferences pref = BlogApplication.getContext().getSharedPreferences(USER_INFO_FILE, Context.MODE_PRIVATE);
		// Read from the key "blog_cout", the string CONTACT_COUNT holds, so any code reading that
		// file directly must use that spelling.
		return pref.getInt(CONTACT_COUNT, 0);
	}

	/**
	 * 设置联系人数量
	 * 
	 * @param count
	 */
	public static final void setContactCount(int count) {
		SharedPreferences pref = BlogApplication.getContext().getSharedPreferences(USER_INFO_FILE, Context.MODE_PRIVATE);

		Editor editor = pref.edit();
		editor.putInt(CONTACT_COUNT, count);
		editor.commit();
	}
	
	/**
	 * 获取粉丝数量
	 * 
	 * @return
	 */
	public static final int getListenerCount() {
		SharedPreferences pref = BlogApplication.getContext().getSharedPreferences(USER_INFO_FILE, Context.MODE_PRIVATE);
		return pref.getInt(LISTENER_COUNT, 0);
	}

	/**
	 * 设置粉丝数量
	 * 
	 * @param count
	 */
	public static final void setListenerCount(int count) {
		SharedPreferences pref = BlogApplication.getContext().getSharedPreferences(USER_INFO_FILE, Context.MODE_PRIVATE);

		Editor editor = pref.edit();
		editor.putInt(LISTENER_COUNT, count);
		editor.commit();
	}

	/**
	 * 获取听听数量
	 * 
	 * @return
	 */
	public static final int getListenCount() {
		SharedPreferences pref = BlogApplication.getContext().getSharedPreferences(USER_INFO_FILE, Context.MODE_PRIVATE);
		return pref.getInt(LISTEN_COUNT, 0);
	}
	
	/**
	 * 设置听听数量
	 * 
	 * @param count
	 */
	public static final void setListenCount(int count) {
		SharedPreferences pref = BlogApplication.getContext().getSharedPreferences(USER_INFO_FILE, Context.MODE_PRIVATE);

		Editor editor = pref.edit();
		editor.putInt(LISTEN_COUNT, count);
		editor.commit();
	}
	
	/**
	 * Any int is accepted and stored as given; only the two UserActivatingStatus values have a
	 * defined meaning.
	 */
	public static final void setActivatingStatus(int activatingStatus){
		SharedPreferences pref = BlogApplication.getContext().getSharedPreferences(USER_INFO_FILE, Context.MODE_PRIVATE);

		Editor editor = pref.edit();
		editor.putInt(USER_ACTIVATING_STATUS, activatingStatus);
		editor.commit();
	}
	
	public static final int getActivatingStatus(){
		SharedPreferences pref = BlogApplication.getContext().getSharedPreferences(USER_INFO_FILE, Context.MODE_PRIVATE); 
		return pref.getInt(USER_ACTIVATING_STATUS, 0);
	}
	
	/**
	 * 获取任务更新时间
	 * @return
	 */
	public static final long getTaskRecordTime(){
		SharedPreferences pref = BlogApplication.getContext().getSharedPreferences(USER_INFO_FILE, Context.MODE_PRIVATE); 
		return pref.getLong(TASK_RECORD_TIME, 0l);
	}
	
	/**
	 * setTask calls this after every write, so the time shows when the task list was last saved,
	 * whatever the cause of the save.
	 */
	public static final void setTaskRecordTime(long taskRecordTime){
		SharedPreferences pref = BlogApplication.getContext().getSharedPreferences(USER_INFO_FILE, Context.MODE_PRIVATE);

		Editor editor = pref.edit();
		editor.putLong(TASK_RECORD_TIME, taskRecordTime);
		editor.commit();
	}
	
	/**
	 * Replaces the whole stored task list with a JSON copy of the given list. A null or empty list
	 * returns before writing anything, so this method can never clear the stored tasks; only
	 * clear() can.
	 */
	public static final void setTask(List<Task> tasks){
		
		if (tasks == null || tasks.isEmpty()) {
			return ;
		}
		SharedPreferences pref = BlogApplication.getContext().getSharedPreferences(USER_INFO_FILE, Context.MODE_PRIVATE);
		// Gson turns the list into a JSON array tree, and its items are copied into a new array
		// whose string form is what gets saved.
		JsonArray json = new JsonArray();
		GsonBuilder gBuilder = new GsonBuilder();
		JsonElement element = gBuilder.create().toJsonTree(tasks);
		json.addAll(element.getAsJsonArray());	
		
		Editor editor = pref.edit();
		editor.putString(TASK_INFO, json.toString());
		editor.commit();
		// Runs only after the commit, so the record time is never ahead of a list that failed to
		// save.
		setTaskRecordTime(System.currentTimeMillis());
	}
	
	/**
	 * Parses the stored list again on every call and returns the first task whose id matches, or
	 * null when nothing is stored or no id matches. The result is a fresh copy, so changing it has
	 * no effect on storage until it goes through updateTask.
	 */
	public static final Task getTaskById(int taskId){
		List<Task> tasks = getTasks();
		Task task = null;
		if (tasks == null || tasks.isEmpty()) {
			return task;
		}
		for (Task t : tasks) {
			if (taskId == t.getId()) {
				task = t;
				break;
			}
		}
		return task;
	}
	
	/**
	 * Returns null when no tasks are stored, and a list that may be empty when tasks exist but
	 * none has the requested type. Callers must handle both cases.
	 */
	public static final List<Task> getTaskByType(int taskType){
		List<Task> tasks = getTasks();
		List<Task> returnTasks = null;
		if (tasks != null && !tasks.isEmpty()) {
			returnTasks = new ArrayList<Task>();
			for (Task task : tasks) {
				if (taskType == task.getType()) {
					returnTasks.add(task);
				}
			}
		}
		return returnTasks;
	}
	
	/**
	 * 重置日常任务
	 */
	public static final void resetRoutineTasks(){
		List<Task> tasks = getTasks();
		if (tasks != null && !tasks.isEmpty()) {
			for (Task task : tasks) {
				// Only tasks of type 0 get their finished count set back to zero; their isGet flag
				// and finish time stay as they are, and other types are untouched.
				if (task.getType() == 0) {
					task.setFinishedCount(0);
				}
			}
			// Saves the whole list, which also moves the task record time to now.
			setTask(tasks);
		}
	}
	
	/**
	 * Finds the stored task with the same id and copies in its finished count and isGet flag, then
	 * sets the finish time to now rather than taking it from the argument. Nothing is written if
	 * no id matches or no tasks are stored.
	 */
	public static final void updateTask(Task task){
		boolean isChange = false;
		List<Task> tasks = getTasks();
		if (tasks != null && !tasks.isEmpty()) {
			for (int i = 0; i < tasks.size(); i++) {
				Task t = tasks.get(i);
				if (task.getId() == t.getId()) {
					t.setFinishedCount(task.getFinishedCount());
					t.setIsGet(task.getIsGet());
					t.setFinishTime(System.currentTimeMillis());
					isChange = true;
					break;
				}
			}
		}
		if (isChange) {
			setTask(tasks);
		}
	}
	
	/**
	 * Returns null when the task key is missing or holds an empty string. Otherwise Gson builds a
	 * new List<Task> from the JSON, so each call returns objects that share nothing with earlier
	 * calls.
	 */
	public static final List<Task> getTasks(){
		SharedPreferences pref = BlogApplication.getContext().getSharedPreferences(USER_INFO_FILE, Context.MODE_PRIVATE);
		String task = pref.getString(TASK_INFO, "");
		List<Task> tasks = null;
		if (!TextUtils.isEmpty(task)) {
			GsonBuilder gBuilder = new GsonBuilder();
			// The TypeToken subclass keeps the generic type List<Task>, which Gson needs to build
			// Task objects rather than generic maps.
			Type mapType = new TypeToken<List<Task>>() {}.getType();
			tasks = gBuilder.create().fromJson(task, mapType);
		}
		return tasks;
	}
	
	/**
	 * 设置经验值
	 * 
	 * @param empiricValue
	 */
	public static void setEmpiricValue(int empiricValue) {
		SharedPreferences pref = BlogApplication.getContext().getSharedPreferences(USER_INFO_FILE, Context.MODE_PRIVATE);

		Editor editor = pref.edit();
		editor.putInt(EMPIRIC_VALUE, empiricValue);
		editor.commit();
	}
	
	/**
	 * 增加用户经验值
	 * @param addValue
	 */
	public static void addEmpiricValue(int addValue){
		// Reads, adds and writes back with no upper bound or overflow check; for example 40 stored
		// plus 15 gives 55, and a missing value counts as 0.
		SharedPreferences pref = BlogApplication.getContext().getSharedPreferences(USER_INFO_FILE, Context.MODE_PRIVATE); 
		int value = pref.getInt(EMPIRIC_VALUE, 0);
		value += addValue;
		Editor editor = pref.edit();
		editor.putInt(EMPIRIC_VALUE, value);
		editor.commit();
	}
	
	/**
	 * 减少用户经验值
	 * @param reduceValue
	 */
	public static void reduceEmpiricValue(int reduceValue){
		SharedPreferences pref = BlogApplication.getContext().getSharedPreferences(USER_INFO_FILE, Context.MODE_PRIVATE); 
		int value = pref.getInt(EMPIRIC_VALUE, 0);
		// Clamped at zero: 5 stored minus 8 gives -3, which is saved as 0. addEmpiricValue has no
		// matching clamp, so a negative argument passed there can still bring the value below
		// zero.
		value -= reduceValue;
		if (value < 0) {
			value =0;
		}
		Editor editor = pref.edit();
		editor.putInt(EMPIRIC_VALUE, value);
		editor.commit();
	}

	/**
	 * 获取用户经验值
	 * 
	 * @return
	 */
	public static int getEmpiricValue() {
		SharedPreferences pref = BlogApplication.getContext().getSharedPreferences(USER_INFO_FILE, Context.MODE_PRIVATE);
		return pref.getInt(EMPIRIC_VALUE, 0);
	}
	
	public static int getLatestVersion() {
		SharedPreferences pref = BlogApplication.getContext().getSharedPreferences(USER_INFO_FILE, Context.MODE_PRIVATE);
		return pref.getInt(LASTEST_VERSION, 0);
	}
	
	public static void setLatestVersion(int version) {
		SharedPreferences pref = BlogApplication.getContext().getSharedPreferences(USER_INFO_FILE, Context.MODE_PRIVATE);

		Editor editor = pref.edit();
		editor.putInt(LASTEST_VERSION, version);
		editor.commit();
	}
	
	/**
	 * Removes every key in the main file, including password, tasks, experience and blocked users.
	 * The login file's id and the in-memory blocked-list timestamp stay.
	 */
	public static void clear(){
		SharedPreferences pref = BlogApplication.getContext().getSharedPreferences(USER_INFO_FILE, Context.MODE_PRIVATE);

		Editor editor = pref.edit();
		editor.clear();
		editor.commit();
	}
	/**
	 * 完成任务
	 */
	public static void executeATask(int taskId) {
		Task task = UserInfoManager.getTaskById(taskId);
		if (task != null && task.getFinishedCount() < task.getNeedFinishCount()) {
			task.setFinishedCount(task.getFinishedCount() + 1);
			// Experience is added before the task is saved, so if the save changes nothing (the id
			// is no longer stored), the points have still been granted.
			UserInfoManager.addEmpiricValue(task.getExp());
			UserInfoManager.updateTask(task);
		}
	}
	
	/**
	 * 屏蔽用户
	 * @param mimier
	 */
	public static void addBlockUser(long mimier){
		Map<String, String> userList = getBlockedUser();
		if (!userList.containsKey(mimier + "")) {
			userList.put(mimier + "", "");
		}
		SharedPreferences pref = BlogApplication.getContext().getSharedPreferences(USER_INFO_FILE, Context.MODE_PRIVATE);

		Gson gson = new Gson();
		String strUserList = gson.toJson(userList);

		Editor editor = pref.edit();
		editor.putString(BLOCKED_USER, strUserList);
		editor.commit();
		
		BLOCK_USER_UPDATE_TIME = System.currentTimeMillis();
	}
	
	/**
	 * A null or empty array returns before any write or timestamp change. Ids that are not in the
	 * map are skipped, but once the array has items, the map is rewritten and the time updated
	 * even if nothing was removed.
	 */
	public static void deleteBlockUser(Long[] userMimiers){
		if (userMimiers == null || userMimiers.length < 1) {
			return ;
		}
		Map<String, String> userList = getBlockedUser();
		if (userList == null) {
			return ;
		}
		
		for (int i = 0; i < userMimiers.length; i++) {
			// Each Long is unboxed to a long here, and its string form must match the keys written
			// by addBlockUser.
			long mimier = userMimiers[i];
			if (userList.containsKey(mimier + "")) {
				userList.remove(mimier + "");
			}
		}
		
		SharedPreferences pref = BlogApplication.getContext().getSharedPreferences(USER_INFO_FILE, Context.MODE_PRIVATE);

		Gson gson = new Gson();
		String strUserList = gson.toJson(userList);

		Editor editor = pref.edit();
		editor.putString(BLOCKED_USER, strUserList);
		editor.commit();
		
		BLOCK_USER_UPDATE_TIME = System.currentTimeMillis();
	}

	/**
	 * 屏蔽用户
	 * @param users
	 */
	public static void addBlockUser(List<SimpleUserInfo> users){
		if (users == null || users.isEmpty()) {
			return ;
		}
		Map<String, String> userList = getBlockedUser();
		if (userList == null) {
			userList = new HashMap<String, String>();
		}
		
		for (int i = 0; i < users.size(); i++) {
			SimpleUserInfo userInfo = users.get(i);
			if (!userList.containsKey(userInfo.getMimier() + "")) {
				userList.put(userInfo.getMimier() + "", "");
			}
		}
		
		SharedPreferences pref = BlogApplication.getContext().getSharedPreferences(USER_INFO_FILE, Context.MODE_PRIVATE);

		Gson gson = new Gson();
		String strUserList = gson.toJson(userList);

		Editor editor = pref.edit();
		editor.putString(BLOCKED_USER, strUserList);
		editor.commit();
		
		BLOCK_USER_UPDATE_TIME = System.currentTimeMillis();
	}
	
	/**
	 * 获取屏蔽用户列表
	 * @return
	 */
	public static final Map<String, String> getBlockedUser(){
		SharedPreferences pref = BlogApplication.getContext().getSharedPreferences(USER_INFO_FILE, Context.MODE_PRIVATE);

		// The default "{}" makes Gson return an empty map when nothing has been saved. Every call
		// parses a new map, so changes to the result matter only when they are written back.
		String userList = pref.getString(BLOCKED_USER, "{}");
		
		Gson gson = new Gson();
		java.lang.reflect.Type type = new com.google.gson.reflect.TypeToken<Map<String, String>>() {
		}.getType();
		return gson.fromJson(userList, type);
	}
	
	/**
	 * Lets callers find out whether the blocked list has changed since they last read it by
	 * comparing this value with one they stored. It is 0 until this process first changes the
	 * list.
	 */
	public static final long getBlockListUpdateTime(){
		return BLOCK_USER_UPDATE_TIME;
	}
}
