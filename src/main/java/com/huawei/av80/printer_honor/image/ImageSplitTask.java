/*
 * Cuts one decoded image into four equal quadrants in the background, saves each one as a JPEG in
 * the external cache, and passes the saved paths to the callback on the main thread.
 */
package com.huawei.av80.printer_honor.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import com.huawei.av80.printer_honor.callback.PrintCompletionCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ImageSplitTask extends AsyncTask<Uri, Integer, ArrayList<String>> {
	private PrintCompletionCallback callback;
	private WeakReference<Context> contextRef;

	@Override
	protected ArrayList<String> doInBackground(Uri... uris) {
		return splitImage(uris);
	}

	@Override
	protected void onPostExecute(ArrayList<String> result) {
		deliverResult(result);
	}

	public ImageSplitTask(Context context, PrintCompletionCallback callback) {
		contextRef = new WeakReference<Context>(context.getApplicationContext());
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	/**
	 * Runs on the main thread; the list may be empty.
	 */
	protected void deliverResult(ArrayList<String> result) {
		super.onPostExecute(result);
		callback.onComplete(result);
	}

	/**
	 * Returns an empty list when the source file cannot be decoded (it is then kept) or cannot be
	 * deleted.
	 */
	protected ArrayList<String> splitImage(Uri... uris) {
		Bitmap photoBitmap = BitmapFactory.decodeFile(uris[0].getPath());
		File tempFile = new File(uris[0].getPath());
		ArrayList<String> pathList = new ArrayList<>();
		// only split a decoded image, and when the source file could be deleted
		if (photoBitmap != null && tempFile.delete()) {
			
			int photoWidth = photoBitmap.getWidth();
			int photoHeight = photoBitmap.getHeight();
			// Integer halving drops the last column or row of an odd-sized image; for example,
			// 1056 by 1664 gives four 528 by 832 tiles.
			int splitedWidth = photoWidth/ 2;
			int splitedHeight = photoHeight/ 2;

			// split image
			for(int i=0; i<2; i++) {
				for(int j=0; j<2; j++)
				{
					Bitmap splitedBitmap = Bitmap.createBitmap(photoBitmap, j*splitedWidth, i*splitedHeight, splitedWidth, splitedHeight);
					
					FileOutputStream outputStream;
					try {					
						String filePath = contextRef.get().getExternalCacheDir()+"/editImage_"+System.currentTimeMillis()+"_"+i+j+".tmp"; 
						outputStream = new FileOutputStream(filePath);
						splitedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
						// A tile whose stream fails to open is skipped without a path, and the
						// remaining tiles still run.
						pathList.add(filePath);
						outputStream.close();
						
						splitedBitmap.recycle();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
			photoBitmap.recycle();
		}

		return pathList;
	}
}
