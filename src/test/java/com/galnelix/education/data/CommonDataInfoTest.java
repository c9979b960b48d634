/*
 * Parses JSON bodies with CommonDataInfo. A list's items come back through doHttpStaff as
 * CommonDataInfo objects whose numbers can be read as text or as int, and nested arrays unpack the
 * same way. A missing key, or a body that is not a JSON object, gives an empty string or a null
 * array rather than an exception.
 */
package com.galnelix.education.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.TextUtils;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonDataInfoTest {

	@Test
	public void listResponseGivesItemsWithTextAndNumbers() {
		CommonDataInfo result = new CommonDataInfo("{\"courseList\":[{\"courseID\":\"7\",\"score\":8.5,"
				+ "\"createTime\":1700000000,\"teacherIntro\":[{\"name\":\"王\"}]},{\"courseID\":\"8\"}]}");

		// doHttpStaff keeps the array's order and turns each element into its own CommonDataInfo;
		// the second item, which has only courseID, still counts.
		List<CommonDataInfo> list = CommonDataInfo.doHttpStaff(result.getJSONArray("courseList"));

		assertEquals(2, list.size());
		CommonDataInfo first = list.get(0);
		assertEquals("7", first.getString("courseID"));
		// A JSON number is read back as its text, so 8.5 gives "8.5".
		assertEquals("8.5", first.getString("score"));
		assertEquals(1700000000, first.getInt("createTime"));
		assertEquals("王", CommonDataInfo.doHttpStaff(first.getJSONArray("teacherIntro")).get(0).getString("name"));
		assertTrue(TextUtils.isEmpty(result.getString("resultCode")));
		assertNull(result.getJSONArray("noteList"));
	}

	@Test
	public void bodyThatIsNoJsonObjectGivesNoArrayAndNoCode() {
		// A body such as an HTML error page must not make the constructor throw; the object then
		// simply has no keys.
		CommonDataInfo result = new CommonDataInfo("<html>502</html>");

		assertNull(result.getJSONArray("courseList"));
		assertTrue(TextUtils.isEmpty(result.getString("resultCode")));
	}
}
