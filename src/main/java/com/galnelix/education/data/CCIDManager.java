/*
 * Joins the user to a course section on a worker thread and hands the result to the one registered
 * callback on the ZwyContextKeeper handler. Success passes "0" and the section video. A failure
 * code passes that code with its NetDataManager.msgMap text, or the server message when msgMap has
 * none. An empty response passes "-1" with a network error message. The download flag is passed
 * through unchanged.
 */
package com.galnelix.education.data;

import android.text.TextUtils;

import com.galnelix.app.ZwyContextKeeper;

public class CCIDManager {
	/**
	 * Only one listener is held; setCallBack replaces it, and while it is null no result is
	 * delivered.
	 */
	onCallBack callBack;

	public void setCallBack(onCallBack callBack) {
		this.callBack = callBack;
	}

	public interface onCallBack {
		public void callBack(String resultCode, String SectionVideo,
				boolean download);
	}

	public void loadData(final String CourseID, final String SectionID,
			final boolean downlaod) {
		new Thread() {
			@Override
			public void run() {
				final String res = NetDataManager.joinMyCourse(UserDataManager
						.getInstance().getUserId() + "", CourseID, SectionID);
				// Parsing and the callback run on the handler's thread, not on this worker.
				ZwyContextKeeper.getHandler().post(new Runnable() {

					@Override
					public void run() {
						if (!TextUtils.isEmpty(res)) {
							CommonDataInfo info = new CommonDataInfo(res);
							String resultCode = info.getString("resultCode");
							String resultMsg = info.getString("resultMsg");
							String msg = NetDataManager.msgMap.get(resultCode);
							String SectionVideo = info.getString("sectionVideo");
							// Blank fields become "", so the callback never gets null for them.
							resultMsg = TextUtils.isEmpty(resultMsg) ? ""
									: resultMsg;
							SectionVideo = TextUtils.isEmpty(SectionVideo) ? ""
									: SectionVideo;
							if ("0".equals(resultCode)) {
								if (callBack != null) {
									callBack.callBack(resultCode,
											SectionVideo, downlaod);
									return;
								}
							} else {
								if (callBack != null) {
									// msgMap中没有对应提示时使用服务器返回的信息
									if (TextUtils.isEmpty(msg))
										callBack.callBack(resultCode,
												resultMsg, downlaod);
									else
										callBack.callBack(resultCode, msg,
												downlaod);
									return;
								}
							}
						}
						if (callBack != null)
							callBack.callBack("-1",
									"获取数据失败，请检查你的网络后重试", downlaod);

					}
				});

			}
		}.start();

	}
}
