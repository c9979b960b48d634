/*
 * Keeps download records in a static map keyed by keyId and mirrors them in the SQLite table
 * downloadinfo. init must run first: it builds the open helper and fills the map from the table
 * through reloadData. addDownloadInfo writes a row at once, while removeDownloadInfo only queues
 * the record until deleteDbData runs. saveData pushes progress and status back to the table. Two
 * monitors guard the state: the map guards the cache and the delete queue, and the open helper
 * guards the table. initService turns the cached records into DownloadItems on DownloadService's
 * list.
 */
package com.galnelix.education.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.galnelix.education.data.UserDataManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * 用来管理下载信息
 * 
 * 
 */
public class DownLoadDb {

	private static final String DOWNLOADINFO = "downloadinfo";

	private static SQLiteOpenHelper sqLiteOpenHelper;

	/**
	 * Cache of every known record by keyId; its monitor also guards deleteList.
	 */
	private static Map<String, DownloadInfo> downloadInfoMap = new HashMap<String, DownloadInfo>();

	/**
	 * Records taken out of the map whose rows are still in the table; it holds null when an
	 * unknown keyId is removed.
	 */
	private static List<DownloadInfo> deleteList = new ArrayList<DownloadInfo>();
	
	public static void init(Context context){
		
		// The database "haoke" is at version 1, and onCreate builds the table only when the
		// database file is first created.
		sqLiteOpenHelper = new SQLiteOpenHelper(context, "haoke", null, 1) {
			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			}

			@Override
			public void onCreate(SQLiteDatabase db) {
				String create = "CREATE TABLE IF NOT EXISTS downloadinfo("
						+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "keyId VERCHAR, "
						+ "progress INTEGER, "
						+ "creater VERCHAR, "
						+ "status INTEGER, "
						+ "createTime INTEGER,"
						+ "speaker VERCHAR,"
						+ "score VERCHAR,"
						+ "userId VERCHAR,"
						+ "fileType INTEGER,"
						+ "downLoadPath VERCHAR,"
						+ "deadline INTEGER,"
						+ "courseTitle VERCHAR," + "courseId VERCHAR," + "sectionTitle VERCHAR,"
						+ "sectionId VERCHAR)";
				db.execSQL(create);

			}
		};

