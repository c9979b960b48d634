/*
 * Shows the notes posted for the course currently selected in CourseDetailActivity, one row each,
 * and plays a row's voice clip when it is tapped. It must be attached first, then created, then
 * resumed: attach stores the parent and root view, onCreate looks up the views and builds the
 * adapter, and onResume starts a fetch. Notes are fetched on a plain thread, and the result is
 * merged into dataList on the UI thread. Playback setup runs on mAyscTask. play_voice_path names
 * the clip that is playing, and mHandler redraws the rows whenever it changes.
 */
package com.galnelix.education.activity;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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

/**
 * A page module driven through ModelBase rather than an Android Activity. dataList is touched only
 * on the UI thread.
 */
public class CourseDetaiItemNoteActivity implements ModelBase, View.OnClickListener, AlbumManager.VoicePlayListener {

		UserDataManager userDataManager;
		Activity mParent;
		Adapter adapter;
		View mContentView;
		ListView list;
		ArrayList<CommonDataInfo> dataList = new ArrayList<CommonDataInfo>();
		/**
		 * The course whose notes dataList holds. It is compared with the current course to detect
		 * a switch.
		 */
		String oldId = null;
		boolean isLoad = false;
		boolean isLoading = false;
		ImageView refresh_image;
		View loading_view;
		View refresh_view;
		View contentView;
		TextView notification_text;
		
