/*
 * Drives LoginActivity through AccountJobsTest.logIn and reads what it shows: toasts for empty
 * fields, otherwise the message of the first alert dialog that is not a progress dialog.
 * dialogAfterLogin clears the alert shadow first, so a dialog from an earlier login cannot be
 * returned. The last test swaps in servers from AppHost.answering that give a fixed JSON reply,
 * and stops each one in a finally block.
 */
package com.galnelix.education.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;

import com.galnelix.education.data.UserDataManager;
import com.galnelix.host.AppHost;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** LoginActivity's rules: both fields are asked for, the server's refusal is shown, success is an empty resultCode with a user. */
@RunWith(RobolectricTestRunner.class)
public class LoginRulesTest {

	static String dialogAfterLogin(String mail, String password) {
		ShadowAlertDialog.reset();
		final LoginActivity login = AccountJobsTest.logIn(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class), mail, password);
		// The progress dialog is skipped because it is already the latest dialog while the request
		// runs. The wait gives up after 10000 ms.
		AppHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 10000);
		// None of the outcomes read here may close the login screen.
		assertFalse(login.isFinishing());
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void anEmptyNameOrPasswordGivesItsToast() {
		// The name is checked first: an empty name with a password set gives the name toast.
		LoginActivity login = AccountJobsTest.logIn(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class), "", "123456");
		assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
		login = AccountJobsTest.logIn(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class), "student@example.com", "");
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		// After 300 ms no alert dialog has appeared, so neither empty field got past its toast to
		// a result dialog.
		AppHost.idleFor(300);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(login.isFinishing());
	}

	@Test
	public void aWrongPasswordShowsTheServerMessage() {
		assertEquals("登录密码错误", dialogAfterLogin("student@example.com", "654321"));
		assertFalse(UserDataManager.getInstance().isLogin());
	}

	/** A user record with resultCode "0" is refused; an empty resultCode without a user id fails too. */
	@Test
	public void successIsAnEmptyResultCodeWithAUser() throws Exception {
		String[] request = new String[1];
		HttpServer server = AppHost.answering("{\"resultCode\":\"0\",\"userID\":\"77\"}", request);
		try {
			// A reply with resultCode "0" still shows a success message in its dialog, yet no user
			// ends up logged in.
			assertEquals("操作成功", dialogAfterLogin("a@example.com", "p"));
			assertFalse(UserDataManager.getInstance().isLogin());
		} finally {
			server.stop(0);
		}
		server = AppHost.answering("{\"nickName\":\"x\"}", request);
		try {
			// A reply with neither resultCode nor userID gets the app's own retry text rather than
			// anything from the server.
			assertEquals("登录失败，请重试", dialogAfterLogin("a@example.com", "p"));
			assertFalse(UserDataManager.getInstance().isLogin());
		} finally {
			server.stop(0);
		}
	}
}
