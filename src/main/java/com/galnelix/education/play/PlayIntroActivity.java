/*
 * Lists a course's chapters and their sections in an expandable list and starts playback or
 * download of the section the user picks. Course content JSON is fetched on a background thread
 * into the shared static MediaPlayActivity.courseContent, or reused if already there, then parsed
 * into dataList groups whose "section" arrays become the children. A tap copies the section's
 * fields into activity fields and asks CCIDManager for an id. Its callBack then either records and
 * queues a download, or broadcasts CHANGE_PLAY_ACTION and finishes. A receiver for the
 * download-finish action rebinds the rows so their icons follow DownLoadDb.
 */
package com.galnelix.education.play;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;
import com.galnelix.base.ZwyCommon;
import com.galnelix.common.util.ZwyNetworkUtils;
import com.galnelix.education.activity.LoginActivity;
import com.galnelix.education.activity.SuperActivity;
import com.galnelix.education.data.CCIDManager;
import com.galnelix.education.data.CommonDataInfo;
import com.galnelix.education.data.NetDataManager;
import com.galnelix.education.data.ZwyPreferenceManager;
import com.galnelix.education.decorate.ProgressDialogManager;
import com.galnelix.education.download.DownLoadDb;
import com.galnelix.education.download.DownLoadUtil;
import com.galnelix.education.download.DownloadInfo;
import com.galnelix.education.download.DownloadItem;
import com.galnelix.education.download.DownloadService;
import com.galnelix.education.phone.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class PlayIntroActivity extends SuperActivity implements
		CCIDManager.onCallBack {

	/**
	 * Action of the broadcast that callBack and showNetPlayDialog send, carrying the chosen
	 * section's extras, just before finishing.
	 */
	public static final String CHANGE_PLAY_ACTION = "change_play_action";
	/**
	 * One entry per chapter. initData's UI callback only appends to it and nothing here clears it,
	 * so its size decides whether refreshView shows the list or the refresh view.
	 */
	ArrayList<CommonDataInfo> dataList = new ArrayList<CommonDataInfo>();

	View loading_view;
	View refresh_view;
	ImageView refresh_image;
	TextView notification_text;

	View contentView;
	ExpandableListView expandable_list;
	Adapter adapter;

	String courseID;
	long deadline;
	String courseTitle;
	String creater;
	ProgressDialogManager progressDialogManager;

	/**
	 * Set after the first onResume load, so returning to this screen does not parse or fetch
	 * again.
	 */
	boolean isLoad = false;
	/**
	 * SectionID, Teacher, SectionTitle and aboutFile hold the pending selection. Row click
	 * handlers write them before ccidManager.loadData, and callBack and the dialogs read them when
	 * the id arrives.
	 */
	String SectionID;
	String Teacher;

	String SectionTitle;
	String graded;
	/**
	 * Keeps a second fetch thread from starting while one is running; it is cleared on the UI
	 * thread once the result has been handled.
	 */
	boolean isLoading = false;

	String aboutFile;
	CCIDManager ccidManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Extras passed in by the caller; deadline falls back to 0 when absent and is stored only
		// for paid-course downloads.
		courseID = getIntent().getStringExtra("courseID");
		graded = getIntent().getStringExtra("graded");
		courseTitle = getIntent().getStringExtra("courseTitle");
		deadline = getIntent().getLongExtra("deadline", 0);
		creater = getIntent().getStringExtra("creater");

		// Registering this activity as the callback routes every loadData result to callBack.
		ccidManager = new CCIDManager();
		ccidManager.setCallBack(this);
		setContentView(R.layout.play_content_view);
		IntentFilter filter = new IntentFilter();
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the activity.
		filter.addAction("downlaod_finish_action");

		registerReceiver(receiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("downlaod_finish_action".equals(action)) {
				// Rebinding is enough because getChildView reads each row's status from DownLoadDb
				// on every bind.
				adapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Refresh tap: shows the spinner and forces a network fetch, since initData(true) replaces
		// the shared course content.
		if (id == R.id.refresh_image) {
			loading_view.setVisibility(View.VISIBLE);
			refresh_view.setVisibility(View.GONE);
			initData(true);
		} else if (id == R.id.title_back_image) {
			finish();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// On the first resume, an empty shared content triggers a network fetch, otherwise the
		// text already held by MediaPlayActivity is parsed without a request.
		if (!isLoad) {
			if (TextUtils.isEmpty(MediaPlayActivity.courseContent)) {
				initData(true);
			} else {
				initData(false);
			}
			isLoad = true;
		}
		MobclickAgent.onResume(this);
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		StatService.onPause(this);
	}

	@Override
	public void initTitle() {
		((TextView) findViewById(R.id.title_text)).setText("课程目录");
		findViewById(R.id.title_back_image).setOnClickListener(this);
	}

	@Override
	public void initView() {
		loading_view = findViewById(R.id.loading_view);
		refresh_view = findViewById(R.id.refresh_view);
		refresh_image = (ImageView) findViewById(R.id.refresh_image);
		refresh_image.setOnClickListener(this);

		notification_text = (TextView) findViewById(R.id.notification_text);

		contentView = findViewById(R.id.content_view);
		contentView.setVisibility(View.GONE);
		expandable_list = (ExpandableListView) findViewById(R.id.expandable_list);
		adapter = new Adapter();
		// Removing the group indicator and divider leaves the row layouts to draw the chapters.
		expandable_list.setGroupIndicator(null);
		expandable_list.setDivider(null);
		expandable_list.setAdapter(adapter);

		loading_view.setVisibility(View.VISIBLE);
	}

	/**
	 * flag true fetches the content for the logged-in user and this course into the static field,
	 * flag false reuses what is there. Either way the views are touched only inside runOnUiThread,
	 * because this runs on a plain thread.
	 */
	private void initData(final boolean flag) {
		if (!isLoading) {
			isLoading = true;
			new Thread() {
				public void run() {
					if (flag) {
						MediaPlayActivity.courseContent = NetDataManager
								.getCourseContent(userDataManager.getUserId()
										+ "", courseID);
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							loading_view.setVisibility(View.GONE);
							isLoading = false;
							// Empty content means the fetch failed, so only the failure toast is
							// shown and dataList stays as it was.
							if (TextUtils.isEmpty(MediaPlayActivity.courseContent)) {
								ZwyCommon.showToast("数据获取失败，请稍后重试");
							} else {
								CommonDataInfo resultInfo = new CommonDataInfo(
										MediaPlayActivity.courseContent);
								JSONArray jsonArray = resultInfo
										.getJSONArray("courseContent");
								// A missing "courseContent" array is treated as a server error.
								// The message mapped from resultCode in msgMap wins over
								// resultMsg, and nothing is shown if both are empty.
								if (jsonArray != null) {
									List<CommonDataInfo> resultList = CommonDataInfo
											.doHttpStaff(jsonArray);
									dataList.addAll(resultList);
								} else {
									String resultMsg = resultInfo
											.getString("resultMsg");
									String resultCode = resultInfo
											.getString("resultCode");
									String msg = NetDataManager.msgMap
											.get(resultCode);
									if (TextUtils.isEmpty(msg)) {
										if (!TextUtils.isEmpty(resultMsg)) {
											ZwyCommon.showToast(resultMsg);
										}
									} else {
										ZwyCommon.showToast(msg);
									}
								}
							}
							// Runs on every outcome, so an empty dataList after a failure brings
							// up the refresh view for a retry.
							refreshView();
						}
					});
				};
			}.start();
		}
	}

	private void refreshView() {
		if (dataList.size() == 0) {
			refresh_view.setVisibility(View.VISIBLE);
			contentView.setVisibility(View.GONE);
		} else {
			refresh_view.setVisibility(View.GONE);
			contentView.setVisibility(View.VISIBLE);
			refreshData();
		}
	}

	/**
	 * Rebinds and then expands each position, so sections show without tapping a chapter. With
	 * every group collapsed, getCount equals the number of chapters.
	 */
	private void refreshData() {
		adapter.notifyDataSetChanged();
		int groupCount = expandable_list.getCount();
		for (int i = 0; i < groupCount; i++) {
			expandable_list.expandGroup(i);
		}
	}

	/**
	 * Groups are the dataList entries. Children are re-parsed from the group's "section" array on
	 * each call; no parsed list is cached.
	 */
	class Adapter extends BaseExpandableListAdapter {

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			CommonDataInfo info = dataList.get(groupPosition);
			if (info != null) {
				JSONArray jsonArray = info.getJSONArray("section");
				if (jsonArray != null) {
					List<CommonDataInfo> resultList = CommonDataInfo
							.doHttpStaff(jsonArray);
					if (resultList != null) {
						return resultList.get(childPosition);
					}
				}
			}
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids are just positions, which matches hasStableIds returning false.
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			ChildHolder childHolder = null;
			// The inflated row's views are looked up once and kept in a ChildHolder tag, so
			// recycled rows skip findViewById.
			if (convertView == null) {
				childHolder = new ChildHolder();
				convertView = View.inflate(PlayIntroActivity.this,
						R.layout.course_content_child_item, null);
				childHolder.downloadImage = (ImageView) convertView
						.findViewById(R.id.download_image);
				childHolder.downloadKeyImage = (ImageView) convertView
						.findViewById(R.id.download_state_image);
				childHolder.title = (TextView) convertView
						.findViewById(R.id.title);
				childHolder.speaker = (TextView) convertView
						.findViewById(R.id.Teacher);
				childHolder.downloadstate = (ImageView) convertView
						.findViewById(R.id.download_state);
				childHolder.join_text = (TextView) convertView
						.findViewById(R.id.join_text);

				childHolder.progress_text = (TextView) convertView
						.findViewById(R.id.progress_text);
				childHolder.progressBar = (ProgressBar) convertView
						.findViewById(R.id.progressbar);
				childHolder.download_view = convertView
						.findViewById(R.id.download_view);
				childHolder.course_key = (ImageView) convertView
						.findViewById(R.id.course_key);
				convertView.setTag(childHolder);
			} else {
				childHolder = (ChildHolder) convertView.getTag();
			}
			CommonDataInfo info = dataList.get(groupPosition);
			if (info != null) {
				JSONArray jsonArray = info.getJSONArray("section");
				if (jsonArray != null) {
					List<CommonDataInfo> resultList = CommonDataInfo
							.doHttpStaff(jsonArray);
					if (resultList != null) {
						CommonDataInfo teminfo = resultList.get(childPosition);

						final String SectionID = teminfo
								.getString("sectionID");
						final String SectionTitle = teminfo
								.getString("sectionTitle");
						childHolder.title.setText(SectionTitle);
						final String Teacher = teminfo.getString("teacher");
						childHolder.speaker.setText(Teacher);

						final String IsFree = teminfo.getString("isFree");
						String SectionVideo = teminfo
								.getString("sectionVideo");
						final String guideFile = teminfo
								.getString("aboutFile");
						String Studyed = teminfo.getString("studyed");

						// A studyed value of "1" switches the key icon to the on state; any other
						// value, including null, shows the off icon.
						if ("1".equals(Studyed)) {
							childHolder.course_key
									.setImageResource(R.drawable.video_on_icon);
						} else {
							childHolder.course_key
									.setImageResource(R.drawable.video_off_icon);
						}

						// Status comes from the DownLoadDb record keyed by sectionID. No record
						// means UNDOWNLOAD, FINISH shows the play icon, and any other status shows
						// the downloading icon.
						DownloadInfo downloadInfo = DownLoadDb
								.getDownloadInfo(SectionID);
						int statu = DownloadItem.UNDOWNLOAD;

						if (downloadInfo != null) {
							statu = downloadInfo.getStatus();
							if (statu == DownloadItem.FINISH) {
								childHolder.downloadstate
										.setImageResource(R.drawable.download_icon_play);
							} else {
								childHolder.downloadstate
										.setImageResource(R.drawable.icon_downloading);
							}
						} else {
							childHolder.downloadstate
									.setImageResource(R.drawable.download_icon_download);
						}
						// The status is captured at bind time, so the click handler sees a new
						// status only after the adapter rebinds.
						final int downloadFLag = statu;

						// The join text starts playback, since loadData is passed false, whatever
						// the purchase state.
						childHolder.join_text
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										if (progressDialogManager == null) {
											progressDialogManager = new ProgressDialogManager(
													PlayIntroActivity.this);
										}
										progressDialogManager.showWaiteDialog(
												"正在加载，请稍后~");
										PlayIntroActivity.this.SectionID = SectionID;
										PlayIntroActivity.this.Teacher = Teacher;
										PlayIntroActivity.this.SectionTitle = SectionTitle;
										PlayIntroActivity.this.aboutFile = guideFile;

										ccidManager.loadData(courseID,
												SectionID, false);
									}
								});
						// Free courses are always viewable; paid ones only with payStatus "1". For
						// example, IsCoursePay true with payStatus "0" gives false.
						final boolean to_see;
						if (MediaPlayActivity.IsCoursePay) {
							if ("1".equals(MediaPlayActivity.payStatus)) {
								to_see = true;
							} else {
								to_see = false;
							}

						} else {
							to_see = true;
						}
						childHolder.download_view.setVisibility(View.GONE);
						if (to_see && userDataManager.isLogin()) {
							childHolder.downloadstate
									.setVisibility(View.VISIBLE);
						} else {
							childHolder.downloadstate.setVisibility(View.GONE);
						}

						// Example: isFree "1", a non-empty sectionVideo and to_see false show the
						// join text, so an unpaid user can still open a free section.
						if ("1".equals(IsFree)
								&& !TextUtils.isEmpty(SectionVideo) && !to_see) {
							childHolder.join_text.setVisibility(View.VISIBLE);
						} else {
							childHolder.join_text.setVisibility(View.GONE);
						}
						childHolder.download_view.setVisibility(View.GONE);
						// This later check decides the final state: the download icon shows
						// whenever to_see holds, regardless of login.
						if (to_see) {
							childHolder.downloadstate
									.setVisibility(View.VISIBLE);
						} else {
							childHolder.downloadstate.setVisibility(View.GONE);
						}

						if ("1".equals(IsFree)
								&& !TextUtils.isEmpty(SectionVideo) && !to_see) {
							childHolder.join_text.setVisibility(View.VISIBLE);
						} else {
							childHolder.join_text.setVisibility(View.GONE);
						}

						// Not logged in leads to the login screen. FINISH requests the id for
						// playback and UNDOWNLOAD requests it for download, while any other status
						// does nothing on tap.
						childHolder.downloadstate
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {

										if (!userDataManager.isLogin()) {
											ZwyCommon.showToast("请先登录");
											Intent infoIntent = new Intent();
											infoIntent
													.setClass(
															PlayIntroActivity.this,
															LoginActivity.class);
											startActivity(infoIntent);
										} else {
											if (downloadFLag == DownloadItem.FINISH) {
												if (progressDialogManager == null) {
													progressDialogManager = new ProgressDialogManager(
															PlayIntroActivity.this);
												}
												PlayIntroActivity.this.Teacher = Teacher;
												PlayIntroActivity.this.SectionID = SectionID;
												PlayIntroActivity.this.SectionTitle = SectionTitle;
												PlayIntroActivity.this.aboutFile = guideFile;
												progressDialogManager
														.showWaiteDialog("正在加载，请稍后~");
												ccidManager.loadData(courseID,
														SectionID, false);
											} else if (downloadFLag == DownloadItem.UNDOWNLOAD) {
												if (progressDialogManager == null) {
													progressDialogManager = new ProgressDialogManager(
															PlayIntroActivity.this);
												}
												PlayIntroActivity.this.Teacher = Teacher;
												PlayIntroActivity.this.SectionID = SectionID;
												PlayIntroActivity.this.SectionTitle = SectionTitle;
												progressDialogManager
														.showWaiteDialog("正在加载，请稍后~");
												ccidManager.loadData(courseID,
														SectionID, true);
											}
										}
									}
								});

						// A tap on the whole row plays when to_see holds, otherwise it only shows
						// the purchase toast. The "started" toast appears before the id request
						// finishes.
						convertView
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										if (to_see) {
											if (progressDialogManager == null) {
												progressDialogManager = new ProgressDialogManager(
														PlayIntroActivity.this);
											}
											progressDialogManager
													.showWaiteDialog("正在加载，请稍后~");
											PlayIntroActivity.this.SectionID = SectionID;
											PlayIntroActivity.this.Teacher = Teacher;
											PlayIntroActivity.this.SectionTitle = SectionTitle;
											PlayIntroActivity.this.aboutFile = guideFile;

											ccidManager.loadData(courseID,
													SectionID, false);
											ZwyCommon.showToast("开始播放");
										} else {
											ZwyCommon.showToast("请先购买");
										}
									}
								});
					}

				}
			}
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			CommonDataInfo info = dataList.get(groupPosition);
			if (info != null) {
				JSONArray jsonArray = info.getJSONArray("section");
				if (jsonArray != null) {
					return jsonArray.length();
				}
			}
			return 0;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return dataList.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return dataList.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(PlayIntroActivity.this,
						R.layout.course_content_group_item, null);
			}
			TextView group_title = (TextView) convertView
					.findViewById(R.id.group_title);
			// 获取章节标题
			String ChapterTitle = dataList.get(groupPosition).getString(
					"chapterTitle");

			group_title.setText(ChapterTitle);
			// A null listener still makes the row view clickable, so it takes the tap itself and
			// the list does not collapse the chapter.
			convertView.setOnClickListener(null);
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		/**
		 * Views of one child row, found once in getChildView and reused through the view tag.
		 */
		class ChildHolder {
			ImageView downloadImage;
			ImageView downloadKeyImage;
			TextView title;
			TextView speaker;
			ImageView downloadstate;
			TextView join_text;

			TextView progress_text;
			ProgressBar progressBar;
			View download_view;
			ImageView course_key;
		}
	}

	@Override
	public void callBack(String state, String msg, boolean download) {
		if (progressDialogManager != null) {
			progressDialogManager.cancelWaiteDialog();
		}
		if ("0".equals(state)) {
			final String ccid = msg;

			if (download) {
				// With the network notification preference on and getNetworkState returning 2, the
				// user must confirm in a dialog before the download is queued.
				if (ZwyPreferenceManager.getNetNotificationFlag()
						&& ZwyNetworkUtils.getNetworkState() == 2) {
					showNetDownloadDialog(msg);
				} else {
					ZwyCommon.showToast("开始下载");
					// Writes the record, then queues the transfer (its status reports update the
					// record), before rebinding. The new record is what turns the row icon from
					// download to downloading.
					DownloadItem item = new DownloadItem(SectionID, ccid,
							MediaPlayActivity.IsCoursePay);
					DownloadInfo info = new DownloadInfo();
					info.setKeyId(SectionID);
					info.setScore(graded);
					info.setFileType(DownloadItem.VIDEO_TYPE);
					info.setUserId(userDataManager.getUserId() + "");
					info.setCourseId(courseID);
					info.setSectionId(SectionID);
					info.setSectionTitle(SectionTitle);
					info.setCourseTitle(courseTitle);
					info.setSpeaker(Teacher);
					info.setCreater(creater);
					info.setDownLoadPath(ccid);
					info.setCreateTime(System.currentTimeMillis());
					// Only paid courses carry the deadline from the intent; free ones store 0.
					if (MediaPlayActivity.IsCoursePay) {
						info.setDeadline(deadline);
					} else {
						info.setDeadline(0);
					}

					DownLoadDb.addDownloadInfo(info);
					DownloadService.getService(this).addDownload(item);
					DownLoadDb.saveData();
					adapter.notifyDataSetChanged();
				}
			} else {
				// Playback is local only if the record is FINISH and DownLoadUtil.isExit finds the
				// id. Local playback skips the network confirmation.
				boolean flag = false;
				DownloadInfo info = DownLoadDb.getDownloadInfo(SectionID);
				if (info != null
						&& info.getStatus() == DownloadItem.FINISH
						&& DownLoadUtil.isExit(msg)) {
					flag = true;
				}

				if (!flag
						&& ZwyPreferenceManager.getNetNotificationFlag()
						&& ZwyNetworkUtils.getNetworkState() == 2) {
					showNetPlayDialog(msg);
				} else {
					// The broadcast carries the pending selection to the player, then this screen
					// finishes.
					Intent intent = new Intent();
					intent.putExtra("ccid", ccid);
					intent.putExtra("isLocalPlay", flag);
					intent.putExtra("SectionID", SectionID);
					intent.putExtra("Teacher", Teacher);
					intent.putExtra("SectionTitle", SectionTitle);
					intent.putExtra("aboutFile", aboutFile);
					intent.setAction(CHANGE_PLAY_ACTION);
					sendBroadcast(intent);
					finish();
				}
			}
		} else {
			ZwyCommon.showToast(msg);
		}
	}

	/**
	 * Confirming performs the same record-queue-save-rebind steps as the immediate branch of
	 * callBack. Cancel has a null listener, so nothing is recorded or queued.
	 */
	private void showNetDownloadDialog(final String ccid) {
		ZwyCommon.showTwoBtnDialog(this, "提示", "当前处于非WIFI状态，是否继续下载？", "继续",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						ZwyCommon.showToast("开始下载");
						DownloadItem item = new DownloadItem(SectionID, ccid,
								MediaPlayActivity.IsCoursePay);
						DownloadInfo info = new DownloadInfo();
						info.setKeyId(SectionID);
						info.setScore(graded);
						info.setFileType(DownloadItem.VIDEO_TYPE);
						info.setUserId(userDataManager.getUserId() + "");
						info.setCourseId(courseID);
						info.setSectionId(SectionID);
						info.setSectionTitle(SectionTitle);
						info.setCourseTitle(courseTitle);
						info.setSpeaker(Teacher);
						info.setCreater(creater);
						info.setDownLoadPath(ccid);
						info.setCreateTime(System.currentTimeMillis());
						if (MediaPlayActivity.IsCoursePay) {
							info.setDeadline(deadline);
						} else {
							info.setDeadline(0);
						}

						DownLoadDb.addDownloadInfo(info);
						DownloadService.getService(PlayIntroActivity.this)
								.addDownload(item);
						DownLoadDb.saveData();
						adapter.notifyDataSetChanged();
					}
				}, "取消", null);
	}

	/**
	 * Runs only for non-local playback after the network check. The flag is recomputed on confirm
	 * because the record may have changed while the dialog was open.
	 */
	private void showNetPlayDialog(final String ccid) {
		ZwyCommon.showTwoBtnDialog(this, "提示", "当前处于非WIFI状态，是否继续观看？", "继续",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Marks local playback only for a finished record whose file is there, as
						// callBack does.
						boolean flag = false;
						DownloadInfo info = DownLoadDb
								.getDownloadInfo(SectionID);
						if (info != null
								&& info.getStatus() == DownloadItem.FINISH
								&& DownLoadUtil.isExit(ccid)) {
							flag = true;
						}
						Intent intent = new Intent();
						intent.putExtra("ccid", ccid);
						intent.putExtra("isLocalPlay", flag);
						intent.putExtra("SectionID", SectionID);
						intent.putExtra("Teacher", Teacher);
						intent.putExtra("SectionTitle", SectionTitle);
						intent.putExtra("aboutFile", aboutFile);
						intent.setAction(CHANGE_PLAY_ACTION);
						sendBroadcast(intent);
						finish();
					}
				}, "取消", null);
	}
}
