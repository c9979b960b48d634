package com.galnelix.education.data;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetDataManagerTest {

	@Test
	public void signIsMd5OfNonEmptyValuesSortedByLowerCasedNameThenKey() throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userID", "5"));
		params.add(new BasicNameValuePair("Apple", "x"));
		params.add(new BasicNameValuePair("blank", ""));
		params.add(new BasicNameValuePair("courseID", "课9"));

		String sign = NetDataManager.getSignString(params);

		byte[] digest = MessageDigest.getInstance("MD5").digest("x课95YOUR_CHECK_KEY".getBytes("UTF-8"));
		assertEquals(String.format("%032x", new BigInteger(1, digest)), sign);
		assertEquals("Apple", params.get(0).getName());
		assertEquals("userID", params.get(3).getName());
	}
}
