/*
 * Shows the discussion comments for one course section and plays the voice clips attached to them.
 * initData fetches the comments on a plain thread and hands the result to the UI thread, which
 * appends it to dataList and lets the inner Adapter draw it. Tapping a clip reaches onCLick
 * through AlbumManager; playVoice records the clip in play_voice_path and prepares a fresh
 * ZwyMediaPlayer on the adapter's worker thread. mHandler then redraws the rows, and on message 1
 * it also closes the player. Adding a comment or a reply opens AddEditActivity and sets
 * isneedReload, so the list is fetched again on return.
 */
package com.galnelix.education.play;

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

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;
import com.galnelix.base.ZwyAsynTaskThread;
import com.galnelix.base.ZwyCommon;
import com.galnelix.education.activity.AddEditActivity;
import com.galnelix.education.activity.LoginActivity;
import com.galnelix.education.activity.SuperActivity;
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

public class PlayDiscussActivity extends SuperActivity implements AlbumManager.VoicePlayListener{

	View contentView;
	
	ListView list;
	
	View loading_view;
	
	View refresh_view;
	
	ImageView refresh_image;
	
	Button addButton;
	
	TextView notification_text;
	
	Adapter adapter;
	
	/**
	 * Rows for the adapter, read by getView and appended to by initData only on the UI thread;
	 * onResume clears it before each reload so results are not duplicated.
	 */
	ArrayList<CommonDataInfo> dataList = new ArrayList<CommonDataInfo>();
	
	String courseID;
	String sectionID;
	
	/*
	 * 是否加载数据了，是否要重新加载数据
	 */
	boolean isLoad = false;
	/**
	 * Set just before AddEditActivity is launched, so the next onResume, when the user returns,
	 * clears the list and fetches it again.
	 */
	boolean isneedReload = false;
	
	/**
	 * Guards initData so only one fetch runs at a time; it is cleared on the UI thread when the
	 * result arrives, success or failure.
	 */
	boolean isLoading = false;
	
	/**
	 * Worker thread that the Adapter constructor creates and starts; playVoice queues player setup
	 * on it so that preparing a clip stays off the UI thread.
	 */
	ZwyAsynTaskThread mAyscTask;
	
	/**
	 * This holds the wav path that is playing or being set up to play, or null when nothing plays.
	 * getView compares each row against it to draw the playing state.
	 */
	volatile String play_voice_path;
	
	/**
	 * Replaced by a new instance for each clip played; callbacks compare against it to tell the
	 * current player from one that was replaced.
	 */
	ZwyMediaPlayer mStreamPlay = new ZwyMediaPlayer();
	
