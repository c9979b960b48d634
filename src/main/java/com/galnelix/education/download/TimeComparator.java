/*
 * Orders objects by createTime for sorting.
 */
package com.galnelix.education.download;

import java.util.Comparator;

/***
 * 文件时间排序
 *
 */
public class TimeComparator implements Comparator<DownloadInfo> {
    boolean order = true;

    public TimeComparator(boolean order) {
        this.order = order;
    }

    /**
     * Compares the text form of createTime with String.compareTo, so the order follows characters;
     * order true sorts ascending and false sorts in reverse.
     */
    public int compare(DownloadInfo object1, DownloadInfo object2) {
        String name1 = object1.getCreateTime() + "";
        String name2 = object2.getCreateTime() + "";
        return order ? name1.compareTo(name2) : name2.compareTo(name1);
    }
}
