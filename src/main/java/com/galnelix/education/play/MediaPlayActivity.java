/*
 * Plays the video of one course section and lets the user step to the previous or next section,
 * download the section, adjust volume, toggle full screen and open related screens. onCreate reads
 * the intent extras, builds the views, and starts the first load through initPlayInfo. It also
 * starts a one-second Timer whose ticks a main-thread Handler turns into seek bar and time-text
 * updates, and fetches the course outline in the background. A later switch of video goes either
 * through CCIDManager.loadData, whose callBack passes the video id to changePlay, or through the
 * "change_play_action" broadcast. Playback starts only when the surface callbacks, onPrepared and
 * the isneedload and isNeed_refresh flags allow it.
 */
package com.galnelix.education.play;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.bokecc.sdk.mobile.play.DWMediaPlayer;
import com.umeng.analytics.MobclickAgent;
import com.galnelix.base.ZwyCommon;
import com.galnelix.education.activity.AddEditActivity;
import com.galnelix.education.activity.CourseDetailActivity;
import com.galnelix.education.activity.LoginActivity;
import com.galnelix.education.activity.SuperActivity;
import com.galnelix.education.data.CCIDManager;
import com.galnelix.education.data.CommonDataInfo;
import com.galnelix.education.data.NetDataManager;
import com.galnelix.education.data.UserDataManager;
import com.galnelix.education.decorate.ProgressDialogManager;
import com.galnelix.education.download.DownLoadDb;
import com.galnelix.education.download.DownloadInfo;
import com.galnelix.education.download.DownloadItem;
import com.galnelix.education.download.DownloadService;
import com.galnelix.education.phone.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

/**
 * Implements the player, surface and CCIDManager callbacks so that each of them reports back to
 * this instance.
 */
