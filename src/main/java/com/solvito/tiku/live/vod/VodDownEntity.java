package com.solvito.tiku.live.vod;

import java.io.Serializable;

/** One lesson of the download list as it is broadcast to the screens. */
public class VodDownEntity implements Serializable {
	private static final long serialVersionUID = 1L;
	public int getnStatus;
	public String getVodSubject;
	public int getnPercent;
	public String getDownloadId;
	public long getnLength;
}
