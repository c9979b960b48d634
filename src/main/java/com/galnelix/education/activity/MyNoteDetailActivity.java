/*
 * Shows the notes of one course, taken from the static dataInfo and loaded locally through
 * NoteDataManager, as a list grouped under note-title headers. A delete mode lets the user check
 * notes one by one or a whole title at once; the checked ids are sent to the server on a
 * background thread and then removed from the local list. Voice clips in rows play through
 * ZwyMediaPlayer on the worker thread that DetailAdapter starts. play_voice_path is the state
 * shared between playback and row drawing, and mHandler applies player stops and redraws on the
 * main thread. initView must create the views and the adapter before refreshRightView or any
 * playback runs.
 */
package com.galnelix.education.activity;

import android.content.DialogInterface;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;
import com.galnelix.base.ZwyAsynTaskThread;
import com.galnelix.base.ZwyCommon;
import com.galnelix.education.data.CommonDataInfo;
import com.galnelix.education.data.NetDataManager;
import com.galnelix.education.decorate.AlbumManager;
import com.galnelix.education.decorate.FinalBitmapManager;
import com.galnelix.education.decorate.NoteDataManager;
import com.galnelix.education.decorate.ProgressDialogManager;
import com.galnelix.education.decorate.ZwyMediaPlayer;
import com.galnelix.education.phone.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class MyNoteDetailActivity extends SuperActivity implements AlbumManager.VoicePlayListener {

	
	/**
	 * Must be set by the caller before this activity starts; refreshRightView reads its
	 * courseTitle and courseID entries.
	 */
	public static CommonDataInfo dataInfo;
	boolean isdeleting = false;
	/**
	 * noteID strings of the currently checked notes; the delete dialog, the row checkboxes and
	 * deleteInfo all work from this list.
	 */
	ArrayList<String> checkList = new ArrayList<String>();
	/**
	 * Created and started in the DetailAdapter constructor and quit in onDestroy; voice loading is
	 * queued on it so the main thread is not blocked.
	 */
	ZwyAsynTaskThread mAyscTask;
	/** UI **/
	TextView titleView,notification_text;
	/** 内容的View **/
	View contentView;
	View loading_view, refresh_view;
	ImageView refresh_image;
	ListView contentList;
	NoteDataManager noteDataManager;
	ProgressDialogManager progressDialogManager;
	/**
	 * Replaced on each refreshRightView; deletions remove entries from it, and the adapter then
	 * copies it again.
	 */
	ArrayList<CommonDataInfo> detailList = null;
	DetailAdapter detailAdapter;
	/**
	 * Guards getMore so a second request is refused while one is still running.
	 */
	boolean isLoading = false;
	Button deleteButton;
	/**
	 * One-shot request parameters: the delete dialog fills noteIDs and isdel, and getMore's thread
	 * clears all three once the call returns.
	 */
	String  noteIDs,isdel,searchKey;
	ZwyMediaPlayer mStreamPlay = new ZwyMediaPlayer();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		noteDataManager = NoteDataManager.getNoteDataManagerInstance();

		setContentView(R.layout.my_note_detail_view);
		// Depends on deleteButton, titleView and the other views being found already, or it fails
		// on a null view.
		refreshRightView();
	}
	
	/**
	 * 标题栏
	 */
	@Override
	public void initTitle() {
		((TextView) findViewById(R.id.title_text)).setText("我的笔记");
		findViewById(R.id.title_back_image).setOnClickListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		StatService.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		StatService.onPause(this);
		// Clearing the path before message 1 closes any playing clip and redraws the rows as not
		// playing when the screen leaves the foreground.
		play_voice_path = null;
		mHandler.sendEmptyMessage(1);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the worker thread started by the adapter; the thread needs no further work once
		// the activity is gone.
		mAyscTask.quit();
	}
	@Override
	public void initView() {
		loading_view = findViewById(R.id.loading_view);			
		refresh_view = findViewById(R.id.refresh_view);
		refresh_image = (ImageView)findViewById(R.id.refresh_image);
		refresh_image.setOnClickListener(this);
		notification_text = (TextView)findViewById(R.id.notification_text);
		contentView = findViewById(R.id.content_view);
		contentView.setVisibility(View.GONE);
		titleView = (TextView)findViewById(R.id.title);
		contentList = (ListView)findViewById(R.id.list_view_content);
		// Building the adapter also starts mAyscTask, so this line must run before any voice is
		// played.
		detailAdapter =new DetailAdapter();
		contentList.setAdapter(detailAdapter);
		deleteButton = (Button)findViewById(R.id.delete_button);
		deleteButton.setOnClickListener(this);
	}

	
	/**
	 * Resets delete mode and selection, then reloads the notes for the course; a null or empty
	 * result shows the refresh view instead of the list.
	 */
	private void refreshRightView() {
		checkList.clear();
		isdeleting = false;
		deleteButton.setVisibility(View.VISIBLE);
		String CourseTitle = dataInfo.getString("courseTitle");
		titleView.setText(CourseTitle);
		String CourseID = dataInfo.getString("courseID");
		if(detailList!=null){
			detailList.clear();
		}
		// Clearing the old list first matters if the manager returns the same list object, because
		// the adapter keeps its own copy.
		detailList = noteDataManager.getNoteDetails(CourseID);
		loading_view.setVisibility(View.GONE);
		hideEmptyView();
		if (detailList == null || detailList.size() <= 0) {
			showEmptyView();
		} else {
			detailAdapter.updateListView(detailList);
		}
	}
	
	DialogInterface.OnClickListener deltedOnclick=new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface arg0, int arg1) {
			// Joins the checked ids with a trailing '#', e.g. ["12","15"] becomes "12#15#", then
			// starts the delete request.
			StringBuffer ids=new StringBuffer();
			for (int i = 0; i < checkList.size(); i++) {
				String id = checkList.get(i);
				ids.append(id+"#");
			}
			noteIDs=ids.toString();
			isdel="del";
			getMore();
		}
	};
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.refresh_image) {
			if (!userDataManager.isLogin()) {
				showEmptyView();
				ZwyCommon.showToast("请先登录");
				loading_view.setVisibility(View.GONE);
				
				Intent infoIntent = new Intent();
				infoIntent.setClass(this, LoginActivity.class);
				startActivity(infoIntent);
			}else {

				refreshData();
			}
		} else if (id == R.id.delete_button) {
			// With notes checked, the button confirms a delete; with none checked it toggles
			// delete mode on or off, which shows or hides the row checkboxes.
			if (checkList.size() > 0) {
				showDeleteDialog();
			} else {
				// Toggling with an empty selection is how the user leaves delete mode after seeing
				// the cancel label.
				isdeleting = !isdeleting;
			}
			refreshDeleteButton();
			detailAdapter.notifyDataSetChanged();
		}else if (id ==R.id.title_back_image) {
			this.finish();
		}
	}
	
	private void showDeleteDialog() {
		ZwyCommon.showTwoBtnDialog(this, "提示", "确认删除所选消息？", deltedOnclick, null);
	}
	
	/**
	 * Sends the pending request on a new thread; the result is handled on the UI thread, where the
	 * list and views may be touched.
	 */
	private void getMore() {
		if (isLoading) {
			ZwyCommon.showToast("正在加载...");
		} else if (!userDataManager.isLogin()) {
			
			showEmptyView();
			loading_view.setVisibility(View.GONE);
			this.isLoading = false;
			
		}else{
			isLoading = true;
			new Thread(){
				
				public void run() {
					
					final String res = NetDataManager.getMyNote(userDataManager.getUserId()+"",searchKey, "",isdel,noteIDs);
					// The parameters are cleared on the worker thread right after use, so a later
					// call starts without stale ids.
					noteIDs=null;
					isdel=null;
					searchKey=null;
					runOnUiThread(new Runnable() {
						public void run() {
							loading_view.setVisibility(View.GONE);
							isLoading = false;
							if(progressDialogManager!=null){
								progressDialogManager.cancelWaiteDialog();
							}
							// Any non-empty response counts as success: each checked id is removed
							// locally, and if no notes remain the screen closes.
							if (!TextUtils.isEmpty(res)&&!TextUtils.isEmpty(res)) {
								for (int i = 0; i < checkList.size(); i++) {
									String id = checkList.get(i);
									deleteInfo(id);
								}
								if (detailList != null && detailList.size() > 0) {
									detailAdapter.updateListView(detailList);
								}else{
									MyNoteDetailActivity.this.finish();
								}
								checkList.clear();
							} else {
								ZwyCommon.showToast("操作失败，请稍后重试");
							}
							// Delete mode and the selection are reset after both success and
							// failure, and the button label is refreshed to match.
							isdeleting = false;
							checkList.clear();
							refreshDeleteButton();
						}
					});
				};
			}.start();
		}
	}
	
	/**
	 * Removes only the first note whose noteID equals id and returns; an empty id or a null list
	 * does nothing.
	 */
	public void deleteInfo(String id) {
		if(TextUtils.isEmpty(id)){
			return;
		}
		if(detailList==null){
			return;
		}
		for (int i = 0; i < detailList.size(); i++) {
			CommonDataInfo info =  detailList.get(i);
			 String noteID= info.getString("noteID");
			 if(id.equals(noteID)){
				detailList.remove(i);
				return;
			}
		}
		
	}
	
	/**
	 * In delete mode with nothing checked the button reads as cancel; in every other case it reads
	 * as delete.
	 */
	private void refreshDeleteButton() {
		if (isdeleting) {
			if (checkList.size() == 0) {
				deleteButton.setText("取消");
			} else {
				deleteButton.setText("删除");
			}
		} else {
			deleteButton.setText("删除");
		}
	}
	
	/**
	 * Only swaps the refresh view for the loading view; no data is requested here.
	 */
	private void refreshData() {
		refresh_view.setVisibility(View.GONE);
		loading_view.setVisibility(View.VISIBLE);
	}
	
	public void showEmptyView() {
		contentView.setVisibility(View.GONE);
		refresh_view.setVisibility(View.VISIBLE);
	}

	public void hideEmptyView() {
		contentView.setVisibility(View.VISIBLE);
		refresh_view.setVisibility(View.GONE);
	}
	
	/**
	 * Path of the clip that is playing or being prepared, null when none is; volatile because the
	 * worker thread reads it while the main thread changes it.
	 */
	volatile String play_voice_path;
	@Override
	public void onCLick(String path) {
		playVoice(path);
	}
	
	private void playVoice(final String voice_path) {
		// Tapping the clip that is already active stops it: the path is cleared and message 1
		// closes the player and redraws.
		if (this.play_voice_path != null && this.play_voice_path.equals(voice_path)) {
			this.play_voice_path = null;
			mHandler.sendEmptyMessage(1);
			
		} else {
			// This runs on the worker thread that the DetailAdapter constructor starts, so the
			// adapter must exist before any voice is played.
			// The path is set before preparing so that rows compare their wav against it
			// and draw the playing state.
			play_voice_path = voice_path;
			// Queued work runs in order on one thread, so a newer tap replaces the player only
			// after earlier setup has finished.
			mAyscTask.execRunnable(new Runnable() {

				public void run() {
					// stopped, or another clip tapped, before this ran
					if (!voice_path.equals(play_voice_path)) {
						return;
					}
					// The previous player is closed before a new one is built, so only one clip
					// plays at a time.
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
					// The listeners are attached after prepareAsync; the prepared callback checks
					// that the path still matches and that the player's state field is not 2
					// before starting, and otherwise releases it.
					mStreamPlay.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						public void onPrepared(MediaPlayer mp) {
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
							// Release happens at once, but the path is cleared on the handler's
							// thread so rows see the change before they redraw.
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
	 * Message 1 closes the player before the redraw; any other code, such as 0, only redraws so
	 * rows pick up the current play_voice_path.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				ZwyMediaPlayer.ensuareClose(mStreamPlay);
			}
			detailAdapter.notifyDataSetChanged();
		}
	};
	
	
	class DetailAdapter extends BaseAdapter {

		/**
		 * The adapter's own copy of the notes, filled only through updateListView.
		 */
		private List<CommonDataInfo> list = new ArrayList<CommonDataInfo>();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		AlbumManager albumManager = new AlbumManager(MyNoteDetailActivity.this,FinalBitmapManager.getFinalBitmap(),MyNoteDetailActivity.this);

		public DetailAdapter() {
			mAyscTask = new ZwyAsynTaskThread(toString());
			mAyscTask.start();
		}
		
		/**
		 * Copies the given list instead of keeping it, so later changes to detailList show only
		 * after another call.
		 */
		public void updateListView(List<CommonDataInfo> list) {
			this.list.clear();
			if (list != null) {
				this.list.addAll(list);
			}
			notifyDataSetChanged();
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int arg0) {
			return list.get(arg0);
		}

		public long getItemId(int arg0) {
			return arg0;
		}

		public View getView(final int position, View convertView, ViewGroup arg2) {
			DetailViewHolder holder = null;
			// Recycled rows reuse the holder stored in the view's tag and skip the findViewById
			// lookups.
			if (convertView == null) {
				holder = new DetailViewHolder();
				convertView = View.inflate(MyNoteDetailActivity.this, R.layout.my_notes_detail_item, null);
				holder.title_view = convertView.findViewById(R.id.title_view);
				holder.titleCheckBox = (CheckBox) convertView.findViewById(R.id.note_title_check);
				holder.contentCheckBox = (CheckBox) convertView.findViewById(R.id.note_content_check);
				holder.title = (TextView) convertView.findViewById(R.id.note_title);
				holder.time = (TextView) convertView.findViewById(R.id.note_time);
				holder.context = (TextView) convertView.findViewById(R.id.note_content);
				holder.content_view = (LinearLayout) convertView.findViewById(R.id.content_view);
				holder.click_view = convertView.findViewById(R.id.click_view);
				convertView.setTag(holder);
			} else {
				holder = (DetailViewHolder) convertView.getTag();
			}
			CommonDataInfo noteDetailInfo = list.get(position);
			final String CourseTitle = noteDetailInfo.getString("noteTitle");
			holder.title.setText(CourseTitle);
			// A header is shown on the first row and wherever the title differs from the previous
			// row's; titles A, A, B give headers on rows 0 and 2.
			if (position == 0) {
				holder.title_view.setVisibility(View.VISIBLE);
			} else {
				String lastTitle = list.get(position - 1).getString("noteTitle");
				if (!TextUtils.isEmpty(CourseTitle) && !CourseTitle.equals(lastTitle)) {
					holder.title_view.setVisibility(View.VISIBLE);
				} else {
					holder.title_view.setVisibility(View.GONE);
				}
			}
			final String  noteID= noteDetailInfo.getString("noteID");
			if(noteDetailInfo!=null){
				final String noteContent = noteDetailInfo.getString("content");
				int noteCreateTime = noteDetailInfo.getInt("createTime");
				
				String wav = noteDetailInfo.getString("wav");
				// The row is drawn in its playing state only when its wav equals play_voice_path.
				if(TextUtils.isEmpty(wav) || !wav.equals(play_voice_path)) {
					albumManager.initView(holder.content_view,noteDetailInfo,false);
				}else {
					albumManager.initView(holder.content_view,noteDetailInfo,true);
				}
				
				long time = System.currentTimeMillis();
				try {
					// createTime is read as seconds and turned into milliseconds, e.g. 1500000000
					// becomes 1500000000000; the current time is kept if that fails.
					time = Long.valueOf(noteCreateTime)*1000;
				} catch (Exception e) {
				}
				
				holder.time.setText(dateFormat.format(time));
				if (TextUtils.isEmpty(noteContent)) {
					holder.context.setVisibility(View.GONE);
				} else {
					holder.context.setVisibility(View.VISIBLE);
				}
				holder.context.setText(noteContent);
			}
			if (isdeleting) {
				holder.titleCheckBox.setVisibility(View.VISIBLE);
				holder.contentCheckBox.setVisibility(View.VISIBLE);
			} else {
				holder.titleCheckBox.setVisibility(View.GONE);
				holder.contentCheckBox.setVisibility(View.GONE);
			}
			// The old listener is removed before setChecked so that restoring a recycled row's
			// state does not change checkList.
			holder.titleCheckBox.setOnCheckedChangeListener(null);
			// A title box is checked only when every note under that title is in checkList.
			holder.titleCheckBox.setChecked(isSelectAll(CourseTitle));
			holder.titleCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
					if (arg1) {
						selectAll(CourseTitle);
					} else {
						removeAll(CourseTitle);
					}
					refreshDeleteButton();
					notifyDataSetChanged();
				}
			});
			holder.contentCheckBox.setOnCheckedChangeListener(null);
			// The ids are stored as strings, so lookups append "" to match.
			holder.contentCheckBox.setChecked(checkList.contains(noteID + ""));
			holder.contentCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
					if (arg1) {
						if (!checkList.contains(noteID + "")) {
							checkList.add(noteID + "");
						}
					} else {
						checkList.remove(noteID + "");
					}
					refreshDeleteButton();
					notifyDataSetChanged();
				}
			});
			// Tapping the row body toggles its note in delete mode and does nothing outside it.
			holder.click_view.setOnClickListener(new View.OnClickListener() {

				public void onClick(View arg0) {
					if (isdeleting) {
						if (!checkList.contains(noteID + "")) {
							checkList.add(noteID + "");
						} else {
							checkList.remove(noteID + "");
						}
						refreshDeleteButton();
						notifyDataSetChanged();
					}
				}
			});
			return convertView;
		}

		/**
		 * Returns false at the first note with this title that is not checked; if no note has the
		 * title it returns true.
		 */
		boolean isSelectAll(String CourseTitle) {
			for (int i = 0; i < list.size(); i++) {
				CommonDataInfo info = list.get(i);
				String title = info.getString("noteTitle");
				String  noteID= info.getString("noteID");
				if (CourseTitle.equals(title) && !checkList.contains(noteID)) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Adds every unchecked note under the title, so each id is in checkList at most once.
		 */
		void selectAll(String CourseTitle) {
			for (int i = 0; i < list.size(); i++) {
				CommonDataInfo info = list.get(i);
				String title = info.getString("noteTitle");
				String  noteID= info.getString("noteID");
				if (CourseTitle.equals(title) && !checkList.contains(noteID + "")) {
					checkList.add(noteID);
				}
			}
		}

		/**
		 * Removes every checked note under the title, which unchecks the title box on the next
		 * redraw.
		 */
		void removeAll(String CourseTitle) {
			for (int i = 0; i < list.size(); i++) {
				CommonDataInfo info = list.get(i);
				String title = info.getString("noteTitle");
				String  noteID= info.getString("noteID");
				if (CourseTitle.equals(title) && checkList.contains(noteID + "")) {
					checkList.remove(noteID);
				}
			}
		}

		/**
		 * Caches one row's views so getView can refill recycled rows.
		 */
		class DetailViewHolder {
			public View click_view;
			public TextView title;
			public View title_view;
			public TextView time;
			public LinearLayout content_view;
			public TextView context;
			public CheckBox titleCheckBox, contentCheckBox;
		}
	}
}
