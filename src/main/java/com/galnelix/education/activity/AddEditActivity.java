/*
 * Composes a course discussion post, a reply or a course note from text, up to four images and one
 * voice clip, then submits it on a background thread. Voice recording is started by pressing and
 * holding a button and stopped by releasing it or by a 60-second timeout. The recorder work runs
 * on mTaskLoop, and the handler brings the result back to the UI once a clip of at least one
 * second exists. Image paths arrive through the static image_path list and save_image_path, which
 * onResume reads. After a successful submit, the local image and voice files are deleted, a
 * broadcast carries add_type, and the screen closes.
 */
package com.galnelix.education.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ant.liao.GifView;
import com.baidu.mobstat.StatService;
import com.llkj.cm.afinal.annotation.view.FinalBitmap;
import com.umeng.analytics.MobclickAgent;
import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyAsynTaskThread;
import com.galnelix.base.ZwyCommon;
import com.galnelix.base.ZwyToneManager;
import com.galnelix.base.ZwyVoiceRecoder;
import com.galnelix.common.util.ZwyFileOption;
import com.galnelix.education.data.CommonDataInfo;
import com.galnelix.education.data.NetDataManager;
import com.galnelix.education.data.UserDataManager;
import com.galnelix.education.decorate.FinalBitmapManager;
import com.galnelix.education.decorate.ProgressDialogManager;
import com.galnelix.education.phone.R;

import java.io.File;
import java.util.ArrayList;

