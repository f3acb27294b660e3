/*
 * Exercises the download service through broadcasts and the lesson database. setUp points the
 * downloader at a fresh temp folder of recordings and creates the service; record writes random
 * bytes there as a recording. send broadcasts an action with a vodId extra and idles the main
 * looper. waitFor polls the database until a lesson reaches a status, and list reads the lesson
 * list from the newest notifyWTKlist broadcast. The status strings the tests expect are the
 * download state numbers: 1 started, 2 finished, 3 stopped, 4 failed.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.gensee.download.VodDownLoader;
import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class LiveDownloadServiceTest {
	/**
	 * Each action is this prefix plus a name such as add, stop, begin, delete or
	 * notifylist.service.
	 */
	private static final String VOD = "com.solvito.daxue.tiku.live.vod.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final DatabaseUtil db = new DatabaseUtil(app);
	private File recordings;
	private ServiceController<LiveDownloadService> service;

	@Before
	public void setUp() throws Exception {
		recordings = Files.createTempDirectory("recordings").toFile();
		// The downloader reads this property each time a lesson is added, so a test's recordings
		// come only from its own folder.
		System.setProperty(VodDownLoader.RECORDINGS, recordings.getPath());
		// The service is only created; lessons start through broadcasts, not through a start
		// command.
		service = Robolectric.buildService(LiveDownloadService.class).create();
	}

	@After
	public void tearDown() {
		service.destroy();
		db.close();
	}

	@Test
	public void addedLessonsDownloadOneAfterTheOther() throws Exception {
		// The file is copied in 64 KiB chunks with a 40 ms pause after each, so 300000 bytes take
		// five chunks. Lesson a is therefore still copying when b is added, and b has to wait.
		byte[] a = record("a.mp4", 300000);
		byte[] b = record("b", 100000);
		send("add", "a");
		send("add", "b");
		assertNull(db.queryByVodId("b").status); // waiting
		assertArrayEquals(a, Files.readAllBytes(new File(waitFor("a", "2").localPath).toPath()));
		assertArrayEquals(b, Files.readAllBytes(new File(waitFor("b", "2").localPath).toPath()));
		// The subject is the recording's file name with its extension.
		assertEquals("a.mp4", list().get(0).getVodSubject);
		assertEquals(100, list().get(1).getnPercent);
		// The length is the size of the recording file.
		assertEquals(100000, list().get(1).getnLength);
	}

	@Test
	public void stopThenBeginAgain() throws Exception {
		// 2000000 bytes is 31 chunks, over a second of copying, so the stop arrives while the copy
		// runs.
		addLesson(2000000, "1");
		send("stop", "a");
		assertEquals("3", db.queryByVodId("a").status);
		// begin queues the stopped lesson again, and the copy starts over.
		send("begin", "a");
		waitFor("a", "2");
	}

	@Test
	public void deleteDropsTheLessonAndItsFile() throws Exception {
		File copy = new File(addLesson(1000, "2").localPath);
		// delete takes its ids as a string list in the vodlist extra instead of a single vodId.
		app.sendBroadcast(new Intent(VOD + "delete").putStringArrayListExtra("vodlist",
				new ArrayList<String>(Arrays.asList("a"))));
		// Asking for the list afterwards makes the service broadcast it, so list sees the state
		// after the delete.
		send("notifylist.service", null);
		assertEquals(0, list().size());
		assertFalse(copy.exists());
	}

	@Test
	public void theListIsBroadcastOnRequest() throws Exception {
		addLesson(1000, "2");
		int sent = shadowOf(app).getBroadcastIntents().size();
		send("notifylist.service", null);
		assertEquals(sent + 2, shadowOf(app).getBroadcastIntents().size()); // the request and the list
		assertEquals("a", list().get(0).getDownloadId);
		assertEquals(2, list().get(0).getnStatus);
	}

	@Test
	public void aLessonLeftDownloadingResumesOnStart() throws Exception {
		addLesson(2000000, "1");
		// A new service must find the lesson still marked started and carry it to finished.
		service.destroy();
		service = Robolectric.buildService(LiveDownloadService.class).create();
		waitFor("a", "2");
	}

	@Test
	public void aFailedDownloadIsMarkedFailed() throws Exception {
		// A folder named a matches the id, so the add is accepted, but opening it to read fails.
		new File(recordings, "a").mkdir(); // a recording that can't be read
		send("add", "a");
		waitFor("a", "4");
		assertEquals(4, list().get(0).getnStatus);
	}

	@Test
	public void refusalsShowTheirToastAndAStopLeavesAnEmptyStatus() throws Exception {
		record("a", 2000000);
		record("b", 1000);
		// An empty id, an id with no recording, and a second add of a queued lesson each raise
		// their own toast; the texts are compared exactly as stored.
		send("add", "");
		assertEquals("\u4f20\u5165\u53c2\u6570\u4e3a\u7a7a", ShadowToast.getTextOfLatestToast());
		send("add", "c");
		assertEquals("\u76ee\u6807\u4e0d\u5b58\u5728", ShadowToast.getTextOfLatestToast());
		// a is long enough to still be copying, so b stays queued and the repeated add finds it
		// there.
		send("add", "a");
		send("add", "b");
		send("add", "b");
		assertEquals("\u5f55\u5236\u4ef6\u5df2\u5728\u4e0b\u8f7d\u961f\u5217\u4e2d", ShadowToast.getTextOfLatestToast());
		LiveVod vod = new LiveVod();
		vod.status = "";
		// An empty status, not null, so the assertion shows whether the stop of the waiting lesson
		// leaves this exact value in place.
		db.UpdateVodId(vod, "b");
		send("stop", "b");
		assertEquals("", db.queryByVodId("b").status);
	}

	/** Lesson "a" of the given size, added and waited for until it has the status. */
	private LiveVod addLesson(int size, String status) throws Exception {
		record("a", size);
		send("add", "a");
		return waitFor("a", status);
	}

	private byte[] record(String name, int size) throws Exception {
		byte[] data = new byte[size];
		// Random content means a copy that is wrong or cut short cannot match the source by
		// chance.
		new Random().nextBytes(data);
		Files.write(new File(recordings, name).toPath(), data);
		return data;
	}

	private void send(String action, String vodId) {
		app.sendBroadcast(new Intent(VOD + action).putExtra("vodId", vodId));
		// Idling runs the receivers on the main looper, so the service has handled the broadcast
		// before send returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private LiveVod waitFor(String vodId, String status) throws InterruptedException {
		// At most 500 polls of 20 ms, about ten seconds; the copy runs on the downloader's own
		// thread, so real time has to pass.
		for (int i = 0; i < 500 && !status.equals(db.queryByVodId(vodId).status); i++) {
			Thread.sleep(20);
		}
		// A last idle delivers broadcasts posted during the polling before the status is read and
		// asserted.
		shadowOf(Looper.getMainLooper()).idle();
		LiveVod vod = db.queryByVodId(vodId);
		assertEquals(status, vod.status);
		return vod;
	}

	@SuppressWarnings("unchecked")
	private List<VodDownEntity> list() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Searches newest first, so the list is the one from the latest request.
		for (int i = sent.size() - 1;; i--) {
			if ((VOD + "notifyWTKlist").equals(sent.get(i).getAction())) {
				return (List<VodDownEntity>) sent.get(i).getSerializableExtra("vodentity");
			}
		}
	}
}
