/*
 * Shows the download list under three tabs (by time, by course, unfinished) and lets each row
 * start, pause, play or open its download. It can also delete ticked rows together with their
 * stored records and files. Rows are loaded from DownLoadDb into viewItemList, which the adapter
 * draws and which the handler updates by keyId when DownloadService reports status or progress.
 * The handler polls each second until the service exists, then hands itself to the service with
 * setHandler; onDestroy takes it back. The delete button's text doubles as the delete-mode state:
 * 删除 enters delete mode, 取消 leaves it, and 删除选中 asks to delete the ticked rows.
 */
package com.galnelix.education.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.umeng.analytics.MobclickAgent;
import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.base.ZwyOpenFileUtil;
import com.galnelix.education.decorate.ProgressDialogManager;
import com.galnelix.education.decorate.TopHolder;
import com.galnelix.education.phone.R;
import com.galnelix.education.play.MediaPlayActivity;
import com.galnelix.education.play.MediaPlayFullActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DownloadActivity extends Activity {
	List<DownloadItem> downloadItemList = new ArrayList<DownloadItem>();

	// 可见的视频列表，从数据中得到数据
	List<DownloadInfo> viewItemList = new ArrayList<DownloadInfo>();
	/**
	 * Filled by deleteDialog's worker thread with the ticked rows it has cancelled, then read on
	 * the UI thread to remove each one.
	 */
	List<DownloadInfo> deleteItemList = new ArrayList<DownloadInfo>();

	/**
	 * Tab headers in creation order: index 0 is time, 1 is course and 2 is unfinished, matching
	 * the index changeView highlights.
	 */
	List<TopHolder> tabsCache = new ArrayList<TopHolder>();

	LeftListAdapter adapter;
	ListView listView;
	Button button;
	/**
	 * The three button labels; the button's click handler and onCheckedChanged compare the current
	 * text against them to choose the next step, so the three texts must stay distinct.
	 */
	String deleteItem = "删除选中";
	String cancel = "取消";
	String delete = "删除";
	private boolean isCheck = false;
	/**
	 * True while the unfinished tab is shown, so that a FINISH report drops the finished row from
	 * the list.
	 */
	private boolean isUnfinish = false;
	/**
	 * Code 0 looks for the service and code 1 redraws. Every other code acts on the row whose
	 * keyId matches in viewItemList, so a download that is not in the current list is ignored.
	 */
	Handler handler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			String keyId = msg.getData().getString("keyId");
			DownloadInfo downloadInfo = getDownloadInfo(keyId);

			// Only codes 0 and 1 may go on without a matching row; the other cases dereference
			// downloadInfo.
			if (downloadInfo == null) {
				if (msg.what != 0 && msg.what != 1) {
					return;
				}
			}

			switch (msg.what) {
			// Retries once a second until DownloadService.getService returns a service, then
			// resumes the rows' downloads through initData.
			case 0:
				if (DownloadService.getService(mContext) == null) {
					handler.sendEmptyMessageDelayed(0, 1000);
					return;
				} else {
					service = DownloadService.getService(mContext);
					initData();
					service.setHandler(handler);
					break;
				}

			// Redraw request posted by the list builders; it hides the delete button when the list
			// is empty and returns before the shared redraw at the end.
			case 1:
				adapter.notifyDataSetChanged();
				if (adapter.getCount() > 0) {
					button.setVisibility(View.VISIBLE);
				} else {
					button.setVisibility(View.GONE);
				}
				return;

			// Progress is written to the database on each report; DOWNLOAD and PAUSE below only
			// change the status held in memory.
			case DownloadItem.UPDATE_PROCESS:
				int progress = msg.getData().getInt("progress");
				downloadInfo.setProgress(progress);
				DownLoadDb.updateDownloadInfo(downloadInfo);
				break;
			case DownloadItem.DOWNLOAD:
				downloadInfo.setStatus(DownloadItem.DOWNLOAD);
				break;
			case DownloadItem.PAUSE:
				downloadInfo.setStatus(DownloadItem.PAUSE);

				break;

			// A finished row is kept at 100 and the whole database is saved.
			case DownloadItem.FINISH:
				downloadInfo.setStatus(DownloadItem.FINISH);
				downloadInfo.setProgress(100);
				DownLoadDb.saveData();
				if (isUnfinish) {
					viewItemList.remove(downloadInfo);
				}
				break;
			}
			adapter.notifyDataSetChanged();

		};
	};
	ProgressDialogManager progressDialogManager;

	int sortType = 0;
	boolean sortOrder = false;
	boolean delete_flag = false;
	DownloadService service;
	Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.download);
		listView = (ListView) findViewById(R.id.list_view);
		View view = findViewById(R.id.title_item_view1);

		view = view.findViewById(R.id.item_view);
		TopHolder topHolder = new TopHolder(view, "按时间排序");
		tabsCache.add(topHolder);
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Each tab click highlights its header and rebuilds the list; clicking the tab
				// that is already active flips the sort direction.
				isCheck = true;
				isUnfinish = false;
				changeView(0);
				changeListByTime();
			}
		});
		view = findViewById(R.id.title_item_view2);
		view = view.findViewById(R.id.item_view);
		TopHolder topHolder2 = new TopHolder(view, "按课程排序");
		tabsCache.add(topHolder2);
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				isCheck = true;
				isUnfinish = false;
				changeView(1);
				changeListByCourse();
			}
		});
		view = findViewById(R.id.title_item_view3);
		view = view.findViewById(R.id.item_view);
		TopHolder topHolder3 = new TopHolder(view, "未完成");
		tabsCache.add(topHolder3);
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				isCheck = true;
				isUnfinish = true;
				changeView(2);
				changeListByUnfinish();
			}
		});
		changeView(0);
		adapter = new LeftListAdapter(mContext);
		listView.setAdapter(adapter);
		button = (Button) findViewById(R.id.button);
		// Steps delete mode through the button's label; ticking rows switches the label to 删除选中
		// while anything is selected.
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (button.getText().toString().equals(delete)) {// 点击"删除"
					delete_flag = true;
					button.setText(cancel);
				} else if (button.getText().toString().equals(cancel)) {// 点击"取消"
					delete_flag = false;
					button.setText(delete);
				} else if (button.getText().toString().equals(deleteItem)) {// 点击"删除选中"
					MyshowDialog();

				}
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Underlines and colours tab arg0 and greys the rest; for example, arg0 2 marks 未完成 and hides
	 * the underlines of tabs 0 and 1.
	 */
	public void changeView(int arg0) {

		for (int i = 0; i < tabsCache.size(); i++) {
			if (arg0 == i) {
				tabsCache.get(i).bottom_view.setVisibility(View.VISIBLE);
				tabsCache.get(i).title
						.setTextColor(ZwyContextKeeper.getInstance()
								.getResources()
								.getColor(R.color.title_item_text_color));
			} else {
				tabsCache.get(i).bottom_view.setVisibility(View.INVISIBLE);
				tabsCache.get(i).title
						.setTextColor(ZwyContextKeeper.getInstance()
								.getResources()
								.getColor(R.color.color_black));
			}
		}
	}

	/**
	 * Repeating the same tab flips sortOrder, and coming from another tab sets it to true. After
	 * onResume the time tab holds true; one click on it gives false, and then clicking course
	 * gives true.
	 */
	public void changeListByTime() {
		if (sortType == 0) {
			sortOrder = !sortOrder;
		} else {
			sortOrder = true;
		}
		// Every rebuild leaves delete mode and resets the label.
		delete_flag = false;
		button.setText(delete);
		sortType = 0;
		DownLoadDb.saveData();

		viewItemList = DownLoadDb.getDownloadInfos();
		TimeComparator tComparator = new TimeComparator(sortOrder);
		Collections.sort(viewItemList, tComparator);
		// The redraw goes through the handler's code 1, which also sets the button's visibility.
		handler.sendEmptyMessage(1);
	}

	/**
	 * Same steps as changeListByTime, but ordered by CourseComparator; sortType 1 is the course
	 * tab.
	 */
	public void changeListByCourse() {
		if (sortType == 1) {
			sortOrder = !sortOrder;
		} else {
			sortOrder = true;
		}
		delete_flag = false;
		button.setText(delete);
		sortType = 1;
		DownLoadDb.saveData();
		viewItemList = DownLoadDb.getDownloadInfos();

		CourseComparator cComparator = new CourseComparator(sortOrder);
		Collections.sort(viewItemList, cComparator);
		handler.sendEmptyMessage(1);
	}

	/**
	 * Reloads the list and drops every row whose status is FINISH; no comparator runs here, so
	 * rows keep the order DownLoadDb returns.
	 */
	public void changeListByUnfinish() {
		if (sortType == 2) {
			sortOrder = !sortOrder;
		} else {
			sortOrder = true;
		}
		delete_flag = false;
		button.setText(delete);
		sortType = 2;
		DownLoadDb.saveData();
		viewItemList = DownLoadDb.getDownloadInfos();
		// This local list hides the field of the same name; the setText above ran before it was
		// declared, so it used the label.
		List<String> delete = new ArrayList<String>();
		for (int i = 0; i < viewItemList.size(); i++) {
			DownloadInfo downloadInfo = viewItemList.get(i);
			if (downloadInfo.getStatus() == DownloadItem.FINISH) {
				delete.add(downloadInfo.getKeyId());
			}
		}
		// Finished keyIds are gathered first and removed in a second loop, so the index loop above
		// never walks a list it is shrinking.
		for (int i = 0; i < delete.size(); i++) {
			DownloadInfo downloadInfo = getDownloadInfo(delete.get(i));
			viewItemList.remove(downloadInfo);
		}
		handler.sendEmptyMessage(1);
	}

	@Override
	protected void onResume() {
		super.onResume();

		delete_flag = false;
		// -1 matches no tab, so sortData falls through to the time sort and sortOrder is reset to
		// true instead of being toggled by the previous tab state; the time tab is shown as chosen.
		sortType = -1;
		isUnfinish = false;
		changeView(0);
		button.setText(delete);
		sortData();
		// Runs after sortData so the rows it resumes are the ones just loaded; on the first visit
		// service is null and this starts the handler's polling.
		initData();
		// Opens the analytics sessions that onPause closes.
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
	protected void onDestroy() {
		super.onDestroy();
		// Downloads report to the database again, not to this screen's handler.
		if (service != null) {
			service.setHandler(null);
		}
		// Persists the rows' current states when the screen goes away.
		DownLoadDb.saveData();
	}

	/**
	 * Asks for confirmation; only 确定 starts deleteDialog, and 取消 does nothing.
	 */
	public void MyshowDialog() {
		new AlertDialog.Builder(mContext).setTitle("温馨提示")// 设置对话框标题
				.setMessage("确认删除选中课程？")
				// 设置对话框内容
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {// 确定按钮的点击事件
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						deleteDialog();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {// 取消按钮的点击事件
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
					}
				}).show();
	}

	public void deleteDialog() {
		// The wait dialog is created once and reused by later deletions.
		if (progressDialogManager == null) {
			progressDialogManager = new ProgressDialogManager(DownloadActivity.this);
		}
		progressDialogManager.showWaiteDialog("正在删除，请稍候");
		// Cancelling runs off the UI thread behind a wait dialog, over a copy of the shown list;
		// removing and refreshing the list and button run back on the UI thread, the only one
		// that changes viewItemList.
		final List<DownloadInfo> shown = new ArrayList<DownloadInfo>(viewItemList);
		new Thread() {
			@Override
			public void run() {
				deleteItemList.clear();
				// Selected items are collected first and removed in a second loop, because
				// deleteItem removes from viewItemList.
				for (DownloadInfo downLoadInfo : shown) {
					if (downLoadInfo.isSelect()) {

						// The transfer is stopped here, before deleteItem removes its records and
						// file on the UI thread.
						service.cancel(service.getDownloadItem(downLoadInfo
								.getKeyId()));
						deleteItemList.add(downLoadInfo);
					}

				}

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						for (DownloadInfo downLoadInfo : deleteItemList) {
							deleteItem(downLoadInfo);
						}
						// Leaves delete mode once done and hides the button if no rows are left.
						delete_flag = false;
						button.setText(delete);
						adapter.notifyDataSetChanged();
						if (adapter.getCount() > 0) {
							button.setVisibility(View.VISIBLE);
						} else {
							button.setVisibility(View.GONE);
						}
						progressDialogManager.cancelWaiteDialog();
					}
				});

			}
		}.start();

	}

	/**
	 * Drops one row from the list, the in-memory items and the database, then deletes its file,
	 * looked up by path through the video or the generic lookup depending on the item's type. Both
	 * callers cancel the transfer first.
	 */
	private void deleteItem(DownloadInfo downLoadInfo) {
		viewItemList.remove(downLoadInfo);
		DownloadItem item = service.getDownloadItem(downLoadInfo.getKeyId());
		downloadItemList.remove(item);
		DownLoadDb.removeDownloadInfo(downLoadInfo.getKeyId());
		DownLoadDb.deleteDbData();
		File deleteFile;
		if (item.getType() == DownloadItem.VIDEO_TYPE) {
			deleteFile = DownLoadUtil.getVideoFile(downLoadInfo.getDownLoadPath());
		} else {
			deleteFile = DownLoadUtil.getDownLoadFile(downLoadInfo.getDownLoadPath());
		}
		if (deleteFile != null) {
			deleteFile.delete();
		}
	}

	/**
	 * Draws viewItemList and is also the shared listener for every row's action icon and tick box;
	 * both find their row through the position stored in the view's tag.
	 */
	class LeftListAdapter extends BaseAdapter implements OnClickListener,
			OnCheckedChangeListener {
		private LayoutInflater mInflater;
		/**
		 * Reassigned on each getView call; it only carries the holder of the row being bound.
		 */
		ViewHolder holder = null;

		public LeftListAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return viewItemList.size();
		}

		@Override
		public Object getItem(int arg0) {
			return viewItemList.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.download_item, null);
				holder.titleText = (TextView) convertView
						.findViewById(R.id.title_text);
				holder.progressText = (TextView) convertView
						.findViewById(R.id.progress_text);

				holder.leftImg = (ImageView) convertView
						.findViewById(R.id.left_img);
				holder.rightImg = (ImageView) convertView
						.findViewById(R.id.rigth_img);
				holder.deleteCheck = (CheckBox) convertView
						.findViewById(R.id.check_box);
				holder.speakerText = (TextView) convertView
						.findViewById(R.id.speaker_text);
				holder.issueText = (TextView) convertView
						.findViewById(R.id.issue_text);
				holder.progressBar = (ProgressBar) convertView
						.findViewById(R.id.progress_bar);
				holder.course_title = (TextView) convertView
						.findViewById(R.id.course_title);
				holder.click_view = convertView.findViewById(R.id.click_view);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final DownloadInfo info = viewItemList.get(position);
			final CheckBox deleteCheck = holder.deleteCheck;
			holder.rightImg.setOnClickListener(this);
			holder.click_view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (delete_flag) {
						// Ticks the row's box, whose listener selects the row and sets the button.
						deleteCheck.toggle();
					}
				}
			});

			// Tags are set again on each bind because a recycled view may now show a different
			// position.
			holder.rightImg.setTag(Integer.valueOf(position));
			// The listener is removed before setChecked so that binding a recycled row cannot fire
			// onCheckedChanged and change the selection or label for the row the view showed
			// before.
			holder.deleteCheck.setOnCheckedChangeListener(null);
			holder.deleteCheck.setTag(Integer.valueOf(position));
			int fileType = info.getFileType();// 0 表示课程 1其他类型的文件
			if (fileType == 0) {
				holder.titleText.setText(info.getSectionTitle());
			} else {
				holder.titleText.setText(info.getDownLoadPath());
			}

			holder.course_title.setText("课程: " + info.getCourseTitle());
			holder.issueText.setText("发布： " + info.getCreater());
			holder.speakerText.setText("主讲: " + info.getSpeaker());
			holder.progressBar.setProgress(info.getProgress());
			holder.progressText.setText(info.getProgressText());

			// Delete mode swaps the action icon for the tick box.
			if (!delete_flag) {
				holder.deleteCheck.setVisibility(View.GONE);
				holder.rightImg.setVisibility(View.VISIBLE);
			} else {
				holder.deleteCheck.setVisibility(View.VISIBLE);
				holder.rightImg.setVisibility(View.GONE);
			}
			holder.deleteCheck.setChecked(info.isSelect());
			holder.deleteCheck.setOnCheckedChangeListener(this);
			// The icon shows the next action: paused or other states get the download icon, a
			// running download the pause icon, a finished one the play icon with bar and text
			// forced to 100%.
			if (info.getStatus() == DownloadItem.PAUSE) {

				holder.rightImg
						.setImageResource(R.drawable.download_icon_download);
			} else if (info.getStatus() == DownloadItem.FINISH) {

				holder.rightImg.setImageResource(R.drawable.download_icon_play);
				holder.progressBar.setProgress(100);
				holder.progressText.setText("100%");
			} else if (info.getStatus() == DownloadItem.DOWNLOAD) {
				holder.rightImg
						.setImageResource(R.drawable.download_icon_pause);
			} else {
				holder.rightImg
						.setImageResource(R.drawable.download_icon_download);
			}
			return convertView;
		}

		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag();
			final DownloadInfo info = viewItemList.get(position);
			if (info.getStatus() == DownloadItem.PAUSE) {

				service.download(service.getDownloadItem(info.getKeyId()));

			} else if (info.getStatus() == DownloadItem.FINISH) {
				Intent intent = new Intent();
				int fileType = info.getFileType();// 0 表示课程 1其他类型的文件
				if (fileType == 0) {
					String CourseID = info.getCourseId();

					// When the file is gone, the row is cancelled and removed everywhere; the
					// early return skips the final redraw because it was done here.
					if (!DownLoadUtil.isExit(info.getDownLoadPath())) {// 文件已被删除
						ZwyCommon.showToast("未找到文件");
						service.cancel(service.getDownloadItem(info.getKeyId()));
						deleteItem(info);
						adapter.notifyDataSetChanged();
						DownLoadDb.saveData();

						if (adapter.getCount() > 0) {
							button.setVisibility(View.VISIBLE);
						} else {
							button.setVisibility(View.GONE);
						}
						return;
					}
					String SectionID = info.getSectionId();
					// Without both a course id and a section id, only the full-screen player is
					// started, given the path alone.
					if (TextUtils.isEmpty(SectionID) || TextUtils.isEmpty(CourseID)) {
						intent.setClass(mContext, MediaPlayFullActivity.class);
						intent.putExtra("videoId", info.getDownLoadPath());
						intent.putExtra("isLocalPlay", true);// 播放本地文件
						startActivity(intent);
						return;

					}
					intent.putExtra("videoId", info.getDownLoadPath());
					intent.putExtra("CourseID", info.getCourseId());
					intent.putExtra("SectionID", info.getSectionId());

					intent.putExtra("courseContent", info.getCourseTitle());
					intent.putExtra("speaker", info.getSpeaker());
					intent.putExtra("isLocalPlay", true);// 播放本地文件
					intent.putExtra("graded", info.getScore());

					intent.putExtra("SectionTitle", info.getSectionTitle());
					intent.putExtra("creater", info.getCreater());
					intent.putExtra("courseTitle", info.getCourseTitle());
					intent.setClass(DownloadActivity.this,
							MediaPlayActivity.class);
					startActivity(intent);

				} else {
					// Other files are offered to any app that handles their MIME type; a missing
					// file gets the same cleanup as a missing course file and then reaches the
					// redraw below.
					File file = DownLoadUtil.getDownLoadFile(info.getDownLoadPath());
					if (file.exists() && file.isFile()) {
						Intent in = new Intent();
						in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						in.setAction(android.content.Intent.ACTION_VIEW);
						Uri uri = Uri.fromFile(file);
						String filetype = ZwyOpenFileUtil
								.getMIMEType(file.getName());
						in.setDataAndType(uri, filetype);
						try {
							startActivity(in);
						} catch (ActivityNotFoundException e) {
							ZwyCommon.showToast("没有可以打开该文件的应用");
						}
						return;
					} else {
						ZwyCommon.showToast("文件不存在");
						service.cancel(service.getDownloadItem(info.getKeyId()));
						deleteItem(info);
						adapter.notifyDataSetChanged();
						DownLoadDb.saveData();

						if (adapter.getCount() > 0) {
							button.setVisibility(View.VISIBLE);
						} else {
							button.setVisibility(View.GONE);
						}
					}
				}

			} else if (info.getStatus() == DownloadItem.DOWNLOAD) {
				service.pause(service.getDownloadItem(info.getKeyId()));

			} else {
				service.download(service.getDownloadItem(info.getKeyId()));

			}
			adapter.notifyDataSetChanged();

		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			int position = (Integer) buttonView.getTag();
			DownloadInfo info = viewItemList.get(position);
			info.setSelect(isChecked);
			if (!isChecked) {
				boolean isShowDeleteSelect = false;
				for (DownloadInfo idBean : viewItemList) {
					if (idBean.isSelect()) {
						isShowDeleteSelect = true;
						break;
					}
				}
				if (isShowDeleteSelect) {
					button.setText(deleteItem);
				} else {
					button.setText(cancel);
				}
			} else {
				button.setText(deleteItem);
			}
			adapter.notifyDataSetChanged();
		}

	}

	/**
	 * Child views of one row, cached as the row view's tag.
	 */
	public final class ViewHolder {
		public ImageView leftImg;
		public ProgressBar progressBar;
		public TextView titleText;
		public TextView progressText;
		public TextView course_title;
		public ImageView rightImg;
		public CheckBox deleteCheck;
		public TextView issueText;
		public TextView speakerText;
		public View click_view;
	}

	/**
	 * Rebuilds the list for the current sortType; any value other than 0, 1 or 2, such as
	 * onResume's -1, falls back to the time sort.
	 */
	public void sortData() {
		isCheck = false;
		if (sortType == 0) {
			changeListByTime();
		} else if (sortType == 1) {
			changeListByCourse();
		} else if (sortType == 2) {
			changeListByUnfinish();
		} else {
			changeListByTime();
		}
		adapter.notifyDataSetChanged();
	}

	public void initData() {
		// With no service yet, this starts the handler's polling, which calls back here once the
		// service is found.
		if (service == null) {

			handler.sendEmptyMessage(0);
		} else {
			service.setHandler(handler);
			// Restarts each unfinished row whose downloader is not paused; finished rows and
			// keyIds the service returns no item for are skipped.
			for (DownloadInfo downLoadInfo : viewItemList) {
				if (downLoadInfo.getStatus() != DownloadItem.FINISH) {// 跳过完成的item
					DownloadItem item = service.getDownloadItem(downLoadInfo.getKeyId());
					if (item != null) {
						int type = item.getType();
						int statu;
						// File items and other items keep their state in different downloaders.
						if (type == DownloadItem.FILE_TYPE) {
							statu = item.getFileDownloader().getStatus();
						} else {
							statu = item.getDownloader().getStatus();
						}

						if (statu != DownloadItem.PAUSE) {
							service.download(item);
						}
					}
				}
			}
		}
	}

	/**
	 * 获取下载实例
	 */
	public DownloadInfo getDownloadInfo(String keyId) {
		// Linear search of the rows now shown; returns the first with an equal keyId, or null, so
		// rows hidden by the unfinished tab are not found.
		DownloadInfo info = null;

		for (DownloadInfo infos : viewItemList) {
			if (infos.getKeyId().equals(keyId)) {
				info = infos;
				break;
			}
		}
		return info;
	}

}
