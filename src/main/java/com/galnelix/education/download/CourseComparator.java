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

	/**
	 * With isSearch true, titles sort in reverse collation order; with false, in ascending
	 * Chinese-locale order.
	 */
	public int compare(DownloadInfo paramT1, DownloadInfo paramT2) {
		String left1 = paramT1.getCourseTitle();
		String right1 = paramT2.getCourseTitle();
		// Null and empty titles both become "", so the collator never receives null.
		left1 = TextUtils.isEmpty(left1) ? "" : left1;
		right1 = TextUtils.isEmpty(right1) ? "" : right1;
		// 课程相同时按章节标题排序
		if (left1.equals(right1)) {
			// Section titles decide only when course titles are equal, including when both are
			// missing.
			left1 = paramT1.getSectionTitle();
			right1 = paramT2.getSectionTitle();
			left1 = TextUtils.isEmpty(left1) ? "" : left1;
			right1 = TextUtils.isEmpty(right1) ? "" : right1;
		}
		return isSearch ? cmp.compare(right1, left1) : cmp.compare(left1, right1);
	}

}
