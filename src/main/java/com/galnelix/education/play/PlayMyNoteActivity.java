/*
 * Loads the signed-in user's notes for the course section held in PlayNoteActivity's static IDs,
 * shows them in a list, and plays a note's voice clip when it is tapped. The host must call attach
 * before onCreate, because initView reads mContentView and the Adapter uses mParent; onCreate must
 * also run before onDestroy, because the Adapter constructor creates mAyscTask. The network fetch
 * runs on a plain thread, and its result is parsed back on the UI thread into dataList, which the
 * Adapter renders. Playback state is shared through play_voice_path across the UI thread, the
 * mAyscTask worker and the MediaPlayer callbacks. The Adapter draws as playing the row whose wav
 * equals that path, and mHandler redraws the list after each change.
 */
package com.galnelix.education.play;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

public class PlayMyNoteActivity implements ModelBase, View.OnClickListener,
		AlbumManager.VoicePlayListener {

	Activity mParent;
	View mContentView;

	View loading_view;
	View refresh_view;
	ImageView refresh_image;
	TextView notification_text;
	View contentView;

	Adapter adapter;
	UserDataManager userDataManager;
	/**
	 * Changed only on the UI thread, in onResume and in the runnable posted by initData, so
	 * getView never sees it change mid-layout.
	 */
	ArrayList<CommonDataInfo> dataList = new ArrayList<CommonDataInfo>();
	ListView list;
	String oldId = null;
	/**
	 * Static, so one flag is shared by every instance; when true, the next onResume drops the
	 * shown rows and fetches again.
	 */
	public static boolean needreload = false;
	/**
	 * Marks that the first load has started, so onResume fetches only once unless needreload is
	 * set.
	 */
	boolean isLoad = false;
	/**
	 * Set before the fetch thread starts and cleared on the UI thread when its result arrives, so
	 * a second initData call in between is dropped.
	 */
	boolean isLoading = false;

	/**
	 * Path of the clip playing or being prepared, null when none; volatile because it is written
	 * and read on the UI thread, the worker and the player callbacks.
	 */
	volatile String play_voice_path;

	ZwyMediaPlayer mStreamPlay = new ZwyMediaPlayer();
	/**
	 * Bound to the thread that constructs this object. Message 0 only redraws the rows; message 1
	 * also closes the current player through ensuareClose.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			adapter.notifyDataSetChanged();
			if (msg.what == 1) {
				ZwyMediaPlayer.ensuareClose(mStreamPlay);
			}
		};
	};

	@Override
	public void onClick(View v) {
		// The refresh image is visible only when the list is empty; tapping it swaps it for the
		// spinner and retries the fetch.
		if (v.getId() == R.id.refresh_image) {
			loading_view.setVisibility(View.VISIBLE);
			refresh_view.setVisibility(View.GONE);
			initData();
		}
	}

	@Override
	public void onResume() {

		// Clearing and redrawing first keeps stale rows from showing while the new fetch runs.
		if (needreload || isLoad == false) {
			dataList.clear();
			adapter.notifyDataSetChanged();
			isLoad = true;
			needreload = false;
			initData();
		}

	}

	private void initView() {
		loading_view = mContentView.findViewById(R.id.loading_view);
		refresh_view = mContentView.findViewById(R.id.refresh_view);
		refresh_image = (ImageView) mContentView
				.findViewById(R.id.refresh_image);
		refresh_image.setOnClickListener(this);

		notification_text = (TextView) mContentView
				.findViewById(R.id.notification_text);

		contentView = mContentView.findViewById(R.id.content_view);
		contentView.setVisibility(View.GONE);

		adapter = new Adapter();
		list = (ListView) mContentView.findViewById(R.id.list);
		list.setAdapter(adapter);

	}

	private void initData() {
		if (isLoading == false) {
			isLoading = true;
			new Thread() {
				public void run() {
					// Blocking network call, so it runs off the UI thread; the IDs come from
					// PlayNoteActivity's static fields.
					final String res = NetDataManager.getCourseSectionNote(
							userDataManager.getUserId() + "",
							PlayNoteActivity.courseID,
							PlayNoteActivity.sectionID, "1", null, null, null,
							null, null);
					// Views and dataList are touched only on the UI thread.
					mParent.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							loading_view.setVisibility(View.GONE);
							isLoading = false;
							// On an empty response dataList is not cleared, so any rows from the
							// last load stay on screen.
							if (TextUtils.isEmpty(res)) {
								ZwyCommon.showToast("数据获取失败，请稍后重试");
							} else {
								dataList.clear();
								CommonDataInfo resultInfo = new CommonDataInfo(
										res);
								JSONArray jsonArray = resultInfo
										.getJSONArray("noteList");
								// Without noteList the list stays empty after the clear above. The
								// toast prefers the text from msgMap for resultCode, falls back to
								// resultMsg, and shows nothing if both are empty; a code found in
								// msgMap wins even when resultMsg is set.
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

							// Runs on every path, so the spinner is always replaced by either the
							// list or the refresh image.
							refreshView();
							refreshData();
						}
					});
				}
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
		IntentFilter filter = new IntentFilter();
		filter.addAction("add_sucess_action");
		// Paired with the unregisterReceiver call in onDestroy.
		mParent.registerReceiver(receiver, filter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		initView();
	}

	@Override
	public void onStop() {
		// Clearing the path first makes the redraw from message 1 show no row as playing, and
		// makes a queued worker task or a pending onPrepared drop its clip.
		play_voice_path = null;

		mHandler.sendEmptyMessage(1);
	}

	@Override
	public void onDestroy() {
		mParent.unregisterReceiver(receiver);
		// mAyscTask exists only once the Adapter has been built in onCreate.
		mAyscTask.quit();
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("add_sucess_action".equals(action)) {
				// An intent with no add_type counts as 2, so it reloads as well.
				int add_type = intent.getIntExtra("add_type", 2);
				if (add_type == 2) {
					initData();
				}
			}
		}
	};
	ZwyAsynTaskThread mAyscTask;

	@Override
	public void onCLick(String path) {
		playVoice(path);

	}

	private void playVoice(final String voice_path) {

		// Tapping the clip that is already playing stops it instead of restarting it.
		if (play_voice_path != null && play_voice_path.equals(voice_path)) {
			play_voice_path = null;
			mHandler.sendEmptyMessage(1);
		} else {
			// Set here, so a second tap or a stop before the worker runs finds it.
			play_voice_path = voice_path;

			mAyscTask.execRunnable(new Runnable() {

				@Override
				public void run() {
					// stopped, or another clip tapped, before this ran
					if (!voice_path.equals(play_voice_path)) {
						return;
					}

					// The close and the replacement run on the single mAyscTask thread, so two
					// taps never build players at the same time.
					ZwyMediaPlayer.ensuareClose(mStreamPlay);
					mStreamPlay = new ZwyMediaPlayer();
					try {
						mStreamPlay.setDataSource(voice_path);
						// Returns before preparing ends; onPrepared starts playback.
						mStreamPlay.prepareAsync();
					} catch (Exception e) {
						e.printStackTrace();
						// Nothing plays: the row is redrawn as not playing.
						play_voice_path = null;
						mHandler.sendEmptyMessage(0);
						ZwyCommon.showToast("播放失败");
					}
					mStreamPlay
							.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
								public void onPrepared(MediaPlayer mp) {
									// A player that another clip replaced, or whose clip was
									// stopped (state 2 or path cleared), before preparing
									// finished is let go.
									if (mp != mStreamPlay
											|| mStreamPlay.state == 2
											|| !voice_path.equals(play_voice_path)) {
										mp.release();
									} else {
										// Redraws first, so the row shows as playing as the clip
										// starts.
										mHandler.sendEmptyMessage(0);
										mStreamPlay.start();
									}
								}
							});
					mStreamPlay
							.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mp) {
									// Clears the path first so the redraw from message 1 shows no
									// row as playing, unless another clip was tapped meanwhile.
									if (voice_path.equals(play_voice_path)) {
										play_voice_path = null;
									}
									mp.release();
									mHandler.post(new Runnable() {
										@Override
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

	class Adapter extends BaseAdapter {
		/**
		 * Not thread-safe, but it is used only from getView on the UI thread.
		 */
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		AlbumManager albumManager;

		public Adapter() {
			albumManager = new AlbumManager(mParent,
					FinalBitmapManager.getFinalBitmap(), PlayMyNoteActivity.this);
			// Started here so the worker exists before any row can be tapped; onDestroy quits it.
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
			// The position is used as the ID, so IDs are not stable across reloads.
			return position;
		}

		@Override
		public View getView(int index, View view, ViewGroup parent) {
			Holder holder;
			if (view == null) {
				holder = new Holder();
				view = View.inflate(mParent,
						R.layout.course_content_note_item, null);
				holder.ContentText = (TextView) view.findViewById(R.id.Content);
				holder.NickNameText = (TextView) view
						.findViewById(R.id.NickName);
				holder.CreateTimeText = (TextView) view
						.findViewById(R.id.CreateTime);
				holder.replyText = (TextView) view
						.findViewById(R.id.reply_text);
				holder.content_view = (LinearLayout) view
						.findViewById(R.id.content_view);

				view.setTag(holder);
			} else {
				holder = (Holder) view.getTag();
			}
			holder.replyText.setVisibility(View.GONE);
			CommonDataInfo info = dataList.get(index);
			String Content = info.getString("content");
			String NickName = info.getString("nickName");
			// The time starts as now; createTime is widened to long before multiplying by 1000, so
			// 1,500,000,000 seconds becomes 1,500,000,000,000 ms without int overflow.
			int CreateTime = info.getInt("createTime");

			if (TextUtils.isEmpty(Content)) {
				holder.ContentText.setVisibility(View.GONE);
			} else {
				holder.ContentText.setVisibility(View.VISIBLE);
			}
			holder.ContentText.setText(Content);

			long time = System.currentTimeMillis();
			try {
				time = Long.valueOf(CreateTime) * 1000;
			} catch (Exception e) {
			}

			String wav = info.getString("wav");

			// An empty wav never matches, so rows without audio are never drawn as playing.
			if (TextUtils.isEmpty(wav) == false
					&& wav.equals(play_voice_path)) {
				albumManager.initView(holder.content_view, info, true);
			} else {
				albumManager.initView(holder.content_view, info, false);
			}

			holder.CreateTimeText.setText(dateFormat.format(time));
			holder.NickNameText.setText(NickName);

			return view;
		}

		class Holder {
			TextView CreateTimeText;
			TextView NickNameText;
			TextView ContentText;
			TextView replyText;
			LinearLayout content_view;
		}
	}

}
