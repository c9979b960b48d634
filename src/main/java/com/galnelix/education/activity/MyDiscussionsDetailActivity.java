/*
 * Shows one discussion thread, with its main comment drawn into the activity's own views and its
 * replies in a ListView. The thread is read from the static current_info, which getMore replaces
 * with the first entry of the current user's discussions, fetched on a background thread. Voice
 * clips play through a ZwyMediaPlayer set up on the ZwyAsynTaskThread. play_voice_path names the
 * clip that should be playing, and each redraw compares every item's "wav" with it to mark the
 * playing one. Opening a reply screen sets refresh_flag, so the thread is fetched again on the
 * next onResume.
 */
package com.galnelix.education.activity;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.llkj.cm.afinal.annotation.view.FinalBitmap;
import com.umeng.analytics.MobclickAgent;
import com.galnelix.base.ZwyAsynTaskThread;
import com.galnelix.base.ZwyCommon;
import com.galnelix.education.data.CommonDataInfo;
import com.galnelix.education.data.NetDataManager;
import com.galnelix.education.data.UserDataManager;
import com.galnelix.education.decorate.AlbumManager;
import com.galnelix.education.decorate.FinalBitmapManager;
import com.galnelix.education.decorate.ZwyMediaPlayer;
import com.galnelix.education.phone.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 讨论详情页面
 */

