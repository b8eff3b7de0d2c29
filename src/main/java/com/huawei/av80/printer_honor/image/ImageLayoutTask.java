/*
 * Turns one photo file into a single white print page in the background. The photo is decoded, its
 * source file is deleted, and it is scaled to a size taken from the table for the layout mode. It
 * is then placed once, twice or four times, with a light grey dashed frame around each copy. The
 * mode picks both the scale and the placement routine: mode 0 makes a 2 by 2 grid, modes 1, 2, 3
 * and 5 stack two copies rotated by 90 degrees, and modes 4, 6 and 7 centre one copy. The page is
 * saved as a JPEG in the external cache, and the callback receives the input Uri, or null on
 * failure.
 */
package com.huawei.av80.printer_honor.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.util.Pair;

import com.huawei.av80.printer_honor.callback.SaveResultCallback;
import com.huawei.av80.printer_honor.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Composes one print page from a single photo in the background. Only the application context is
 * held, weakly, so a running task does not keep a screen alive, and callback runs on the main
 * thread once the task finishes.
 */
public class ImageLayoutTask extends AsyncTask<Uri, Integer, Uri> {
	private WeakReference<Context> contextRef;
	private SaveResultCallback callback;
	
	/**
	 * Base page size in the same units as the size table. A photo's size divided by these gives
	 * its scale against the page, and 1056 / 50 and 1605.12 / 76 both come to 21.12 pixels per
	 * unit, so width and height scale alike.
	 */
	private final float baseWidth = 50, baseHeight = 76;
	private final float paperWidth = 1056;
	/**
	 * Pixel height that matches baseHeight. processImage has a local of the same name, so it reads
	 * this field as this.photoHeight.
	 */
	private final float photoHeight = 1605.12f;
	/**
	 * Output page size in pixels: every compose method allocates an ARGB_8888 bitmap of exactly
	 * 1056 by 1664.
	 */
	private final float printWidth = 1056;
	private final float printHeight = 1664;
	
	/**
	 * Gap between a photo and its dashed frame. The four-copy layout keeps the full 10 pixels on
	 * each side; the other layouts keep half of it, 5 pixels.
	 */
	private int margin = 10;
	
	/**
	 * Filled once by initSizes with eight (width, height) pairs, so only layout modes 0 to 7 have
	 * an entry.
	 */
	private ArrayList<Pair<Float, Float>> sizes = new ArrayList<>();
	private int layoutMode = 3;
	
	/**
	 * layoutMode is not range-checked here. A value outside 0 to 7 fails in processImage with
	 * IndexOutOfBoundsException, after the source file has already been deleted.
	 */
	public ImageLayoutTask(Context context, SaveResultCallback callback, int layoutMode) {
		contextRef = new WeakReference<>(context.getApplicationContext());
		this.callback = callback;
		this.layoutMode = layoutMode;
		
		initSizes();
	}