		ZwyAsynTaskThread mAyscTask;
		
		
		@Override
		public void onClick(View arg0) {
			int resId = arg0.getId();
			if(resId == R.id.refresh_image) {
				loading_view.setVisibility(View.VISIBLE);
				refresh_view.setVisibility(View.GONE);
				initData();
			}
		}
		
		
		@Override
		public void onResume() {
			// Reloads on the first resume or when the course has changed. The list is cleared
			// first because initData appends to it rather than replacing it.
			if(!isLoad || oldId == null || !oldId.equals(CourseDetailActivity.CourseId)) {
				dataList.clear();
				oldId = CourseDetailActivity.CourseId;
				initData();
				isLoad = true;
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
		}
		
		
		private void initData() {
			// While a fetch is in flight, further calls do nothing. The flag is reset on the UI
			// thread once the result is handled. A reply for a course other than the one now shown
			// is dropped, and the shown course is fetched instead.
			if(!isLoading) {
				isLoading = true;
				final String courseId = CourseDetailActivity.CourseId;
				new Thread() {
					public void run() {
						// The user id is turned into a string by concatenation. Only the user and
						// course are sent; all other filters are null.
						final String res = NetDataManager.getCourseSectionNote(""+userDataManager.getUserId(), 
								courseId, null, null, null, null, null, null, null);
						mParent.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								if(!TextUtils.equals(courseId, oldId)) {
									isLoading = false;
									initData();
									return;
								}
								loading_view.setVisibility(View.GONE);
								isLoading = false;
								// An empty reply is treated as a network failure. The list keeps
								// whatever it had, and the refresh view may appear.
								if(TextUtils.isEmpty(res)) {
									ZwyCommon.showToast("数据获取失败，请检查网络后重试");
								} else {
									CommonDataInfo resultInfo = new CommonDataInfo(res);
									JSONArray	jsonArray = resultInfo.getJSONArray("noteList");
									if(jsonArray != null) {
										List<CommonDataInfo> resultList = CommonDataInfo.doHttpStaff(jsonArray);
										dataList.addAll(resultList);
									} else {
										// With no noteList, the message for resultCode from msgMap
										// wins. Otherwise the server's resultMsg is shown, and if
										// both are empty nothing is shown.
										String resultMsg = resultInfo.getString("resultMsg");
										String resultCode = resultInfo.getString("resultCode");
										String msg = NetDataManager.msgMap.get(resultCode);
										if(TextUtils.isEmpty(msg)) {
											if(!TextUtils.isEmpty(resultMsg)) {
												ZwyCommon.showToast(resultMsg);
											} 
										} else {
											ZwyCommon.showToast(msg);
										}
									}
								} 
								// Runs on success and on failure alike, so an empty result always
								// ends on the refresh view with its retry button.
								refreshView();
								refreshData();
							}
						});
					}
				}.start();
			}
		}
		
		/**
		 * The refresh view and the list are mutually exclusive, chosen only by whether dataList is
		 * empty.
		 */
		private void refreshView() {
			if(dataList.size() == 0) {
				refresh_view.setVisibility(View.VISIBLE);
				contentView.setVisibility(View.GONE);
			} else {
				refresh_view.setVisibility(View.GONE);
				contentView.setVisibility(View.VISIBLE);
			}
		}
		
		private void refreshData() {
			adapter.notifyDataSetChanged();
		}
		
		class Adapter extends BaseAdapter {
			
			SimpleDateFormat dateFormat;
			AlbumManager albumManager;
			/**
			 * Each adapter creates and starts its own task thread for playback setup. onDestroy
			 * stops it, so playVoice needs initView to have run first.
			 */
			public Adapter() {
				dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				albumManager = new AlbumManager(mParent, FinalBitmapManager.getFinalBitmap(),
						CourseDetaiItemNoteActivity.this);
				mAyscTask = new ZwyAsynTaskThread(this.toString());
				mAyscTask.start();
			}
			
			@Override
			public int getCount() {
				return dataList.size();
			}

			@Override
			public Object getItem(int position) {
				return dataList.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int arg0, View arg1, ViewGroup arg2) {
				Holder holder;
				if(arg1 == null) {
						holder = new Holder();
						arg1 = View.inflate(mParent, R.layout.course_content_note_item, null);
						holder.ContentText = (TextView) arg1.findViewById(R.id.Content);
						holder.NickNameText = (TextView) arg1.findViewById(R.id.NickName);
						holder.CreateTimeText = (TextView) arg1.findViewById(R.id.CreateTime);
						holder.content_view = (LinearLayout) arg1.findViewById(R.id.content_view);
						holder.reply_text = arg1.findViewById(R.id.reply_text);
						arg1.setTag(holder);
				} else {
					holder = (Holder) arg1.getTag();
				}
				// The reply label is hidden on every row, recycled or new.
				holder.reply_text.setVisibility(View.GONE);
				CommonDataInfo info = dataList.get(arg0);
				String Content = info.getString("content");
				String NickName = info.getString("nickName");
				int CreateTime = info.getInt("createTime");
				String wav = info.getString("wav");
				// The album view is drawn in its playing state only for the row whose wav equals
				// the selected clip path. A row with no wav is never drawn as playing.
				if(!TextUtils.isEmpty(wav) && wav.equals(play_voice_path)) {
					albumManager.initView(holder.content_view, info, true);
				} else {
					albumManager.initView(holder.content_view, info, false);
				}
				if(TextUtils.isEmpty(Content)) {
					holder.ContentText.setVisibility(View.GONE);
				} else {
					holder.ContentText.setVisibility(View.VISIBLE);
				}
				holder.ContentText.setText(Content);
				// createTime is in seconds and is widened to long before scaling, so it cannot
				// overflow. For example, 90 becomes 90000 ms, which is 00:01:30 past the epoch in
				// the default time zone.
				long time = System.currentTimeMillis();
				try {
					time = Long.valueOf(CreateTime) * 1000;
				} catch (Exception e) {
				}
				holder.CreateTimeText.setText(dateFormat.format(Long.valueOf(time) ));
				holder.NickNameText.setText(NickName);
				return arg1;
			}
			
			class Holder {
				TextView ContentText;
				TextView NickNameText;
				TextView CreateTimeText;
				LinearLayout content_view;
				View reply_text;
			}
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
			// Clears the selection before the close-and-redraw message, so no row stays drawn as
			// playing after the page stops.
			play_voice_path = null;
			mHandler.sendEmptyMessage(1);
		}

		@Override
		public void onDestroy() {
			mAyscTask.quit();
		}
		
		/**
		 * Written on the UI thread and read on the task thread, hence volatile. A null value means
		 * no clip is selected.
		 */
		volatile String play_voice_path;
		ZwyMediaPlayer mStreamPlay = new ZwyMediaPlayer();

		@Override
		public void onCLick(final String path) {
			playVoice(path);
		}
		
		/**
		 * Tapping the selected clip again deselects it, and message 1 closes the player. Any other
		 * path becomes the selection, and the player is rebuilt off the UI thread.
		 */
		private void playVoice(final String voice_path) {
			if(play_voice_path != null && play_voice_path.equals(voice_path)) {
				play_voice_path = null;
				mHandler.sendEmptyMessage(1);
			} else {
				play_voice_path = voice_path;
				mAyscTask.execRunnable(new Runnable() {
					
					@Override
					public void run() {
						// stopped, or another clip tapped, before this ran
						if (!voice_path.equals(play_voice_path)) {
							return;
						}
						// Closes the previous clip's player before a new one replaces it, so only
						// one player is kept.
						ZwyMediaPlayer.ensuareClose(mStreamPlay);
						mStreamPlay = new ZwyMediaPlayer();
						try {
							mStreamPlay.setDataSource(voice_path);
							mStreamPlay.prepareAsync();
						} catch (Exception ex) {
							ex.printStackTrace();
							play_voice_path = null;
							// Nothing plays: the row is redrawn as not playing.
							mHandler.sendEmptyMessage(0);
							ZwyCommon.showToast("播放失败");
						}

						mStreamPlay.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

							@Override
							public void onPrepared(MediaPlayer mp) {
								// Starts only if this clip is still the selection when preparation
								// finishes. A clip deselected or replaced meanwhile is released
								// unheard.
								if (mStreamPlay != null
										&& mStreamPlay.state != 2 && voice_path.equals(play_voice_path)) {
									mHandler.sendEmptyMessage(0);
									mStreamPlay.start();
								} else {
									mStreamPlay.release();
								}
							}
						});

						mStreamPlay
								.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
									@Override
									public void onCompletion(MediaPlayer mp) {
										// Frees the player at once, then clears the selection on
										// the handler's thread, where the other writes to it
										// happen, and closes and redraws.
										mStreamPlay.release();
										mHandler.post(new Runnable() {
											
											@Override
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
		 * Message 1 closes the current player and then redraws. Any other message, such as 0, only
		 * redraws the rows.
		 */
		Handler mHandler = new Handler() {
			
			public void handleMessage(Message msg) {
				if(msg.what == 1) {
					ZwyMediaPlayer.ensuareClose(mStreamPlay);
				}
				adapter.notifyDataSetChanged();
			}
		};
	}