public class MyDiscussionsDetailActivity extends SuperActivity implements
		AlbumManager.VoicePlayListener {
	/**
	 * Static, so every instance shares it and it can be set before this screen starts; onDestroy
	 * clears it.
	 */
	public static CommonDataInfo current_info = null;
	/**
	 * Replies of the current thread. getMore and refreshData replace this list rather than editing
	 * it.
	 */
	ArrayList<CommonDataInfo> dataList = new ArrayList<CommonDataInfo>();
	/**
	 * Set whenever a reply screen is opened; onResume fetches once and clears it.
	 */
	boolean refresh_flag = false;
	View content_view;
	View loading_view, refresh_view;
	ImageView refresh_image;
	TextView notification_text;
	ZwyAsynTaskThread mAyscTask;
	boolean isLoading = false;
	ListView list_view;
	LeftListAdapter adapter;
	UserDataManager userDataManager;
	ViewHolder holder;
	/**
	 * mainID of the thread shown, taken in refreshData and sent by getMore as the comment id.
	 */
	String commentID;
	String isMyTheme = "1";
	AlbumManager albumManager;
	String CourseID = null;
	String IsCreateUser;
	String MainID = null;
	ZwyMediaPlayer mStreamPlay = new ZwyMediaPlayer();
	FinalBitmap fb;
	/**
	 * Path of the clip that should be playing, or null. Volatile because the UI thread, the task
	 * thread and the player callbacks all read or write it.
	 */
	volatile String play_voice_path;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userDataManager = UserDataManager.getInstance();
		setContentView(R.layout.discussions_detail_view);
		IsCreateUser = getIntent().getStringExtra("IsCreateUser");
		IsCreateUser = "0";
		isMyTheme = getIntent().getStringExtra("isMyTheme");
		fb = FinalBitmapManager.getFinalBitmap();
		albumManager = new AlbumManager(this, fb, this);
		// Single worker thread that builds players, named after this activity's toString and quit
		// in onDestroy.
		mAyscTask = new ZwyAsynTaskThread(toString());
		mAyscTask.start();
		refreshData();
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		StatService.onResume(this);
		// Fetches only after a reply screen was opened; clearing the flag stops later resumes from
		// fetching again.
		if (refresh_flag) {
			getMore();
			refresh_flag = false;
		}
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		StatService.onPause(this);
		// Clearing the path first makes any queued task or pending onPrepared see a mismatch and
		// skip starting; message 1 then closes the player.
		play_voice_path = null;
		mHandler.sendEmptyMessage(1);
	}

	protected void onDestroy() {
		super.onDestroy();
		current_info = null;
		mAyscTask.quit();
	}

	/**
	 * Every message redraws the reply list and the main comment, so the playing marker follows
	 * play_voice_path. Message 1 also closes the current player first, while message 0 only
	 * redraws.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				ZwyMediaPlayer.ensuareClose(mStreamPlay);
				break;
			}
			adapter.notifyDataSetChanged();
			refreshTopTitle();
		}
	};

	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.title_back_image: {
			finish();
			break;
		}
		default:
			break;
		}
	}

	private void getMore() {
		// Blocks overlapping requests; isLoading is set here and cleared in the UI-thread
		// callback.
		if (isLoading) {
			ZwyCommon.showToast("正在加载...");
			return;
		}
		// When no user is logged in, no request is made and the loading view is hidden.
		if (!userDataManager.isLogin()) {
			loading_view.setVisibility(View.GONE);
			isLoading = false;
			return;
		}
		isLoading = true;
		new Thread() {
			public void run() {
				// Only the user id, isMyTheme and commentID are sent; every other argument is
				// null.
				final String res = NetDataManager.getMyDiscuss(
						userDataManager.getUserId() + "", isMyTheme,
						commentID, null, null, null, null, null, null, null,
						null, null, null);
				// Parsing and all view and field updates happen back on the UI thread.
				runOnUiThread(new Runnable() {

					public void run() {
						loading_view.setVisibility(View.GONE);
						isLoading = false;
						if (TextUtils.isEmpty(res)) {
							ZwyCommon.showToast("操作失败，请稍后重试");
						} else {
							CommonDataInfo callInfo = new CommonDataInfo(res);
							JSONArray jsonArray = callInfo.getJSONArray("discussList");
							if (jsonArray != null) {
								// dataList is cleared only when the response has discussList. If
								// that list is empty, current_info keeps its old value and its own
								// dissDetail is loaded back into dataList.
								dataList.clear();
								List<CommonDataInfo> resultList = CommonDataInfo
										.doHttpStaff(jsonArray);
								if (resultList.size()>0) {
									current_info = resultList.get(0);
								}
								if (current_info != null) {
									JSONArray datajsonArray = current_info
											.getJSONArray("dissDetail");
									if (datajsonArray != null) {
										dataList = (ArrayList<CommonDataInfo>) CommonDataInfo
												.doHttpStaff(datajsonArray);
									}
								}
							} else {
								// With no discussList, the text from NetDataManager.msgMap for
								// resultCode is preferred, then the server's resultMsg; if both
								// are empty, no toast is shown.
								String resultMsg = callInfo.getString("resultMsg");
								String resultCode = callInfo
										.getString("resultCode");
								String msg = NetDataManager.msgMap.get(resultCode);
								if (TextUtils.isEmpty(msg)) {
									if (!TextUtils.isEmpty(resultMsg)) {
										ZwyCommon.showToast(resultMsg);
									}
								} else {
									ZwyCommon.showToast(msg);
								}
							}
						}
						// Also runs after a failure, so the list is redrawn with whatever dataList
						// holds.
						adapter.updateListView(dataList);
					}
				});
			}
		}.start();
	}

	/**
	 * Title comes from the "title" extra; the back image routes to onClick, which finishes the
	 * activity.
	 */
	public void initTitle() {
		TextView title = (TextView) findViewById(R.id.title_text);
		String titleText = getIntent().getStringExtra("title");
		title.setText(titleText);
		findViewById(R.id.title_back_image).setOnClickListener(this);
	}

	/**
	 * Content stays hidden until refreshData has a thread. Here the holder points at the
	 * main-comment views of this layout, not at list items, and its time view is hidden.
	 */
	public void initView() {
		content_view = findViewById(R.id.content_view);
		content_view.setVisibility(View.GONE);
		loading_view = findViewById(R.id.loading_view);
		refresh_view = findViewById(R.id.refresh_view);
		refresh_image = (ImageView) findViewById(R.id.refresh_image);
		refresh_image.setOnClickListener(this);
		refresh_image.setVisibility(View.GONE);
		notification_text = (TextView) findViewById(R.id.notification_text);
		notification_text.setVisibility(View.VISIBLE);

		holder = new ViewHolder();
		holder.Content = (TextView) findViewById(R.id.Content);
		holder.NickName = (TextView) findViewById(R.id.NickName);
		holder.Avator = (ImageView) findViewById(R.id.Avator);
		holder.CreateTime = (TextView) findViewById(R.id.CreateTime);
		holder.content_view = (LinearLayout) findViewById(R.id.discuss_content_view);
		holder.CreateTime.setVisibility(View.GONE);
		holder.reply_view = findViewById(R.id.reply_view);

		list_view = (ListView) findViewById(R.id.list_view);
		adapter = new LeftListAdapter(this);
		list_view.setAdapter(adapter);
	}

	/**
	 * With a thread, shows it, keeps its mainID as commentID and fills the header and the list.
	 * Without one, it only shows the loading view and starts no fetch.
	 */
	public void refreshData() {
		if (current_info != null) {
			content_view.setVisibility(View.VISIBLE);
			loading_view.setVisibility(View.GONE);
			commentID = current_info.getString("mainID");
			refreshRightView();
			JSONArray jsonArray = current_info.getJSONArray("dissDetail");
			if (jsonArray != null) {
				dataList = (ArrayList<CommonDataInfo>) CommonDataInfo
						.doHttpStaff(jsonArray);
				adapter.updateListView(dataList);
			} else {
				adapter.updateListView(null);
			}
		} else {
			content_view.setVisibility(View.GONE);
			loading_view.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Draws current_info into the header views and stores CourseID and MainID for the reply
	 * intents; callers must make sure current_info is not null.
	 */
	private void refreshRightView() {
		String MainComment = current_info.getString("mainComment");
		CourseID = current_info.getString("courseID");
		MainID = current_info.getString("mainID");
		String Avator = current_info.getString("avatar");
		String NickName = current_info.getString("nickName");
		holder.NickName.setText(NickName);
		holder.Content.setText(MainComment);
		if (TextUtils.isEmpty(MainComment)) {
			holder.Content.setVisibility(View.GONE);
		} else {
			holder.Content.setVisibility(View.VISIBLE);
		}
		if (TextUtils.isEmpty(Avator)) {
			holder.Avator.setImageResource(R.drawable.title_user_icon);
		} else {
			fb.display(holder.Avator, Avator,
					UserDataManager.loadFailBitmap,
					UserDataManager.loadFailBitmap);
		}
		String wav = current_info.getString("wav");
		// The isEmpty check stops a null or empty wav from matching; a match draws the voice view
		// as playing.
		if (!TextUtils.isEmpty(wav) && wav.equals(play_voice_path)) {
			albumManager.initView(holder.content_view, current_info, true);
		} else {
			albumManager.initView(holder.content_view, current_info, false);
		}
		// Replying to the main comment uses MainID as both the thread and the parent id.
		holder.reply_view.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("add_type", 1);
				intent.putExtra("MainID", MainID);
				intent.putExtra("ParentID", MainID);
				intent.putExtra("CourseID", CourseID);
				intent.putExtra("IsCreateUser", IsCreateUser);
				intent.setClass(MyDiscussionsDetailActivity.this,
						AddEditActivity.class);
				startActivity(intent);
				refresh_flag = true;
				ZwyCommon.showToast("回复");
			}
		});
	}

	/**
	 * Runs after every handler message to redraw the header's playing state.
	 */
	public void refreshTopTitle() {
		if (current_info != null) {
			refreshRightView();
		}
	}

	/**
	 * Listener callback from AlbumManager, given the path of the tapped clip.
	 */
	public void onCLick(String path) {
		playVoice(path);
	}

	/**
	 * Works as a toggle. Tapping the clip that is playing clears the path and sends message 1. Any
	 * other clip is recorded at once on the UI thread, then built on the worker. For example,
	 * tapping A and then B quickly leaves path B, so A's task returns early and only B is
	 * prepared.
	 */
	private void playVoice(final String voice_path) {
		if (play_voice_path != null && play_voice_path.equals(voice_path)) {
			play_voice_path = null;
			mHandler.sendEmptyMessage(1);
		} else {
			play_voice_path = voice_path;
			mAyscTask.execRunnable(new Runnable() {

				public void run() {
					// stopped, or another clip tapped, before this ran
					if (!voice_path.equals(play_voice_path)) {
						return;
					}
					// The old player is closed before the field is replaced, so only one player is
					// held.
					ZwyMediaPlayer.ensuareClose(mStreamPlay);
					mStreamPlay = new ZwyMediaPlayer();
					try {
						mStreamPlay.setDataSource(voice_path);
						mStreamPlay.prepareAsync();
					} catch (Exception e) {
						e.printStackTrace();
						play_voice_path = null;
						// Nothing plays: the row is redrawn as not playing.
						mHandler.sendEmptyMessage(0);
						ZwyCommon.showToast("播放失败");
					}
					// Listeners are attached after prepareAsync. onPrepared starts playback only
					// while the path still matches and the state check passes; otherwise the
					// player is released. Message 0 redraws the item as playing.
					mStreamPlay.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						public void onPrepared(MediaPlayer mp) {

							if (mStreamPlay != null
									&& mStreamPlay.state != 2 && voice_path.equals(play_voice_path)) {
								mHandler.sendEmptyMessage(0);
								mStreamPlay.start();
							} else {
								mStreamPlay.release();
								return;
							}
						}
					});
					mStreamPlay
							.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								public void onCompletion(MediaPlayer mp) {
									// When the clip ends, the player is released, then on the UI
									// thread the path is cleared and message 1 redraws everything
									// as stopped.
									mStreamPlay.release();
									mHandler.post(new Runnable() {

										public void run() {
											play_voice_path = null;
											mHandler.sendEmptyMessage(1);
										}
									});
								}
							});
				}
			});
		}
	}

	/**
	 * Keeps its own copy of the items, so changes to dataList show only after the next
	 * updateListView.
	 */
	class LeftListAdapter extends BaseAdapter {
		List<CommonDataInfo> list = new ArrayList<CommonDataInfo>();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		private LayoutInflater mInflater;

		public LeftListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * A null list empties the adapter.
		 */
		public void updateListView(List<CommonDataInfo> list) {
			this.list.clear();
			if (list != null) {
				this.list.addAll(list);
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int arg0) {
			return list.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder adapterholder = null;
			if (convertView == null) {
				adapterholder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.my_discussions_item_view, null);
				adapterholder.Content = (TextView) convertView
						.findViewById(R.id.Content);
				adapterholder.NickName = (TextView) convertView
						.findViewById(R.id.NickName);
				adapterholder.Avator = (ImageView) convertView
						.findViewById(R.id.Avator);
				adapterholder.CreateTime = (TextView) convertView
						.findViewById(R.id.CreateTime);
				adapterholder.reply_view = convertView
						.findViewById(R.id.reply_view);
				adapterholder.discussions_view = convertView
						.findViewById(R.id.discussions_view);
				adapterholder.content_view = (LinearLayout) convertView
						.findViewById(R.id.discuss_content_view);
				convertView.setTag(adapterholder);
			} else {
				adapterholder = (ViewHolder) convertView.getTag();
			}
			final CommonDataInfo info = list.get(position);
			String NickName = info.getString("nickName");
			final String commentID = info.getString("commentID");
			String ParentID = info.getString("parentID");
			String Avator = info.getString("avatar");
			String Content = info.getString("content");
			String CreateTime = info.getString("createTime");
			if (TextUtils.isEmpty(Avator)) {
				adapterholder.Avator
						.setImageResource(R.drawable.title_user_icon);
			} else {
				fb.display(adapterholder.Avator, Avator,
						UserDataManager.loadFailBitmap,
						UserDataManager.loadFailBitmap);
			}
			if (TextUtils.isEmpty(Content)) {
				adapterholder.Content.setVisibility(View.GONE);
			} else {
				adapterholder.Content.setVisibility(View.VISIBLE);
			}
			adapterholder.Content.setText(Content);
			// Shows the nick name, a reply label and then the parentID value as it is.
			adapterholder.NickName.setText(NickName + " 回复  " + ParentID);
			long time = System.currentTimeMillis();
			try {
				// createTime is taken as seconds and turned into milliseconds, for example "1500"
				// becomes 1500000. If parsing fails, as with null or non-numeric text, the current
				// time is kept.
				time = Long.valueOf(CreateTime) * 1000;
			} catch (Exception e) {
			}
			String wav = info.getString("wav");
			if (!TextUtils.isEmpty(wav) && wav.equals(play_voice_path)) {
				albumManager.initView(adapterholder.content_view, info, true);
			} else {
				albumManager.initView(adapterholder.content_view, info, false);
			}
			adapterholder.CreateTime.setText(dateFormat.format(time));
			adapterholder.discussions_view.setBackgroundDrawable(null);
			// Replying to an item keeps the thread's MainID but sends that item's commentID as
			// ParentID.
			adapterholder.reply_view.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("add_type", 1);
					intent.putExtra("MainID", MainID);
					intent.putExtra("CourseID", CourseID);
					intent.putExtra("ParentID", commentID);
					intent.setClass(MyDiscussionsDetailActivity.this,
							AddEditActivity.class);
					intent.putExtra("IsCreateUser", IsCreateUser);
					startActivity(intent);
					refresh_flag = true;
					ZwyCommon.showToast("回复");
				}
			});
			return convertView;
		}
	}

	/**
	 * One shape serves the header and the list items; discussions_view is set only for list items.
	 */
	public final class ViewHolder {
		public TextView Content, NickName, CreateTime;
		public ImageView Avator;
		public View discussions_view, reply_view;
		public LinearLayout content_view;
	}
}
