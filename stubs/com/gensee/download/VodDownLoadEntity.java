/* Stand-in for the Gensee SDK's VodDownLoadEntity, which no registry serves: one lesson of the download list. */
package com.gensee.download;

import java.io.Serializable;

public class VodDownLoadEntity implements Serializable {
	private static final long serialVersionUID = 1L;
	final String downLoadId;
	/** The recording's file name, which also serves as the nickname. */
	final String vodSubject;
	String source;
	int nStatus;
	int nPercent;
	long nLength;

	VodDownLoadEntity(String downLoadId, String vodSubject) {
		this.downLoadId = downLoadId;
		this.vodSubject = vodSubject;
	}

	public String getDownLoadId() {
		return downLoadId;
	}

	public String getVodSubject() {
		return vodSubject;
	}

	public String getNickName() {
		return vodSubject;
	}

	public int getnStatus() {
		return nStatus;
	}

	public int getnPercent() {
		return nPercent;
	}

	public long getnLength() {
		return nLength;
	}
}