public class MediaPlayActivity extends SuperActivity implements
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnPreparedListener, SurfaceHolder.Callback,
		CCIDManager.onCallBack {
	/**
	 * Created in initPlayInfo, reused and reset by changePlay, then released and set to null in
	 * onDestroy.
	 */
	private DWMediaPlayer player;

	private SurfaceView surfaceView;
	private TextView titleText;
	private ImageView playOp;
	private ProgressBar bufferProgressBar;
	/**
	 * One Timer serves the whole life of the activity; once onDestroy cancels it, no task can be
	 * scheduled on it again.
	 */
	private Timer timer = new Timer();
	private TimerTask timerTask;
	private Handler playerHandler;
	/**
	 * Holds the video id now loaded or, while isNeed_refresh is set, the id waiting to be loaded
	 * by handler.
	 */
	private String videoId;
	private boolean isLocalPlay;

	private SurfaceHolder surfaceHolder;

	private SeekBar skbProgress;
	private TextView durationText;

	private RelativeLayout playerBottomLayout;
	private ImageView screenSizeBtn;
	private TextView gradedText;
	/**
	 * Static, so other screens can read it; it chooses which pair of account values
	 * setVideoPlayInfo gets, and whether a download keeps the deadline.
	 */
	public static boolean IsCoursePay = false;
	private Button nextButton;
	private Button previousButton;
	private Button downloadButton;
	/**
	 * True for next and false for previous; playVoide reads it once the outline is available.
	 */
	protected boolean nextFlag;

	private TextView speakerText;
	String speaker;
	String creater;
	String aboutFile;
	TextView title;
	UserDataManager userDataManager;
	/**
	 * Flat list of every section in outline order, built by initData from each chapter's "section"
	 * array; playVoide finds the neighbouring sections here.
	 */
	ArrayList<CommonDataInfo> dataList = new ArrayList<CommonDataInfo>();
	public static String payStatus = null;
	public String SectionID;
	public String CourseId = "";
	private LinearLayout Average_view;
	String graded;
	String SectionTitle;
	String courseTitle;
	public static boolean isExpired = false;
	/**
	 * False from the moment a new source is set until onPrepared; while false the timer ticks, the
	 * play button and the full-screen toggle do nothing.
	 */
	private boolean isPrepared;
	/**
	 * Raw outline JSON; it is static and is set to null in onDestroy.
	 */
	public static String courseContent;
	ProgressDialogManager progressDialogManager;
	private AudioManager audioManager;
	private int maxVolume;
	private int currentVolume;
	private RelativeLayout playerTopLayout;
	private LinearLayout bottomLayout;
	private VerticalSeekBar volumeSeekBar;
	private ImageView volumeImage;

	long deadline;

	@Override
	protected void onCreate(Bundle saveInstanceState) {
		// Keeps the display on while this screen is showing, so a long video does not dim the
		// screen.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(saveInstanceState);
		//传递过来的数据丢失，退出
		serverPort = ServerPort.getServerPort();
		CourseId = getIntent().getStringExtra("CourseID");
		SectionID = getIntent().getStringExtra("SectionID");
		courseTitle = getIntent().getStringExtra("courseTitle");
		speaker = getIntent().getStringExtra("speaker");
		creater = getIntent().getStringExtra("creater");
		deadline = getIntent().getLongExtra("deadline", 0);
		IsCoursePay = getIntent().getBooleanExtra("IsCoursePay", false);
		payStatus = CourseDetailActivity.payStatus;

		// Both ids are needed for the outline lookup, downloads and the sibling screens; without
		// them the activity ends before any view, player or receiver is created.
		if(TextUtils.isEmpty(CourseId)||TextUtils.isEmpty(SectionID)){
			ZwyCommon.showToast("数据在传输过程中丢失，请重试~");
			finish();
			return ;
		}
		userDataManager = UserDataManager.getInstance();
		setContentView(R.layout.media_play);
		initView(saveInstanceState);
		initPlayHander();
		Intent intent = this.getIntent();
		videoId = intent.getStringExtra("videoId");
		isLocalPlay = intent.getBooleanExtra("isLocalPlay", false);
		// First load only; later switches go through changePlay, which reuses this player.
		initPlayInfo(videoId, isLocalPlay);
		ccidManager = new CCIDManager();
		ccidManager.setCallBack(this);

		// Loads the outline without playing anything, so that next and previous usually find
		// dataList already filled.
		initData(false);

		// Lets another screen switch the video in place through the "change_play_action" broadcast
		// instead of starting a new activity.
		IntentFilter filter = new IntentFilter();
		filter.addAction("change_play_action");
		registerReceiver(receiver, filter);
		
		
	}
/**
 * Fetches the course outline off the UI thread. isLoading drops a second request while one is in
 * flight; a next or previous asked for meanwhile (nextPending) runs once that one lands. The
 * parsing is posted back to the UI thread because dataList is read there.
 */
private void initData(final boolean isnext){
	if(!isLoading){
		isLoading = true;
		new Thread() {
			public void run() {
				// Blocking network call, so it runs on this worker thread; the result goes into
				// the static courseContent.
				courseContent = NetDataManager.getCourseContent(userDataManager.getUserId() + "", CourseId);
				isLoading = false;
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if (TextUtils.isEmpty(courseContent)) {
							ZwyCommon.showToast("数据获取失败，请稍后重试");
						} else {
							CommonDataInfo dataInfo = new CommonDataInfo(
									courseContent);
							JSONArray jsonArray = dataInfo
									.getJSONArray("courseContent");
							// The list is cleared only when the response is non-empty, so a failed
							// fetch keeps the earlier outline.
							dataList.clear();
							if (jsonArray != null) {
								List<CommonDataInfo> resultList = CommonDataInfo
										.doHttpStaff(jsonArray);
								for (int i = 0; i < resultList.size(); i++) {
									JSONArray temjsonArray = resultList
											.get(i)
											.getJSONArray("section");
									if (temjsonArray != null) {
										List<CommonDataInfo> tempresultList = CommonDataInfo
												.doHttpStaff(temjsonArray);
										for (int j = 0; j < tempresultList
												.size(); j++) {
											CommonDataInfo tempinfo = tempresultList
													.get(j);
											dataList.add(tempinfo);
										}
									}
								}
							}
						}
						// A pending next or previous runs even after a failed fetch; playVoide
						// then works on whatever dataList still holds.
						if(isnext||nextPending){
							nextPending=false;
							playVoide();
						}
					}
				});
			}
		}.start();
	}else if(isnext){
		// Remembers a next or previous that arrived while a fetch was running, so the running
		// fetch plays it when it lands.
		nextPending=true;
	}
}
	@Override
	public void initTitle() {
		title = (TextView) findViewById(R.id.title_text);
		// Starts empty; initView and changePlay later set the header to courseTitle.
		title.setText("");
		findViewById(R.id.title_back_image).setOnClickListener(this);
	}

	private void initView(Bundle saveInstanceState) {
		surfaceView = (SurfaceView) this.findViewById(R.id.playerSurfaceView);
		playOp = (ImageView) this.findViewById(R.id.btnPlay);
		bufferProgressBar = (ProgressBar) this
				.findViewById(R.id.bufferProgressBar);

        nextButton = (Button) this.findViewById(R.id.next);
        nextButton.setOnClickListener(onClickListener);

        previousButton = (Button) this.findViewById(R.id.previous);
        previousButton.setOnClickListener(onClickListener);

		downloadButton = (Button) this.findViewById(R.id.download);
		downloadButton.setOnClickListener(onClickListener);
		
		titleText = (TextView) this.findViewById(R.id.titleText);
		durationText = (TextView) this.findViewById(R.id.durationText);
		durationText.setText(ParamsUtil.millsecondsToStr(0));
		speakerText = (TextView) this.findViewById(R.id.speakerText);
		gradedText = (TextView) this.findViewById(R.id.gradedRight);
		// A null or empty speaker extra falls back to a fixed presenter label.
		if(speaker!=null&&!"".equals(speaker)){
			speakerText.setText("主讲： " + speaker);	
		}else{
			speakerText.setText("主讲：王教授");
		}
		screenSizeBtn = (ImageView) this.findViewById(R.id.playScreenSizeBtn);
		Average_view=(LinearLayout) findViewById(R.id.Average_view);
		graded = getIntent().getStringExtra("graded");
		// Without a graded extra, the fixed score "7.6" is shown and used for the stars.
		if(graded!=null&&!"".equals(graded)){
			gradedText.setText(graded);
			initStarView(graded, Average_view);	
		}else{
			gradedText.setText("7.6");
			initStarView("7.6", Average_view);	
		}
		
		SectionTitle = getIntent().getStringExtra("SectionTitle");
		titleText.setText(SectionTitle);
		title.setText(courseTitle);
		aboutFile=getIntent().getStringExtra("aboutFile");

		// Volume is read from and written to STREAM_MUSIC, the same stream surfaceCreated assigns
		// to the player.
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// 最大音量
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// 当前音量
		currentVolume = audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		
		bottomLayout =(LinearLayout) findViewById(R.id.bottom_layout);
		volumeImage=(ImageView) findViewById(R.id.volumeImage);
		volumeImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Tapping the speaker icon toggles the vertical volume bar between shown and gone.
				if(volumeSeekBar.getVisibility()==View.VISIBLE){
					volumeSeekBar.setVisibility(View.GONE);
				}else{
					volumeSeekBar.setVisibility(View.VISIBLE);
				}
			}
		});
		volumeSeekBar = (VerticalSeekBar) findViewById(R.id.volumeSeekBar);
		volumeSeekBar.setThumbOffset(2);
		// The bar's range is 0 to the stream's maximum, so a bar position maps directly to a
		// volume step.
		volumeSeekBar.setMax(maxVolume);
		volumeSeekBar.setProgress(currentVolume);
		volumeSeekBar
				.setOnSeekBarChangeListener(seekBarChangeListener);
		skbProgress = (SeekBar) this.findViewById(R.id.skbProgress);
		skbProgress.setOnSeekBarChangeListener(onSeekBarChangeListener);

		playerTopLayout = (RelativeLayout) findViewById(R.id.playerTopLayout);
		playerBottomLayout = (RelativeLayout) findViewById(R.id.playerBottomLayout);

		playOp.setOnClickListener(onClickListener);
		screenSizeBtn.setOnClickListener(onClickListener);
		surfaceHolder = surfaceView.getHolder();
		// Registers this activity for surface events; the player can draw only after
		// surfaceCreated passes it the holder.
		surfaceHolder.addCallback(this);
		surfaceView.setOnClickListener(onClickListener);
		title_view=findViewById(R.id.title_view);
		
		guide_view=findViewById(R.id.guide_view);
		// Shows the guide row only when aboutFile is non-empty.
		refreshGuiView();
		findViewById(R.id.button1).setOnClickListener(this);
	    findViewById(R.id.button2).setOnClickListener(this);
		findViewById(R.id.button3).setOnClickListener(this);
		findViewById(R.id.button4).setOnClickListener(this);	
		add_note_dis_view=findViewById(R.id.add_note_dis_view);
		add_note_text=(TextView) findViewById(R.id.add_note_text);
		add_discuss_text=(TextView) findViewById(R.id.add_discuss_text);
		add_note_text.setOnClickListener(this);
		add_discuss_text.setOnClickListener(this);
		right_button_view=findViewById(R.id.right_button_view);
		play_view=findViewById(R.id.play_view);
	}
	View title_view;
	View guide_view;
	private boolean isLoading;
	private boolean nextPending;
	View add_note_dis_view;
	TextView add_note_text;
	TextView add_discuss_text;
	/**
	 * Sets one star image per child of Average_view from the integer part of the score halved. For
	 * example, "7.6" becomes 7, and 7 / 2 gives 3 full stars and 2 empty ones. A string that does
	 * not parse leaves the score at 0 and gives no full stars.
	 */
	private void initStarView(String Average,LinearLayout Average_view){
			if (TextUtils.isEmpty(Average)) {
				return;
			}
			float AverageFloat = 0;
			try {
				AverageFloat = Float.valueOf(Average);
			} catch (Exception e) {
			}
			int res[] = new int[5];
			int temp1 = (int) AverageFloat / 2;
			int temp2 = (int) AverageFloat % 2;
			for (int i = 0; i < 5; i++) {
				if (i < temp1) {
					res[i] = R.drawable.full_star;
				} else {
					res[i] = R.drawable.null_star;
				}
			}
			for (int i = 0; i < Average_view.getChildCount(); i++) {
				ImageView temp = (ImageView) Average_view.getChildAt(i);
				temp.setImageResource(res[i]);
			}
		
	}
	private void refreshGuiView(){
		if(aboutFile==null||aboutFile.length()==0){
			guide_view.setVisibility(View.GONE);
		}else{
			guide_view.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * The Handler is created on the main thread during onCreate, so it is bound to the main
	 * looper. The TimerTask runs on the timer's own thread and only posts message 0, which keeps
	 * all view updates on the UI thread.
	 */
	private void initPlayHander() {
		playerHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (player != null&&isPrepared) {
					int position = player.getCurrentPosition();
					int duration = player.getDuration();
					if (duration > 0) {
						// Scales the position to the bar's range. For example, with a max of 100,
						// 30000 ms into a 120000 ms video gives 25.
						long pos = skbProgress.getMax() * position / duration;
						skbProgress.setProgress((int) pos);
					}
					durationText.setText(getDurationString(player));
				}

			}
		};
		timerTask = new TimerTask() {
			@Override
			public void run() {
				if(isPrepared){
					playerHandler.sendEmptyMessage(0);
				}
			}
		};
	}

	/**
	 * Broadcast path. The receiver sets isNeed_refresh before calling this, so only the new
	 * videoId is stored. The next surfaceChanged then asks handler to load it 1500 ms later.
	 */
	public void changePlay(String videoId, boolean isLocalPlay,
			String SectionID,String teacher, String title,String aboutFile) {
		speaker=teacher;
		SectionTitle=title;
		this.aboutFile=aboutFile;
		this.isLocalPlay=isLocalPlay;
		refreshGuiView();
		this.SectionID=SectionID;
		if(isNeed_refresh){
			this.videoId=videoId;
		}else{
			changePlay(videoId, isLocalPlay);
		}
		
	}

	/**
	 * Switches the player to videoId unless ccid already equals it; in that case playback goes on
	 * untouched and only the labels and the download button are refreshed.
	 */
	public void changePlay(String videoId, boolean isLocalPlay) {
		refreshDownloadButton(SectionID);
		if(speaker!=null&&!"".equals(speaker)){
			speakerText.setText("主讲:" + speaker);   
		}else{
			speakerText.setText("主讲:王教授");
		}
		
		titleText.setText(SectionTitle);
		title.setText(courseTitle);
		if (ccid == null || !ccid.equals(videoId)) {
			// Clearing isPrepared first stops the timer ticks and the buttons from touching the
			// player while it is being reset.
			isPrepared = false;
			ccid = videoId;
			this.videoId = videoId;
			if (player == null) {
				player = new DWMediaPlayer();
			}
			try {
				// reset() returns the reused player to idle, which is required before a new source
				// can be set.
				player.reset();
				bufferProgressBar.setVisibility(View.VISIBLE);
				if (!isLocalPlay) {
					if(IsCoursePay){
						player.setVideoPlayInfo(videoId, "YOUR_CC_USER_ID",
								"YOUR_CC_API_KEY", this);
					}else{
						player.setVideoPlayInfo(videoId, "YOUR_CC_FREE_USER_ID",
								"YOUR_CC_FREE_API_KEY", this);
					}
				} else {
					if (Environment.MEDIA_MOUNTED.equals(Environment
							.getExternalStorageState())) {

						// Builds the external storage directory plus "/Haoke/download/" plus
						// videoId plus ".pcm", the same path initPlayInfo uses.
						String localPath = Environment
								.getExternalStorageDirectory()
								+ "/"
								.concat("Haoke/download")
								.concat("/").concat(videoId).concat(".pcm");
						File file = new File(localPath);
						// An id containing path segments such as ../ would resolve outside the
						// download folder; in that case, as with a missing file, the activity
						// closes.
						if (!isInsideFolder(file, new File(Environment
								.getExternalStorageDirectory(), "Haoke/download"))) {
							this.finish();
							return;
						}
						if (!file.exists()) {
							this.finish();
							return;
						}
						player.setDRMVideoPath(localPath, this);
					}
				}
				player.prepareAsync();
			} catch (IllegalArgumentException e) {
				// Failures are only logged, so the buffering spinner stays visible and isPrepared
				// stays false.
				Log.e("player error", "333" + e.getMessage());
			} catch (SecurityException e) {
				Log.e("player error", "11111" + e.getMessage());
			} catch (IllegalStateException e) {
				Log.e("player error", "");
				Log.e("player error", "illegal", e);
			} catch (IOException e) {
				Log.e("player error", "4444" + e.getMessage());
			}

		}

	}
	private ServerPort serverPort;

	/**
	 * Compares canonical paths, so "." and ".." segments and links are resolved first. The
	 * separator appended to the base stops a sibling folder from matching. For example, base
	 * ".../download/" rejects ".../download2/a.pcm". An IOException counts as outside.
	 */
	static boolean isInsideFolder(File file, File folder) {
		try {
			String base = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	public void initPlayInfo(String videoId, boolean isLocalPlay) {
		refreshDownloadButton(SectionID);
		// A TimerTask can be scheduled only once, so this method must run only for the first load.
		timer.schedule(timerTask, 0, 1000);
		isPrepared = false;
		player = new DWMediaPlayer();
		player.reset();
		// The DRM server port is set only on the player created here.
		player.setDRMServerPort(serverPort.getDrmServerPort());
		
		// Remote videos use one of two account pairs, chosen by IsCoursePay, the same choice
		// changePlay makes.
		if (!isLocalPlay) {
			try {
				if(IsCoursePay){
					player.setVideoPlayInfo(videoId, "YOUR_CC_USER_ID",
							"YOUR_CC_API_KEY", this);
				}else{
					player.setVideoPlayInfo(videoId, "YOUR_CC_FREE_USER_ID",
							"YOUR_CC_FREE_API_KEY", this);
				}
			} catch (IllegalArgumentException e) {
				Log.e("player error", e.getMessage());
				return;
			} catch (SecurityException e) {
				Log.e("player error", e.getMessage());
				return;
			} catch (IllegalStateException e) {
				Log.e("player error", "33333333333333");
				Log.e("player error", "illegal", e);
				return;
			} catch (IOException e) {
				Log.e("player error", e.getMessage());
				return;
			}
		} else {
			try {
				if (Environment.MEDIA_MOUNTED.equals(Environment
						.getExternalStorageState())) {

					String localPath = Environment
							.getExternalStorageDirectory()
							+ "/"
							.concat("Haoke/download")
							.concat("/").concat(videoId).concat(".pcm");
					File file = new File(localPath);
					if (!isInsideFolder(file, new File(Environment
							.getExternalStorageDirectory(), "Haoke/download"))) {
						// For local play, a file that is outside the folder or missing shows a
						// toast and closes the screen; nothing is played.
						ZwyCommon.showToast("文件找不到");
						this.finish();
						return;
					}
					if (!file.exists()) {
						ZwyCommon.showToast("文件找不到");
						this.finish();
						return;
					}
					// 使用DRM功能来播放离线数据
					player.setDRMVideoPath(localPath, this);
				}

			} catch (IllegalArgumentException e) {
				Log.e("player error", e.getMessage());
				return;
			} catch (SecurityException e) {
				Log.e("player error", e.getMessage());
				return;
			} catch (IllegalStateException e) {
				Log.e("player error", "33333333333333");
				Log.e("player error", "illegal", e);
				return;
			} catch (IOException e) {
				Log.e("player error", e.getMessage());
				return;
			}
		}

		try {
			// Prepares asynchronously; the result arrives in onPrepared through the listener that
			// surfaceCreated attaches.
			player.prepareAsync();
		} catch (IllegalArgumentException e) {
			Log.e("player error", e.getMessage());
			return;
		} catch (SecurityException e) {
			Log.e("player error", e.getMessage());
			return;
		} catch (IllegalStateException e) {
			Log.e("player error", "33333333333333");
			Log.e("player error", "illegal", e);
			return;
		} catch (IOException e) {
			Log.e("player error", e.getMessage());
			return;
		}
	}

	// Implement SurfaceHolder.Callback
	@Override
	public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
		surfaceholder.setFixedSize(width, height);
		// The surface must be re-attached each time it changes, or the video stops drawing after
		// the surface is recreated.
		player.setDisplay(surfaceholder);
		surfaceHolder = surfaceholder;
		// A switch stored by the broadcast path is carried out 1500 ms after the surface settles.
		// Otherwise, a player that is prepared but paused is resumed; this restarts playback after
		// onPause.
		if(isNeed_refresh){
			handler.sendEmptyMessageDelayed(1, 1500);
		}else{
			if(player!=null&&isPrepared&&!player.isPlaying()){
				player.start();	
				playOp.setImageResource(R.drawable.btn_pause);
			}
		}
		// The first surface size is kept as the normal-mode size that getScreenSizeParams restores
		// when full screen ends.
		if(old_width==0||old_height==0){
			old_width=width;
			old_height=height;	
		}
		
		
	}
	/**
	 * Set when the surface is destroyed, so that the next onPrepared does not start playing
	 * without a surface; onResume and onPrepared clear it.
	 */
	boolean isneedload=false;

	@Override
	public void surfaceCreated(SurfaceHolder surfaceholder) {
	
		try {
			player.setDisplay(surfaceholder);
			surfaceHolder = surfaceholder;
			// The listeners are attached here, so onPrepared and the buffering updates reach this
			// activity only after the surface exists.
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setOnBufferingUpdateListener(this);
			player.setOnPreparedListener(this);
		} catch (Exception e) {
			Log.e("videoPlayer", "error", e);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		if(player!=null){
			isneedload=true;
		}
	}


	/**
	 * Auto-starts unless the surface was destroyed meanwhile. In that case the flag is consumed,
	 * and surfaceChanged starts the prepared player once the surface is back.
	 */
	@Override
	public void onPrepared(MediaPlayer mediaplayer) {
		isPrepared = true;
		if(!isneedload){
			player.start();
			playOp.setImageResource(R.drawable.btn_pause);	
		}else{
			isneedload=false;
		}
		
		// Hides the spinner shown while the source loads and fills in the total time.
		bufferProgressBar.setVisibility(View.GONE);
		durationText.setText(getDurationString(player));

	}
	
	// Resume and Pause
	@Override
	protected void onResume() {
		super.onResume();
		// Showing the SurfaceView recreates its surface, which leads to surfaceChanged restarting
		// a prepared player.
		surfaceView.setVisibility(View.VISIBLE);
		MobclickAgent.onResume(this);
		StatService.onResume(this);
		isneedload=false;
	}


	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		StatService.onPause(this);
		// Hiding the SurfaceView destroys its surface, which sets isneedload through
		// surfaceDestroyed.
		surfaceView.setVisibility(View.GONE);
		if (player != null && player.isPlaying()) {
			player.pause();
			playOp.setImageResource(R.drawable.btn_play);
		}

	}

	// Other Listeners
	public String getDurationString(DWMediaPlayer mediaPlayer) {

		// Returns "current/total", formatted by ParamsUtil.millsecondsToStr. While the duration is
		// still unknown (0 or less), it returns "00:00/00:00".
		int position = mediaPlayer.getCurrentPosition();
		int duration = mediaPlayer.getDuration();
		String durationStr = "00:00/00:00";
		if (duration > 0) {
			long pos = skbProgress.getMax() * position / duration;
			durationStr = ParamsUtil.millsecondsToStr(mediaPlayer
					.getCurrentPosition())
					+ "/"
					+ ParamsUtil.millsecondsToStr(mediaPlayer.getDuration());
		}
		return durationStr;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer arg0, int bufferProgress) {
		// MediaPlayer reports buffering as a percentage, which is set unscaled as the secondary
		// progress.
		skbProgress.setSecondaryProgress(bufferProgress);

	}

	/**
	 * Shows the loading dialog, which playVoide's end-of-list branches or callBack close. If the
	 * outline is not loaded yet, initData(true) fetches it and then calls playVoide.
	 */
	public void nextVoide(boolean nextFlag) {
		this.nextFlag = nextFlag;
		if (progressDialogManager == null) {
			progressDialogManager = new ProgressDialogManager(this);
		}
		progressDialogManager.showWaiteDialog("正在加载...");
		if (dataList.size() == 0 || courseContent == null) {
			initData(true);
		}else{
			playVoide();	
		}
		
	}

	public void playVoide() {
		CommonDataInfo tempInfo = null;
		// Finds the current SectionID in dataList and takes its neighbour. With sections [A, B, C]
		// and current B, next picks C and previous picks A. Next from C or previous from A shows a
		// toast and stops.
		for (int i = 0; i < dataList.size(); i++) {
			CommonDataInfo info = dataList.get(i);
			String sectionId = info.getString("sectionID");
			if (SectionID.equals(sectionId)) {
				if (nextFlag) {
					if (i < dataList.size() - 1) {
						tempInfo = dataList.get(i + 1);
					} else {
						ZwyCommon.showToast("这是最后一节了");
						if (progressDialogManager != null) {
							progressDialogManager.cancelWaiteDialog();
						}
						return;

					}
				} else {
					if (i == 0) {
						ZwyCommon.showToast("这是第一节了");
						if (progressDialogManager != null) {
							progressDialogManager.cancelWaiteDialog();
						}
						return;
					} else {
						tempInfo = dataList.get(i - 1);
					}
				}
			}
		}
		// If the current section is not in the list, the first section is taken instead.
		if (tempInfo == null && dataList.size() > 0) {
			tempInfo = dataList.get(0);
		}

		if (tempInfo != null) {
			speaker = tempInfo.getString("teacher");
			SectionTitle = tempInfo.getString("sectionTitle");
			// SectionID moves to the target section now, before its video id is known; callBack
			// continues the switch.
			SectionID = tempInfo.getString("sectionID");
		}
		if (!TextUtils.isEmpty(SectionID)) {
			// The false argument lets callBack go on to play; a true isinner makes callBack return
			// without playing.
			ccidManager.loadData(CourseId, SectionID, false);	
		}else{
			if (progressDialogManager != null) {
				progressDialogManager.cancelWaiteDialog();
			}
			ZwyCommon.showToast("数据获取失败，请稍后重试");
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		return super.dispatchKeyEvent(event);
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.playerSurfaceView:
				// Removing pending hide messages restarts the 5 s countdown on every tap.
				hideHandler.removeMessages(1);
				// Only in full screen is the note bar shown and later hidden; in normal mode the
				// bottom bar stays visible because hideHandler does nothing then.
				if (!isDisplay) {
					add_note_dis_view.setVisibility(View.VISIBLE);
					hideHandler.sendEmptyMessageDelayed(1, 5000);
				}
				playerBottomLayout.setVisibility(View.VISIBLE);
				break;
			case R.id.btnPlay:
				if (isPrepared) {
					// For local files, a paused player is prepared again synchronously before it
					// starts.
					if (isLocalPlay && !player.isPlaying()) {
						try {
							player.prepare();
						} catch (IllegalArgumentException e) {
							Log.e("player error", e.getMessage());
						} catch (SecurityException e) {
							Log.e("player error", e.getMessage());
						} catch (IllegalStateException e) {
							Log.e("player error", e + "111111111");
						} catch (IOException e) {
							Log.e("player error", e + "");
						}
					}
					if (player.isPlaying()) {
						player.pause();
						playOp.setImageResource(R.drawable.btn_play);
					} else {
						player.start();
						playOp.setImageResource(R.drawable.btn_pause);
					}	
				}
				
				break;
			case R.id.download:
				ZwyCommon.showToast("开始下载");
				// Stores the record keyed by SectionID, then queues the file, whose status reports
				// update the record. refreshDownloadButton then finds the record and hides the button.
				DownloadItem downloadItem = new DownloadItem(SectionID,
						videoId, IsCoursePay);
				DownloadService service = DownloadService.getService(MediaPlayActivity.this);
				DownloadInfo info = new DownloadInfo();
				info.setKeyId(SectionID);
				info.setScore(graded);
				info.setFileType(DownloadItem.VIDEO_TYPE);
				info.setUserId(userDataManager.getUserId() + "");
				info.setCourseId(CourseId);
				info.setSectionId(SectionID);
				info.setSectionTitle(SectionTitle);
				info.setCourseTitle(courseTitle);
				info.setSpeaker(speaker);
				info.setCreater(creater);
				info.setDownLoadPath(videoId);
				info.setCreateTime(System.currentTimeMillis());
				// Only paid courses store the deadline; free downloads store 0.
				if(IsCoursePay){
					info.setDeadline(deadline);
				}else{
					info.setDeadline(0);
				}
				
				DownLoadDb.addDownloadInfo(info);
				service.addDownload(downloadItem);
				DownLoadDb.saveData();		
				refreshDownloadButton(SectionID);
				break;
			case R.id.previous:
				nextVoide(false);
				break;
			case R.id.next:
				nextVoide(true);
				break;
			case R.id.playScreenSizeBtn:
				if(isPrepared){
					// isDisplay true means the normal portrait layout, so the tap enters full
					// screen; false means it leaves full screen.
					if(isDisplay){
						setLayoutVisibility(View.GONE,false);
						screenSizeBtn.setImageResource(R.drawable.play_littie);
					}else{
						setLayoutVisibility(View.VISIBLE,true);
						screenSizeBtn.setImageResource(R.drawable.play_full);
					}
				}
				
				break;
			default:
				break;

			}
		}
	};
	
	SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		// Holds the seek target in milliseconds, recomputed on each change and applied only when
		// the thumb is released.
		int progress = 0;

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			player.seekTo(progress);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Maps the bar position to time. For example, a 600000 ms video, a max of 100 and
			// position 50 give 300000.
			this.progress = player.getDuration() * progress
					/ skbProgress.getMax();

		}
	};

	/**
	 * VerticalSeekBar的监听
	 */
	VerticalSeekBar.OnSeekBarChangeListener seekBarChangeListener = new VerticalSeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(VerticalSeekBar seekBar, int progress,
				boolean fromUser) {
			// Flag 0 changes the volume without showing the system volume panel.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);

			currentVolume = progress;
			volumeSeekBar.setProgress(progress);
		}

		@Override
		public void onStartTrackingTouch(VerticalSeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(VerticalSeekBar seekBar) {

		}
	};
	
	/**
	 * Normal-mode surface size, recorded once in surfaceChanged; 0 means not recorded yet.
	 */
	private int old_width=0;
	private int old_height=0;
	public void getVoidId() {
	}

	@Override
	public void initView() {
		
		
	}
	CCIDManager ccidManager;
	/**
	 * Hides the download button whenever any download record exists for the key, whatever its
	 * status.
	 */
	public void refreshDownloadButton(String keyId){
		DownloadInfo info = DownLoadDb.getDownloadInfo(keyId);
		if(info==null){
			downloadButton.setVisibility(View.VISIBLE);
		}else{
			downloadButton.setVisibility(View.GONE);
		}
	}
	
	Handler hideHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Does nothing once the layout is back in normal mode, so a delayed message left over
			// from full screen has no effect.
			if (!isDisplay) {
				playerBottomLayout.setVisibility(View.GONE);
				add_note_dis_view.setVisibility(View.GONE);
			}
		};
	};
	/**
	 * Set by the receiver when a different video is requested; while it is set, changePlay only
	 * stores the id, and handler clears it after loading.
	 */
	boolean isNeed_refresh = false;
	/**
	 * Last id passed to changePlay. initPlayInfo does not set it, so the first changePlay reloads
	 * even the same id.
	 */
	String ccid=null;
	private View right_button_view;
	@Override
	public void callBack(String RESULT_ID,String ccid,boolean isinner) {
		if(progressDialogManager!=null){
			progressDialogManager.cancelWaiteDialog();
		}
		// RESULT_ID "0" means ccid holds a video id; any other value means ccid holds a message to
		// show.
		if("0".equals(RESULT_ID)){
			
			if(isinner){
				return ;
			}
			// Ids equal to "0" or shorter than 5 characters are refused with a toast instead of
			// being played.
			if("0".equals(ccid)||ccid.length()<5){
				ZwyCommon.showToast("此视频不支持本地播放，请到官网观看");
			}else{
				DownloadInfo info=DownLoadDb.getDownloadInfo(SectionID);
				boolean isdown=false;
				// Plays from the local file only when this section's download record has reached
				// FINISH; otherwise it streams.
				if(info!=null&&info.getStatus()==DownloadItem.FINISH){
					isdown=true;
				}
				changePlay(ccid, isdown);	
			}
		}else{
			ZwyCommon.showToast(ccid);	
		}	
	}
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Runs the switch stored by the broadcast path, then clears the flag so the next
			// surfaceChanged resumes normally.
			changePlay(videoId, isLocalPlay);
			isNeed_refresh=false;
		};
	};
	BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
            if ("change_play_action".equals(action)) {
            	String ccid=intent.getStringExtra("ccid");
            	String SectionID=intent.getStringExtra("SectionID");
            	String Teacher=intent.getStringExtra("Teacher");
                String SectionTitle=intent.getStringExtra("SectionTitle");
                String aboutFile=intent.getStringExtra("aboutFile");
                boolean isLocalPlay=intent.getBooleanExtra("isLocalPlay", false);
                // A broadcast for the video already loaded changes nothing.
                if(!TextUtils.isEmpty(videoId)&&videoId.equals(ccid)){
                	isNeed_refresh=false;
                }else{
                	isNeed_refresh=true;
                	changePlay(ccid,  isLocalPlay,
            				SectionID, Teacher,SectionTitle,aboutFile);
                }
            	
            }
        }
	};
	/**
	 * Stops the ticks and ends the timer's thread, then releases and nulls the player, so handlers
	 * that check for null skip it. The static fields outlive this activity and are reset so that
	 * the next instance doesn't read them.
	 */
	@Override
	protected void onDestroy() {
		if (timerTask != null) {
			timerTask.cancel();
		}
		timer.cancel();
		if (player != null) {
			player.reset();
			player.release();
			player = null;

		}
		super.onDestroy();
		IsCoursePay = false;
		payStatus = null;
		courseContent = null;
		SectionID = null;
		CourseId = null;
		try {
			unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
			// the receiver is not registered when onCreate finished early
		}
	}
	@Override
	public void onClick(View view) {
		Intent intent;
		switch (view.getId()) {
		// Each button opens a sibling screen with the course and section ids, and some also pass
		// the score, titles, people and deadline.
		case R.id.guide_text :
			ZwyCommon.showToast("请移步网站查看");
			break;
		case R.id.button1 :
			intent = new Intent();
			intent.putExtra("courseID", CourseId);
			intent.putExtra("graded", graded);
			intent.putExtra("courseTitle", courseTitle);
			intent.putExtra("deadline", deadline);
			intent.putExtra("creater", creater);
			
			intent.setClass(this, PlayIntroActivity.class);
			startActivity(intent);
			break;
		case R.id.button2 :
			intent = new Intent();
			intent.putExtra("courseID", CourseId);
			intent.putExtra("sectionID", SectionID);
			intent.putExtra("section_title", SectionTitle);
			intent.setClass(this, PlayNoteActivity.class);
			startActivity(intent);	
			break;
		case R.id.button3 :
			intent = new Intent();
			intent.putExtra("courseID", CourseId);
			intent.putExtra("sectionID", SectionID);
			intent.putExtra("section_title", SectionTitle);
			intent.setClass(this, PlayDiscussActivity.class);
			startActivity(intent);
			break;
		case R.id.button4 :
			intent = new Intent();
			intent.putExtra("courseID", CourseId);
			intent.putExtra("sectionID", SectionID);
			intent.putExtra("section_title", SectionTitle);
			intent.putExtra("graded", graded);
			intent.putExtra("courseTitle", courseTitle);
			intent.putExtra("speaker", speaker);
			intent.putExtra("creater", creater);
			intent.putExtra("IsCoursePay", IsCoursePay);
			intent.putExtra("deadline", deadline);
			intent.putExtra("aboutFile", aboutFile);
			intent.setClass(this, PlayGuideActivity.class);
			startActivity(intent);	
			break;
		case R.id.add_note_text : 
			// Adding a note or a discussion requires a login; otherwise the login screen opens and
			// the click ends.
			if (!UserDataManager.getInstance().isLogin()) {
				intent = new Intent();
				intent.setClass(this, LoginActivity.class);
				startActivity(intent);
				ZwyCommon.showToast("请登录");
				return;
			}
			intent = new Intent();
			intent.putExtra("add_type", 2);
			intent.putExtra("CourseID", CourseId);
			intent.putExtra("SectionID", SectionID);
			intent.setClass(this, AddEditActivity.class);
			startActivity(intent);
			break;
		case R.id.add_discuss_text:
			if (!UserDataManager.getInstance().isLogin()) {
				intent = new Intent();
				intent.setClass(this, LoginActivity.class);
				startActivity(intent);
				ZwyCommon.showToast("请登录");
				return;
			}
			intent = new Intent();
			intent.putExtra("add_type", 0);
			intent.putExtra("CourseID", CourseId);
			intent.putExtra("SectionID", SectionID);
			 intent.putExtra("IsCreateUser","1");
			intent.setClass(this, AddEditActivity.class);
			startActivity(intent);
			break;	
		case R.id.title_back_image : 
			finish();
			break;
		};
	}

	private void showOpenDialog(String tag) {
		ZwyCommon.showTwoBtnDialog(this, "提示", "确定要打开该辅导资料？", "打开",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						ZwyCommon.showToast("打开");
					}
				}, "取消", null);
	}

	private void showDownloadDialog(String tag) {
		ZwyCommon.showTwoBtnDialog(this, "提示", 
				"确定要下载该辅导资料？", "下载",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						ZwyCommon.showToast("打开");
					}
				}, "取消", null);
	}
	/**
	 * True for the normal portrait layout, false for full-screen landscape.
	 */
	private boolean isDisplay = true;
	/**
	 * Does nothing until the player reports a duration. VISIBLE returns to portrait, with the
	 * chrome shown and the normal size restored. GONE switches to landscape at display size, hides
	 * the chrome and starts the 5 s auto-hide.
	 */
	private void setLayoutVisibility(int visibility,boolean isDisplay){
		if (player != null&&player.getDuration()>0) {
			this.isDisplay = isDisplay;
			if(visibility==View.VISIBLE){
				add_note_dis_view.setVisibility(View.GONE);
				if(aboutFile==null||aboutFile.length()==0){
					guide_view.setVisibility(View.GONE);
				}else{
					guide_view.setVisibility(View.VISIBLE);
				}
			}else{
				add_note_dis_view.setVisibility(View.VISIBLE);
				guide_view.setVisibility(View.GONE);
			}
			if(visibility==View.VISIBLE){
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}else{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			
			RelativeLayout.LayoutParams params =getScreenSizeParams(isDisplay);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			surfaceView.setLayoutParams(params);
			
			right_button_view.setVisibility(visibility);
			playerTopLayout.setVisibility(visibility);
			bottomLayout.setVisibility(visibility);
			title_view.setVisibility(visibility);
			
			if (!isDisplay) {
				hideHandler.removeMessages(1);
				hideHandler.sendEmptyMessageDelayed(1, 5000);
			}
		}
	}
	View play_view;
	/**
	 * Normal mode uses the size recorded in surfaceChanged, or the current play_view size if none
	 * was recorded; full screen uses the default display's width and height.
	 */
	private RelativeLayout.LayoutParams getScreenSizeParams(boolean isDisplay){
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		int width=play_view.getWidth();
		int height=play_view.getHeight();
		if(isDisplay){
			if(old_width>0&&old_height>0){
				width=old_width;
				height=old_height;		
			}
		}else{
			width=wm.getDefaultDisplay().getWidth();
			height=wm.getDefaultDisplay().getHeight();
		}
		return new RelativeLayout.LayoutParams(width,height);
	}
	
	@Override
	public void onBackPressed() {
		// In full screen, back returns to the normal layout instead of closing the screen.
		if(!isDisplay){
			setLayoutVisibility(View.VISIBLE,true);
			screenSizeBtn.setImageResource(R.drawable.play_full);
		}else{
			super.onBackPressed();	
		}
	
	}
}
