/*
 * Tests the music service by broadcasting its actions, then reading the broadcasts it sends and
 * the state of its media player shadow. setUp registers a 5 s local file and a 10 s stream,
 * creates the service, and takes its player and progress thread by reflection. send broadcasts and
 * runs main-looper work that is already due, run advances the clock, and last finds the newest
 * broadcast with a given action.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayServiceTest {
	private static final String ACTION = "com.solvito.daxue.tiku.action.";
	private static final String FILE = "/sdcard/listening.mp3";
	private static final String STREAM = "https://localhost/listening.mp3";
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<MusicPlayService> service;
	private MediaPlayer player;
	private Thread progress;

	@Before
	public void setUp() throws Exception {
		// The file is 5000 ms long and ready at once; the stream is 10000 ms long and takes 500 ms
		// to prepare.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILE), new MediaInfo(5000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new MediaInfo(10000, 500));
		service = Robolectric.buildService(MusicPlayService.class).create();
		// Reflection reaches the service's private player and worker thread, so these tests depend
		// on those field names.
		player = ReflectionHelpers.getField(service.get(), "player");
		progress = ReflectionHelpers.getField(service.get(), "workThread");
		while (progress.getState() != Thread.State.WAITING) { // a notify before its wait is lost
			Thread.sleep(5);
		}
	}

	@After
	public void tearDown() {
		if (service != null) {
			service.destroy();
		}
	}

	@Test
	public void aNewFilePlaysToItsEnd() throws Exception {
		play(FILE);
		// The first progress report comes from the service's worker thread, so real time is polled
		// for up to about two seconds.
		for (int i = 0; i < 100 && last("PLAY_UPDATE_PROGRESS") == null; i++) {
			Thread.sleep(20);
		}
		assertEquals(0, last("PLAY_UPDATE_PROGRESS").getIntExtra("currentProgress", -1));
		// Running through the full 5000 ms brings the file to its end, and the test expects play
		// state 4.
		run(5000);
		assertEquals(4, last("PLAY_STATE").getIntExtra("playState", 0));
	}

	@Test
	public void aStreamIsPreparedAsynchronously() {
		play(STREAM);
		// Nothing is reported until the 500 ms preparation delay has passed on the looper clock.
		assertEquals(null, last("PLAY_STATE"));
		run(500);
		assertEquals(1, last("PLAY_STATE").getIntExtra("playState", 0));
		// The duration reported is the stream's registered length.
		assertEquals(10000, last("PLAY_STATE").getIntExtra("playduration", 0));
		buffered(40);
		// A buffering report of 40 percent comes back as the secondary progress of 40.
		assertEquals(40, last("CURRENT_MUSIC_CHANGED").getIntExtra("secondaryProgress", 0));
	}

	@Test
	public void fromTheAnalysisListPlaybackStartsAtItsMills() {
		// Playback from the analysis list starts at 2000 ms, and its playduration must not be
		// passed on in the state broadcast.
		send(new Intent(ACTION + "PLAY").putExtra("newmediapath", FILE).putExtra("fromanaly", true)
				.putExtra("playduration", 3000).putExtra("playstartmills", 2000));
		assertEquals(2000, player.getCurrentPosition());
		assertFalse(last("PLAY_STATE").hasExtra("playduration"));
	}

	@Test
	public void pauseResumeStopAndPlayAgain() {
		play(FILE);
		run(1000);
		send(new Intent(ACTION + "PAUSE"));
		assertEquals(State.PAUSED, shadowOf(player).getState());
		// newmedia false resumes the current media rather than loading a new one, so the position
		// stays at the 1000 ms reached before the pause.
		send(new Intent(ACTION + "PLAY").putExtra("newmedia", false));
		assertEquals(State.STARTED, shadowOf(player).getState());
		assertEquals(1000, player.getCurrentPosition());
		send(new Intent(ACTION + "STOP"));
		assertEquals(State.STOPPED, shadowOf(player).getState());
		// After a stop, playing again starts from 0.
		send(new Intent(ACTION + "PLAY").putExtra("newmedia", false));
		assertEquals(State.STARTED, shadowOf(player).getState());
		assertEquals(0, player.getCurrentPosition());
	}

	@Test
	public void seeksStayInsideTheBufferedShare() {
		play(STREAM);
		run(500);
		// With 50 percent of the 10000 ms stream buffered, the limit is 5000 ms: a seek to 4000 is
		// honoured, and a seek to 6000 is refused and leaves the position at 4000.
		buffered(50);
		seek(4000);
		assertEquals(4000, player.getCurrentPosition());
		seek(6000);
		assertEquals(4000, player.getCurrentPosition());
		send(new Intent(ACTION + "PAUSE"));
		// A seek made while paused also restarts playback.
		seek(2000);
		assertEquals(State.STARTED, shadowOf(player).getState());
		assertEquals(2000, player.getCurrentPosition());
	}

	@Test
	public void stopServiceStopsItselfAndReleasesThePlayer() throws Exception {
		play(FILE);
		send(new Intent(ACTION + "PLAY_STOP_SERVICE"));
		// Robolectric does not destroy a service that stopped itself, so the test destroys it,
		// then clears the field so tearDown does not destroy it again.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		service = null;
		// END is the state of a released player.
		assertEquals(State.END, shadowOf(player).getState());
		// The worker thread must end within two seconds of the destroy.
		progress.join(2000);
		assertFalse(progress.isAlive());
	}

	@Test
	public void anEmptyPathLeavesThePlayerIdle() {
		play("");
		// An empty path must leave the player without a data source.
		assertEquals(State.IDLE, shadowOf(player).getState());
	}

	private void play(String path) {
		send(new Intent(ACTION + "PLAY").putExtra("newmedia", true).putExtra("newmediapath", path));
	}

	/** The media framework's buffering report. */
	private void buffered(int percent) {
		// Calls, directly, whatever buffering listener the service set on the player, in place of
		// the media framework.
		ReflectionHelpers.<MediaPlayer.OnBufferingUpdateListener>getField(player, "mOnBufferingUpdateListener")
				.onBufferingUpdate(player, percent);
	}

	private void seek(int progress) {
		send(new Intent(ACTION + "SEEKTO").putExtra("currentProgress", progress));
	}

	private void send(Intent intent) {
		app.sendBroadcast(intent);
		// A zero-length idle runs only work that is already due, such as the receivers for this
		// broadcast.
		run(0);
	}

	private void run(long millis) {
		// Advances the simulated clock; the shadow player's position and its scheduled events
		// follow it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private Intent last(String action) {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Searches newest first and returns null when no broadcast has the action.
		for (int i = sent.size() - 1; i >= 0; i--) {
			if ((ACTION + action).equals(sent.get(i).getAction())) {
				return sent.get(i);
			}
		}
		return null;
	}
}