		// This call must come after the helper is assigned, because reloadData locks on it.
		reloadData();
	}
	
	public static void initService(Context context){
		synchronized (downloadInfoMap) {

			// Copies the values so the loop walks a snapshot, and each record's stored progress
			// carries over to its DownloadItem.
			List<DownloadInfo> downloadList = new ArrayList<DownloadInfo>(downloadInfoMap.values());
			for(DownloadInfo info:downloadList){
				int fileType = info.getFileType();
				// 文件类型 0 使用带标志的构造
				if(fileType == 0){
					DownloadItem downLoadItem = new DownloadItem(info.getKeyId(), info.getDownLoadPath(),false);
					downLoadItem.setProgress(info.getProgress());
					DownloadService.getService(context).downLoadList.add(downLoadItem);
				}else{
					DownloadItem downLoadItem = new DownloadItem(info.getKeyId(), info.getDownLoadPath());
					downLoadItem.setProgress(info.getProgress());
					DownloadService.getService(context).downLoadList.add(downLoadItem);
				}
			}
		}
		
	}

	private static void reloadData() {

		// The helper's monitor serialises every read and write of the table within this class.
		synchronized (sqLiteOpenHelper) {

			Cursor cursor = null;
			SQLiteDatabase db = sqLiteOpenHelper.getReadableDatabase();
			try {
				cursor = db.rawQuery("SELECT * FROM ".concat(DOWNLOADINFO), null);
				// The map is cleared once the query succeeds, so it mirrors the table; when rows
				// share a keyId, only the last one read is kept.
				downloadInfoMap.clear();
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					try {
						DownloadInfo downloadInfo = buildDownloadInfo(cursor);
						downloadInfoMap.put(downloadInfo.getKeyId(), downloadInfo);
					} catch (ParseException e) {
						Log.e("test2", e.getMessage());
					}
					cursor.moveToNext();
				}
			} catch (Exception e) {
				// Any other failure ends the scan, and the records already put stay in the map.
				Log.e("test2", e.getMessage());
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (db != null) {
					db.close();
				}
			}
		}

	}


	public static void deleteDbData() {

		// Taken off the queue under the lock removeDownloadInfo adds under, before the table's lock
		// (addDownloadInfo's order), so a removal made meanwhile waits for the next call.
		List<DownloadInfo> deletes;
		synchronized (downloadInfoMap) {
			deletes = new ArrayList<DownloadInfo>(deleteList);
			deleteList.clear();
		}
		synchronized (sqLiteOpenHelper) {

			SQLiteDatabase db = sqLiteOpenHelper.getReadableDatabase();
			// All deletes run in one transaction. If any delete throws, setTransactionSuccessful
			// is skipped and endTransaction rolls every delete back, while the drained entries are
			// not queued again.
			db.beginTransaction();
			try {

				for(DownloadInfo downloadInfo:deletes){
					if(downloadInfo == null){
						continue;
					}
					db.delete(DOWNLOADINFO, "keyId = ?", new String[] { downloadInfo.getKeyId() });
				}

				db.setTransactionSuccessful();
			} catch (Exception e) {
				Log.e("test2", e.getMessage());
			} finally {
				db.endTransaction();
			}
			db.close();
		}

	}
	
	/**
	 * Runs while addDownloadInfo holds the map's lock, then takes the helper's lock. An exception
	 * is swallowed, and the insert is rolled back because the transaction is never marked
	 * successful.
	 */
	public static void insertDbData(DownloadInfo downloadInfo) {


		synchronized (sqLiteOpenHelper) {

			SQLiteDatabase db = sqLiteOpenHelper.getReadableDatabase();
			db.beginTransaction();
			try {

					ContentValues values = new ContentValues();
					values.put("keyId", downloadInfo.getKeyId());
					values.put("progress", downloadInfo.getProgress());
					values.put("status", downloadInfo.getStatus());
					values.put("creater", downloadInfo.getCreater());
					values.put("speaker", downloadInfo.getSpeaker());
					values.put("score", downloadInfo.getScore());
					values.put("courseTitle", downloadInfo.getCourseTitle());
					values.put("courseId", downloadInfo.getCourseId());
					values.put("sectionTitle", downloadInfo.getSectionTitle());
					values.put("sectionId", downloadInfo.getSectionId());
					values.put("userId", downloadInfo.getUserId());
					values.put("fileType", downloadInfo.getFileType());
					values.put("downLoadPath", downloadInfo.getDownLoadPath());

					// Times go in as numbers; buildDownloadInfo reads them back as strings and
					// parses them.
					values.put("createTime", downloadInfo.getCreateTime());
					values.put("deadline", downloadInfo.getDeadline());

					db.insert(DOWNLOADINFO, null, values);

				db.setTransactionSuccessful();
			} catch (Exception e) {
			} finally {
				db.endTransaction();
			}
			db.close();
		}

	}

	public static void saveData() {

		// Copied under the map's lock, before the table's lock (addDownloadInfo's order), so a
		// change made meanwhile by another thread can't break the loop.
		Collection<DownloadInfo> downloadInfos;
		synchronized (downloadInfoMap) {
			downloadInfos = new ArrayList<DownloadInfo>(downloadInfoMap.values());
		}
		synchronized (sqLiteOpenHelper) {

			SQLiteDatabase db = sqLiteOpenHelper.getReadableDatabase();
			db.beginTransaction();
			try {

				// Only progress and status are written, matched by keyId. A record with no row,
				// such as one added only through updateDownloadInfo, matches nothing and is not
				// inserted.
				for (DownloadInfo downloadInfo : downloadInfos) {

					ContentValues values = new ContentValues();
					values.put("progress", downloadInfo.getProgress());
					values.put("status", downloadInfo.getStatus());

					db.update(DOWNLOADINFO, values, "keyId = ?", new String[] { downloadInfo.getKeyId() });
				}

				db.setTransactionSuccessful();
			} catch (Exception e) {
				Log.e("test2", e.getMessage());
			} finally {
				db.endTransaction();
			}
			db.close();
		}

	}

	public static List<DownloadInfo> getDownloadInfos() {

		synchronized (downloadInfoMap) {
			List<DownloadInfo> list = new ArrayList<DownloadInfo>();
			
			UserDataManager mUserDataManager = UserDataManager.getInstance();
			// Appending "" turns the id into its string form, so it compares with the stored
			// userId as text.
			String userId = mUserDataManager.getUserId()+"";
			
			Collection<DownloadInfo> infos = downloadInfoMap.values();
			for(DownloadInfo info:infos){
				// Clears the select flag on every cached record, other users' records included,
				// each time the list is fetched.
				info.setSelect(false);
				if(userId.equals(info.getUserId())){
					list.add(info);
				}
			}
			return list;
		}
	}

	public static boolean hasDownloadInfo(String keyId) {

		return downloadInfoMap.containsKey(keyId);
	}

	public static DownloadInfo getDownloadInfo(String keyId) {

		return downloadInfoMap.get(keyId);
	}

	/**
	 * A keyId already cached is ignored, so the first record wins; use updateDownloadInfo to
	 * replace one.
	 */
	public static void addDownloadInfo(DownloadInfo downloadInfo) {

		synchronized (downloadInfoMap) {
			if (!downloadInfoMap.containsKey(downloadInfo.getKeyId())) {
				downloadInfoMap.put(downloadInfo.getKeyId(), downloadInfo);
				insertDbData(downloadInfo);
			}
		}

	}

	public static void removeDownloadInfo(String keyId) {

		synchronized (downloadInfoMap) {
			// HashMap.remove gives null for an unknown keyId, and that null is queued too;
			// deleteDbData skips it. The row stays in the table until deleteDbData runs.
			deleteList.add(downloadInfoMap.remove(keyId));
		}
	}

	public static void updateDownloadInfo(DownloadInfo downloadInfo) {

		synchronized (downloadInfoMap) {
			// Changes the cache only. A new keyId put here gets no row, and addDownloadInfo will
			// later skip it because the key is already cached.
			downloadInfoMap.put(downloadInfo.getKeyId(), downloadInfo);
		}
	}


	/**
	 * Maps one cursor row onto the DownloadInfo constructor in its argument order; the caller must
	 * have the cursor on a valid row.
	 */
	private static DownloadInfo buildDownloadInfo(Cursor cursor) throws ParseException {

		synchronized (downloadInfoMap) {
			new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String createTimeStr = cursor.getString(cursor.getColumnIndex("createTime"));
			String deadlineStr = cursor.getString(cursor.getColumnIndex("deadline"));
			long careateTime = 0L;
			long deadLine = 0L;
			// A failed parse leaves zero, so a null deadline gives a deadline of 0. Because
			// createTime is parsed first, a bad createTime leaves both values at 0 even if the
			// deadline is valid.
			try {
				careateTime = Long.parseLong(createTimeStr);
				deadLine = Long.parseLong(deadlineStr);
			} catch (Exception e) {
			}
			
			DownloadInfo downloadInfo = new DownloadInfo(
					cursor.getString(cursor.getColumnIndex("keyId")), 
					cursor.getInt(cursor.getColumnIndex("progress")), 
					cursor.getInt(cursor.getColumnIndex("status")), 
					cursor.getString(cursor.getColumnIndex("creater")), 
					cursor.getString(cursor.getColumnIndex("speaker")),
					cursor.getString(cursor.getColumnIndex("score")), 
					careateTime, 
					deadLine, 
					cursor.getString(cursor.getColumnIndex("courseId")), 
					cursor.getString(cursor.getColumnIndex("sectionId")), 
					cursor.getString(cursor.getColumnIndex("courseTitle")), 
					cursor.getString(cursor.getColumnIndex("sectionTitle")), 
					cursor.getString(cursor.getColumnIndex("userId")), 
					cursor.getInt(cursor.getColumnIndex("fileType")),
					cursor.getString(cursor.getColumnIndex("downLoadPath"))
					);

			return downloadInfo;
		}
	}

}
