package com.meltano.hnu.uitls.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.meltano.hnu.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 功能：图片加载工具
 * 
 * Thin wrapper around the shared Universal Image Loader, which MSCApplication sets up with its
 * memory and disk caches.
 */
public class BitmapUtils {
	private static BitmapUtils instance;

	private ImageLoader imageLoader;
	/** 默认显示参数：内存和磁盘缓存 */
	private DisplayImageOptions defaultOptions;

	private BitmapUtils(Context context) {
		imageLoader = ImageLoader.getInstance();
		// MSCApplication initialises the loader at start; this only covers a loader that was
		// never set up.
		if (!imageLoader.isInited()) {
			// The application context is used, so the loader does not hold on to an activity.
			imageLoader.init(ImageLoaderConfiguration.createDefault(context
					.getApplicationContext()));
		}
		// Only the two-argument loadImage uses these options.
		defaultOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).showImageForEmptyUri(R.drawable.empty_photo)
				.showImageOnFail(R.drawable.empty_photo).build();
	}

	/**
	 * synchronized so concurrent first calls make only one instance. Later calls ignore their
	 * context.
	 */
	public static synchronized BitmapUtils getInstance(Context context) {
		if (instance == null) {
			instance = new BitmapUtils(context);
		}
		return instance;
	}

	/**
	 * 加载网络或本地图片到ImageView
	 * 
	 * @param url
	 *            图片地址（http://、file:// 等）；为空或加载失败时显示占位图
	 */
	public void loadImage(String url, ImageView imageView) {
		imageLoader.displayImage(url, imageView, defaultOptions);
	}

	/**
	 * 按指定显示参数加载图片
	 */
	public void loadImage(String url, ImageView imageView,
			DisplayImageOptions options) {
		imageLoader.displayImage(url, imageView, options);
	}

	/**
	 * 清空磁盘图片缓存
	 */
	public static void clearDiskCache() {
		// Static, so it acts on the shared loader even if getInstance was never called.
		ImageLoader.getInstance().clearDiskCache();
	}

	/**
	 * 按目标尺寸缩小解码本地图片
	 * 
	 * @return 解码后的图片，宽高不小于目标尺寸的整数倍缩小；文件无法解码时为null
	 */
	public static Bitmap decodeSampledBitmapFromFile(String filePath,
			int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first pass reads only the dimensions into options and allocates no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth,
				reqHeight);
		options.inJustDecodeBounds = false;
		// If the file cannot be decoded, the sizes are not positive and the sample size stays 1.
		// This decode then returns null.
		return BitmapFactory.decodeFile(filePath, options);
	}

	/**
	 * The largest power of two that keeps both sides at or above the requested size.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		int height = options.outHeight;
		int width = options.outWidth;
		int inSampleSize = 1;
		// Example: 4000×3000 for 1000×750 gives halves of 2000×1500. The sample size doubles to 2
		// and then 4, and 2000/4 = 500 < 1000 stops it. The result decodes at 1000×750.
		if (height > reqHeight || width > reqWidth) {
			int halfHeight = height / 2;
			int halfWidth = width / 2;
			while ((halfHeight / inSampleSize) >= reqHeight
					&& (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}
}
