/*
 * Checks RegisterActivity's form rules and server handling by filling the form through
 * AccountJobsTest.fillRegister and tapping register. Local checks answer at once with a toast,
 * which toastAfterRegister reads after a reset. Server answers come back in an alert dialog, which
 * dialogAfterRegister waits for, skipping the progress dialog shown while the request runs. The
 * last test points the app at a local HttpServer from AppHost.answering that returns fixed JSON
 * and records the request.
 */
package com.galnelix.education.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.CheckBox;

import com.galnelix.education.data.UserDataManager;
import com.galnelix.education.phone.R;
import com.galnelix.host.AppHost;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** RegisterActivity's rules: the local checks in their order, the server's refusal, success as an empty resultMsg. */
@RunWith(RobolectricTestRunner.class)
public class RegisterRulesTest {

	static String toastAfterRegister(RegisterActivity register) {
		// Resetting first keeps an earlier toast from being read as this tap's.
		ShadowToast.reset();
		register.findViewById(R.id.register_button).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	static String dialogAfterRegister(final RegisterActivity register) {
		ShadowAlertDialog.reset();
		register.findViewById(R.id.register_button).performClick();
		// A ProgressDialog is also an AlertDialog, so it is passed over. Only the dialog shown
		// after it carries the server's message.
		AppHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 10000);
		// A refusal must leave the register screen open.
		assertFalse(register.isFinishing());
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Each fault is mended in turn while the later ones stay, so each toast shows that its check comes first. */
	@Test
	public void theChecksFireInTheirOrder() {
		RegisterActivity register = AppHost.launch(RegisterActivity.class, new Intent());
		CheckBox terms = (CheckBox) register.findViewById(R.id.check_box);
		terms.setChecked(false);
		assertFalse(register.findViewById(R.id.register_button).isEnabled());
		// The button is disabled, yet performClick still runs its click handler, so the terms
		// toast appears.
		assertEquals("请勾选服务条款", toastAfterRegister(register));
		terms.setChecked(true);
		assertEquals("请输入用户名", toastAfterRegister(register));
		// Arguments run mail, nickname, password, repeat. Here the nickname and password are both
		// empty, yet the password toast comes first, so the password check runs before the
		// nickname check.
		AccountJobsTest.fillRegister(register, "not-a-mail", "", "", "other");
		assertEquals("请输入正确的邮箱地址", toastAfterRegister(register));
		AccountJobsTest.fillRegister(register, "rules@example.com", "", "", "other");
		assertEquals("请输入密码", toastAfterRegister(register));
		AccountJobsTest.fillRegister(register, "rules@example.com", "", "secret", "other");
		assertEquals("请输入昵称", toastAfterRegister(register));
		AccountJobsTest.fillRegister(register, "rules@example.com", "规则", "secret", "other");
		assertEquals("两次密码不一致", toastAfterRegister(register));
		// After the last local refusal no request goes out, so no dialog appears and nobody is
		// logged in.
		AppHost.idleFor(300);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(UserDataManager.getInstance().isLogin());
	}

	@Test
	public void aTakenMailShowsTheServerMessage() {
		RegisterActivity register = AppHost.launch(RegisterActivity.class, new Intent());
		// The nickname is new on every run, so the only refusal left is the mail the server
		// already holds.
		AccountJobsTest.fillRegister(register, "student@example.com", "taken" + System.nanoTime(), "secret", "secret");
		assertEquals("邮箱已注册", dialogAfterRegister(register));
		assertFalse(UserDataManager.getInstance().isLogin());
	}

	/** A user record with a resultMsg is refused; one with resultCode "0" and no resultMsg logs in, with the type label's userType. */
	@Test
	public void successIsAnEmptyResultMsg() throws Exception {
		String[] request = new String[1];
		// The local server answers with this body, and request[0] keeps the text of the request it
		// received.
		HttpServer server = AppHost.answering("{\"resultMsg\":\"操作成功\",\"userID\":\"78\"}", request);
		try {
			RegisterActivity register = AppHost.launch(RegisterActivity.class, new Intent());
			AccountJobsTest.fillRegister(register, "r@example.com", "r", "secret", "secret");
			// Any resultMsg, even one that reads as success, is treated as a refusal and shown in
			// the dialog.
			assertEquals("操作成功", dialogAfterRegister(register));
			assertFalse(UserDataManager.getInstance().isLogin());
		} finally {
			server.stop(0);
		}
		server = AppHost.answering("{\"resultCode\":\"0\",\"userID\":\"79\"}", request);
		try {
			final RegisterActivity register = AppHost.launch(RegisterActivity.class, new Intent());
			AccountJobsTest.fillRegister(register, "r@example.com", "r", "secret", "secret");
			// Tapping type 2 and then type 1 leaves type 1 picked, and the request must carry
			// userType=1.
			register.findViewById(R.id.regitser_type_2).performClick();
			register.findViewById(R.id.regitser_type_1).performClick();
			register.findViewById(R.id.register_button).performClick();
			AppHost.idleUntil(() -> register.isFinishing(), 10000);
			assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
			// The reply's userID of "79" becomes the stored user's numeric id.
			assertEquals(79, UserDataManager.getInstance().getUserId());
			assertTrue(request[0], request[0].contains("userType=1"));
		} finally {
			server.stop(0);
		}
	}
}
