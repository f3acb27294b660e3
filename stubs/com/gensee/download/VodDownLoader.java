/*
 * Stand-in for the Gensee SDK's VodDownLoader, which no registry serves. It downloads for real: the
 * recordings are files in the folder that the system property "vod.recordings" names, each named by
 * its vod id (an extension may follow), and a download copies one into the app's storage, one lesson
 * at a time on the downloader's own thread, paced like a network download. The list is kept in the
 * app's storage, so a downloader made after a restart has its lessons back.
 */
package com.gensee.download;

import android.content.Context;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class VodDownLoader implements Runnable {
	/** The system property that names the recordings' folder, the download address. */
	public static final String RECORDINGS = "vod.recordings";
	private static final int CHUNK = 65536;
	private static final int PACE_MS = 40;
	private static VodDownLoader downLoader;

	public interface OnDownloadListener {
		void onDLPrepare(String downLoadId);
		void onDLStart(String downLoadId);
		void onDLPosition(String downLoadId, int percent);
		void onDLFinish(String downLoadId, String localPath);
		void onDLStop(String downLoadId);
		void onDLError(String downLoadId, int errorCode);
	}

	private OnDownloadListener listener;
	private final File saveDir;
	private final File listFile;
	private final List<VodDownLoadEntity> entities;
	/** The lessons waiting or downloading, the one downloading first. */
	private final LinkedList<VodDownLoadEntity> queue = new LinkedList<VodDownLoadEntity>();
	private boolean autoNext;
	/** The worker may start a waiting lesson: set by download, and at a lesson's end by auto-next. */
	private boolean go;
	private boolean released;

	public static synchronized VodDownLoader instance(Context context, OnDownloadListener listener,
			String saveDir) {
		if (downLoader == null) {
			downLoader = new VodDownLoader(context, saveDir);
			new Thread(downLoader, "VodDownLoader").start();
		}
		synchronized (downLoader) {
			downLoader.listener = listener;
		}
		return downLoader;
	}

	@SuppressWarnings("unchecked")
	private VodDownLoader(Context context, String saveDir) {
		this.saveDir = saveDir != null ? new File(saveDir) : new File(context.getFilesDir(), "vod");
		listFile = new File(context.getFilesDir(), "vod_downloads");
		List<VodDownLoadEntity> saved;
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(listFile))) {
			saved = (List<VodDownLoadEntity>) in.readObject();
		} catch (Exception e) {
			saved = new ArrayList<VodDownLoadEntity>();
		}
		entities = saved;
	}

	public synchronized void setAutoDownloadNext(boolean autoNext) {
		this.autoNext = autoNext;
	}

	/** Queues the lesson: 0, or 5 empty id, 6 no address, 4 no recording, 3 no save folder, 1 queued. */
	public synchronized int download(String downLoadId) {
		if (downLoadId == null || downLoadId.length() == 0) {
			return 5;
		}
		String address = System.getProperty(RECORDINGS);
		if (address == null || address.length() == 0) {
			return 6;
		}
		File recording = null;
		File[] files = new File(address).listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			String name = files[i].getName();
			if (name.equals(downLoadId) || name.startsWith(downLoadId + ".")) {
				recording = files[i];
			}
		}
		if (recording == null) {
			return 4;
		}
		if (!saveDir.isDirectory() && !saveDir.mkdirs()) {
			return 3;
		}
		VodDownLoadEntity entity = find(downLoadId);
		if (queue.contains(entity)) {
			return 1;
		}
		if (entity == null) {
			entity = new VodDownLoadEntity(downLoadId, recording.getName());
			entities.add(entity);
		}
		entity.source = recording.getPath();
		entity.nStatus = VodDownLoadStatus.WAIT.getStatus();
		queue.add(entity);
		go = true;
		save();
		notifyAll();
		return 0;
	}

	/** Stops a lesson that is waiting or downloading. */
	public synchronized void stop(String downLoadId) {
		VodDownLoadEntity entity = find(downLoadId);
		if (queue.remove(entity)) {
			entity.nStatus = VodDownLoadStatus.STOP.getStatus();
			save();
			listener.onDLStop(downLoadId);
		}
	}

	public synchronized void delete(List<String> downLoadIds) {
		for (String downLoadId : downLoadIds) {
			VodDownLoadEntity entity = find(downLoadId);
			if (entity != null) {
				queue.remove(entity);
				// Ends a copy in progress.
				entity.nStatus = VodDownLoadStatus.STOP.getStatus();
				entities.remove(entity);
				new File(saveDir, entity.vodSubject).delete();
			}
		}
		save();
	}

	public synchronized List<VodDownLoadEntity> getDownloadList() {
		return new ArrayList<VodDownLoadEntity>(entities);
	}

	/** Ends the worker: no callback arrives after this. */
	public void release() {
		synchronized (VodDownLoader.class) {
			downLoader = null;
		}
		synchronized (this) {
			released = true;
			notifyAll();
		}
	}

	@Override
	public void run() {
		while (true) {
			VodDownLoadEntity entity;
			synchronized (this) {
				while (!released && (!go || queue.isEmpty())) {
					try {
						wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				if (released) {
					return;
				}
				entity = queue.peek();
				entity.nStatus = VodDownLoadStatus.BEGIN.getStatus();
				listener.onDLPrepare(entity.downLoadId);
			}
			copy(entity);
		}
	}

	private void copy(VodDownLoadEntity entity) {
		File target = new File(saveDir, entity.vodSubject);
		InputStream in = null;
		OutputStream out = null;
		try {
			synchronized (this) {
				// A stop or a delete may have come since the prepare.
				if (!is(entity, VodDownLoadStatus.BEGIN)) {
					return;
				}
				in = new FileInputStream(entity.source);
				out = new FileOutputStream(target);
				entity.nLength = new File(entity.source).length();
				entity.nPercent = 0;
				entity.nStatus = VodDownLoadStatus.START.getStatus();
				save();
				listener.onDLStart(entity.downLoadId);
			}
			byte[] buffer = new byte[CHUNK];
			long done = 0;
			for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
				out.write(buffer, 0, n);
				done += n;
				synchronized (this) {
					if (!is(entity, VodDownLoadStatus.START)) {
						return;
					}
					entity.nPercent = (int) (done * 100 / entity.nLength);
					listener.onDLPosition(entity.downLoadId, entity.nPercent);
				}
				Thread.sleep(PACE_MS);
			}
			out.close();
			synchronized (this) {
				if (is(entity, VodDownLoadStatus.START)) {
					end(entity, VodDownLoadStatus.FINISH);
					listener.onDLFinish(entity.downLoadId, target.getPath());
				}
			}
		} catch (IOException e) {
			synchronized (this) {
				if (is(entity, VodDownLoadStatus.BEGIN) || is(entity, VodDownLoadStatus.START)) {
					end(entity, VodDownLoadStatus.FAILED);
					listener.onDLError(entity.downLoadId, 3);
				}
			}
		} catch (InterruptedException e) {
			// Nothing interrupts the worker.
		} finally {
			close(in);
			close(out);
		}
	}

	private boolean is(VodDownLoadEntity entity, VodDownLoadStatus status) {
		return !released && entity.nStatus == status.getStatus();
	}

	private void end(VodDownLoadEntity entity, VodDownLoadStatus status) {
		entity.nStatus = status.getStatus();
		queue.remove(entity);
		go = autoNext;
		save();
	}

	private VodDownLoadEntity find(String downLoadId) {
		for (VodDownLoadEntity entity : entities) {
			if (entity.downLoadId.equals(downLoadId)) {
				return entity;
			}
		}
		return null;
	}

	private void save() {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(listFile))) {
			out.writeObject(entities);
		} catch (IOException e) {
			Log.w("VodDownLoader", "the download list can't be kept", e);
		}
	}

	private static void close(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException e) {
			// Already closed or gone.
		}
	}
}
