/*
 * Shows the discussion comments of the course selected in CourseDetailActivity as a list page
 * hosted by a parent Activity, and plays voice clips attached to those comments. The host must
 * call attach, then onCreate, before onResume: attach supplies the Activity and root view,
 * onCreate builds the views and the Adapter, and the Adapter's constructor starts mAyscTask, which
 * onDestroy quits. onResume starts a background fetch whose reply is applied on the UI thread into
 * dataList, the list the Adapter reads. Clip taps reach playVoice through AlbumManager;
 * play_voice_path names the clip in play, and mHandler redraws rows to mark it.
 */
package com.galnelix.education.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galnelix.base.ZwyAsynTaskThread;
import com.galnelix.base.ZwyCommon;
import com.galnelix.education.data.CommonDataInfo;
import com.galnelix.education.data.NetDataManager;
import com.galnelix.education.data.UserDataManager;
import com.galnelix.education.decorate.AlbumManager;
import com.galnelix.education.decorate.FinalBitmapManager;
import com.galnelix.education.decorate.ModelBase;
import com.galnelix.education.decorate.ZwyMediaPlayer;
import com.galnelix.education.phone.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class CourseDetaiItemDissActivity implements ModelBase, View.OnClickListener, AlbumManager.VoicePlayListener {
	Activity mParent;
	View mContentView;
	ListView list;
	Adapter adapter;
	Button add_discuss;
	View contentView;
	TextView notification_text;
	ZwyAsynTaskThread mAyscTask;
	UserDataManager userDataManager;
	View refresh_view;
	ImageView refresh_image;
	View loading_view;
	/**
	 * Rows read by the Adapter; changed only on the UI thread, in onResume and in the fetch reply.
	 */
	ArrayList<CommonDataInfo> dataList = new ArrayList<CommonDataInfo>();
	/**
	 * Course the latest load was started for; a fetch reply for any other course is discarded and
	 * refetched.
	 */
	String oldId = null;
	boolean isLoad=false;
	/**
	 * Starts true so the first onResume loads; set again before opening AddEditActivity so the
	 * list reloads on return.
	 */
	boolean isNeedReLoad = true;
	boolean isLoading = false;
	ZwyMediaPlayer mStreamPlay = new ZwyMediaPlayer();
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id==R.id.refresh_image) {
			// The refresh image is visible only when the list is empty. If a fetch is already
			// running, initData returns at once and that fetch's reply hides the spinner.
			loading_view.setVisibility(View.VISIBLE);
			refresh_view.setVisibility(View.GONE);
			initData();
		}else if(id==R.id.add_discuss){
			// Logged-out users are sent to LoginActivity with a toast instead of reaching the
			// editor.
			if(!UserDataManager.getInstance().isLogin()){
				Intent intent = new Intent();
				intent.setClass(mParent, LoginActivity.class);
				mParent.startActivity(intent);
				ZwyCommon.showToast("请登录");
			}else{
				isNeedReLoad = true;
				Intent intent = new Intent();
				// add_type 0 with no MainID or ParentID, unlike the reply handler, which sends 1
				// and both ids.
				intent.putExtra("add_type", 0);
				intent.putExtra("CourseID", CourseDetailActivity.CourseId);
				intent.putExtra("IsCreateUser", "1");
				intent.setClass(mParent, AddEditActivity.class);
				mParent.startActivity(intent);
			}
		}
	}
	

	@Override
	public void onResume() {
		// Reloads on first resume, on a course change, or after the editor was opened. Example:
		// oldId "A" with CourseId now "B" clears the rows and fetches "B".
		if(!isLoad || oldId==null || !oldId.equals(CourseDetailActivity.CourseId)||isNeedReLoad){
			// Clearing first keeps the previous course's rows off screen while the new fetch runs.
			dataList.clear();
			adapter.notifyDataSetChanged();
			oldId = CourseDetailActivity.CourseId;
			initData();
			// Set when the fetch starts, not when it succeeds, so a failed load is retried only by
			// the refresh tap or by isNeedReLoad.
			isLoad = true;
			isNeedReLoad = false;
		}
	}
	private void initView() {
		loading_view = mContentView.findViewById(R.id.loading_view);
		refresh_view = mContentView.findViewById(R.id.refresh_view);
		refresh_image = (ImageView) mContentView.findViewById(R.id.refresh_image);
		refresh_image.setOnClickListener(this);
		notification_text = (TextView) mContentView.findViewById(R.id.notification_text);
		contentView = mContentView.findViewById(R.id.content_view);
		contentView.setVisibility(View.GONE);
		adapter = new Adapter();
		list = (ListView) mContentView.findViewById(R.id.list);
		list.setAdapter(adapter);
		add_discuss = (Button) mContentView.findViewById(R.id.add_discuss);
		add_discuss.setOnClickListener(this);
	}
	private void initData() {
		// Only one fetch may run at a time. The flag is cleared on the UI thread once the response
		// is handled, so taps on refresh during a load are dropped. A reply for a course other than
		// the one now shown is dropped, and the shown course is fetched instead.
		if(!isLoading){
			isLoading =true;
			final String courseId = CourseDetailActivity.CourseId;
			new Thread(){
				public void run() {
					// Runs on the worker thread; the user id is turned into a string by appending
					// "".
					final String res = NetDataManager.getCourseSectionDiss(userDataManager.getUserId()+"", null, null, courseId, null, null,null,null,null,null, null);
					mParent.runOnUiThread(new Runnable() {
						public void run() {
							if(!TextUtils.equals(courseId, oldId)){
								isLoading = false;
								initData();
								return;
							}
							loading_view.setVisibility(View.GONE);
							isLoading = false;
							// On an empty reply dataList is left as it was, which is empty after a
							// course change because onResume cleared it.
							if(TextUtils.isEmpty(res)){
								ZwyCommon.showToast("数据获取失败，请稍后重试");
							}else{
								dataList.clear();
								CommonDataInfo resultInfo = new CommonDataInfo(res);
								JSONArray jsonArray = resultInfo.getJSONArray("commentList");
								if(jsonArray!=null){
									List<CommonDataInfo> resultList = CommonDataInfo.doHttpStaff(jsonArray);
									dataList.addAll(resultList);
								}else{
									String resultMsg = resultInfo.getString("resultMsg");
									String resultCode = resultInfo.getString("resultCode");
									// A local message mapped from resultCode wins over the
									// server's resultMsg; if neither exists no toast is shown.
									String msg =  NetDataManager.msgMap.get(resultCode);
									if(TextUtils.isEmpty(msg)){
										if(!TextUtils.isEmpty(resultMsg)){
											ZwyCommon.showToast(resultMsg);
										}
									}else{
										ZwyCommon.showToast(msg);
									}
								}
							}
							// Runs on every outcome, so a failed or empty load leaves the refresh
							// view showing for a retry.
							refreshView();
						}
					});
				};
			}.start();
		}
		
	}
	private void refreshView() {
		
		// With no rows the list area is hidden and the tap-to-retry view shown; otherwise the list
		// is redrawn.
		if(dataList.size()==0){
			refresh_view.setVisibility(View.VISIBLE);
			contentView.setVisibility(View.GONE);
		}else{
			refresh_view.setVisibility(View.GONE);
			contentView.setVisibility(View.VISIBLE);
			refreshData();
		}
	}
	private void refreshData() {
		adapter.notifyDataSetChanged();
	}

	@Override
	public void attach(Activity aParent, View aContentView) {
		mParent = aParent;
		mContentView = aContentView;
		userDataManager = UserDataManager.getInstance();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		initView();
	}

	@Override
	public void onStop() {
		// Clearing the path first makes the redraw show no row as playing, and message 1 closes
		// the player.
		play_voice_path = null;
		mHandler.sendEmptyMessage(1);
	}

	@Override
	public void onDestroy() {
		// mAyscTask exists only once onCreate has built the Adapter.
		mAyscTask.quit();
	}

	
	class Adapter extends BaseAdapter{
		SimpleDateFormat dateFormat;
		AlbumManager albumManager;
		public Adapter(){
			dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// Passing this page as listener routes clip taps from AlbumManager to onCLick.
			albumManager = new AlbumManager(mParent, FinalBitmapManager.getFinalBitmap(), CourseDetaiItemDissActivity.this);
			mAyscTask = new ZwyAsynTaskThread(this.toString());	
			mAyscTask.start();
		}

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int arg0) {
			return dataList.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(final int index, View view, ViewGroup arg2) {
			// The Holder is stored in the row's tag so recycled rows skip findViewById.
			Holder holder;
			if(view==null){
				holder = new Holder();
				view = View.inflate(mParent, R.layout.course_content_note_item, null);
				holder.ContentText = (TextView) view.findViewById(R.id.Content);
				holder.NickNameText = (TextView) view.findViewById(R.id.NickName);
				holder.CreateTimeText = (TextView)view.findViewById(R.id.CreateTime);
				holder.replyText = (TextView) view.findViewById(R.id.reply_text);
				holder.content_view = (LinearLayout) view.findViewById(R.id.content_view);
				view.setTag(holder);
			}else{
				holder = (Holder) view.getTag();
			}
			final CommonDataInfo info = dataList.get(index);
			
			String Content =  info.getString("content");
			String NickName =info.getString("nickName");
			String parentID = info.getString("parentID");
			final String commentID = info.getString("commentID");
			final String mainID = info.getString("mainID");
			String createUserID = info.getString("createUserID");
			int CreateTime= info.getInt("createTime");
			// Converting to Long before multiplying keeps a large value from overflowing int:
			// 2,000,000,000 s gives 2,000,000,000,000 ms. The current time is kept only if the
			// conversion throws.
			long time = System.currentTimeMillis();
			try{
				// createTime is in seconds
				time = Long.valueOf(CreateTime)*1000;
			}catch (Exception e) {
			}
			String pic_url =  info.getString("pic");
			String wav_url =  info.getString("wav");
			// The row whose clip path matches play_voice_path is drawn in the playing state, and
			// all others in the idle state.
			if(!TextUtils.isEmpty(wav_url)&&wav_url.equals(play_voice_path)){
				albumManager.initView(holder.content_view, info,true);
			}else{
				albumManager.initView(holder.content_view, info,false);
			}
			holder.CreateTimeText.setText(dateFormat.format(time));
			if(TextUtils.isEmpty(Content)){
				holder.ContentText.setVisibility(View.GONE);
			}else{
				holder.ContentText.setVisibility(View.VISIBLE);
			}
			holder.ContentText.setText(Content);
			// A reply shows the nickname, " 回复 " and parentID; a top-level comment shows the
			// nickname followed by "说".
			if(TextUtils.isEmpty(parentID)){
				holder.NickNameText.setText(NickName + "说");
			}else{
				holder.NickNameText.setText(NickName +" 回复 "+ parentID);
			}
			holder.replyText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if(!UserDataManager.getInstance().isLogin()){
						Intent intent = new Intent();
						intent.setClass(mParent, LoginActivity.class);
						mParent.startActivity(intent);
						ZwyCommon.showToast("请登录");
					}else{
						isNeedReLoad = true;
						Intent intent = new Intent();
						intent.putExtra("add_type", 1);
						intent.putExtra("CourseID", CourseDetailActivity.CourseId);
						// MainID is the thread root. Replying to comment 7 with no mainID sends
						// MainID 7 and ParentID 7; replying to comment 9 with mainID 7 sends
						// MainID 7 and ParentID 9.
						if(TextUtils.isEmpty(mainID)){
							intent.putExtra("MainID", commentID);
						}else{
							intent.putExtra("MainID", mainID);	
						}
						intent.putExtra("ParentID", commentID);
						intent.setClass(mParent, AddEditActivity.class);
						mParent.startActivity(intent);
					}
				}
			});
			return view;
		}
		class Holder{
			TextView ContentText;
			TextView NickNameText;
			TextView CreateTimeText;
			TextView replyText;
			LinearLayout content_view;
		}
	}

	/**
	 * Bound to the looper of the thread that builds this object. Every message redraws the list;
	 * only what 1 also closes the player.
	 */
	Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			adapter.notifyDataSetChanged();
			// what == 1: stop the current playback
			if(msg.what==1){
				ZwyMediaPlayer.ensuareClose(mStreamPlay);
			}
		};
	};
	@Override
	public void onCLick(final String path) {
		playVoice(path);
	}
	/**
	 * Read on mAyscTask's thread and in player callbacks, and written on the UI thread, so each
	 * read sees the latest value.
	 */
	volatile String play_voice_path;
	private void playVoice(final String voice_path) {
		// Tapping the clip that is already playing stops it instead of restarting it.
		if(play_voice_path!=null && play_voice_path.equals(voice_path)){
			play_voice_path = null;
			mHandler.sendEmptyMessage(1);
		}else{
			// Player setup runs on mAyscTask's thread. The previous player is closed before a new
			// one replaces it.
			// The path is recorded before preparing, so the redraw sent when preparation
			// finishes marks the right row.
			play_voice_path = voice_path;
			mAyscTask.execRunnable(new Runnable() {
				
				@Override
				public void run() {
					// stopped, or another clip tapped, before this ran
					if (!voice_path.equals(play_voice_path)) {
						return;
					}
					// mStreamPlay is only replaced on this thread, so two setups cannot overlap.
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
					mStreamPlay.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						public void onPrepared(MediaPlayer mp) {
							// Starts only if the clip is still the one wanted and state is not 2;
							// otherwise the player is released without playing.
							if (mStreamPlay != null && mStreamPlay.state != 2 && voice_path.equals(play_voice_path)) {
								mHandler.sendEmptyMessage(0);
								mStreamPlay.start();
							} else {
								mStreamPlay.release();
							}
						}
					});
					mStreamPlay.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						public void onCompletion(MediaPlayer mp) {
							// Clears the path so the following redraw shows no row as playing,
							// then message 1 closes the player.
							play_voice_path = null;
							mStreamPlay.release();
							mHandler.post(new Runnable() {
								public void run() {
									mHandler.sendEmptyMessage(1);
								}
							});
						}
					});
				}
			});
		}
	}
}
