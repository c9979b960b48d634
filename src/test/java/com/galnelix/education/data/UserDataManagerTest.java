/*
 * Checks that UserDataManager's saved record outlives a restart, which is simulated by clearing
 * the static singleton so that getInstance builds it again. Each test restarts first, logs in the
 * way LoginActivity does, and reads the user back after a second restart. The tests cover login
 * state, the stored fields and password, logout, and the comma-separated favourites list.
 */
package com.galnelix.education.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserDataManagerTest {

	/**
	 * favList is a single comma-separated string, here holding the IDs 12 and 34.
	 */
	private static final String LOGIN_RESPONSE = "{\"userID\":\"42\",\"nickName\":\"小明\",\"Email\":\"a@b.cn\","
			+ "\"favList\":\"12,34\",\"scheList\":[{\"courseID\":\"12\",\"sche\":\"50%\"}]}";

	/** What the app finds after it is started again. */
	private UserDataManager restart() {
		// Dropping the singleton forces the next getInstance to build a new one, which can see
		// only what save wrote.
		UserDataManager.userDataManager = null;
		return UserDataManager.getInstance();
	}

	/** As LoginActivity does it: the response replaces the record, the password is added, all is saved. */
	private void logIn(String response, String password) {
		UserDataManager.getInstance().initUserData(new CommonDataInfo(response));
		UserDataManager.getInstance().setpassword(password);
		UserDataManager.getInstance().save();
	}

	@Test
	public void loginSurvivesRestart() {
		restart();
		logIn(LOGIN_RESPONSE, "secret");

		UserDataManager user = restart();
		assertTrue(user.isLogin());
		assertEquals(42, user.getUserId());
		assertEquals("a@b.cn", user.getEmail());
		assertEquals("secret", user.getPassword());
		assertEquals("小明", user.getNickName());
		assertTrue(user.isCollected("34"));
		// ID 3 is not collected even though "34" starts with it, so matching is by whole ID.
		assertFalse(user.isCollected("3"));
	}

	@Test
	public void logoutSurvivesRestart() {
		restart();
		logIn(LOGIN_RESPONSE, "secret");
		UserDataManager.getInstance().removeInfo();

		UserDataManager user = restart();
		assertFalse(user.isLogin());
		// After removeInfo and a restart, the ID reads as -1.
		assertEquals(-1, user.getUserId());
	}

	@Test
	public void onlyPositiveNumericUserIdIsLoggedIn() {
		restart();
		String[] notLoggedIn = { "{}", "{\"userID\":\"0\"}", "{\"userID\":\"-1\"}", "{\"userID\":\"abc\"}" };
		for (String response : notLoggedIn) {
			// Each case is saved and then read after a restart: a missing, zero, negative or
			// non-numeric userID never counts as logged in.
			logIn(response, "p");
			assertFalse(response, restart().isLogin());
		}
	}

	@Test
	public void favouritesFollowAddAndRemove() {
		restart();
		logIn(LOGIN_RESPONSE, "secret");
		UserDataManager user = UserDataManager.getInstance();

		user.addFavID("7");
		// Removing 12 must leave both 34 and the newly added 7 in place.
		user.removeID("12");

		assertTrue(user.isCollected("7"));
		assertFalse(user.isCollected("12"));
		assertTrue(user.isCollected("34"));
	}
}
