/*
 * Shows the signed-in user's nickname, email and avatar above a list of their messages, and lets
 * them replace the avatar or delete chosen messages. getMore fetches the list on a background
 * thread and passes the result on the UI thread to Adapter.updateListView, which also switches
 * between the list and the empty/refresh view. Deletion goes through the same request: the fields
 * isdel and msgID carry the delete parameters, and the reply is the updated list. The fields
 * isdeleting and checkList are shared by the delete button, the confirm dialog and every row. An
 * avatar upload starts from onResume when the static save_image_path holds a path.
 */
package com.galnelix.education.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;
import com.galnelix.base.ZwyCommon;
import com.galnelix.common.util.ZwyFileOption;
import com.galnelix.education.data.CommonDataInfo;
import com.galnelix.education.data.NetDataManager;
import com.galnelix.education.data.UserDataManager;
import com.galnelix.education.decorate.FinalBitmapManager;
import com.galnelix.education.decorate.ProgressDialogManager;
import com.galnelix.education.phone.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class PersonCenterActivity extends SuperActivity implements
		View.OnClickListener {
	/**
	 * Rows parsed from the last successful response, which the adapter copies from. The refresh
	 * icon clears it before it reloads.
	 */
	ArrayList<CommonDataInfo> dataList = new ArrayList<CommonDataInfo>();
	ListView list_view;
	Adapter adapter;
	View loading_view;
	View refresh_view;
	ImageView refresh_image;
	TextView notification_text;
	View content_view;
	TextView name;
	TextView email;
	UserDataManager userDataManager;
	Button deleteButton;
	ImageView icon;

	/**
	 * Delete mode: rows show checkboxes instead of arrows, and tapping a row toggles its selection
	 * instead of opening the detail screen.
	 */
	boolean isdeleting;
	/**
	 * Delete parameters for the next getMore call. They are reset right after each request, so the
	 * reload after a delete is a plain fetch.
	 */
	String isdel;
	String msgID;

	/**
	 * Ids of the checked messages, stored as strings and never duplicated. Both the checkbox
	 * listener and the row tap check contains before adding.
	 */
	ArrayList<String> checkList = new ArrayList<String>();
	ProgressDialogManager progressDialogManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_center_view);
		initData();
		// Clearing the shared path here means a path left over from before this activity was
		// created is not uploaded on the first onResume.
		save_image_path = null;
	}

	/**
	 * Guards getMore so only one request runs at a time. A second call only shows a toast.
	 */
	boolean isLoading = false;

	@Override
	protected void onResume() {
		super.onResume();
		refreshUserImage();
		// A non-empty path appears once the image picker has stored one, so coming back to this
		// screen triggers the upload.
		if (!TextUtils.isEmpty(save_image_path)) {
			uploadImage();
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

	private void uploadImage(){
		if(progressDialogManager==null){
			progressDialogManager = new ProgressDialogManager(this);
		}
		progressDialogManager.showWaiteDialog("正在提交图像，请稍后~");
		new Thread(){
			public void run() {
				final String res = NetDataManager.uploadAvatar(
						userDataManager.getUserId() + "", save_image_path);
				// The path is cleared whatever the result, so the next onResume does not upload
				// the same image again.
				save_image_path=null;
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if(progressDialogManager!=null){
							progressDialogManager.cancelWaiteDialog();
						}
						if (TextUtils.isEmpty(res)) {
							ZwyCommon.showToast("上传失败，请重试");
						} else {
							CommonDataInfo dataInfo = new CommonDataInfo(res);
							if (dataInfo != null) {
								String resultCode = dataInfo.getString("resultCode");
								// An empty resultCode means success. The new avatar URL is saved
								// in the user data and shown at once.
								if (TextUtils.isEmpty(resultCode)) {
									String imagePath= dataInfo.getString("avatar");
									userDataManager.setAvator(imagePath);
									userDataManager.save();
									refreshUserImage();
								} else {
									String resultMsg = dataInfo
											.getString("resultMsg");
									// An error text mapped from the code takes priority. Without
									// one, the server's resultMsg is shown, and if both are empty
									// nothing is shown.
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
						}
					}
				});
			};
		}.start();
	}
	
	protected void onDestroy() {
		super.onDestroy();
		// A picked image that was never uploaded is marked for deletion when the VM exits, and the
		// shared path is cleared.
		if(!TextUtils.isEmpty(save_image_path)){
			File file = new File(save_image_path);
			file.deleteOnExit();
		}
		save_image_path=null;
	};
	
	public void initView() {
		userDataManager = UserDataManager.getInstance();
		loading_view = findViewById(R.id.loading_view);
		refresh_view = findViewById(R.id.refresh_view);
		refresh_image = (ImageView) findViewById(R.id.refresh_image);
		refresh_image.setOnClickListener(this);
		notification_text = (TextView) findViewById(R.id.notification_text);
		content_view = findViewById(R.id.content_view);
		content_view.setVisibility(View.GONE);

		list_view = (ListView) findViewById(R.id.list_view);
		adapter = new Adapter();
		list_view.setAdapter(adapter);

		name = (TextView) findViewById(R.id.name);
		name.setText(userDataManager.getNickName());

		email = (TextView) findViewById(R.id.email);
		email.setText(userDataManager.getEmail());
		deleteButton = (Button) findViewById(R.id.delete_button);
		deleteButton.setOnClickListener(this);

		icon = (ImageView) findViewById(R.id.icon);
		icon.setOnClickListener(this);
	}

	/*************************************************************************
	 * 
	 * 网络请求
	 */

	private void initData() {
		getMore();
	}
	
	/**
	 * Uses the default drawable when no avatar URL is stored. Otherwise the image loader fetches
	 * the URL and gets loadFailBitmap in both bitmap slots.
	 */
	public void refreshUserImage(){
		String imageUrl = userDataManager.getAvator();
		if (TextUtils.isEmpty(imageUrl)) {
			icon.setImageResource(R.drawable.title_user_icon);
		} else {
			FinalBitmapManager
					.getFinalBitmap()
					.display(
							icon,
							imageUrl,
							UserDataManager.loadFailBitmap,
							UserDataManager.loadFailBitmap);

		}
	}

	private void showSelectDialog() {
		final Dialog dialog = new Dialog(this, R.style.selectorDialog);
		dialog.setContentView(R.layout.select_image_dialog_view);
		dialog.findViewById(R.id.select_from_album).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(ZwyFileOption.isExistSDCard()){
					// type selects the picker's source: 0 for this album button, 1 for the photo
					// button. The picker is opened only when external storage is present, and the
					// dialog stays open otherwise.
					ZwyCameraActicity.type=0;
					ZwyCameraActicity.enable_zoom=true;
					startActivity(new Intent(arg0.getContext(),ZwyCameraActicity.class));
					dialog.dismiss();
				}else{
					ZwyCommon.showToast("没有sd卡");
				}
			}
		});
		dialog.findViewById(R.id.select_from_photo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(ZwyFileOption.isExistSDCard()){
					ZwyCameraActicity.type=1;
					ZwyCameraActicity.enable_zoom=true;
					startActivity(new Intent(arg0.getContext(),ZwyCameraActicity.class));
					dialog.dismiss();
				}else{
					ZwyCommon.showToast("没有sd卡");
				}
			}
		});
		dialog.show();
	}

	/**
	 * Loads the message list, or deletes and reloads it when isdel and msgID were set by
	 * showDeleteDialog.
	 */
	private void getMore() {
		if (isLoading) {
			ZwyCommon.showToast("正在加载...");
		} else {
			isLoading = true;
			new Thread(){
				public void run() {
					final String res = NetDataManager.getMyMsg(
							userDataManager.getUserId() + "", isdel, msgID);
					isdel = "";
					msgID = null;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Runs whether or not the request worked. Delete mode is always left
							// and the selection cleared, so the button label and the rows go back
							// to normal mode.
							loading_view.setVisibility(View.GONE);
							isLoading = false;
							if (TextUtils.isEmpty(res)) {
								ZwyCommon.showToast("数据获取失败，请稍后重试");
							} else {
								// dataList is replaced only when a response arrived. An empty
								// response keeps the previous rows.
								dataList.clear();
								CommonDataInfo resultInfo = new CommonDataInfo(
										res);
								JSONArray jsonArray = resultInfo
										.getJSONArray("myMsgList");
								if (jsonArray != null) {
									List<CommonDataInfo> resultList = CommonDataInfo
											.doHttpStaff(jsonArray);
									if (resultList != null
											&& resultList.size() > 0) {
										dataList.addAll(resultList);
									} else {
										ZwyCommon.showToast("没有数据");
									}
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
							// With an empty dataList this also shows the refresh view and hides
							// the delete button.
							adapter.updateListView(dataList);
							isdeleting=false;
							checkList.clear();
							refreshDeleteButton();
						}

					});
				}
			}.start();

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.refresh_image:
			refresh_view.setVisibility(View.GONE);
			loading_view.setVisibility(View.VISIBLE);
			dataList.clear();
			getMore();
			break;
		case R.id.title_back_image:
			finish();
			break;
		case R.id.delete_button:
			// With messages checked, the button asks to confirm deletion. Otherwise it enters or
			// leaves delete mode. The adapter is notified so every row switches between checkbox
			// and arrow.
			if (checkList.size() > 0) {
				showDeleteDialog();
			}else{
				isdeleting = !isdeleting;
			}
			refreshDeleteButton();
			adapter.notifyDataSetChanged();
			break;
		case R.id.icon:
			showSelectDialog();
			break;
		}
	}

	private void showDeleteDialog() {
		ZwyCommon.showTwoBtnDialog(this, "提示", "确认删除所选消息？",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// Joins the ids with a trailing '#'. For example, checked ids "12" and
						// "15" give "12#15#".
						StringBuffer ids = new StringBuffer();
						for (int i = 0; i < checkList.size(); i++) {
							String id = checkList.get(i);
							ids.append(id + "#");
						}
						msgID = ids.toString();
						isdel = "del";
						checkList.clear();
						getMore();
					}
				}, null);
	}

	/**
	 * The label reads "取消" (cancel) only in delete mode with nothing checked. In every other state
	 * it reads "删除", so the same button cancels, enters delete mode or confirms.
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

	public void showEmptyView() {
		deleteButton.setVisibility(View.GONE);
		refresh_view.setVisibility(View.VISIBLE);
	}

	public void hideEmptyView() {
		deleteButton.setVisibility(View.VISIBLE);
		refresh_view.setVisibility(View.GONE);
	}

	/**************************************************************************
	 * 
	 * 适配器
	 */

	class Adapter extends BaseAdapter {
		/**
		 * The adapter's own copy, so clearing dataList does not empty the shown rows until the
		 * next update.
		 */
		private List<CommonDataInfo> list = new ArrayList<CommonDataInfo>();

		public Adapter() {
		}

		public void updateListView(List<CommonDataInfo> list) {
			this.list.clear();
			if (list != null) {
				this.list.addAll(list);
			}
			if (this.list != null && this.list.size() > 0) {
				hideEmptyView();
			} else {
				showEmptyView();
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids are not stable across updates.
			return position;
		}

		@Override
		public View getView(int postion, View view, ViewGroup parent) {
			Holder holder;
			if (view == null) {
				holder = new Holder();
				view = View.inflate(PersonCenterActivity.this,
						R.layout.person_item_view, null); // 加载布局
				holder.title = (TextView) view.findViewById(R.id.title);
				holder.click_view = view.findViewById(R.id.click_view);
				holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
				holder.arrow_view = (ImageView) view
						.findViewById(R.id.arrow_view);
				view.setTag(holder); // 设置缓存
			} else
				holder = (Holder) view.getTag(); // 得到缓存
			CommonDataInfo info = list.get(postion);
			final String title = info.getString("title");
			holder.title.setText(title);
			final String msgID = info.getString("msgID");
			String createTime = info.getString("createTime");
			final String content = info.getString("content");
			if (isdeleting) {
				holder.arrow_view.setVisibility(View.GONE);
				holder.checkBox.setVisibility(View.VISIBLE);
			} else {
				holder.arrow_view.setVisibility(View.VISIBLE);
				holder.checkBox.setVisibility(View.GONE);
			}
			// The old listener is removed before setChecked. On a recycled row it would otherwise
			// fire for the previous message and add or remove the wrong id in checkList.
			holder.checkBox.setOnCheckedChangeListener(null);
			holder.checkBox.setChecked(checkList.contains(msgID + ""));
			holder.checkBox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton arg0,
								boolean isChecked) {
							if (isChecked) {
								if (!checkList.contains(msgID + "")) {
									checkList.add(msgID + "");
								}
							} else {
								checkList.remove(msgID + "");
							}
							refreshDeleteButton();
						}
					});
			holder.click_view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// In delete mode a tap on the row toggles this message's selection.
					// notifyDataSetChanged then redraws the checkbox to match checkList.
					if (isdeleting) {
						if (!checkList.contains(msgID + "")) {
							checkList.add(msgID + "");
						} else {
							checkList.remove(msgID + "");
						}
						refreshDeleteButton();
						notifyDataSetChanged();
					} else {
						// Outside delete mode the tap opens the detail screen with the row's title
						// and content as extras.
						Intent intent = new Intent();
						intent.setClass(PersonCenterActivity.this,
								PersonInfoDetailActivity.class);
						intent.putExtra("title", title);
						intent.putExtra("content", content);
						startActivity(intent);
					}
				}
			});
			return view;
		}

		class Holder {
			TextView title;
			CheckBox checkBox;
			View click_view;
			ImageView arrow_view;
		}
	}

	@Override
	public void initTitle() {
		TextView title = (TextView) findViewById(R.id.title_text);
		title.setText("个人中心");
		findViewById(R.id.title_back_image).setOnClickListener(this);
	}
	/**
	 * Shared across instances. It is read in onResume and cleared after an upload, in onCreate and
	 * in onDestroy.
	 */
	public static String save_image_path=null;
}
