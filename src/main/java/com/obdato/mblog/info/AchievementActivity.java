/*
 * Shows the user's level, experience and task list, and lets the user claim experience for
 * finished tasks. onCreate binds the views, then initData clears daily progress on a new day and
 * fills each row from the tasks held by UserInfoManager; a claimable row gets this activity as its
 * click listener. A click passes the task id to finishTask, which sends it to the server from a
 * pool thread. On success the local task and experience total are updated and saved, and if the
 * active flag is still set the row and level header are redrawn on the UI thread through mHandler.
 */
package com.obdato.mblog.info;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdato.mblog.BlogApplication;
import com.obdato.mblog.R;
import com.obdato.mblog.UserInfoManager;
import com.obdato.mblog.entity.Result;
import com.obdato.mblog.entity.Task;
import com.obdato.mblog.factory.ObdatoFactory;
import com.obdato.mblog.utils.ThreadPoolUtil;
import com.obdato.mblog.utils.UIUtil;
import com.obdato.mblog.utils.Util;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AchievementActivity extends Activity implements View.OnClickListener {
	private TextView levelTxt;
	private ImageView levelIcon;
	private TextView experienceValue;
	private TextView setAvatarExp;
	private TextView setAvatarExpGet;

	private TextView bindTelephoneExp;
	private TextView bindTelephoneExpGet;

	private TextView lastestVersionExp;
	private TextView lastestVersionExpGet;

	private TextView listenerAchieveExp;
	private TextView listenerNumbers;
	private TextView listenerAchieveExpGet;

	private TextView loginExp;
	private TextView loginExpStatus;
	private TextView sendBlogExp;
	private TextView sendBlogExpStatus;
	private TextView sendCommentExp;
	private TextView sendCommentExpStatus;
	private TextView subTopicExp;
	private TextView subTopicExpStatus;
	private TextView subSiteExp;
	private TextView subSiteExpStatus;
	private TextView praiseExp;
	private TextView praiseExpStatus;
	private TextView listenExp;
	private TextView listenExpStatus;

	/**
	 * Created with the activity on the UI thread, so runnables posted to it from finishTask's pool
	 * thread run on the UI thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Set true in onResume and false in onDestroy; finishTask's background thread reads it to
	 * decide whether to redraw views after a successful claim.
	 */
	private boolean active = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_achievement);
		initComponent();
		initData();
	}

	private void initComponent() {
		Button backBtn = (Button) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		levelTxt = (TextView) findViewById(R.id.level_info);
		levelIcon = (ImageView) findViewById(R.id.level_icon);
		experienceValue = (TextView) findViewById(R.id.experience);
		setAvatarExp = (TextView) findViewById(R.id.set_avatar_experience);
		setAvatarExpGet = (TextView) findViewById(R.id.avatar_experience_take_out);
		setAvatarExpGet.setOnClickListener(this);
		bindTelephoneExp = (TextView) findViewById(R.id.bind_telephone_experience);
		bindTelephoneExpGet = (TextView) findViewById(R.id.bind_experience_take_out);
		bindTelephoneExpGet.setOnClickListener(this);
		lastestVersionExp = (TextView) findViewById(R.id.lastest_version_experience);
		lastestVersionExpGet = (TextView) findViewById(R.id.version_experience_take_out);
		lastestVersionExpGet.setOnClickListener(this);
		listenerAchieveExp = (TextView) findViewById(R.id.listener_achieve_experience);
		listenerNumbers = (TextView) findViewById(R.id.listener_number);
		listenerAchieveExpGet = (TextView) findViewById(R.id.listener_experience_take_out);
		listenerAchieveExpGet.setOnClickListener(this);
		
		loginExp = (TextView)findViewById(R.id.login_experience);
		loginExpStatus = (TextView) findViewById(R.id.login_experience_status);
		sendBlogExp = (TextView) findViewById(R.id.send_blog_experience);
		sendBlogExpStatus = (TextView) findViewById(R.id.blog_experience_status);
		sendCommentExp = (TextView) findViewById(R.id.comment_experience);
		sendCommentExpStatus = (TextView) findViewById(R.id.comment_experience_status);
		subTopicExp = (TextView) findViewById(R.id.topic_experience);
		subTopicExpStatus = (TextView) findViewById(R.id.topic_experience_status);
		subSiteExp = (TextView) findViewById(R.id.site_experience);
		subSiteExpStatus = (TextView) findViewById(R.id.site_experience_status);
		praiseExp = (TextView) findViewById(R.id.praise_experience);
		praiseExpStatus = (TextView) findViewById(R.id.praise_experience_status);
		listenExp = (TextView) findViewById(R.id.listen_experience);
		listenExpStatus = (TextView) findViewById(R.id.listen_experience_status);
	}

	private void initData() {
		// When the stored task record time is not today's date, routine progress from an earlier
		// day is dropped before any row is drawn.
		long taskRecordTime = UserInfoManager.getTaskRecordTime();
		if(!DateUtils.isToday(taskRecordTime)) {
			// routine tasks data must be cleared because of new day.
			UserInfoManager.resetRoutineTasks();
		}
		// Level is derived from the total experience, and the header shows current over next-level
		// threshold, e.g. 120/200 when nextLevelEmpiricValue returns 200 for 120.
		int level = Util.computeLevel(UserInfoManager.getEmpiricValue());
		levelTxt.setText(getString(R.string.level_info, level));
		levelIcon.setImageDrawable(UIUtil.createLayerDrawable(level));
		StringBuilder experienceStr = new StringBuilder();
		int curExperienceValue = UserInfoManager.getEmpiricValue();
		experienceStr.append(curExperienceValue).append("/")
				.append(Util.nextLevelEmpiricValue(curExperienceValue));
		experienceValue.setText(experienceStr);
		
		//advanced tasks: 9 change avatar, 10 bind telephone
		updateAchieveTask(9, setAvatarExp,
				setAvatarExpGet);
		updateAchieveTask(10, bindTelephoneExp,
				bindTelephoneExpGet);
		// Task 11 and the listener milestones have their own completion rules, so they are not
		// drawn through updateAchieveTask.
		updateLastestVersionTask();	
		initListenerAchieveTasks();
		
		//routine tasks: login, blog, comment, topic, site, praise, listen
		updateRoutineTask(1, loginExp, loginExpStatus);
		updateRoutineTask(2, sendBlogExp, sendBlogExpStatus);
		updateRoutineTask(3, sendCommentExp, sendCommentExpStatus);
		updateRoutineTask(4, subTopicExp, subTopicExpStatus);
		updateRoutineTask(5, subSiteExp, subSiteExpStatus);
		updateRoutineTask(7, praiseExp, praiseExpStatus);
		updateRoutineTask(8, listenExp, listenExpStatus);
	}

	//lastest version
	private void updateLastestVersionTask() {
		// When the task is absent from UserInfoManager the row is left untouched.
		Task task = UserInfoManager.getTaskById(11);
		if (task != null) {
			lastestVersionExp.setText(getString(R.string.experience_add,
					task.getExp()));
			// Claimable while the installed version code is above the version recorded by the last
			// claim; finishTask records the current code on success, so each newer install can be
			// claimed once.
			if(BlogApplication.getVersionCode() > UserInfoManager.getLatestVersion()) {
				lastestVersionExpGet.setOnClickListener(this);
				lastestVersionExpGet.setTextColor(getResources().getColor(
						R.color.white));
				lastestVersionExpGet
						.setBackgroundResource(R.drawable.button_blue);
				lastestVersionExpGet.setText(R.string.take_out);	
			} else {
				lastestVersionExpGet.setOnClickListener(null);
				lastestVersionExpGet.setTextColor(getResources().getColor(
						R.color.default_text_color));
				lastestVersionExpGet.setBackgroundDrawable(null);
				lastestVersionExpGet.setText(R.string.already_got);
			}
		}
	}
	
	//1.change avatar, 2.bind telephone
	private void updateAchieveTask(int taskId, TextView taskLabel,
			TextView taskGetLabel) {
		// Draws one of three states for the claim button: not finished (no listener), claimable
		// (blue, this activity as listener) or already got once isGet is 1. Completion is judged
		// from live profile data, not from the stored task: task 9 needs a non-empty head
		// portrait, task 10 needs activating status 1, and any other id stays incomplete.
		Task task = UserInfoManager.getTaskById(taskId);
		if (task != null) {
			taskLabel.setText(getString(R.string.experience_add, task.getExp()));
			boolean complete = false;
			switch (task.getId()) {
			case 9:
				if(!TextUtils.isEmpty(UserInfoManager.getHeadPortrait())) {
					complete = true;
				} else {
					complete = false;
				}
				break;
			case 10:
				if(UserInfoManager.getActivatingStatus() == 1) {//1:success
					complete = true;
				} else {
					complete = false;
				}
				break;
			}
			if (complete) {
				if (1 == task.getIsGet()) {
					taskGetLabel.setOnClickListener(null);
					taskGetLabel.setTextColor(getResources().getColor(
							R.color.default_text_color));
					taskGetLabel.setBackgroundDrawable(null);
					taskGetLabel.setText(R.string.already_got);
				} else {
					taskGetLabel.setOnClickListener(this);
					taskGetLabel.setTextColor(getResources().getColor(
							R.color.white));
					taskGetLabel.setBackgroundResource(R.drawable.button_blue);
					taskGetLabel.setText(R.string.take_out);
				}
			} else {
				taskGetLabel.setOnClickListener(null);
				taskGetLabel.setTextColor(getResources().getColor(
						R.color.default_text_color));
				taskGetLabel.setBackgroundDrawable(null);
				taskGetLabel.setText(R.string.not_finished);
			}
		}
	}

	/**
	 * Shows one listener milestone at a time: of the type 3 tasks sorted by id ascending, the
	 * first not yet claimed. E.g. with ids 20, 21 and 22 and only 20 claimed, 21 is shown; if
	 * every one is claimed, id stays 0 and the row falls back to task 26.
	 */
	private void initListenerAchieveTasks() {
		List<Task> taskList = UserInfoManager
				.getTaskByType(3);
		if (taskList == null || taskList.isEmpty()) {
			return;
		}
		Collections.sort(taskList, new TaskComparator());
		int id = 0;
		for (Task task : taskList) {
			if (task.getIsGet() != 1) {
				id = task.getId();
				break;
			}
		}
		// every listener achievement already taken: show task 26
		if (id == 0)
			id = 26;

		Task task = UserInfoManager.getTaskById(id);
		if (task != null) {
			listenerAchieveExp.setText(getString(R.string.experience_add,
					task.getExp()));
			listenerNumbers.setText(getString(R.string.reach_number,
					task.getConditionCount()));
			// The selected task is kept on the view's tag so that onClick claims exactly the
			// milestone on screen.
			listenerNumbers.setTag(task);
			// Claimable only once the stored listener count reaches the milestone's condition count.
			if (UserInfoManager.getListenerCount() >= task.getConditionCount()) {
				if (1 == task.getIsGet()) {
					listenerAchieveExpGet.setOnClickListener(null);
					listenerAchieveExpGet.setTextColor(getResources().getColor(
							R.color.default_text_color));
					listenerAchieveExpGet.setBackgroundDrawable(null);
					listenerAchieveExpGet.setText(R.string.already_got);
				} else {
					listenerAchieveExpGet.setOnClickListener(this);
					listenerAchieveExpGet
							.setTextColor(getResources().getColor(R.color.white));
					listenerAchieveExpGet.setBackgroundResource(R.drawable.button_blue);
					listenerAchieveExpGet.setText(R.string.take_out);
				}
			} else {
				listenerAchieveExpGet.setOnClickListener(null);
				listenerAchieveExpGet.setTextColor(getResources().getColor(
						R.color.default_text_color));
				listenerAchieveExpGet.setBackgroundDrawable(null);
				listenerAchieveExpGet.setText(R.string.not_finished);
			}
		}
	}

	/**
	 * Routine rows only show progress and get no click listener here. A row reads as done once
	 * finished count reaches need count; otherwise it shows progress, such as 1 and 3 for one of
	 * three done.
	 */
	private void updateRoutineTask(int taskId, TextView taskLabel, TextView taskStatus) {
		Task task = UserInfoManager.getTaskById(taskId);
		if(task != null) {
			taskLabel.setText(getString(R.string.experience_add, task.getExp()));
			if(task.getFinishedCount() >= task.getNeedFinishCount()) {
				taskStatus.setText(R.string.already_done);
			} else {
				taskStatus.setText(getString(R.string.task_finish_progress, task.getFinishedCount(), task.getNeedFinishCount()));
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		active = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		active = false;
	}

	@Override
	public void onClick(View v) {
		// Every claim goes through finishTask; the listener row reads its task from the tag set by
		// initListenerAchieveTasks and does nothing if no milestone was drawn.
		switch (v.getId()) {
		case R.id.backBtn:
			finish();
			break;
		case R.id.avatar_experience_take_out:
			finishTask(setAvatarExpGet, 9);
			break;
		case R.id.bind_experience_take_out:
			finishTask(bindTelephoneExpGet, 10);
			break;
		case R.id.version_experience_take_out:
			finishTask(lastestVersionExpGet, 11);
			break;
		case R.id.listener_experience_take_out:
			Task listenerTask = (Task) listenerNumbers.getTag();
			if (listenerTask != null) {
				finishTask(listenerAchieveExpGet, listenerTask.getId());
			}
		}
	}

	/**
	 * Runs the claim on a pool thread, so views are touched only through mHandler. A null result,
	 * a result other than "1", or any exception thrown along the way ends in the draw_failed
	 * toast.
	 */
	private void finishTask(final TextView view, final int taskId) {
		ThreadPoolUtil.execute(new Runnable() {

			@Override
			public void run() {
				try {
					Result result = ObdatoFactory.createUserInfoCenter()
							.finishTask(taskId, UserInfoManager.getMimier());
					if (result != null && "1".equals(result.getResult())) {
						// toasts are shown on the UI thread through mHandler.
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(BlogApplication.getContext(), R.string.draw_success,
										Toast.LENGTH_SHORT).show();
							}
						});
						// Local bookkeeping mirrors the claim. With need count 1, a claim moves
						// finished count from 0 to 1, sets isGet and adds the task's experience;
						// with need count 2, the first claim only raises the count.
						Task task = UserInfoManager.getTaskById(taskId);
						task.setFinishedCount(task.getFinishedCount() + 1);
						if(task.getFinishedCount() >= task.getNeedFinishCount()) {
							task.setIsGet(1);
							UserInfoManager.addEmpiricValue(task.getExp());
						}
						if(11 == taskId) {//record current version code.
							UserInfoManager.setLatestVersion(BlogApplication.getVersionCode());
						}
						// Saved before the redraw so that initListenerAchieveTasks, run again
						// below, sees the new isGet and moves on to the next milestone.
						UserInfoManager.updateTask(task);
						// Skips the redraw once the activity is destroyed; the saved task is shown
						// the next time the screen opens.
						if (active) {
							final int type = task.getType();
							mHandler.post(new Runnable() {

								@Override
								public void run() {
									if (type == 3) {
										initListenerAchieveTasks();
									} else {
										view.setText(R.string.already_got);
										view.setOnClickListener(null);
										view.setBackgroundDrawable(null);
										view.setTextColor(getResources()
												.getColor(
														R.color.default_text_color));
									}
									// Level and header are recomputed from the updated total in
									// the same way initData does.
									int level = Util
											.computeLevel(UserInfoManager
													.getEmpiricValue());
									levelTxt.setText(getString(
											R.string.level_info, level));
									levelIcon.setImageDrawable(UIUtil
											.createLayerDrawable(level));
									int curExperienceValue = UserInfoManager.getEmpiricValue();
									experienceValue.setText(curExperienceValue + "/"
											+ Util.nextLevelEmpiricValue(curExperienceValue));
								}
							});
						}
					} else {
						throw new Exception("post finished task failed! taskid = " + taskId);
					}
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(BlogApplication.getContext(), R.string.draw_failed, Toast.LENGTH_SHORT)
									.show();
						}
					});
				}
			}
		});
	}

	class TaskComparator implements Comparator<Task> {

		@Override
		public int compare(Task lhs, Task rhs) {
			// Sorts ascending by id, comparing rather than subtracting so large ids cannot
			// overflow.
			return lhs.getId() < rhs.getId() ? -1 : (lhs.getId() == rhs.getId() ? 0
					: 1);
		}

	}
}
