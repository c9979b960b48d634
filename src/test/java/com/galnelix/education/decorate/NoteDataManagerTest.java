/*
 * Feeds a noteList answer to NoteDataManager.initData and checks how the notes are grouped by
 * courseID. Each noteDetail object maps chapter names to arrays of notes, and every note comes
 * back tagged with its chapter as noteTitle. Values that are not arrays are skipped. A later
 * answer without noteList clears what was stored.
 */
package com.galnelix.education.decorate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galnelix.education.data.CommonDataInfo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoteDataManagerTest {

	/**
	 * c1 has two chapters holding three notes plus a plain "other" value; c2 has no noteDetail at
	 * all.
	 */
	private static final String NOTES = "{\"noteList\":["
			+ "{\"courseID\":\"c1\",\"courseTitle\":\"T\",\"noteDetail\":[{\"Ch1\":[{\"content\":\"a\"},{\"content\":\"b\"}],"
			+ "\"Ch2\":[{\"content\":\"c\"}],\"other\":\"x\"}]},"
			+ "{\"courseID\":\"c2\",\"courseTitle\":\"U\"}]}";

	@Test
	public void notesAreGroupedByCourseAndTaggedWithTheirTitle() {
		NoteDataManager manager = NoteDataManager.getNoteDataManagerInstance();

		List<CommonDataInfo> courses = manager.initData(new CommonDataInfo(NOTES));

		assertEquals(2, courses.size());
		List<CommonDataInfo> details = manager.getNoteDetails("c1");
		// There are three notes, a and b from Ch1 and c from Ch2, and "other" adds none.
		assertEquals(3, details.size());
		Set<String> seen = new HashSet<String>();
		for (CommonDataInfo detail : details) {
			seen.add(detail.getString("noteTitle") + ":" + detail.getString("content"));
		}
		assertTrue(seen.contains("Ch1:a") && seen.contains("Ch1:b") && seen.contains("Ch2:c"));
		// A known course without notes gives an empty list and no last note, while an unknown
		// course gives null.
		assertEquals(0, manager.getNoteDetails("c2").size());
		assertNull(manager.getLastNoteDetail("c2"));
		assertNull(manager.getNoteDetails("c3"));
	}

	@Test
	public void answerWithoutNoteListDropsEarlierNotes() {
		NoteDataManager manager = NoteDataManager.getNoteDataManagerInstance();
		manager.initData(new CommonDataInfo(NOTES));

		// initData returns null for an answer without noteList, and the notes stored before are
		// gone.
		assertNull(manager.initData(new CommonDataInfo("{\"resultCode\":\"3\"}")));
		assertNull(manager.getNoteDetails("c1"));
	}
}