	/**
	 * Built on the main thread as the activity is created, so handleMessage runs there. Message 0
	 * only redraws the rows; message 1 redraws them and passes the current player to ensuareClose.
	 */
	Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg) {
			adapter.notifyDataSetChanged();
			
			if(msg.what == 1)
			{
				ZwyMediaPlayer.ensuareClose(mStreamPlay);
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		courseID = getIntent().getStringExtra("courseID");
		sectionID = getIntent().getStringExtra("sectionID");
		
		setContentView(R.layout.play_discuss_view);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id)
		{
		// The refresh view is only visible when dataList is empty, so initData can append here
		// without clearing first.
		case R.id.refresh_image:
			loading_view.setVisibility(View.VISIBLE);
			refresh_view.setVisibility(View.GONE);
			initData();
			break;
		case R.id.title_back_image:
			finish();
			break;
		}
	}
	
	@Override
	public void initTitle() {
		TextView title_text = (TextView)findViewById(R.id.title_text);
		String section_title = getIntent().getStringExtra("section_title");
		title_text.setText(section_title);
		
		findViewById(R.id.title_back_image).setOnClickListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// This runs on the first resume and after any return from AddEditActivity. It relies on
		// initView having created adapter.
		if(isneedReload || !isLoad)
		{
			dataList.clear();
			adapter.notifyDataSetChanged();
			initData();
			isLoad = true;
			isneedReload = false;
		}
		
		MobclickAgent.onResume(this);
		// 百度统计
		StatService.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// 百度统计
		StatService.onPause(this);
		
		// Clearing the path before message 1 makes the redraw show no row as playing while the
		// player is closed, and any pending or preparing clip sees it is no longer current.
		play_voice_path = null;
		mHandler.sendEmptyMessage(1);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the worker thread that the Adapter started.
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
		contentView.setVisibility(View.VISIBLE);
		
		adapter = new Adapter();
		list = (ListView)findViewById(R.id.list);
		list.setAdapter(adapter);
		
		addButton = (Button)findViewById(R.id.add_note);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!UserDataManager.getInstance().isLogin())
				{
					//未登录就进入登录页面
					Intent intent = new Intent();
					intent.setClass(PlayDiscussActivity.this,
							LoginActivity.class);
					PlayDiscussActivity.this.startActivity(intent);
					ZwyCommon.showToast("请登录");
				}
				else
				{
					//已登录，添加评论
					Intent intent = new Intent();
					intent.putExtra("add_type", 0);
					intent.putExtra("CourseID", courseID);
					intent.putExtra("SectionID", sectionID);
					intent.putExtra("IsCreateUser", "1");
					isneedReload = true;
					intent.setClass(PlayDiscussActivity.this,
							AddEditActivity.class);
					PlayDiscussActivity.this.startActivity(intent);
				}
			}
		});
	}
	
	/**
	 * Does nothing while a fetch is already running, so repeated taps or resumes do not start
	 * parallel requests.
	 */
	private void initData()
	{
		if(!isLoading)
		{
			isLoading = true;
			new Thread()
			{
				public void run() {
					// The network call runs off the UI thread; an empty or null response counts as
					// failure.
					final String res = NetDataManager.getCourseSectionDiss(userDataManager.getUserId()+"", null, 
							 null, courseID, sectionID, null, null, null, null, null, null);
					// Views and dataList are only touched on the UI thread, which also keeps the
					// adapter and the list consistent.
					runOnUiThread(new Runnable() {
						public void run() {
							loading_view.setVisibility(View.GONE);
							isLoading = false;
							if(TextUtils.isEmpty(res))
							{
								//获取数据失败了
								ZwyCommon.showToast("数据获取失败，请稍后重试");
							}
							else
							{
								CommonDataInfo resultInfo = new CommonDataInfo(res);
								
								// When commentList is absent, the reply is treated as an error
								// report carrying resultCode and resultMsg.
								JSONArray jsonArray = resultInfo.getJSONArray("commentList");
								if(jsonArray != null)
								{
									List<CommonDataInfo> resultList = CommonDataInfo.doHttpStaff(jsonArray);
									dataList.addAll(resultList);
								}
								else
								{
									String resultMsg = resultInfo.getString("resultMsg");
									String resultCode = resultInfo.getString("resultCode");
									// A local message mapped from resultCode wins over the
									// server's resultMsg; if neither is present, no toast is
									// shown.
									String msg = NetDataManager.msgMap.get(resultCode);
									if(TextUtils.isEmpty(msg))
									{
										if(!TextUtils.isEmpty(resultMsg))
										{
											ZwyCommon.showToast(resultMsg);
										}
									}
									else
									{
										ZwyCommon.showToast(msg);
									}
								}
							}
							refreshView();
						}
					});
				}
			}.start();
		}
	}
	
	/**
	 * 刷新界面
	 */
	private void refreshView() {
		// An empty list shows the refresh view in place of the list, whether the fetch failed or
		// returned no comments.
		if(dataList.size() == 0){
			refresh_view.setVisibility(View.VISIBLE);
			list.setVisibility(View.GONE);
		} else {
			refresh_view.setVisibility(View.GONE);
			list.setVisibility(View.VISIBLE);
			refreshData();
		}
	}
	
	private void refreshData()
	{
		adapter.notifyDataSetChanged();
	}
	
	class Adapter extends BaseAdapter
	{
		public Adapter() {
			// Named after the adapter's own toString; onDestroy quits this thread.
			mAyscTask = new ZwyAsynTaskThread(toString());
			mAyscTask.start();
		}
		
		class Holder
		{
			TextView ContentText;
			TextView NickNameText;
			TextView CreateTimeText;
			TextView answerTest;
			LinearLayout content_view;
		}
		/**
		 * 计算时间需要用
		 */
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		/**
		 * The activity is passed as the VoicePlayListener, so taps on a row's voice clip come back
		 * through onCLick.
		 */
		AlbumManager albumManager = new AlbumManager(PlayDiscussActivity.this,FinalBitmapManager.getFinalBitmap()
				,PlayDiscussActivity.this);
		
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
		public View getView(final int index, View convertview, ViewGroup parent) {
			Holder holder = null;
			// Rows are recycled: a fresh row is inflated and its views cached in a Holder only
			// when convertview is null, and every field is reset below either way.
			if(convertview == null)
			{
				holder = new Holder();
				convertview = View.inflate(PlayDiscussActivity.this, R.layout.course_content_note_item, null);
				holder.ContentText = (TextView)convertview.findViewById(R.id.Content);
				holder.NickNameText = (TextView)convertview.findViewById(R.id.NickName);
				holder.CreateTimeText = (TextView)convertview.findViewById(R.id.CreateTime);
				holder.answerTest = (TextView)convertview.findViewById(R.id.reply_text);
				holder.content_view = (LinearLayout)convertview.findViewById(R.id.content_view);
				
				convertview.setTag(holder);
			}
			else
			{
				holder = (Holder)convertview.getTag();
			}
			
			CommonDataInfo info = dataList.get(index);
			final String Content = info.getString("content");
			final String NickName = info.getString("nickName");
			final String parentID = info.getString("parentID");
			final String commentID = info.getString("commentID");
			final String mainID = info.getString("mainID");
			String wav = info.getString("wav");
			
			// A row is drawn as playing only if its wav path is non-empty and matches
			// play_voice_path; after a message 0 or 1 redraw, this is how a row's state changes.
			if(!TextUtils.isEmpty(wav) && wav.equals(play_voice_path))
			{
				//正在播放
				albumManager.initView(holder.content_view, info,true);
			}
			else
			{
				albumManager.initView(holder.content_view, info,false);
			}
			
			// createTime is in seconds and is scaled to milliseconds, e.g. 1500000000 becomes
			// 1500000000000 before it is formatted.
			int createTime = info.getInt("createTime");
			long time = System.currentTimeMillis();
			try{
				time = Long.valueOf(createTime) * 1000;
			}catch(Exception e){
				
			}
			holder.CreateTimeText.setText(dateFormat.format(time));
			if(TextUtils.isEmpty(Content))
			{
				holder.ContentText.setVisibility(View.GONE);
			}
			else
			{
				holder.ContentText.setVisibility(View.VISIBLE);
			}
			
			holder.ContentText.setText(Content);
			// A comment with no parentID shows as "name说"; a reply shows as "name 回复 parentID".
			if (TextUtils.isEmpty(parentID)) {
				holder.NickNameText.setText(NickName + "说");
			} else {
				holder.NickNameText.setText(NickName + " 回复 " + parentID);
			}
			
			//回复
			holder.answerTest.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!UserDataManager.getInstance().isLogin())
					{
						//未登录就进入登录页面
						Intent intent = new Intent();
						intent.setClass(PlayDiscussActivity.this,
								LoginActivity.class);
						PlayDiscussActivity.this.startActivity(intent);
						ZwyCommon.showToast("请登录");
					}
					else
					{
						//已登录，回复
						isneedReload = true;
						
						Intent intent = new Intent();
						intent.putExtra("add_type", 1);
						intent.putExtra("CourseID", courseID);
						intent.putExtra("SectionID", sectionID);
						// Every comment in a thread keeps the top-level comment's ID as MainID.
						// Replying to top-level c1 (empty mainID) sends MainID c1 and ParentID c1;
						// replying to reply c2 under c1 sends MainID c1 and ParentID c2.
						if(TextUtils.isEmpty(mainID))
							intent.putExtra("MainID", commentID);
						else
							intent.putExtra("MainID", mainID);
						intent.putExtra("ParentID", commentID);
						intent.setClass(PlayDiscussActivity.this,
								AddEditActivity.class);
						PlayDiscussActivity.this.startActivity(intent);
					}
				}
			});
			
			return convertview;
		}
	}

	/**
	 * Called from AlbumManager when a voice clip in a row is tapped.
	 */
	@Override
	public void onCLick(String path) {
		playVoice(path);
	}

	/**
	 * Toggles playback. Tapping the clip that is already current stops it with message 1; tapping
	 * any other clip makes it current and queues its setup on mAyscTask, and any older player is
	 * closed there.
	 */
	private void playVoice(final String voice_path) {
		if(play_voice_path != null && play_voice_path.equals(voice_path))
		{
			play_voice_path = null;
			mHandler.sendEmptyMessage(1);
		}
		else
		{
			// The path is set here, before preparing, so the redraw from message 0 marks this row
			// as playing and a second tap before the worker runs stops it.
			play_voice_path = voice_path;
			mAyscTask.execRunnable(new Runnable() {
				public void run() {
					// stopped, or another clip tapped, before this ran
					if(!voice_path.equals(play_voice_path))
					{
						return;
					}
					// 声音处理
					ZwyMediaPlayer.ensuareClose(mStreamPlay);
					mStreamPlay = new ZwyMediaPlayer();
					try {
						mStreamPlay.setDataSource(voice_path);
						// Preparation is asynchronous; playback only starts in onPrepared, and
						// only if this player and clip are still current.
						mStreamPlay.prepareAsync();
					} catch (Exception e) {
						e.printStackTrace();
						// Nothing plays: the row is redrawn as not playing.
						play_voice_path = null;
						mHandler.sendEmptyMessage(0);
						ZwyCommon.showToast("播放失败");
					}
					mStreamPlay.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer arg0) {
							// A player that another clip replaced, or whose clip was stopped,
							// before preparing finished is let go.
							if (arg0 == mStreamPlay
									&& mStreamPlay.state != 2
									&& voice_path.equals(play_voice_path)) {
								mHandler.sendEmptyMessage(0);
								mStreamPlay.start();
							} else {
								arg0.release();
							}
						}
					});
					mStreamPlay
							.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer arg0) {
									// On completion the path is cleared (unless another clip was
									// tapped meanwhile), and message 1 is posted through the handler
									// to redraw the rows and close the player.
									if(voice_path.equals(play_voice_path))
									{
										play_voice_path = null;
									}
									arg0.release();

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
