/*
 * Plays one audio source at a time in a MediaPlayer, driven by broadcasts for play, pause, stop,
 * seek and shutting the service down. State changes and buffering progress go out as broadcasts. A
 * worker thread sends the play position once a second while playing and otherwise waits on its own
 * monitor. play, seekTo and the prepared listener notify that monitor to wake it, and onDestroy
 * clears the loop flags and notifies it so it can exit. For sources opened from the
 * listening-analysis list, playback begins at startMills and the total length comes from the
 * broadcast rather than the player.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.IBinder;

import com.solvito.newer.tiku.util.KaoBaPlayManager;

public class MusicPlayService extends Service {
	private MediaPlayer player;
	/**
	 * Latest buffering percentage of a streamed source, 0 to 100; reset to 0 for each new source
	 * and used by seekTo to bound seeks.
	 */
	private int currentPercent = 0;
	private boolean isLooper;
	private Thread workThread;
	private InnerReceiver receiver;
	private boolean isPause;
	private String currentPath = "";
	private int totalDuration = 0;
	private boolean needUpdate;
	/**
	 * 是不是通过听力解析列表点击进来的。。如果是需要定位到对应的位置进行播放
	 */
	private boolean isFromAnaly = false;
	/**
	 * 开始播放的时间
	 */
	private int startMills = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void play(boolean newMedia) {
		// Resumes only when paused and the source is unchanged; every other case restarts from
		// currentPath.
		if (isPause && !newMedia) {
			player.start();
		} else {
			try {
				player.reset();
				// An empty path ends the call here after the reset, leaving isPause as it was and
				// the worker not woken.
				if (currentPath.equals("")) {
					return;
				}
				currentPercent = 0;
				player.setDataSource(currentPath);
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				
				// Any path containing "http" is treated as a stream: it is prepared asynchronously
				// and started in onPrepared, while other paths are prepared and started at once.
				if (currentPath.contains("http")) {
					player.prepareAsync();
				} else {
					player.prepare();
					player.start();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A failure to open the source is reported with playState 4, the same value sent
				// on completion.
				Intent intent = new Intent("com.solvito.daxue.tiku.action.PLAY_STATE");
				intent.putExtra("playState", 4);
				sendBroadcast(intent);
			}
		}
		isPause = false;

		// The worker waits on its own Thread object, so notifying workThread wakes it to resume
		// position updates.
		synchronized (workThread) {
			try {
				workThread.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void pause() {
		if (player.isPlaying()) {
			player.pause();
			isPause = true;
		}
	}

	public void stop() {
		player.stop();
		isPause = false;
	}

	public void seekTo(int progress) {
		// Worked example: totalDuration 60000 and startMills 30000 from the analysis list give
		// 90000; a stream buffered to 50% then allows seeks below 45000, while a local file allows
		// anything below 90000.
		int currentTotal = (!isFromAnaly) ? totalDuration : totalDuration + startMills;
		int tempDuration = currentTotal * currentPercent / 100;
		if (!currentPath.contains("http")) {
			tempDuration = currentTotal;
		}
		if (progress >= 0 && progress < currentTotal && progress < tempDuration) {
			player.seekTo(progress);
			// A seek made while paused also resumes playback and wakes the worker.
			if (isPause) {
				player.start();
				isPause = false;
				synchronized (workThread) {
					try {
						workThread.notify();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		isPause = false;

		player = new MediaPlayer();
		player.setOnCompletionListener(new OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer player) {
				Intent intent = new Intent("com.solvito.daxue.tiku.action.PLAY_STATE");
				intent.putExtra("playState", 4);
				MusicPlayService.this.sendBroadcast(intent);
			}
		});

		player.setOnErrorListener(new OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer player, int what, int extra) {
				// Returning false lets MediaPlayer go on to call the completion listener after an
				// error.
				return false;
			}
		});

		player.setOnPreparedListener(new OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer player) {
				// From the analysis list the total already came from the broadcast, so only the
				// start position is applied; otherwise the total is read from the prepared player
				// and sent as playduration.
				if (isFromAnaly) {
					MusicPlayService.this.player.seekTo(startMills);
				} else {
					totalDuration = MusicPlayService.this.player.getDuration();
				}	

				// 暂停聊课 音频
				KaoBaPlayManager.pause();
				
				MusicPlayService.this.player.start();
				synchronized (MusicPlayService.this.workThread) {
					try {
						workThread.notify();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Intent intent = new Intent("com.solvito.daxue.tiku.action.PLAY_STATE");
				intent.putExtra("playState", 1);
				if (!isFromAnaly) {
					intent.putExtra("playduration", totalDuration);
				}
				MusicPlayService.this.sendBroadcast(intent);
			}

		});

		player.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {

			@Override
			public void onBufferingUpdate(MediaPlayer player, int percent) {
				// Stored for seekTo, which refuses seeks past the buffered part of a stream.
				currentPercent = percent;
				Intent intent = new Intent(
						"com.solvito.daxue.tiku.action.CURRENT_MUSIC_CHANGED");
				intent.putExtra("secondaryProgress", percent);
				MusicPlayService.this.sendBroadcast(intent);
			}
		});
		needUpdate = true;
		isLooper = true;
		workThread = new Thread() {
			public void run() {
				while (isLooper) {

					// Broadcasts the position about once a second while playing, and breaks as
					// soon as playback stops or needUpdate is cleared.
					while (needUpdate) {
						if (player.isPlaying()) {

							Intent intent = new Intent(
									"com.solvito.daxue.tiku.action.PLAY_UPDATE_PROGRESS");
							intent.putExtra("currentProgress",
									player.getCurrentPosition());
							MusicPlayService.this.sendBroadcast(intent);
							try {
								sleep(1000);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
						} else {
							break;
						}
					}

					// Inside the anonymous Thread, this is workThread itself, which is the monitor
					// the other methods notify; the isLooper check lets shutdown skip the wait.
					synchronized (this) {
						try {
							if (isLooper) {
								wait();
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			};
		};
		workThread.start();

		receiver = new InnerReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.solvito.daxue.tiku.action.PAUSE");
		filter.addAction("com.solvito.daxue.tiku.action.STOP");
		filter.addAction("com.solvito.daxue.tiku.action.PLAY");
		filter.addAction("com.solvito.daxue.tiku.action.SEEKTO");
		filter.addAction("com.solvito.daxue.tiku.action.PLAY_STOP_SERVICE");
		filter.addAction("com.solvito.daxue.tiku.action.ACTIVITY_STARTED");
		filter.addAction("com.solvito.daxue.tiku.action.ACTIVITY_STOP");
		// Commands are accepted only from senders holding this permission.
		registerReceiver(receiver, filter,"com.solvito.custom.permission",null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Both flags are cleared before the notify, so the worker leaves both loops instead of
		// waiting again.
		isLooper = false;
		needUpdate = false;
		isPause = false;
		synchronized (workThread) {
			try {
				workThread.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		player.release();
		unregisterReceiver(receiver);
	}

	private class InnerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.solvito.daxue.tiku.action.PLAY".equals(action)) {

				// newmedia defaults to true, so a PLAY broadcast without that extra loads
				// newmediapath as a new source.
				boolean newMedia = intent.getBooleanExtra("newmedia", true);
				if (newMedia) {
					player.reset();
				}
				
				if (newMedia) {
					currentPath = intent.getStringExtra("newmediapath");
					isFromAnaly = intent.getBooleanExtra("fromanaly", false);
					if (isFromAnaly) {
						currentPath = intent.getStringExtra("newmediapath");
						totalDuration = intent.getIntExtra("playduration", 0);
						startMills = intent.getIntExtra("playstartmills", 0);
					}
				}
				play(newMedia);
			} else if ("com.solvito.daxue.tiku.action.PAUSE".equals(action)) {
				pause();
			} else if ("com.solvito.daxue.tiku.action.STOP".equals(action)) {
				stop();
			} else if ("com.solvito.daxue.tiku.action.SEEKTO".equals(action)) {
				int currentProgress = intent.getIntExtra("currentProgress", 0);
				seekTo(currentProgress);
			} else if ("com.solvito.daxue.tiku.action.PLAY_STOP_SERVICE".equals(action)) {
				// Position updates stop before stopSelf, which leads to onDestroy shutting the
				// worker down.
				needUpdate = false;
				stopSelf();
			}
		}
	}

}
