/*
 * Downloads card images listed in the local database to local files, skipping files that already
 * exist. downloadCardsImages reads four image paths per card row and passes the thumbnail pair,
 * then the full-size pair, to downloadCardImages. That method maps each path to a local file and a
 * density-specific URL and streams the bytes with saveImage. The async entry points run the whole
 * pass in a background AsyncTask, and a failed download is logged and its partial file deleted so
 * a later pass retries it.
 */
package com.TalraNo.ImageProcessor;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.TalraNo.Common.DeviceInfo;
import com.TalraNo.Config;
import com.TalraNo.Database.HelperFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;

public class ImagesDownloader {
	public static void downloadCardsImagesAsync() {
		AsyncTask<Void, Void, Void> workerTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				downloadCardsImages();
				return null;
			}
		};

		workerTask.execute();
	}
	
	public static void downloadCardFrontImageAsync(final String serverPath, ImageView imgView) {
		// The tag lets onPostExecute compare this path with the view's current tag; the background
		// pass itself downloads every card, not only this path.
		imgView.setTag(serverPath);            
		final SoftReference<ImageView> softImgView = new SoftReference<ImageView>(imgView);
		
		AsyncTask<Void, Void, Void> workerTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				downloadCardsImages();
				return null;
			}
			
			@Override
			 protected void onPostExecute(Void result) {
				ImageView imgView = softImgView.get();
				if(imgView != null && serverPath !=null) {
					String srvPath = (String) imgView.getTag();
					if(serverPath.equals(srvPath)) {
					}							
				}
			 }
		};

		workerTask.execute();
	}
	
	public static void downloadCardsImages() {
		Cursor cur = null;

		// Must run off the UI thread, since it queries the database and downloads over the
		// network.
		SQLiteDatabase db = HelperFactory.getHelper().getReadableDatabase();

		String query = "SELECT frontFull , backFull, frontThumb, backThumb FROM card";

		cur = db.rawQuery(query, null);

		if (cur != null) {
			while (cur.moveToNext()) {
				// thumbnails first (frontThumb, backThumb), then full images (frontFull, backFull)
				downloadCardImages(cur.getString(2), cur.getString(3));
				downloadCardImages(cur.getString(0), cur.getString(1));
			}

			cur.close();
		}
	}

	public static void downloadCardImages(final String srcFront, final String srcBack) {
		// Base URL, a slash, the density letters, then the source path with no separator added.
		String front = Config.getImagesBaseUrl() + "/" + DeviceInfo.getDensityLetters() + srcFront;
		String back = Config.getImagesBaseUrl() + "/" + DeviceInfo.getDensityLetters() + srcBack;

		File fileFront = null;
		File fileBack = null;

		if (srcFront != null) {
			try {
				fileFront = ImageFileNameUtil.getLocalFile(srcFront);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (srcBack != null) {
			try {
				fileBack = ImageFileNameUtil.getLocalFile(srcBack);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Existing files are never downloaded again; on failure the partial file is deleted so the
		// next pass retries it.
		if (fileFront != null && !fileFront.exists()) {
			try {
				fileFront.getParentFile().mkdirs();
				saveImage(front, fileFront);
			} catch (Exception e) {
				e.printStackTrace();
				fileFront.delete();
			}
		}

		if (fileBack != null && !fileBack.exists()) {
			try {
				fileBack.getParentFile().mkdirs();
				saveImage(back, fileBack);
			} catch (Exception e) {
				e.printStackTrace();
				fileBack.delete();
			}
		}
	}

	public static void saveImage(String src, File dst) throws IOException {
		URL website = new URL(src);
		InputStream is = website.openStream();
		BufferedOutputStream os = new BufferedOutputStream(
				new FileOutputStream(dst));

		byte[] data = new byte[1024];
		int read;

		// read returns -1 at end of stream, which ends the loop; a zero-byte read writes nothing
		// and loops again.
		while ((read = is.read(data, 0, 1024)) >= 0) {
			os.write(data, 0, read);
		}

		is.close();
		os.close();
	}
}
