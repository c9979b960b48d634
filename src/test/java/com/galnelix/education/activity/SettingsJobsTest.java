/*
 * Drives the settings screens reached from the fourth tab, plus the update prompt at start, under
 * Robolectric. openSetting opens that tab through DownloadJobsTest.openTab, checks the intent a
 * row starts and launches the screen. waitToast and waitDialog idle until a toast, or a showing
 * alert dialog, has the given text. The update tests hinge on APK: the @Before step deletes it so
 * every test starts with no downloaded package, and its reappearance marks a finished download.
 * The non-WIFI prompt is switched off through the settings screen and read back from
 * ZwyPreferenceManager.
 */
package com.galnelix.education.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.galnelix.education.data.Element;
import com.galnelix.education.data.NetDataManager;
import com.galnelix.education.data.ZwyPreferenceManager;
import com.galnelix.education.download.DownLoadDb;
import com.galnelix.education.download.DownloadItem;
import com.galnelix.education.download.DownloadJobsTest;
import com.galnelix.education.phone.R;
import com.galnelix.host.AppHost;
import com.galnelix.net.ZwyDefine;
import com.galnelix.service.CommonUpdateService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Settings jobs from tab 4, and the update prompt at start. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
	/**
	 * The file the update download writes. Tests wait for it to appear and read its contents.
	 */
	static final File APK = new File(CommonUpdateService.download_path + "update_phone.apk");

	@Before
	public void noNewVersionOnDisk() {
		// delete returns false when the file is absent, so this step also works on a first run.
		APK.delete();
	}

	/** Opens tab 4 from the title bar's menu, taps one of its rows and runs the screen it starts. */
	static <T extends Activity> T openSetting(MainActivity main, int row, Class<T> type) {
		Activity set = DownloadJobsTest.openTab(main, R.id.set_page_view);
		set.findViewById(row).performClick();
		Intent intent = AppHost.nextStartedActivity();
		// Fails at once if the row started a different screen than the caller asked for.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return AppHost.launch(type, intent);
	}

	static void waitToast(final String text) {
		AppHost.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// showedToast looks through every toast shown, not only the latest, so a toast
				// that was already replaced still counts.
				return ShadowToast.showedToast(text);
			}
		}, 20000);
	}

	/** Waits for the dialog with this message and gives it. */
	static android.app.AlertDialog waitDialog(final String message) {
		AppHost.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				// String.valueOf turns a missing message into "null", so a dialog without a
				// message never matches rather than throwing.
				return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
			}
		}, 20000);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void basicSettingsClearTheCacheRateTheAppAndShowTheVersion() throws Exception {
		MainActivity main = MainActivityTest.startMain();
		NormalSetActivty set = openSetting(main, R.id.set_view1, NormalSetActivty.class);
		assertEquals("当前版本:1.0", ((TextView) set.findViewById(R.id.version_text)).getText().toString());

		File cached = new File(set.getExternalCacheDir(), "cover.png");
		// The cached file must be gone right after the tap, but the toast only follows later,
		// hence the 2100 ms idle.
		cached.createNewFile();
		set.findViewById(R.id.clear_cache).performClick();
		assertFalse(cached.exists());
		AppHost.idleFor(2100);
		assertEquals("清理成功", ShadowToast.getTextOfLatestToast());

		set.findViewById(R.id.app_scroe).performClick();
		Intent market = AppHost.nextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.galnelix.education.phone", market.getDataString());
		// From here on, starting an intent with no matching activity fails, so the second tap goes
		// down the no-store path and toasts.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // a phone with no store app
		set.findViewById(R.id.app_scroe).performClick();
		assertEquals("没有找到应用市场", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void checkForUpdatesTellsTheOutcomeAndDownloadsTheNewVersion() {
		MainActivity main = MainActivityTest.startMain();
		AppHost.idleFor(1500); // the start's quiet check takes a second, then fetches the file
		AppHost.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return APK.exists();
			}
		}, 20000);
		// After the start's download lands, the file is removed so that the manual check below has
		// to download it again.
		AppHost.idleFor(200);
		APK.delete();
		NormalSetActivty set = openSetting(main, R.id.set_view1, NormalSetActivty.class);

		set.findViewById(R.id.update_view).performClick();
		waitToast("新版本下载完成");
		// These are checked with showedToast because the download-complete toast has since become
		// the latest.
		assertTrue(ShadowToast.showedToast("正在检查更新..."));
		assertTrue(ShadowToast.showedToast("发现新版本 1.1.0\n1. 新增课程搜索\n2. 修复若干问题"));
		assertEquals("This stands in for the newest app package (version 1.1.0).", new String(DownloadJobsTest.read(APK)));
		// The finished download starts an install intent typed as an Android package.
		Intent install = AppHost.nextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void nonWifiSwitchDecidesWhetherPlayAndDownloadAskFirst() {
		String user = DownloadJobsTest.logIn(false);
		NetDataManager.joinMyCourse(user, "101", "1010101");
		MainActivity main = MainActivityTest.startMain();
		Activity detail = DownloadJobsTest.openOutline("101", "第2节 第一个程序");
		DownloadJobsTest.row(detail, "第1节 安装 JDK").performClick();
		// Refusing both prompts must leave no download record for 1010102 and start no activity.
		waitDialog("当前处于非WIFI状态，是否继续观看？").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		DownloadJobsTest.rowIcon(detail, "第2节 第一个程序").performClick();
		waitDialog("当前处于非WIFI状态，是否继续下载？").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(null, DownLoadDb.getDownloadInfo("1010102"));
		assertEquals(null, AppHost.nextStartedActivity());

		NormalSetActivty set = openSetting(main, R.id.set_view1, NormalSetActivty.class);
		// Tapping the net switch clears the flag, and after that the download starts without
		// asking.
		set.findViewById(R.id.net_view).performClick();
		assertFalse(ZwyPreferenceManager.getNetNotificationFlag());
		DownloadJobsTest.rowIcon(detail, "第2节 第一个程序").performClick();
		AppHost.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The record appears as soon as the download begins. The second wait runs until
				// its status reaches FINISH.
				return DownLoadDb.getDownloadInfo("1010102") != null;
			}
		}, 20000);
		assertEquals("开始下载", ShadowToast.getTextOfLatestToast());
		AppHost.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return DownLoadDb.getDownloadInfo("1010102").getStatus() == DownloadItem.FINISH;
			}
		}, 20000);
	}

	@Test
	public void feedbackSendsContactAndTextRefusingEmptyAndRepeatedText() {
		DownloadJobsTest.logIn(true);
		MainActivity main = MainActivityTest.startMain();
		MyCommentActivity comment = openSetting(main, R.id.set_view2, MyCommentActivity.class);
		EditText contact = (EditText) comment.findViewById(R.id.commen_email);
		EditText text = (EditText) comment.findViewById(R.id.commen_edit);
		// The contact field starts out filled with the logged-in user's mail.
		assertEquals("student@example.com", contact.getText().toString());

		comment.findViewById(R.id.send_button).performClick();
		// An empty text is refused before the contact is checked.
		assertEquals("请输入反馈意见", ShadowToast.getTextOfLatestToast());
		text.setText("视频能否加倍速播放？");
		contact.setText("");
		comment.findViewById(R.id.send_button).performClick();
		assertEquals("请输入联系方式", ShadowToast.getTextOfLatestToast());

		contact.setText("13800000000");
		comment.findViewById(R.id.send_button).performClick();
		waitToast("操作成功");
		// A successful send empties the text field. Sending the same text again is then refused as
		// a repeat.
		assertEquals("", text.getText().toString());
		text.setText("视频能否加倍速播放？");
		comment.findViewById(R.id.send_button).performClick();
		assertEquals("请不要重复提交", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareReachesOnekeyShareForEachChoice() {
		MainActivity main = MainActivityTest.startMain();
		ShareActivity share = openSetting(main, R.id.set_view3, ShareActivity.class);
		share.findViewById(R.id.weibo).performClick();
		share.findViewById(R.id.renren).performClick();
		share.findViewById(R.id.weichat).performClick();
		// Wechat first asks through a dialog. The album choice leads to Wechat and the photo
		// choice to WechatMoments, matching the log order below.
		ShadowDialog.getLatestDialog().findViewById(R.id.select_from_album).performClick();
		share.findViewById(R.id.weichat).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.select_from_photo).performClick();

		List<String> shared = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("OneKeyShare")) {
			// Only the first word of each OneKeyShare log message is kept and compared.
			shared.add(item.msg.split(" ")[0]);
		}
		assertEquals("[SinaWeibo, Renren, Wechat, WechatMoments]", shared.toString());
	}

	@Test
	public void anUpdateFoundEarlierIsShownAtTheNextStart() {
		Element found = new Element(); // what the last run's check saved
		found.mVersion = "1.1.0";
		found.mDesc = "1. 新增课程搜索";
		found.mDownLoadPath = ZwyDefine.HOST + "files/update_phone.apk";
		// Saving the found version and raising the update flag makes the next start show its
		// version and description, then download the file.
		ZwyPreferenceManager.setUpdatePath(RuntimeEnvironment.getApplication(), found);
		ZwyPreferenceManager.setUpdateFlag(RuntimeEnvironment.getApplication(), true);

		MainActivityTest.startMain();
		waitToast("发现新版本 1.1.0\n1. 新增课程搜索");
		waitToast("新版本下载完成");
	}
}
