/*
 * Holds an Android Handler bound to the constructing thread's Looper.
 */
package com.TalraNo.images;

import android.os.Handler;

public class ImgAssigner {
	
	protected Handler handler = new Handler();
}
