/*
 * Sorts DownloadInfo records by course title with a Chinese-locale Collator, and by section title
 * when the course titles match. The constructor flag picks descending order (true) or ascending
 * order (false).
 */
package com.galnelix.education.download;

import android.text.TextUtils;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * 排序实现类
 */
public class CourseComparator implements Comparator<DownloadInfo> {

	@SuppressWarnings("rawtypes")
	Comparator cmp = Collator.getInstance(Locale.CHINA);

	boolean isSearch = true;

	public CourseComparator(boolean flag) {
		isSearch = flag;
	}

	public int compare(DownloadInfo lhs, DownloadInfo rhs) {
		String left = lhs.getCourseTitle();
		String right = rhs.getCourseTitle();
		// Null titles become empty strings, so the collator never sees null.
		left = TextUtils.isEmpty(left) ? "" : left;
		right = TextUtils.isEmpty(right) ? "" : right;
		// 课程相同时按章节标题排序
		if (left.equals(right)) {
			left = lhs.getSectionTitle();
			right = rhs.getSectionTitle();
			left = TextUtils.isEmpty(left) ? "" : left;
			right = TextUtils.isEmpty(right) ? "" : right;
		}
		return isSearch ? cmp.compare(right, left) : cmp.compare(left, right);
	}

}
