/*
 * Plain holder for one download's fields, with getters and setters, read from and written to the
 * download table by other classes.
 */
package com.galnelix.education.download;

/**
 * One download record: a row of the downloadinfo table, kept in DownLoadDb and shown by
 * DownloadActivity. keyId is the section id (video) or the file's url (file).
 */
public class DownloadInfo {

	private String keyId;
	/**
	 * Percent done. getProgressText adds the sign, so 45 reads "45%".
	 */
	private int progress;
	private int status;
	private String creater;
	private String speaker;
	private String score;
	/**
	 * createTime and deadline are stored as given; this class doesn't convert or compare them.
	 */
	private long createTime;
	private long deadline;
	private String courseId;
	private String sectionId;
	private String courseTitle;
	private String sectionTitle;
	private String userId;
	private int fileType;
	private String downLoadPath;
	/**
	 * The full constructor doesn't set this, so it starts false on every new record.
	 */
	private boolean select;

	/**
	 * Leaves every field at its default (null, 0 or false), to be filled through the setters.
	 */
	public DownloadInfo() {
	}

	/**
	 * The arguments follow the field order, with select left out.
	 */
	public DownloadInfo(String keyId, int progress, int status, String creater,
			String speaker, String score, long createTime, long deadline,
			String courseId, String sectionId, String courseTitle,
			String sectionTitle, String userId, int fileType, String downLoadPath) {
		this.keyId = keyId;
		this.progress = progress;
		this.status = status;
		this.creater = creater;
		this.speaker = speaker;
		this.score = score;
		this.createTime = createTime;
		this.deadline = deadline;
		this.courseId = courseId;
		this.sectionId = sectionId;
		this.courseTitle = courseTitle;
		this.sectionTitle = sectionTitle;
		this.userId = userId;
		this.fileType = fileType;
		this.downLoadPath = downLoadPath;
	}

	public String getKeyId() {
		return keyId;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public String getProgressText() {
		// No bounds check: the value is printed as stored.
		return progress + "%";
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getCreater() {
		return creater;
	}

	public void setCreater(String creater) {
		this.creater = creater;
	}

	public String getSpeaker() {
		return speaker;
	}

	public void setSpeaker(String speaker) {
		this.speaker = speaker;
	}

	public String getScore() {
		return score;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public long getDeadline() {
		return deadline;
	}

	public void setDeadline(long deadline) {
		this.deadline = deadline;
	}

	public String getCourseId() {
		return courseId;
	}

	public void setCourseId(String courseId) {
		this.courseId = courseId;
	}

	public String getSectionId() {
		return sectionId;
	}

	public void setSectionId(String sectionId) {
		this.sectionId = sectionId;
	}

	public String getCourseTitle() {
		return courseTitle;
	}

	public void setCourseTitle(String courseTitle) {
		this.courseTitle = courseTitle;
	}

	public String getSectionTitle() {
		return sectionTitle;
	}

	public void setSectionTitle(String sectionTitle) {
		this.sectionTitle = sectionTitle;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public int getFileType() {
		return fileType;
	}

	public void setFileType(int fileType) {
		this.fileType = fileType;
	}

	public String getDownLoadPath() {
		return downLoadPath;
	}

	public void setDownLoadPath(String downLoadPath) {
		this.downLoadPath = downLoadPath;
	}

	public boolean isSelect() {
		return select;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}
}
