/*
 * Runs the download classes against a BackendServer that each test starts and points
 * ZwyDefine.HOST at, with DownLoadDb re-initialised before every test. Two tests put part of a
 * file on disk and start a download. They check that the finished file equals the bytes fetched
 * straight from the server. The others exercise DownLoadDb's save and reload, and the two
 * comparators, on plain DownloadInfo objects. Waiting is done by polling in waitFor, which also
 * runs the main looper.
 */
package com.galnelix.education.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.galnelix.backend.BackendServer;
import com.galnelix.education.play.MediaUtil;
import com.galnelix.net.ZwyDefine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	private BackendServer server;

	@Before
	public void setUp() throws Exception {
		server = BackendServer.start();
		// Everything built from ZwyDefine.HOST, fetch included, goes to this test's server.
		ZwyDefine.HOST = server.getBaseUrl();
		DownLoadDb.init(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void videoDownloadFinishesAndGoesOnAfterPause() throws Exception {
		// A third of the video is on disk from an earlier session.
		byte[] video = fetch("video/vid1010101");
		// The partial file goes where MediaUtil.createFile puts this id with the .pcm extension.
		File pcm = MediaUtil.createFile("vid1010101", ".pcm");
		FileOutputStream out = new FileOutputStream(pcm);
		// video.length / 3 bytes, rounded down.
		out.write(video, 0, video.length / 3);
		out.close();
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		DownloadInfo info = new DownloadInfo();
		info.setKeyId("1010101");
		info.setFileType(0);
		info.setDownLoadPath("vid1010101");
		DownLoadDb.addDownloadInfo(info);
		final DownloadItem item = new DownloadItem("1010101", "vid1010101", false);
		synchronized (server) { // the server answers no one until the block ends
			service.addDownload(item);
			service.pause(item);
		}
		// The pause shows at once in both the service and the stored record.
		assertEquals(DownloadItem.PAUSE, service.getDownloadStatus(item));
		assertEquals(DownloadItem.PAUSE, DownLoadDb.getDownloadInfo("1010101").getStatus());
		Thread.sleep(200);
		// Two lengths read 200 ms apart must match, so nothing writes to the file after the pause.
		long stopped = pcm.length();
		Thread.sleep(200);
		assertEquals(stopped, pcm.length());

		service.download(item);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return item.getDownloader().getStatus() == DownloadItem.FINISH;
			}
		});
		// The finished file equals the whole video, so the third already on disk was neither
		// doubled nor left short.
		assertArrayEquals(video, read(pcm));
		assertEquals(DownloadItem.FINISH, DownLoadDb.getDownloadInfo("1010101").getStatus());
		// The record ends at progress 100.
		assertEquals(100, DownLoadDb.getDownloadInfo("1010101").getProgress());
	}

	@Test
	public void fileDownloaderResumesFromBytesOnDisk() throws Exception {
		byte[] whole = fetch("files/guide101-1.txt");
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "guide101-1.txt");
		FileOutputStream out = new FileOutputStream(file);
		// Half the file, rounded down, is on disk before the downloader is built.
		out.write(whole, 0, whole.length / 2);
		out.close();
		// Synchronized because statuses are added from the downloader's thread and read from the
		// test thread.
		final List<Integer> statuses = Collections.synchronizedList(new ArrayList<Integer>());
		synchronized (server) { // the server answers no one until the listener is set, so no status is missed
			// Nothing else is called on the downloader, so building it and setting its listener is
			// all that leads to COMPLETE.
			FileDownloader downloader = new FileDownloader(ZwyDefine.HOST + "files/guide101-1.txt", file);
			downloader.setOnDownloadListener(new OnFileDownloadListener() {
				public void handleStatus(String id, int status) {
					statuses.add(status);
				}

				public void handleProcess(long progress, long size, String depict) {
				}

				public void handleCancel(String id) {
				}

				public void handleException(Exception e, int id) {
				}
			});
		}
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return statuses.contains(FileDownloader.COMPLETE);
			}
		});
		// The file must equal the whole, not the half on disk plus a full copy.
		assertArrayEquals(whole, read(file));
	}

	@Test
	public void downLoadDbKeepsRecordsAcrossInit() {
		// The assertions below pin argument positions: the seventh (1000L) returns as
		// getCreateTime, the twelfth as getSectionTitle, the last as getDownLoadPath.
		DownloadInfo kept = new DownloadInfo("s1", 0, DownloadItem.WAIT, "c", "sp", "5", 1000L, 0L, "101", "s1",
				"Java 入门基础", "第一节", "1000", 0, "vid1");
		DownloadInfo removed = new DownloadInfo("s2", 0, DownloadItem.WAIT, "c", "sp", "5", 2000L, 0L, "101", "s2",
				"Java 入门基础", "第二节", "1000", 0, "vid2");
		DownLoadDb.addDownloadInfo(kept);
		DownLoadDb.addDownloadInfo(removed);
		// Status and progress are changed on the object, then written back with
		// updateDownloadInfo.
		kept.setStatus(DownloadItem.PAUSE);
		kept.setProgress(40);
		DownLoadDb.updateDownloadInfo(kept);
		DownLoadDb.saveData();
		DownLoadDb.removeDownloadInfo("s2");
		DownLoadDb.deleteDbData();

		// After deleteDbData and a fresh init, the saved and updated s1 comes back with its
		// fields, and s2 is gone.
		DownLoadDb.init(RuntimeEnvironment.getApplication());
		DownloadInfo back = DownLoadDb.getDownloadInfo("s1");
		assertNotNull(back);
		assertEquals(DownloadItem.PAUSE, back.getStatus());
		assertEquals(40, back.getProgress());
		assertEquals("第一节", back.getSectionTitle());
		assertEquals("vid1", back.getDownLoadPath());
		assertEquals(1000L, back.getCreateTime());
		assertNull(DownLoadDb.getDownloadInfo("s2"));
	}

	@Test
	public void comparatorsOrderByTimeAndByCourseThenSection() {
		// Only the last digits of the times differ: b at 100, c at 200, a at 300.
		DownloadInfo a = info("数学", "第二节", 1700000000300L);
		DownloadInfo b = info("数学", "第一节", 1700000000100L);
		DownloadInfo c = info("语文", "第一节", 1700000000200L);
		List<DownloadInfo> list = new ArrayList<DownloadInfo>(Arrays.asList(a, b, c));

		// true sorts oldest first and false newest first.
		Collections.sort(list, new TimeComparator(true));
		assertEquals(Arrays.asList(b, c, a), list);
		Collections.sort(list, new TimeComparator(false));
		assertEquals(Arrays.asList(a, c, b), list);

		// 数学 (shuxue) before 语文 (yuwen); 第二节 (di er) before 第一节 (di yi)
		Collections.sort(list, new CourseComparator(false));
		assertEquals(Arrays.asList(a, b, c), list);
		Collections.sort(list, new CourseComparator(true));
		assertEquals(Arrays.asList(c, b, a), list);
	}

	/**
	 * Sets only the three fields the comparators are checked on.
	 */
	private static DownloadInfo info(String course, String section, long time) {
		DownloadInfo info = new DownloadInfo();
		info.setCourseTitle(course);
		info.setSectionTitle(section);
		info.setCreateTime(time);
		return info;
	}

	/** Idles the main looper until the condition holds, for at most 20 s. */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// A 20 s deadline. Once it passes, the next failed check fails the test with "timed out".
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Idling runs main-looper messages such as listener callbacks. The 20 ms sleep gives
			// download threads time between checks.
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	private static byte[] fetch(String path) throws Exception {
		// Reads straight from the server, outside the download code, to give the expected bytes.
		InputStream in = new URL(ZwyDefine.HOST + path).openStream();
		try {
			return readAll(in);
		} finally {
			in.close();
		}
	}

	private static byte[] read(File file) throws Exception {
		RandomAccessFile f = new RandomAccessFile(file, "r");
		try {
			// The array is sized from the file's length, so one readFully reads the whole file.
			byte[] data = new byte[(int) f.length()];
			f.readFully(data);
			return data;
		} finally {
			f.close();
		}
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		// Loops until read returns -1, keeping only the n bytes each read filled.
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
