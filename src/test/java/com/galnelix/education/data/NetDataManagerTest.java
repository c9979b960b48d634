/*
 * Runs NetDataManager's account, course-list and note calls over HTTP against the BackendServer
 * that setUp starts, with ZwyDefine.HOST pointed at it and restored afterwards. Each answer is
 * wrapped in CommonDataInfo and checked the way the named activities read it: an empty resultCode
 * or resultMsg means success, and msgMap gives an error's text. The sign test needs no server and
 * checks how the request signature is built from the parameters.
 */
package com.galnelix.education.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.backend.BackendServer;
import com.galnelix.net.ZwyDefine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The account, list and note jobs, through NetDataManager and ZwyHttpClientUtils against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NetDataManagerTest {

	/**
	 * A server is started before each test and stopped after it.
	 */
	private BackendServer server;
	/**
	 * HOST as it was before setUp; tearDown puts it back so later tests keep their address.
	 */
	private String host;

	@Before
	public void setUp() throws Exception {
		server = BackendServer.start();
		host = ZwyDefine.HOST;
		// This is set before any request in the test so that the calls below reach this server.
		ZwyDefine.HOST = server.getBaseUrl();
	}

	@After
	public void tearDown() {
		ZwyDefine.HOST = host;
		server.stop();
	}

	@Test
	public void signIsMd5OfNonEmptyValuesSortedByLowerCasedNameThenKey() throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userID", "5"));
		params.add(new BasicNameValuePair("Apple", "x"));
		params.add(new BasicNameValuePair("blank", ""));
		params.add(new BasicNameValuePair("courseID", "课9"));

		// Worked example: sorted by lower-cased name, the order is apple, blank, courseid, userid.
		// The empty value of blank is skipped, so the MD5 input is x, 课9 and 5 joined, followed by
		// the check key, hashed over UTF-8 bytes.
		String sign = NetDataManager.getSignString(params);

		byte[] digest = MessageDigest.getInstance("MD5").digest("x课95YOUR_CHECK_KEY".getBytes("UTF-8"));
		// %032x writes the digest as 32 lower-case hex digits and keeps the leading zeros that
		// BigInteger would drop.
		assertEquals(String.format("%032x", new BigInteger(1, digest)), sign);
		// getSignString sorts the caller's list in place, so afterwards Apple is first and userID
		// is last.
		assertEquals("Apple", params.get(0).getName());
		assertEquals("userID", params.get(3).getName());
	}

	/** LoginActivity's rule: an empty resultCode is success, and the record then makes isLogin() true. */
	@Test
	public void loginWithRightAndWrongPassword() {
		CommonDataInfo ok = new CommonDataInfo(NetDataManager.login("student@example.com", "123456", null, null));
		assertEquals("", ok.getString("resultCode"));
		// initUserData takes the whole login answer as the user record.
		UserDataManager.getInstance().initUserData(ok);
		assertTrue(UserDataManager.getInstance().isLogin());
		assertEquals("小明", UserDataManager.getInstance().getNickName());

		CommonDataInfo wrong = new CommonDataInfo(NetDataManager.login("student@example.com", "654321", null, null));
		// A wrong password gives code 5, and msgMap holds the text the app shows for that code.
		assertEquals("5", wrong.getString("resultCode"));
		assertEquals("登录密码错误", NetDataManager.msgMap.get(wrong.getString("resultCode")));
	}

	/** RegisterActivity's rule: an empty resultMsg is success and the answer is the user record. */
	@Test
	public void registerThenLogIn() {
		CommonDataInfo reg = new CommonDataInfo(NetDataManager.register("new@example.com", "pw1", "新同学", "2", null, null, "aPhone"));
		assertEquals("", reg.getString("resultMsg"));
		UserDataManager.getInstance().initUserData(reg);
		assertTrue(UserDataManager.getInstance().isLogin());

		// A second register with the same e-mail is refused with code 7, even though the other
		// fields differ.
		CommonDataInfo again = new CommonDataInfo(NetDataManager.register("new@example.com", "pw2", "别人", "1", null, null, "aPhone"));
		assertEquals("7", again.getString("resultCode"));

		// Logging in with the first password returns the same userID and the userType given at
		// register.
		CommonDataInfo login = new CommonDataInfo(NetDataManager.login("new@example.com", "pw1", null, null));
		assertEquals("", login.getString("resultCode"));
		assertEquals(reg.getString("userID"), login.getString("userID"));
		assertEquals("2", login.getString("userType"));
	}

	/** HomePageActivityItem1's paging: page 2 goes on where page 1 ended, and a short page ends the list. */
	@Test
	public void twoPagesOfTheHomeList() {
		// Reads courseList for page 1 and page 2 at ten per page, with "-1" as the first argument
		// for both.
		List<CommonDataInfo> first = courses(NetDataManager.getInitCoursePage("-1", 1, 10));
		List<CommonDataInfo> second = courses(NetDataManager.getInitCoursePage("-1", 2, 10));
		assertEquals(10, first.size());
		// The second page must be short but not empty, which is how a short page marks the end of
		// the list.
		assertTrue(second.size() > 0 && second.size() < 10);
		Set<String> ids = new HashSet<String>();
		for (CommonDataInfo c : first)
			ids.add(c.getString("courseID"));
		for (CommonDataInfo c : second)
			ids.add(c.getString("courseID"));
		// No ID appears twice, so page 2 neither repeats nor overlaps page 1.
		assertEquals(first.size() + second.size(), ids.size());
	}

	/** AddEditActivity's note (the picture path goes after the sign, as a file), then PlayMyNoteActivity's list. */
	@Test
	public void addNoteWithPictureThenListItAndFetchThePicture() throws Exception {
		// The note needs a real user ID, so it is taken from a fresh login.
		String userId = new CommonDataInfo(NetDataManager.login("student@example.com", "123456", null, null)).getString("userID");
		byte[] picture = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3, 4, 5 };
		// The picture must exist on disk because its path is sent and read as a file.
		File file = new File(ZwyContextKeeper.getSavePath(), "note.png");
		FileOutputStream out = new FileOutputStream(file);
		out.write(picture);
		out.close();

		// With content and a picture path, this call posts a note; the four-slot array carries one
		// path and three nulls.
		String res = NetDataManager.getCourseSectionNote(userId, "101", "1010101", "1", "第一条笔记", "ins",
				new String[] { file.getAbsolutePath(), null, null, null }, null, "0");
		assertTrue(res != null && res.length() > 0);
		assertEquals("", new CommonDataInfo(res).getString("resultMsg"));

		// The same call with content and files left null lists the section's notes instead of
		// posting one.
		JSONArray notes = new CommonDataInfo(NetDataManager.getCourseSectionNote(userId, "101", "1010101", "1",
				null, null, null, null, null)).getJSONArray("noteList");
		assertEquals(1, notes.length());
		CommonDataInfo note = new CommonDataInfo(notes.getJSONObject(0));
		assertEquals("第一条笔记", note.getString("content"));
		assertEquals("小明", note.getString("nickName"));
		assertTrue(note.getInt("createTime") > 0);
		String pic = note.getString("pic");
		// The answer gives the server's own URL for the picture, not the local path.
		assertTrue(pic, pic.startsWith(server.getBaseUrl()));

		// pic may hold several URLs separated by "|"; the first is fetched and must match the
		// uploaded bytes exactly.
		InputStream in = new URL(pic.split("\\|")[0]).openStream();
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0;)
			got.write(b);
		in.close();
		assertArrayEquals(picture, got.toByteArray());
	}

	/**
	 * Fails with the whole response as its message when courseList is missing, and otherwise
	 * unpacks the items.
	 */
	private static List<CommonDataInfo> courses(String res) {
		JSONArray list = new CommonDataInfo(res).getJSONArray("courseList");
		assertTrue(res, list != null);
		return CommonDataInfo.doHttpStaff(list);
	}
}