public class AddEditActivity extends Activity implements View.OnClickListener,
		ZwyToneManager.OnPlayCompletionListener {
	/**
	 * These type codes choose the title text and which NetDataManager call sendContent makes.
	 */
	public static final int ADD_TYPE_DISCUSS = 0;
	public static final int ADD_TYPE_REPLY_DISCUSS = 1;
	public static final int ADD_TYPE_NOTE = 2;
	/**
	 * Action of the broadcast sent after a successful submit; its "add_type" extra tells receivers
	 * what was added.
	 */
	public static final String ADD_SUCESS_ACTION = "add_sucess_action";

	int add_type = ADD_TYPE_DISCUSS;
	TextView title_text;
	EditText edit_view;
	ImageView image_image;
	ImageView back_image;
	ZwyToneManager toneManager;
	View delete_voice_image;
	View voice_play_view;

	String CourseID;
	String MainID;
	String SectionID;

	FinalBitmap fb;

	String ParentId;
	/**
	 * getData replaces this default with the intent extra, which is null when the caller did not
	 * supply it.
	 */
	String IsCreateUser = "0";
	String isMyTheme;
	/**
	 * Passed unchanged to every one of the three submit calls.
	 */
	String editState = "ins";
	ImageView imageview1, imageview2, imageview3, imageview4;

	/**
	 * Slot i in this list shows image_path.get(i), so its order must match the order initView adds
	 * the four views in.
	 */
	ArrayList<ImageView> allImages = new ArrayList<ImageView>();

	int imageIndex = 0;
	/**
	 * Size of image_path recorded when a thumbnail opens the image viewer; onResume redraws the
	 * thumbnails when the size has changed since then.
	 */
	int image_size = 0;

	ProgressDialogManager progressDialogManager;

	/**
	 * Absolute path of the current .amr clip. It is assigned on the mTaskLoop thread in
	 * recordStart and recordStop, and read on the UI thread.
	 */
	public String voice_path = null;
	ZwyVoiceRecoder mTvr;
	public ZwyAsynTaskThread mTaskLoop;
	public File mRecFolder;
	View create_voice_view;
	View bottom_view, voice_view, voice_icon_image, image_view;
	Button create_voice_button, cancle_voice_button, send_button;
	TextView voice_time;
	private long beginRecorderTime;
	/**
	 * Length of the finished recording in milliseconds. It drives the one-second minimum in
	 * recordStop and the seconds shown by getVoiceTime.
	 */
	private long overRecorderTime;
	GifView voice_gif;
	ImageView voice_image;

	// 1: recording finished, 2: maximum recording time reached
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			if (what == 1) {
				handler.removeMessages(2);
				if (TextUtils.isEmpty(voice_path)) {
					voice_view.setVisibility(View.GONE);
				} else {
					isCreateVoice = false;
					initVoiceView();
					voice_view.setVisibility(View.VISIBLE);
				}
				// Runs even when voice_path is empty, so the label always reflects the last
				// measured duration.
				voice_time.setText(getVoiceTime() + "'");
			} else if (what == 2) {
				create_voice_button.setText("长按录音");
				create_voice_button
						.setBackgroundResource(R.drawable.blue_button_normal);
				overRecorderTime = System.currentTimeMillis()
						- beginRecorderTime;
				recordStop();
			}

		}
	};

	/**
	 * When true, initVoiceView shows the recording panel in place of the bottom bar.
	 */
	boolean isCreateVoice = false;

	void getData() {
		// add_type defaults to a discussion when the extra is absent.
		add_type = getIntent().getIntExtra("add_type", ADD_TYPE_DISCUSS);
		CourseID = getIntent().getStringExtra("CourseID");
		MainID = getIntent().getStringExtra("MainID");
		ParentId = getIntent().getStringExtra("ParentID");
		SectionID = getIntent().getStringExtra("SectionID");
		IsCreateUser = getIntent().getStringExtra("IsCreateUser");
		isMyTheme = getIntent().getStringExtra("isMyTheme");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_edit_view);
		// Must run before initTitle, because the title is chosen from add_type.
		getData();
		initTitle();
		initView();
		fb = FinalBitmapManager.getFinalBitmap();

		// Every clip is written under the voice/ folder of the app save path, so the folder is
		// created before any recording starts.
		mRecFolder = new File(ZwyContextKeeper.getSavePath() + "voice/");
		mRecFolder.mkdirs();
		mTaskLoop = new ZwyAsynTaskThread("AddEditActivity");
		mTaskLoop.start();
	}

	private void initTitle() {
		title_text = (TextView) findViewById(R.id.title_text);
		View title_back_image = findViewById(R.id.title_back_image);
		title_back_image.setOnClickListener(this);
		switch (add_type) {
		case ADD_TYPE_DISCUSS:
			title_text.setText("添加讨论");
			break;
		case ADD_TYPE_REPLY_DISCUSS:
			title_text.setText("回复");
			break;
		case ADD_TYPE_NOTE:
			title_text.setText("添加笔记");
			break;
		default:
			break;
		}

	}

	/**
	 * The four thumbnails are added to allImages in order 1 to 4, which is the order
	 * initImageState relies on.
	 */
	private void initView() {
		edit_view = (EditText) findViewById(R.id.edit_view);
		imageview1 = (ImageView) findViewById(R.id.imageview1);
		imageview1.setOnClickListener(this);
		allImages.add(imageview1);
		imageview2 = (ImageView) findViewById(R.id.imageview2);
		imageview2.setOnClickListener(this);
		allImages.add(imageview2);
		imageview3 = (ImageView) findViewById(R.id.imageview3);
		imageview3.setOnClickListener(this);
		allImages.add(imageview3);
		imageview4 = (ImageView) findViewById(R.id.imageview4);
		imageview4.setOnClickListener(this);
		allImages.add(imageview4);

		findViewById(R.id.voice_play_view).setOnClickListener(this);
		findViewById(R.id.delete_voice_image).setOnClickListener(this);
		findViewById(R.id.send_button).setOnClickListener(this);
		findViewById(R.id.voice_image).setOnClickListener(this);
		image_image = (ImageView) findViewById(R.id.image_image);
		findViewById(R.id.image_image).setOnClickListener(this);
		bottom_view = findViewById(R.id.bottom_view);
		create_voice_view = findViewById(R.id.create_voice_view);
		create_voice_view.setVisibility(View.GONE);
		findViewById(R.id.cancle_voice_button).setOnClickListener(this);
		create_voice_button = (Button) findViewById(R.id.create_voice_button);

		voice_view = findViewById(R.id.voice_view);
		image_view = findViewById(R.id.image_view);
		voice_time = (TextView) findViewById(R.id.voice_time);
		// The image and voice panels stay hidden until there is content to show.
		image_view.setVisibility(View.GONE);
		voice_view.setVisibility(View.GONE);
		voice_icon_image = findViewById(R.id.voice_icon_image);
		voice_gif = (GifView) findViewById(R.id.voice_gif);
		voice_gif.setGifImage(R.raw.play_voice_gif);
		voice_gif.setVisibility(View.GONE);
		// Returning true consumes every touch event. ACTION_DOWN starts recording. ACTION_UP and
		// every other action except ACTION_MOVE, such as a cancel, stop it.
		create_voice_button.setOnTouchListener(new View.OnTouchListener() {
			int lastX = 0, lastY = 0;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					create_voice_button
							.setBackgroundResource(R.drawable.yellow_button_normal);
					create_voice_button.setText("松开停止录音");
					overRecorderTime = 0;
					lastY = (int) (event.getRawY());
					beginRecorderTime = System.currentTimeMillis();
					recordStart();
					lastX = (int) event.getRawX();
					lastY = (int) event.getRawY();
					break;
				case MotionEvent.ACTION_MOVE:
					int nowX = (int) event.getRawX();
					int nowY = (int) event.getRawY();
					int movedX = nowX - lastX;
					int movedY = nowY - lastY;
					if (movedX > 5 || movedX < -5 || movedY > 5) {

					}
					break;
				case MotionEvent.ACTION_UP:
					// Checked so that a release after the 60-second timeout, which has already
					// stopped recording, does not stop it a second time.
					if (isCerateVoicing) {
						create_voice_button.setText("长按录音");
						create_voice_button
								.setBackgroundResource(R.drawable.blue_button_normal);
						overRecorderTime = System.currentTimeMillis()
								- beginRecorderTime;
						recordStop();
					}
					break;
				default:
					if (isCerateVoicing) {
						create_voice_button.setText("长按录音");
						create_voice_button
								.setBackgroundResource(R.drawable.blue_button_normal);
						overRecorderTime = System.currentTimeMillis()
								- beginRecorderTime;
						recordStop();
					}
					break;
				}

				return true;
			}
		});
	}

	/**
	 * True from recordStart until recordStop.
	 */
	boolean isCerateVoicing = false;

	void recordStart() {
		isCerateVoicing = true;
		// Posts the 60 000 ms (60 × 1000) limit; recordStop removes it again.
		handler.sendEmptyMessageDelayed(2, 60 * 1000);
		mTaskLoop.execRunnable(new Runnable() {
			public void run() {
				// Any earlier recorder is stopped and its file deleted, so only one clip is kept.
				// The new file is named after the current time in milliseconds.
				ZwyVoiceRecoder.ensureRecStopped(mTvr);
				if (!TextUtils.isEmpty(voice_path)) {
					File temF = new File(voice_path);
					temF.delete();
				}
				File f = new File(mRecFolder, System.currentTimeMillis() + ".amr");
				voice_path = f.getAbsolutePath();
				try {
					f.createNewFile();
				} catch (Exception e) {
					e.printStackTrace();
				}
				mTvr = new ZwyVoiceRecoder();
				mTvr.startRecord(f.getAbsolutePath());
			}
		});
	}

	/**
	 * Acts as a toggle: it stops playback if a clip is playing, otherwise it plays the clip. If
	 * the file is gone, it shows a toast and removes the voice panel.
	 */
	private void playVoice() {
		if (toneManager == null) {
			// Created once, with this activity as listener, so onStartListener and onOverListener
			// swap the static icon and the animated gif.
			toneManager = new ZwyToneManager();
			toneManager.setOnPlayCompletionListener(this);
		}
		if (toneManager.isPlaying()) {
			toneManager.stop();
		} else {
			if (!TextUtils.isEmpty(voice_path)) {
				File f = new File(voice_path);
				if (f.exists()) {
					voice_gif.setVisibility(View.VISIBLE);
					voice_icon_image.setVisibility(View.GONE);
					toneManager.play(voice_path);
					return;
				}
			}
			ZwyCommon.showToast("文件损坏，请重录");
			removeRecordVoice();
		}
	}

	/**
	 * Deletes the file and hides the panel but leaves voice_path set. sendContent's existence
	 * check then treats the voice as absent.
	 */
	private void removeRecordVoice() {
		if (!TextUtils.isEmpty(voice_path)) {
			File f = new File(voice_path);
			if (f != null) {
				f.delete();
			}
		}
		voice_view.setVisibility(View.GONE);
	}

	void recordStop() {
		isCerateVoicing = false;
		handler.removeMessages(2);
		mTaskLoop.execRunnable(new Runnable() {
			public void run() {
				ZwyVoiceRecoder.ensureRecStopped(mTvr);
				// Example: a release after 800 ms deletes the file, clears voice_path and shows a
				// toast. A release after 1500 ms keeps the clip and, if its file exists, sends
				// message 1.
				if (overRecorderTime < 1000) { // 录音时间太短不成功
					ZwyCommon.showToast("录音时间太短");
					ZwyFileOption.delFile(voice_path);
					voice_path = null;
					overRecorderTime = 0;
				} else {
					if (!TextUtils.isEmpty(voice_path)) {
						File temF = new File(voice_path);
						if (!temF.exists()) {
							voice_path = null;
						} else {
							handler.sendEmptyMessage(1);
						}
					}
				}
			}
		});
	}

	public String getVoicePath() {
		return voice_path;
	}

	/**
	 * Whole seconds by integer division: 1500 ms gives "1", and 59 999 ms gives "59".
	 */
	public String getVoiceTime() {
		return overRecorderTime / 1000 + "";
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A non-null save_image_path is appended once and then cleared below, so later resumes do
		// not add it again.
		if (save_image_path != null) {
			image_path.add(save_image_path);
			initImageState();
		} else if (image_size != image_path.size()) {
			initImageState();
		}
		// Four images is the limit, so the add-image button is hidden once four paths are held.
		if (image_path.size() == 4) {
			image_image.setVisibility(View.GONE);
		} else {
			image_image.setVisibility(View.VISIBLE);
		}
		save_image_path = null;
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
	public void onClick(View v) {
		int id = v.getId();
		Intent i = new Intent();
		switch (id) {
		case R.id.imageview1:
		case R.id.imageview2:
		case R.id.imageview3:
		case R.id.imageview4:
			i.setClass(this, ShowImageViewActivity.class);
			// Recorded before the viewer opens, so onResume can notice a change in the list size
			// afterwards.
			image_size = image_path.size();
			startActivity(i);
			break;
		case R.id.voice_play_view:
			playVoice();
			break;
		case R.id.delete_voice_image:
			showDeleteDialog();
			break;
		case R.id.send_button:
			sendContent();
			break;
		case R.id.voice_image:
			isCreateVoice = true;
			initVoiceView();
			break;
		case R.id.image_image:
			showSelectDialog();
			break;
		case R.id.cancle_voice_button:
			isCreateVoice = false;
			initVoiceView();
			break;
		case R.id.title_back_image:
			finish();
			break;
		default:
			break;
		}
	}

	private void showDeleteDialog() {
		ZwyCommon.showTwoBtnDialog(this, "提示", "确定要删除此次录音？",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						removeRecordVoice();
					}
				}, null);
	}

	private void initVoiceView() {
		if (isCreateVoice) {
			create_voice_view.setVisibility(View.VISIBLE);
			bottom_view.setVisibility(View.GONE);
		} else {
			create_voice_view.setVisibility(View.GONE);
			bottom_view.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sets static fields on ZwyCameraActicity before starting it: type 0 for the album button and
	 * 1 for the photo button. Without storage the dialog stays open and a toast is shown.
	 */
	private void showSelectDialog() {
		final Dialog dialog = new Dialog(this, R.style.selectorDialog);
		dialog.setContentView(R.layout.select_image_dialog_view);
		dialog.findViewById(R.id.select_from_album).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (ZwyFileOption.isExistSDCard()) {
							ZwyCameraActicity.type = 0;
							ZwyCameraActicity.enable_zoom = false;
							startActivity(new Intent(v.getContext(),
									ZwyCameraActicity.class));
							dialog.dismiss();
						} else {
							ZwyCommon.showToast("没有sd卡");
						}
					}
				});

		dialog.findViewById(R.id.select_from_photo).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (ZwyFileOption.isExistSDCard()) {
							ZwyCameraActicity.type = 1;
							ZwyCameraActicity.enable_zoom = false;
							startActivity(new Intent(v.getContext(),
									ZwyCameraActicity.class));
							dialog.dismiss();
						} else {
							ZwyCommon.showToast("没有sd卡");
						}
					}
				});
		dialog.show();

	}

	/**
	 * Each flag starts as true, meaning that kind of content is missing, and becomes false when it
	 * is present. Text counts when it is non-empty, images count when at least one path is an
	 * existing file, and voice counts when its file exists. Example: empty text, one image whose
	 * file was deleted and no clip leaves all three flags true, so only the prompt is shown.
	 */
	private void sendContent() {
		ZwyCommon.hideInputMethod(this);
		boolean Image = true;
		boolean ImageArrary = true;
		boolean VoiceFile = true;
		final String Content = edit_view.getEditableText().toString();
		if (!TextUtils.isEmpty(Content)) {
			Image = false;
		}

		if (!image_path.isEmpty()) {
			for (int i = 0; i < image_path.size(); i++) {
				String path = image_path.get(i);
				File f = new File(path);
				if (f.exists() && f.isFile()) {
					ImageArrary = false;
					break;
				}
			}
		}

		if (voice_path != null) {
			File temF = new File(voice_path);
			if (temF.exists() && temF.isFile()) { // 文件存在
				VoiceFile = false;
			}
		}

		if (VoiceFile && ImageArrary && Image) {
			ZwyCommon.showToast("请输入内容~");
			return;
		}
		// Copies every path, including any whose file no longer exists.
		final String[] imagesPath = new String[image_path.size()];
		for (int i = 0; i < image_path.size(); i++) {
			imagesPath[i] = image_path.get(i);
		}
		if (progressDialogManager == null) {
			progressDialogManager = new ProgressDialogManager(this);
		}
		progressDialogManager.showWaiteDialog("正在提交数据，请稍后~");
		// The network call runs on a plain thread, and its result is handled back on the UI
		// thread.
		new Thread() {
			public void run() {

				String res;
				if (add_type == ADD_TYPE_DISCUSS) {
					res = NetDataManager.getCourseSectionDiss(UserDataManager
							.getInstance().getUserId() + "", null, null,
							CourseID, SectionID, Content, IsCreateUser,
							editState, imagesPath, voice_path, getVoiceTime());
				} else if (add_type == ADD_TYPE_REPLY_DISCUSS) {
					res = NetDataManager.getMyDiscuss(UserDataManager
							.getInstance().getUserId() + "", isMyTheme, null,
							MainID, ParentId, CourseID, SectionID, Content,
							IsCreateUser, editState, imagesPath, voice_path,
							getVoiceTime());
				} else {
					res = NetDataManager.getCourseSectionNote(UserDataManager
							.getInstance().getUserId() + "", CourseID,
							SectionID, "1", Content, editState, imagesPath,
							voice_path, getVoiceTime());
				}
				final String tem_res = res;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (progressDialogManager != null) {
							progressDialogManager.cancelWaiteDialog();
						}
						// An empty response is treated as failure.
						if (TextUtils.isEmpty(tem_res)) {
							ZwyCommon.showToast("操作失败，请稍后重试");
						} else {
							CommonDataInfo info = new CommonDataInfo(tem_res);
							String resultMsg = info.getString("resultMsg");
							String resultCode = info
									.getString("resultCode");
							// Success is judged only by an empty resultMsg. resultCode is used
							// only to look up a message in msgMap, and resultMsg is shown when the
							// lookup finds nothing.
							if (TextUtils.isEmpty(resultMsg)) {
								ZwyCommon.showToast("操作成功");
								Intent intent = new Intent(ADD_SUCESS_ACTION);
								intent.putExtra("add_type", add_type);
								sendBroadcast(intent);
								for (int i = 0; i < image_path.size(); i++) {
									String imagePath = image_path.get(i);
									File f = new File(imagePath);
									if (f != null) {
										f.delete();
									}
								}
								removeRecordVoice();
								finish();
							} else {
								String msg = NetDataManager.msgMap
										.get(resultCode);
								if (TextUtils.isEmpty(msg)) {
									ZwyCommon.showToast(resultMsg);
								} else {
									ZwyCommon.showToast(msg);
								}
							}
						}
					}
				});

			}
		}.start();

	}

	/**
	 * Static, so the list outlives any one instance; onDestroy clears it and save_image_path so
	 * the next screen starts empty.
	 */
	public static ArrayList<String> image_path = new ArrayList<String>();
	public static String save_image_path = null;

	/**
	 * Slot i is visible only while i < image_path.size(), and it loads its image at 56 × 56.
	 */
	private void initImageState() {
		if (image_path.size() > 0) {
			image_view.setVisibility(View.VISIBLE);
		} else {
			image_view.setVisibility(View.GONE);
		}
		for (int i = 0; i < 4; i++) {
			if (image_path.size() <= i) {
				allImages.get(i).setVisibility(View.GONE);
			} else {
				allImages.get(i).setVisibility(View.VISIBLE);
				String key = image_path.get(i);
				if (!TextUtils.isEmpty(key))
					fb.display(allImages.get(i), key, 56, 56);
			}
		}
	}

	/**
	 * While false, onDestroy deletes the picked images and the recorded clip.
	 */
	boolean isNeedSave = false;

	/**
	 * Resets the shared static state, removes the pending timeout, stops playback, and queues a
	 * final recorder stop before quitting mTaskLoop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (!isNeedSave) {
			for (int i = 0; i < image_path.size(); i++) {
				String imagePath = image_path.get(i);
				File f = new File(imagePath);
				f.delete();
			}
			removeRecordVoice();
		}
		image_path.clear();
		save_image_path = null;
		voice_path = null;
		handler.removeMessages(2);
		if (toneManager != null) {
			toneManager.stop();
		}
		mTaskLoop.execRunnable(new Runnable() {
			public void run() {
				ZwyVoiceRecoder.ensureRecStopped(mTvr);
				mTaskLoop.quit();
			}
		});
	}

	@Override
	public void onOverListener() {
		voice_gif.setVisibility(View.GONE);
		voice_icon_image.setVisibility(View.VISIBLE);
	}

	@Override
	public void onStartListener() {
		voice_gif.setVisibility(View.VISIBLE);
		voice_icon_image.setVisibility(View.GONE);
	}
}
