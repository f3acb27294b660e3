/*
 * Runs in the background to drive a downloader for recorded live sessions, keeping a local
 * database row per download in step with the downloader's own list. At start it resumes entries
 * left in START, BEGIN, WAIT or DENY status and registers a receiver for add, delete, begin, stop
 * and list-refresh broadcasts. Each downloader callback looks up the row by download id, writes a
 * new status (and on finish the local path) and then calls notifyData, as does each handled
 * broadcast. notifyData copies the downloader's current list into serializable entities and
 * broadcasts it for the UI.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.gensee.download.VodDownLoadEntity;
import com.gensee.download.VodDownLoadStatus;
import com.gensee.download.VodDownLoader;
import com.gensee.rtlib.ChatResource;
import com.gensee.utils.GenseeLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LiveDownloadService extends Service implements
		VodDownLoader.OnDownloadListener {
	private static final String TAG = "DownloadService";
	private static final int DURTIME = 2000;
	private VodDownLoader mVodDownLoader;
	private String currentVodId;
	/**
	 * Static, so the sequence number keeps counting across service restarts within one process;
	 * each list broadcast takes the next value.
	 */
	private static int index;
	private LiveReceiver receiver;
	private IntentFilter filter;
	private DatabaseUtil baseUtil;

	@Override
	public void onCreate() {
		super.onCreate();
		baseUtil=new DatabaseUtil(this);
		ChatResource.initChatResource(LiveDownloadService.this);
		mVodDownLoader = VodDownLoader.instance(LiveDownloadService.this, LiveDownloadService.this, null);
		
		
		// Set here for the resumed entries; download() sets it again before each new add.
		mVodDownLoader.setAutoDownloadNext(true);
		
		List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
		// Entries in any other status, such as finished, failed or stopped, are left as they are.
		for (int i = 0; i < downloadList.size(); i++) {
			if (downloadList.get(i).getnStatus() == VodDownLoadStatus.START.getStatus()||
					downloadList.get(i).getnStatus() == VodDownLoadStatus.BEGIN.getStatus()||
					downloadList.get(i).getnStatus() == VodDownLoadStatus.WAIT.getStatus()||
					downloadList.get(i).getnStatus() == VodDownLoadStatus.DENY.getStatus()) {
				mVodDownLoader.download(downloadList.get(i).getDownLoadId());
			}
		}
		
		receiver = new LiveReceiver();
		filter = new IntentFilter();
		filter.addAction("com.solvito.daxue.tiku.live.vod.add");
		filter.addAction("com.solvito.daxue.tiku.live.vod.delete");
		filter.addAction("com.solvito.daxue.tiku.live.vod.begin");
		filter.addAction("com.solvito.daxue.tiku.live.vod.stop");
		filter.addAction("com.solvito.daxue.tiku.live.vod.notifylist.service");
		// Only broadcasts from senders holding this permission are delivered to the receiver.
		registerReceiver(receiver, filter,"com.solvito.custom.permission",null);
	}

	@Override
	public void onDLFinish(String downLoadId, String localPath) {
		// Each callback relies on a database row existing for the id it is given, since the query
		// result is used directly.
		LiveVod vodBean=baseUtil.queryByVodId(downLoadId);
		vodBean.status=VodDownLoadStatus.FINISH.getStatus()+"";
		vodBean.localPath=localPath;
		baseUtil.UpdateVodId(vodBean,downLoadId);
		notifyData(5);
		Log.v("LiveLoad", "vodBean.status -- " + vodBean.status+", localPath= "+localPath);
	}

	@Override
	public void onDLPosition(String downLoadId, int percent) {
		notifyData(6);
	}

	@Override
	public void onDLPrepare(String downLoadId) {
		GenseeLog.i(TAG, "onDLPrepare downLoadId = " + downLoadId);
		// Remembers the id being prepared; its row's status is then set to the literal "100"
		// rather than a status constant.
		currentVodId = downLoadId;
		LiveVod vodBean=baseUtil.queryByVodId(currentVodId);
		vodBean.status="100";
		baseUtil.UpdateVodId(vodBean,currentVodId);
		notifyData(7);
	}

	@Override
	public void onDLStart(String downLoadId) {
		GenseeLog.i(TAG, "onDLStart downLoadId = " + downLoadId);
		LiveVod vodBean=baseUtil.queryByVodId(downLoadId);
		vodBean.status=VodDownLoadStatus.START.getStatus()+"";
		baseUtil.UpdateVodId(vodBean,downLoadId);
		notifyData(8);
	}

	@Override
	public void onDLStop(String downLoadId) {
		LiveVod vodBean=baseUtil.queryByVodId(downLoadId);
		// A row whose status is an empty string is left untouched, and no list broadcast is sent
		// for it.
		if(!"".equals(vodBean.status)){
			vodBean.status=VodDownLoadStatus.STOP.getStatus()+"";
			baseUtil.UpdateVodId(vodBean,downLoadId);
			notifyData(9);
		}
	}

	@Override
	public void onDLError(String downLoadId, int errorCode) {
		LiveVod vodBean=baseUtil.queryByVodId(downLoadId);
		vodBean.status=VodDownLoadStatus.FAILED.getStatus()+"";
		baseUtil.UpdateVodId(vodBean,downLoadId);
		notifyData(10);
	}

	@Override
	public void onDestroy() {
		// Unregistering before the downloader is released means no receiver call can reach
		// mVodDownLoader after it becomes null.
		unregisterReceiver(receiver);
		mVodDownLoader.release();
		mVodDownLoader = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null makes the service start-only; other components talk to it through the
		// broadcasts handled below.
		return null;
	}

	protected class LiveReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.v("LiveLoad", "action: "+ action);
			// Add goes through download() so its result code is shown to the user; begin calls the
			// downloader directly and ignores the result.
			if ("com.solvito.daxue.tiku.live.vod.add".equals(action)) {
				String vodId = intent.getStringExtra("vodId");
				download(vodId);
			} else if ("com.solvito.daxue.tiku.live.vod.delete".equals(action)) {
				// The delete extra is a list of ids, so several downloads can be removed by one
				// broadcast.
				ArrayList<String> vodIdlist = intent.getStringArrayListExtra("vodlist");
				mVodDownLoader.delete(vodIdlist);
				notifyData(1);
			} else if ("com.solvito.daxue.tiku.live.vod.begin".equals(action)) {
				String vodId = intent.getStringExtra("vodId");
				mVodDownLoader.download(vodId);
				notifyData(2);
			} else if ("com.solvito.daxue.tiku.live.vod.stop".equals(action)) {
				String vodId = intent.getStringExtra("vodId");
				mVodDownLoader.stop(vodId);
				notifyData(3);
			} else if ("com.solvito.daxue.tiku.live.vod.notifylist.service".equals(action)) {
				notifyData(4);
			}
		}

	}

	private void download(String vodId) {
		mVodDownLoader.setAutoDownloadNext(true);

		// Locking on the service object serializes concurrent adds made through this method.
		synchronized (LiveDownloadService.this) {
			int ret = mVodDownLoader.download(vodId);
			// Codes 1, 3, 4, 5 and 6 each show their own short toast; any other return value,
			// success included, shows nothing.
			switch (ret) {
			case 1:
				Toast.makeText(LiveDownloadService.this, "\u5f55\u5236\u4ef6\u5df2\u5728\u4e0b\u8f7d\u961f\u5217\u4e2d", DURTIME)
						.show();
				break;
			case 3:
				Toast.makeText(LiveDownloadService.this, "SD\u5361\u5f02\u5e38", DURTIME)
						.show();
				break;
			case 4:
				Toast.makeText(LiveDownloadService.this, "\u76ee\u6807\u4e0d\u5b58\u5728", DURTIME)
						.show();
				break;
			case 5:
				Toast.makeText(LiveDownloadService.this, "\u4f20\u5165\u53c2\u6570\u4e3a\u7a7a", DURTIME)
						.show();
				break;
			case 6:
				Toast.makeText(LiveDownloadService.this, "\u4e0b\u8f7d\u5730\u5740\u4e3a\u7a7a", DURTIME)
						.show();
				break;
			}
		}
	}

	private void notifyData(int type) {
		// The type argument changes only the extra logging below (type 5, sent from onDLFinish);
		// every caller produces the same broadcast.
		List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
		List<VodDownEntity> mVodDownEntities = new ArrayList<VodDownEntity>();
		if(type==5){
			Log.v("LiveLoad", "downloadList : "+downloadList.size());
			for(int i=0;i<downloadList.size();i++){
				Log.e("LiveLoadDownload", "downloadList : "+downloadList.get(i).getNickName());
			}
		}
		// Copies status, subject, percent, id and length from each downloader entry, so receivers
		// get plain serializable values rather than the library's entity objects.
		for (int i = 0; i < downloadList.size(); i++) {
			VodDownEntity mVodDownEntity = new VodDownEntity();
			Log.e("LiveLoadDownload", "downloadList : "+downloadList.get(i).getNickName());
			mVodDownEntity.getnStatus = downloadList.get(i).getnStatus();
			mVodDownEntity.getVodSubject = downloadList.get(i).getVodSubject();
			mVodDownEntity.getnPercent = downloadList.get(i).getnPercent();
			mVodDownEntity.getDownloadId = downloadList.get(i).getDownLoadId();
			mVodDownEntity.getnLength = downloadList.get(i).getnLength();
			mVodDownEntities.add(mVodDownEntity);
		}
		Intent intent = new Intent("com.solvito.daxue.tiku.live.vod.notifyWTKlist");
		// The list is an ArrayList, which is Serializable, so this cast holds for putExtra.
		intent.putExtra("vodentity", (Serializable) mVodDownEntities);
		intent.putExtra("flag", 0);
		// Post-increment: the first broadcast carries 0, the next 1, and so on.
		intent.putExtra("index", index++);
		sendBroadcast(intent);
	}
}
