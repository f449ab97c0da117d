/*
 * Immutable download request that pairs a source URL with its destination file and a time value,
 * which the two-argument constructor sets to zero.
 */
package com.TalraNo.images;

import java.io.File;

public class DownloadParam {

	public final String srcUrl;
	public final File dst;
	public final long time;
	
	public DownloadParam(String srcUrl, File dst) {
		this.time=0;
		this.srcUrl=srcUrl;
		this.dst=dst;
	}
	
	public DownloadParam(String srcUrl, File dst, long time) {
		this.time=time;
		this.srcUrl=srcUrl;
		this.dst=dst;
	}
}