	private void initSizes() {
		// photo sizes, indexed by layout mode
		sizes.add(new Pair<Float, Float>(22f, 32f));
		sizes.add(new Pair<Float, Float>(25f, 35f));
		sizes.add(new Pair<Float, Float>(33f, 48f));
		sizes.add(new Pair<Float, Float>(35f, 45f));
		sizes.add(new Pair<Float, Float>(40f, 40f));
		sizes.add(new Pair<Float, Float>(35f, 49f));
		sizes.add(new Pair<Float, Float>(40f, 50f));
		sizes.add(new Pair<Float, Float>(45f, 45f));
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Uri doInBackground(Uri... uris) {
		return processImage(uris);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		reportProgress(values);
	}

	@Override
	protected void onPostExecute(Uri result) {
		notifyFinished(result);
	}
	
	/**
	 * Photo width over base width for the current mode; for example, mode 3 gives 35 / 50 = 0.7.
	 */
	private float getWidthRatio() {
		float photoWidth = sizes.get(layoutMode).first;
		return photoWidth / baseWidth;
	}
	
	/**
	 * For mode 3 this is 45 / 76, about 0.592.
	 */
	private float getHeightRatio() {
		float photoHeight = sizes.get(layoutMode).second;
		return photoHeight / baseHeight;
	}
	
	/**
	 * Lays out four unrotated copies in a 2 by 2 grid centred on the page, each pushed 20 pixels
	 * outward so neighbours sit 40 pixels apart. Mode 0 example: a 465 by 676 photo gives left =
	 * (1056 - 930) / 2 = 63 and top = (1664 - 1352) / 2 = 156, so the copies start at x 43 and 548
	 * and at y 136 and 852. Recycles photoBitmap.
	 */
	private Bitmap composeCorners(Bitmap photoBitmap, int photoWidth, int photoHeight) {
		Bitmap canvasBitmap = Bitmap.createBitmap((int)printWidth, (int)printHeight, Bitmap.Config.ARGB_8888);
		// A new ARGB_8888 bitmap starts transparent, so it is filled white first; everything
		// outside the photos and frames stays white.
		canvasBitmap.eraseColor(Color.WHITE);
		Canvas canvas = new Canvas(canvasBitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		
		float left = (printWidth - photoWidth*2) / 2;
		float top = (printHeight - photoHeight*2) / 2;
		
		canvas.drawBitmap(photoBitmap, left-20, top-20, paint);
		canvas.save();
		canvas.drawBitmap(photoBitmap, left+photoWidth+20, top-20, paint);
		canvas.save();
		canvas.drawBitmap(photoBitmap, left-20, top+photoHeight+20, paint);
		canvas.save();
		canvas.drawBitmap(photoBitmap, left+photoWidth+20, top+photoHeight+20, paint);
		canvas.save();
		// The pixels are already drawn into canvasBitmap, so the photo is released here; the
		// caller must not draw it again.
		photoBitmap.recycle();
		
		// draw border
		Paint dashPainter = new Paint();
		dashPainter.setStyle(Paint.Style.STROKE);
		dashPainter.setStrokeWidth(4);
		dashPainter.setAntiAlias(true);
		dashPainter.setColor(Color.LTGRAY);
	    // Dashes are 20 pixels on and 10 off, stroked 4 pixels wide.
	    PathEffect effects = new DashPathEffect(new float[]{20,10},0);
	    dashPainter.setPathEffect(effects);
		
		// Each frame is its photo's bounds grown by margin on every side. In the mode 0 example,
		// the top-right frame spans x 538 to 1023 around a photo spanning 548 to 1013.
		RectF topLeftRect = new RectF(left-20-margin, top-20-margin, left-20+photoWidth+margin, top-20+photoHeight+margin);
		canvas.restore();
		canvas.drawRect(topLeftRect, dashPainter);
		canvas.save();
		RectF topRightRect = new RectF(left+photoWidth+margin, top-20-margin, left+20+photoWidth*2+margin, top+photoHeight-margin);
		canvas.restore();
		canvas.drawRect(topRightRect, dashPainter);
		canvas.save();
		RectF bottomLeftRect = new RectF(left-20-margin, top+20+photoHeight-margin, left-20+photoWidth+margin, top+20+photoHeight*2+margin);
		canvas.restore();
		canvas.drawRect(bottomLeftRect, dashPainter);
		canvas.save();
		RectF bottomRightRect = new RectF(left+photoWidth+margin, top+20+photoHeight-margin, left+20+photoWidth*2+margin, top+20+photoHeight*2+margin);
		canvas.restore();
		canvas.drawRect(bottomRightRect, dashPainter);
		canvas.save();
		
		return canvasBitmap;
	}
	
	/**
	 * Rotates the photo 90 degrees, so it becomes photoHeight wide and photoWidth tall. It then
	 * stacks two copies centred horizontally, each moved 30 pixels away from the vertical centre,
	 * so they sit 60 pixels apart. Mode 1 example: 528 by 739 gives left = (1056 - 739) / 2 =
	 * 158.5 and top = (1664 - 1056) / 2 = 304, so the copies start at y 274 and 862. Recycles both
	 * the input and the rotated bitmap.
	 */
	private Bitmap composeRotatedPair(Bitmap photoBitmap, int photoWidth, int photoHeight) {
		Bitmap canvasBitmap = Bitmap.createBitmap((int)printWidth, (int)printHeight, Bitmap.Config.ARGB_8888);
		canvasBitmap.eraseColor(Color.WHITE);
		Canvas canvas = new Canvas(canvasBitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		
		Matrix matrix = new Matrix();
		matrix.postRotate(90);
		// Only the rotated copy is drawn, so the original is released right after it is made.
		Bitmap processedPhotoBitmap = Bitmap.createBitmap(photoBitmap, 0, 0, photoBitmap.getWidth(), photoBitmap.getHeight(), matrix, false);
		photoBitmap.recycle();
		
		float left = (printWidth - photoHeight) / 2;
		float top = (printHeight - photoWidth*2) / 2;
		
		canvas.drawBitmap(processedPhotoBitmap, left, top - 30, paint);
		canvas.save();
		canvas.drawBitmap(processedPhotoBitmap, left, top+photoWidth+30, paint);
		canvas.save();
		processedPhotoBitmap.recycle();
		
		// draw border
		Paint dashPainter = new Paint();
		dashPainter.setStyle(Paint.Style.STROKE);
		dashPainter.setStrokeWidth(4);
		dashPainter.setAntiAlias(true);
		dashPainter.setColor(Color.LTGRAY);
	    PathEffect effects = new DashPathEffect(new float[]{20,10},0);
	    dashPainter.setPathEffect(effects);
		
		// Frames are the photo bounds grown by margin / 2 = 5 pixels per side. Subtracting margin
		// inside the halved expression moves left and top 5 pixels out, and adding margin to the
		// span adds 10 pixels in total.
		RectF topRect = new RectF((printWidth-photoHeight-margin)/2, (printHeight-photoWidth*2-margin)/2-30, (printWidth-photoHeight-margin)/2+photoHeight+margin, (printHeight-photoWidth*2-margin)/2+photoWidth+margin-30);
		canvas.restore();
		canvas.drawRect(topRect, dashPainter);
		canvas.save();
		RectF bottomRect = new RectF((printWidth-photoHeight-margin)/2, (printHeight-photoWidth*2-margin)/2+photoWidth+30, (printWidth-photoHeight-margin)/2+photoHeight+margin, (printHeight-photoWidth*2-margin)/2+photoWidth*2+margin+30);
		canvas.restore();
		canvas.drawRect(bottomRect, dashPainter);
		canvas.save();

		return canvasBitmap;
	}
	
	/**
	 * Same steps as composeRotatedPair, used for mode 2. There, 697 by 1014 gives left = (1056 -
	 * 1014) / 2 = 21 and top = (1664 - 1394) / 2 = 135.
	 */
	private Bitmap composeRotatedPair33x48(Bitmap photoBitmap, int photoWidth, int photoHeight) {
		Bitmap canvasBitmap = Bitmap.createBitmap((int)printWidth, (int)printHeight, Bitmap.Config.ARGB_8888);
		canvasBitmap.eraseColor(Color.WHITE);
		Canvas canvas = new Canvas(canvasBitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		
		Matrix matrix = new Matrix();
		matrix.postRotate(90);
		Bitmap processedPhotoBitmap = Bitmap.createBitmap(photoBitmap, 0, 0, photoBitmap.getWidth(), photoBitmap.getHeight(), matrix, false);
		photoBitmap.recycle();
		
		float left = (printWidth - photoHeight) / 2;
		float top = (printHeight - photoWidth*2) / 2;
		
		canvas.drawBitmap(processedPhotoBitmap, left, top - 30, paint);
		canvas.save();
		canvas.drawBitmap(processedPhotoBitmap, left, top+photoWidth+30, paint);
		canvas.save();
		processedPhotoBitmap.recycle();
		
		// draw border
		Paint dashPainter = new Paint();
		dashPainter.setStyle(Paint.Style.STROKE);
		dashPainter.setStrokeWidth(4);
		dashPainter.setAntiAlias(true);
		dashPainter.setColor(Color.LTGRAY);
	    PathEffect effects = new DashPathEffect(new float[]{20,10},0);
	    dashPainter.setPathEffect(effects);
		
		RectF topRect = new RectF((printWidth-photoHeight-margin)/2, (printHeight-photoWidth*2-margin)/2-30, (printWidth-photoHeight-margin)/2+photoHeight+margin, (printHeight-photoWidth*2-margin)/2+photoWidth+margin-30);
		canvas.restore();
		canvas.drawRect(topRect, dashPainter);
		canvas.save();
		RectF bottomRect = new RectF((printWidth-photoHeight-margin)/2, (printHeight-photoWidth*2-margin)/2+photoWidth+30, (printWidth-photoHeight-margin)/2+photoHeight+margin, (printHeight-photoWidth*2-margin)/2+photoWidth*2+margin+30);
		canvas.restore();
		canvas.drawRect(bottomRect, dashPainter);
		canvas.save();

		return canvasBitmap;
	}
	
	/**
	 * Same steps as composeRotatedPair, used for mode 3. There, 739 by 950 gives left 53 and top
	 * (1664 - 1478) / 2 = 93, so the lower copy ends at y 862 + 739 = 1601, inside the 1664-pixel
	 * page.
	 */
	private Bitmap composeRotatedPair35x45(Bitmap photoBitmap, int photoWidth, int photoHeight) {
		Bitmap canvasBitmap = Bitmap.createBitmap((int)printWidth, (int)printHeight, Bitmap.Config.ARGB_8888);
		canvasBitmap.eraseColor(Color.WHITE);
		Canvas canvas = new Canvas(canvasBitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		
		Matrix matrix = new Matrix();
		matrix.postRotate(90);
		Bitmap processedPhotoBitmap = Bitmap.createBitmap(photoBitmap, 0, 0, photoBitmap.getWidth(), photoBitmap.getHeight(), matrix, false);
		photoBitmap.recycle();
		
		float left = (printWidth - photoHeight) / 2;
		float top = (printHeight - photoWidth*2) / 2;
		
		canvas.drawBitmap(processedPhotoBitmap, left, top - 30, paint);
		canvas.save();
		canvas.drawBitmap(processedPhotoBitmap, left, top+photoWidth+30, paint);
		canvas.save();
		processedPhotoBitmap.recycle();
		
		// draw border
		Paint dashPainter = new Paint();
		dashPainter.setStyle(Paint.Style.STROKE);
		dashPainter.setStrokeWidth(4);
		dashPainter.setAntiAlias(true);
		dashPainter.setColor(Color.LTGRAY);
	    PathEffect effects = new DashPathEffect(new float[]{20,10},0);
	    dashPainter.setPathEffect(effects);
		
		RectF topRect = new RectF((printWidth-photoHeight-margin)/2, (printHeight-photoWidth*2-margin)/2-30, (printWidth-photoHeight-margin)/2+photoHeight+margin, (printHeight-photoWidth*2-margin)/2+photoWidth+margin-30);
		canvas.restore();
		canvas.drawRect(topRect, dashPainter);
		canvas.save();
		RectF bottomRect = new RectF((printWidth-photoHeight-margin)/2, (printHeight-photoWidth*2-margin)/2+photoWidth+30, (printWidth-photoHeight-margin)/2+photoHeight+margin, (printHeight-photoWidth*2-margin)/2+photoWidth*2+margin+30);
		canvas.restore();
		canvas.drawRect(bottomRect, dashPainter);
		canvas.save();

		return canvasBitmap;
	}
	
	/**
	 * Same steps as composeRotatedPair, used for mode 5. There, 739 by 1035 leaves left = 10.5, so
	 * the rotated copies nearly fill the page width.
	 */
	private Bitmap composeRotatedPair35x49(Bitmap photoBitmap, int photoWidth, int photoHeight) {
		Bitmap canvasBitmap = Bitmap.createBitmap((int)printWidth, (int)printHeight, Bitmap.Config.ARGB_8888);
		canvasBitmap.eraseColor(Color.WHITE);
		Canvas canvas = new Canvas(canvasBitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		
		Matrix matrix = new Matrix();
		matrix.postRotate(90);
		Bitmap processedPhotoBitmap = Bitmap.createBitmap(photoBitmap, 0, 0, photoBitmap.getWidth(), photoBitmap.getHeight(), matrix, false);
		photoBitmap.recycle();
		
		float left = (printWidth - photoHeight) / 2;
		float top = (printHeight - photoWidth*2) / 2;
		
		canvas.drawBitmap(processedPhotoBitmap, left, top - 30, paint);
		canvas.save();
		canvas.drawBitmap(processedPhotoBitmap, left, top+photoWidth+30, paint);
		canvas.save();
		processedPhotoBitmap.recycle();
		
		// draw border
		Paint dashPainter = new Paint();
		dashPainter.setStyle(Paint.Style.STROKE);
		dashPainter.setStrokeWidth(4);
		dashPainter.setAntiAlias(true);
		dashPainter.setColor(Color.LTGRAY);
	    PathEffect effects = new DashPathEffect(new float[]{20,10},0);
	    dashPainter.setPathEffect(effects);
		
		RectF topRect = new RectF((printWidth-photoHeight-margin)/2, (printHeight-photoWidth*2-margin)/2-30, (printWidth-photoHeight-margin)/2+photoHeight+margin, (printHeight-photoWidth*2-margin)/2+photoWidth+margin-30);
		canvas.restore();
		canvas.drawRect(topRect, dashPainter);
		canvas.save();
		RectF bottomRect = new RectF((printWidth-photoHeight-margin)/2, (printHeight-photoWidth*2-margin)/2+photoWidth+30, (printWidth-photoHeight-margin)/2+photoHeight+margin, (printHeight-photoWidth*2-margin)/2+photoWidth*2+margin+30);
		canvas.restore();
		canvas.drawRect(bottomRect, dashPainter);
		canvas.save();

		return canvasBitmap;
	}
	
	/**
	 * Draws one unrotated copy at the page centre with a frame 5 pixels outside it; this is
	 * reached for modes 4, 6 and 7. Mode 6 gives 845 by 1056, placed at (105.5, 304). Recycles
	 * photoBitmap.
	 */
	private Bitmap composeCentered(Bitmap photoBitmap, int photoWidth, int photoHeight) {
		Bitmap canvasBitmap = Bitmap.createBitmap((int)printWidth, (int)printHeight, Bitmap.Config.ARGB_8888);
		canvasBitmap.eraseColor(Color.WHITE);
		Canvas canvas = new Canvas(canvasBitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		
		canvas.drawBitmap(photoBitmap, (printWidth-photoWidth)/2, (printHeight-photoHeight)/2, paint);
		canvas.save();
		photoBitmap.recycle();
		
		// draw border
		Paint dashPainter = new Paint();
		dashPainter.setStyle(Paint.Style.STROKE);
		dashPainter.setStrokeWidth(4);
		dashPainter.setAntiAlias(true);
		dashPainter.setColor(Color.LTGRAY);
	    PathEffect effects = new DashPathEffect(new float[]{20,10},0);
	    dashPainter.setPathEffect(effects);
		
		RectF rect = new RectF((printWidth-photoWidth-margin)/2, (printHeight-photoHeight-margin)/2, (printWidth-photoWidth-margin)/2+photoWidth+margin, (printHeight-photoHeight-margin)/2+photoHeight+margin);
		canvas.restore();
		canvas.drawRect(rect, dashPainter);
		canvas.save();
		
		return canvasBitmap;
	}

	/**
	 * Reads the photo at uris[0] and deletes that file before composing. The page is written as
	 * JPEG at quality 100 to editImage.tmp in the external cache directory, replacing any earlier
	 * output. The returned Uri is the input one, unchanged, or null when the photo cannot be
	 * decoded (the file is then kept) or the page cannot be written.
	 */
	protected Uri processImage(Uri... uris) {
		// Starts as the input Uri and becomes null only if writing the page throws.
		Uri result = uris[0];
		
		Bitmap photoBitmap = BitmapFactory.decodeFile(uris[0].getPath());
		if (photoBitmap == null) {
			return null;
		}
		File tempFile = new File(uris[0].getPath());
		// The result of delete is not checked; from here on, only the decoded bitmap is used.
		tempFile.delete();
		// Target size in pixels, rounded. Mode 3 gives round(1056 * 0.7) = 739 wide and
		// round(1605.12 * 45 / 76) = round(950.4) = 950 high.
		int photoWidth = Math.round(printWidth * getWidthRatio());
		int photoHeight = Math.round(this.photoHeight * getHeightRatio());
		// init the real size of the scaled image.
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(photoBitmap, photoWidth, photoHeight, false);
		// A photo already of the target size comes back as the same bitmap, which is still drawn.
		if (scaledBitmap != photoBitmap) {
			photoBitmap.recycle();
		}
		Logger.log("AAAAA", "w: " + scaledBitmap.getWidth());
		Logger.log("AAAAA", "h: " + scaledBitmap.getHeight());

		Bitmap canvasBitmap;
		
		// Each compose method recycles the bitmap it is given and returns a new page bitmap.
		if(layoutMode == 0) {
			canvasBitmap = composeCorners(scaledBitmap, photoWidth, photoHeight);
		}
		else if(layoutMode == 1) {
			canvasBitmap = composeRotatedPair(scaledBitmap, photoWidth, photoHeight);
		}
		else if(layoutMode == 2) {
			canvasBitmap = composeRotatedPair33x48(scaledBitmap, photoWidth, photoHeight);
		}
		else if (layoutMode == 3) {
			canvasBitmap = composeRotatedPair35x45(scaledBitmap, photoWidth, photoHeight);
		}
		else if (layoutMode == 5) {
			canvasBitmap = composeRotatedPair35x49(scaledBitmap, photoWidth, photoHeight);
		}
		else {
			canvasBitmap = composeCentered(scaledBitmap, photoWidth, photoHeight);
		}
		
		FileOutputStream outputStream;
		try {
			// Only an IOException from opening or closing the stream makes the result null.
			outputStream = new FileOutputStream(contextRef.get().getExternalCacheDir()+"/editImage.tmp");
			canvasBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
			outputStream.close();
			
			scaledBitmap.recycle();
			canvasBitmap.recycle();
		} catch (IOException e) {
			e.printStackTrace();
			result = null;
		}

		return result;
	}

	protected void reportProgress(Integer... values) {
		super.onProgressUpdate(values);
	}

	/**
	 * Runs on the main thread through onPostExecute. The callback gets null when decoding or
	 * writing failed, and the input Uri otherwise.
	 */
	protected void notifyFinished(Uri result) {
		callback.onSaved(result);
		super.onPostExecute(result);
	}
}
