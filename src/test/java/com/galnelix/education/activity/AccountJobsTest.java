/*
 * Drives the account screens end to end against the backend that TestZwyContextKeeper starts.
 * Robolectric only records the activities the program starts, so each test takes them from
 * AppHost.nextStartedActivity and launches them with AppHost.launch before it clicks on. Network
 * answers arrive later, so the tests wait with AppHost.idleUntil or idleFor instead of asserting
 * at once. UserDataManager is a shared singleton. Clearing its static field forces getInstance to
 * build it again, so the asserts that follow check the saved user rather than the one held in
 * memory. The static helpers are shared with other tests.
 */
package com.galnelix.education.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.education.data.CommonDataInfo;
import com.galnelix.education.data.NetDataManager;
import com.galnelix.education.data.UserDataManager;
import com.galnelix.education.phone.R;
import com.galnelix.host.AppHost;
import com.galnelix.net.ZwyDefine;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The account jobs from the start: login, register, third-party sign-in, person centre, avatar, logout. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	/** Starts the launcher, keeping its controller so the test can resume it as the system would. */
	static ActivityController<MainActivity> startMain() {
		// setup() takes MainActivity through create, start and resume.
		final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// The home rows appear only once the start's network loads have finished, so later clicks
		// act on a full home page. 20000 is the wait limit in milliseconds.
		AppHost.idleUntil(() -> MainActivityTest.homeRows(main.get()) > 0, 20000);
		return main;
	}

	/** A new user on the server, through the app's own register call. */
	static CommonDataInfo newUser(String mail) {
		return new CommonDataInfo(NetDataManager.register(mail, "pw" + mail.length(), "n" + mail, "1", null, null, "aPhone"));
	}

	static String uniqueMail() {
		// nanoTime gives each call a new mail, so register never meets an account made earlier.
		return "u" + System.nanoTime() + "@example.com";
	}

	/** A real small PNG file of w x h pixels. */
	static File png(int w, int h) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// The picture is filled with one colour, so only its size matters. Tests recognise the
		// shown picture by its width.
		bitmap.eraseColor(0xff3366cc);
		// The nanoTime name keeps each picture's file separate, even when several are made in one
		// test.
		File file = new File(ZwyContextKeeper.getInstance().getCacheDir(), "p" + System.nanoTime() + ".png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/** Types into a login screen the program started, and taps the login button. */
	static LoginActivity logIn(Intent started, String mail, String password) {
		// The intent is checked to target LoginActivity before it is launched, so a wrong screen
		// fails here rather than at a missing view.
		assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
		LoginActivity login = AppHost.launch(LoginActivity.class, started);
		((EditText) login.findViewById(R.id.name_edit)).setText(mail);
		((EditText) login.findViewById(R.id.password_edit)).setText(password);
		login.findViewById(R.id.login_button).performClick();
		return login;
	}

	@Test
	public void loginFromTheUserIconSavesTheUserAndShowsTheAvatar() throws Exception {
		String mail = uniqueMail();
		String userID = newUser(mail).getString("userID");
		// The 8 by 6 avatar is uploaded before the app starts. A shown bitmap 8 wide can only be
		// this picture.
		NetDataManager.uploadAvatar(userID, png(8, 6).getAbsolutePath());
		ActivityController<MainActivity> main = startMain();
		ImageView icon = (ImageView) main.get().findViewById(R.id.title_login_view);

		icon.performClick();
		// Clicking the icon while logged out starts LoginActivity. The test launches it and types
		// the account's real password.
		final LoginActivity login = logIn(AppHost.nextStartedActivity(), mail, "pw" + mail.length());
		// Login finishes itself once the server accepts the account.
		AppHost.idleUntil(() -> login.isFinishing(), 10000);
		// The pause and resume stand in for returning from login, so MainActivity refreshes the
		// title icon.
		main.pause().resume();

		AppHost.clearStatic(UserDataManager.class, "userDataManager");
		assertEquals(Integer.parseInt(userID), UserDataManager.getInstance().getUserId());
		assertEquals("pw" + mail.length(), UserDataManager.getInstance().getPassword());
		// The avatar loads later over the network, so the test waits for a bitmap of width 8
		// instead of asserting once.
		AppHost.idleUntil(() -> icon.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 8, 10000);
	}

	@Test
	public void aTabChosenBeforeLoginOpensAfterLogin() {
		ActivityController<MainActivity> main = startMain();

		// The title image opens a popup menu. Its collect entry needs a logged-in user.
		main.get().findViewById(R.id.title_type_image).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.collect_page_view).performClick();
		// When logged out, the collect page is refused with a toast and login is started.
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		final LoginActivity login = logIn(AppHost.nextStartedActivity(), "student@example.com", "123456");
		AppHost.idleUntil(() -> login.isFinishing(), 10000);
		main.pause().resume();

		// After login and resume, MainActivity shows the page chosen before login, hosted in its
		// local activity manager, with the matching title.
		assertEquals(CollectActivity.class, main.get().getLocalActivityManager().getCurrentActivity().getClass());
		assertEquals("收藏夹", ((TextView) main.get().findViewById(R.id.title_text)).getText().toString());
	}

	/** From login's register link: type 2, the terms links, then success logs the new user in. */
	@Test
	public void registerFromLoginLogsTheNewUserIn() {
		MainActivity main = startMain().get();
		main.findViewById(R.id.title_login_view).performClick();
		LoginActivity login = AppHost.launch(LoginActivity.class, AppHost.nextStartedActivity());
		// The register link closes login and starts RegisterActivity.
		login.findViewById(R.id.register_text).performClick();
		assertTrue(login.isFinishing());
		Intent started = AppHost.nextStartedActivity();
		assertEquals(RegisterActivity.class.getName(), started.getComponent().getClassName());
		final RegisterActivity register = AppHost.launch(RegisterActivity.class, started);

		// Each terms link starts its own activity, whose web view is checked for the fixed page it
		// loaded.
		register.findViewById(R.id.rule_text1).performClick();
		RulesActivity rules = AppHost.launch(RulesActivity.class, AppHost.nextStartedActivity());
		assertEquals("http://www.learning-site.example/index/protocal", shadowOf(rules.webView).getLastLoadedUrl());
		register.findViewById(R.id.rule_text2).performClick();
		Rules2Activity rules2 = AppHost.launch(Rules2Activity.class, AppHost.nextStartedActivity());
		assertEquals("http://www.learning-site.example/index/declares", shadowOf(rules2.webView).getLastLoadedUrl());

		String mail = uniqueMail();
		// The two password fields match, so registration can proceed.
		fillRegister(register, mail, "n" + mail, "secret", "secret");
		// User type 2 is chosen, and the saved user must keep it, as the last assert checks.
		register.findViewById(R.id.regitser_type_2).performClick();
		register.findViewById(R.id.register_button).performClick();
		// RegisterActivity finishes only after the server answers, so the test waits for it.
		AppHost.idleUntil(() -> register.isFinishing(), 10000);

		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
		AppHost.clearStatic(UserDataManager.class, "userDataManager");
		// A successful registration also logs the new user in and saves them.
		assertTrue(UserDataManager.getInstance().isLogin());
		assertEquals(mail, UserDataManager.getInstance().getEmail());
		assertEquals("2", UserDataManager.getInstance().getUserType());
	}

	@Test
	public void registerBackReturnsToLogin() {
		// An empty intent is enough here. Both the title back image and the system back key finish
		// register and start LoginActivity.
		RegisterActivity register = AppHost.launch(RegisterActivity.class, new Intent());
		register.findViewById(R.id.title_back_image).performClick();
		assertTrue(register.isFinishing());
		assertEquals(LoginActivity.class.getName(), AppHost.nextStartedActivity().getComponent().getClassName());

		register = AppHost.launch(RegisterActivity.class, new Intent());
		register.onBackPressed();
		assertTrue(register.isFinishing());
		assertEquals(LoginActivity.class.getName(), AppHost.nextStartedActivity().getComponent().getClassName());
	}

	/**
	 * password2 is the confirmation field. Passing two different values lets a test reach the
	 * mismatch case.
	 */
	static void fillRegister(RegisterActivity register, String mail, String nick, String password1, String password2) {
		((EditText) register.findViewById(R.id.email_edit)).setText(mail);
		((EditText) register.findViewById(R.id.nikename_edit)).setText(nick);
		((EditText) register.findViewById(R.id.password_edit1)).setText(password1);
		((EditText) register.findViewById(R.id.password_edit2)).setText(password2);
	}

	@Test
	public void thirdPartyButtonsShowTheAuthorizationError() {
		MainActivity main = startMain().get();
		main.findViewById(R.id.title_login_view).performClick();
		LoginActivity login = AppHost.launch(LoginActivity.class, AppHost.nextStartedActivity());

		for (int id : new int[] { R.id.weibo_login, R.id.tencent_login, R.id.renren_login }) {
			// The toasts are reset before each button, so the assert sees this button's toast and
			// not the previous one.
			ShadowToast.reset();
			login.findViewById(id).performClick();
			// A short idle lets the work the click posted run and show its toast.
			AppHost.idleFor(50);
			assertEquals("授权失败", ShadowToast.getTextOfLatestToast());
		}
		// None of the three buttons closes login or starts another screen.
		assertFalse(login.isFinishing());
		assertNull(AppHost.nextStartedActivity());
	}

	/** Logs a new user in as login does, and opens the person centre from the user icon. */
	static ActivityController<PersonCenterActivity> openPersonCenter(String mail) {
		// initUserData with the register result logs the user in without the login screen. The
		// user icon then starts PersonCenterActivity instead of login.
		UserDataManager.getInstance().initUserData(newUser(mail));
		MainActivity main = startMain().get();
		main.findViewById(R.id.title_login_view).performClick();
		Intent started = AppHost.nextStartedActivity();
		assertEquals(PersonCenterActivity.class.getName(), started.getComponent().getClassName());
		// The controller is kept so tests can pause and resume the centre, as they do after the
		// avatar is changed.
		ActivityController<PersonCenterActivity> center = Robolectric.buildActivity(PersonCenterActivity.class, started).setup();
		// The message list is filled from the network, so the wait ends once its adapter has a
		// row.
		AppHost.idleUntil(() -> center.get().list_view.getAdapter().getCount() > 0, 10000);
		return center;
	}

	@Test
	public void personCenterShowsTheUserAndTheMessagesAndDeletesTicked() {
		String mail = uniqueMail();
		final PersonCenterActivity center = openPersonCenter(mail).get();
		ListView list = center.list_view;
		assertEquals("n" + mail, center.name.getText().toString());
		assertEquals(mail, center.email.getText().toString());
		// A new user starts with two messages.
		assertEquals(2, list.getAdapter().getCount());

		// getView builds a fresh row for position 1. Clicking it opens that message's detail.
		list.getAdapter().getView(1, null, list).findViewById(R.id.click_view).performClick();
		Intent started = AppHost.nextStartedActivity();
		assertEquals(PersonInfoDetailActivity.class.getName(), started.getComponent().getClassName());
		PersonInfoDetailActivity detail = AppHost.launch(PersonInfoDetailActivity.class, started);
		assertEquals("新课上线", ((TextView) detail.findViewById(R.id.show_title)).getText().toString());
		assertEquals("《Android 开发实战》已上线，欢迎学习。", ((TextView) detail.findViewById(R.id.show_content)).getText().toString());

		// Delete is clicked once before row 0 is ticked and once after. The second click brings up
		// the confirm dialog.
		center.findViewById(R.id.delete_button).performClick();
		((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.checkbox)).setChecked(true);
		center.findViewById(R.id.delete_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Deleting goes to the server, and the list shrinks to one row once the server has
		// answered.
		AppHost.idleUntil(() -> center.list_view.getAdapter().getCount() == 1, 10000);

		// The server is asked directly, so the check covers the stored messages and not just the
		// list.
		String left = new CommonDataInfo(NetDataManager.getMyMsg(UserDataManager.getInstance().getUserId() + "", null, null))
				.getJSONArray("myMsgList").toString();
		// Only the ticked message, row 0, is gone. The message opened from row 1 remains.
		assertFalse(left.contains("欢迎来到课堂学习"));
		assertTrue(left.contains("新课上线"));
	}

	@Test
	public void avatarFromTheAlbumOrTheCameraIsCroppedUploadedSavedAndShown() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<PersonCenterActivity> controller = openPersonCenter(uniqueMail());
		final PersonCenterActivity center = controller.get();
		// The expected shown width is the shorter side of the picture given: 20 for the 30 by 20
		// album picture and 24 for the 40 by 24 photo. Each round must replace the avatar from the
		// round before.
		for (final int side : new int[] { 20, 24 }) {
			// The previous avatar is kept to prove each round saves a new one.
			final String before = UserDataManager.getInstance().getAvator();
			center.findViewById(R.id.icon).performClick();
			// The dialog's album or photo entry is chosen by the round. Either way,
			// ZwyCameraActicity is started.
			ShadowDialog.getLatestDialog().findViewById(side == 20 ? R.id.select_from_album : R.id.select_from_photo).performClick();
			Intent started = AppHost.nextStartedActivity();
			assertEquals(ZwyCameraActicity.class.getName(), started.getComponent().getClassName());
			ZwyCameraActicity camera = AppHost.launch(ZwyCameraActicity.class, started);

			// The camera screen asks for the picture with a request for result. The test answers
			// it as the album or camera app would.
			Intent picker = shadowOf(camera).getNextStartedActivityForResult().intent;
			if (side == 20) { // the album answers with the picture's address
				shadowOf(camera).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png(30, 20))));
			} else { // the camera app writes its photo to the output file
				Uri output = picker.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
				// The photo is copied over the output file, in case that file already exists.
				Files.copy(png(40, 24).toPath(), new File(output.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
				shadowOf(camera).receiveResult(picker, Activity.RESULT_OK, null);
			}
			// The camera screen finishes as soon as it has handled the result.
			assertTrue(camera.isFinishing());
			// Resuming the centre lets it show the new avatar. The wait then tells the rounds
			// apart by width.
			controller.pause().resume();
			AppHost.idleUntil(() -> center.icon.getDrawable() instanceof BitmapDrawable
					&& ((BitmapDrawable) center.icon.getDrawable()).getBitmap().getWidth() == side, 10000);

			AppHost.clearStatic(UserDataManager.class, "userDataManager"); // the saved user
			String avatar = UserDataManager.getInstance().getAvator();
			// The saved avatar is a server upload address and differs from the previous round's.
			// The avatar is shown as the message of a failed assert.
			assertTrue(avatar, avatar.startsWith(ZwyDefine.HOST + "upload/") && !avatar.equals(before));
		}
	}

	@Test
	public void logoutFromSettingsClearsTheUserAndHidesTheButton() {
		// The user is logged in directly, so the settings page shows the logout entry.
		UserDataManager.getInstance().initUserData(newUser(uniqueMail()));
		MainActivity main = startMain().get();
		main.findViewById(R.id.title_type_image).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.set_page_view).performClick();
		// The settings page chosen from the popup menu is hosted inside MainActivity, so its view
		// is found through the local activity manager.
		Activity set = main.getLocalActivityManager().getCurrentActivity();
		set.findViewById(R.id.set_view1).performClick();
		Intent started = AppHost.nextStartedActivity();
		assertEquals(NormalSetActivty.class.getName(), started.getComponent().getClassName());
		NormalSetActivty settings = AppHost.launch(NormalSetActivty.class, started);
		View logout = settings.findViewById(R.id.quite_view);
		// The logout entry is visible only while a user is logged in.
		assertEquals(View.VISIBLE, logout.getVisibility());

		logout.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A short idle lets the confirmed logout run before the entry's visibility is checked.
		AppHost.idleFor(50);

		assertEquals(View.GONE, logout.getVisibility());
		AppHost.clearStatic(UserDataManager.class, "userDataManager");
		// Logout clears the saved user as well, so a fresh UserDataManager is not logged in.
		assertFalse(UserDataManager.getInstance().isLogin());
	}
}
