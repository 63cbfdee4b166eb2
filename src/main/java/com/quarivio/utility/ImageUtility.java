/*
 * Bitmap helpers that decode resources, files and Uris into bounded bitmaps, fit a bitmap into a
 * fixed frame and show a picture in a dialog. The size-bounded decoders work in two passes: a
 * bounds-only decode fills outWidth and outHeight, sampleSize picks a power-of-two subsample that
 * stays at or above maxSize, then the real decode runs and zoomToMaxSize scales the result down
 * exactly. Both dialog helpers share showPicDialog, which shows the dialog before returning its
 * ImageView; the caller then fills it from a local file or through Universal Image Loader.
 */
package com.quarivio.utility;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import cn.ixmera.czbs.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public final class ImageUtility {

	/** Decodes a bitmap resource as RGB_565. */
	public static Bitmap readBitMap(Context context, int resId) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// RGB_565 takes two bytes per pixel and has no alpha channel, so transparent areas come
		// out opaque.
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		InputStream is = context.getResources().openRawResource(resId);
		try {
			return BitmapFactory.decodeStream(is, null, opts);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/** Decodes the file so that neither side is longer than maxSize; null if it can't be read. */
	public static Bitmap zoomFileBitmapToMaxSize(String path, int maxSize) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, this decode returns no bitmap and only fills outWidth and
		// outHeight.
		BitmapFactory.decodeFile(path, opts);
		opts.inSampleSize = sampleSize(opts, maxSize);
		opts.inJustDecodeBounds = false;
		// If the real decode fails it returns null, and zoomToMaxSize passes the null through.
		return zoomToMaxSize(BitmapFactory.decodeFile(path, opts), maxSize);
	}

	/** As zoomFileBitmapToMaxSize, for a content or file Uri. */
	public static Bitmap getBitmapFromUriToMaxSize(ContentResolver resolver, Uri uri, int maxSize) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			// The stream is opened a second time below because the bounds pass consumes this one.
			InputStream is = resolver.openInputStream(uri);
			BitmapFactory.decodeStream(is, null, opts);
			is.close();
			opts.inSampleSize = sampleSize(opts, maxSize);
			opts.inJustDecodeBounds = false;
			is = resolver.openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(is, null, opts);
			is.close();
			return zoomToMaxSize(bitmap, maxSize);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** A new width x height bitmap with the given one scaled to fit and centred in it. */
	public static Bitmap zoomBitmapByFitCenter(Bitmap bitmap, int width, int height) {
		// Example: 400x200 into 100x100 gives scale min(0.25, 0.5) = 0.25, drawn as 100x50 at left
		// 0 and top 25.
		float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		float w = bitmap.getWidth() * scale;
		float h = bitmap.getHeight() * scale;
		float left = (width - w) / 2;
		float top = (height - h) / 2;
		// ARGB_8888 keeps the margins that the scaled picture doesn't cover transparent.
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		new Canvas(result).drawBitmap(bitmap, null, new RectF(left, top, left + w, top + h), new Paint(Paint.FILTER_BITMAP_FLAG));
		return result;
	}

	/**
	 * Shows the picture file of the view in a dialog: the view's tag holds the file list, its content
	 * description the position in it.
	 */
	@SuppressWarnings("unchecked")
	public static void showMessagePicByDrawable(Activity activity, View view) {
		// The tag must be a List<File> and the content description a decimal index inside it;
		// otherwise the cast, the parse or get throws.
		List<File> files = (List<File>) view.getTag();
		File file = files.get(Integer.parseInt(view.getContentDescription().toString()));
		showPicDialog(activity).setImageDrawable(Drawable.createFromPath(file.getPath()));
	}

	/** Shows the picture at url in a dialog. */
	public static void showPicByUrl(Activity activity, String url) {
		// Caching in memory and on disc lets the same url be shown again without downloading it a
		// second time.
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().build();
		ImageLoader.getInstance().displayImage(url, showPicDialog(activity), options);
	}

	/** Opens the picture dialog, which a tap on the picture closes, and returns its ImageView. */
	private static ImageView showPicDialog(Activity activity) {
		final Dialog dialog = new Dialog(activity, R.style.AlertDialog);
		dialog.setContentView(R.layout.alert_dialog_show_pic);
		ImageView img = (ImageView) dialog.findViewById(R.id.alert_dialog_img);
		img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// The dialog is already on screen when the ImageView is returned; the picture appears once
		// the caller sets it.
		dialog.show();
		return img;
	}

	/** Largest power of two that keeps the longer side at least maxSize. */
	private static int sampleSize(BitmapFactory.Options opts, int maxSize) {
		int size = 1;
		// Example: 4000x3000 with maxSize 1000 gives 4000/2 = 2000, so 2, then 4000/4 = 1000, so
		// 4, then 4000/8 = 500 stops the loop; size 4 decodes to 1000x750.
		while (Math.max(opts.outWidth, opts.outHeight) / (size * 2) >= maxSize)
			size *= 2;
		return size;
	}

	private static Bitmap zoomToMaxSize(Bitmap bitmap, int maxSize) {
		if (bitmap == null)
			return null;
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		// A bitmap already within bounds is returned as is, without copying.
		if (w <= maxSize && h <= maxSize)
			return bitmap;
		// Example: 1000x750 with maxSize 800 gives scale 0.8 and a result of 800x600.
		float scale = (float) maxSize / Math.max(w, h);
		// Math.max(1, ...) keeps a very thin side from rounding to 0, which createScaledBitmap
		// rejects.
		Bitmap zoomed = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(w * scale)),
				Math.max(1, Math.round(h * scale)), true);
		// createScaledBitmap can return the source itself when the size is unchanged; recycling it
		// then would destroy the result.
		if (zoomed != bitmap)
			bitmap.recycle();
		return zoomed;
	}
}
