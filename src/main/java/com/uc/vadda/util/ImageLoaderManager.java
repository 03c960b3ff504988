/*
 * Wraps the global Universal Image Loader singleton. The first getInstance call configures it with
 * a thread-pool size picked from the network type and a ContextImageDownloader, and in the main
 * process also picks small and large square sizes from the screen width. Instance methods forward
 * display and load requests, first rewriting the URL's gyunoplist value to ask for a size, and do
 * nothing while the loader is uninitialised. Static helpers build those URL rewrites,
 * DisplayImageOptions presets, and cache checks that must get the same rewritten URL used for
 * loading.
 */
package com.uc.vadda.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.uc.network.lib.NetStateChangeReceiver;
import com.uc.network.lib.NetworkType;
import com.uc.vadda.common.BaseApplication;
import com.uc.vadda.report.ImageLoadReport;
import com.uc.vadda.widgets.display.FadeCornerBitmapDisplayer;

import java.io.File;
import java.util.List;

public class ImageLoaderManager
{
	private static ImageLoaderManager instance;
	/**
	 * Set only by initImageSizes, so it stays 0 outside the main process.
	 */
	private static int screenWidth = 0;
	/**
	 * Side lengths in pixels for small and large square requests. The defaults hold unless the
	 * main-process screen width is 1080 or more, which raises them to 72 and 180.
	 */
	private static int smallImageSize=48;
	private static int largeImageSize=120;

	/**
	 * Creating the instance is what initialises ImageLoader, so this must run before any display,
	 * load or cache method does anything. The second null check keeps the constructor, and so the
	 * init, to one run.
	 */
	public static ImageLoaderManager getInstance()
	{
		if (instance == null)
		{
			synchronized (ImageLoaderManager.class)
			{
				if (instance == null)
				{
					instance = new ImageLoaderManager();

				}
			}
		}
		return instance;
	}

	private ImageLoaderManager()
	{
		Context appContext =BaseApplication.getAppContext();
		initImageLoader(appContext, ProcessUtils.isMainProcess());

	}

	/**
	 * Pool size is read once at init: 2 on 2G, 3 on 3G or Wi-Fi, 4 for any other type, and later
	 * network changes do not resize it. A failure before init leaves ImageLoader uninitialised, so
	 * every guarded method becomes a no-op.
	 */
	private void initImageLoader(Context context, boolean isMainProcess)
	{
		try
		{
			ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(
					context);

			if (NetStateChangeReceiver.currentNetworkType == NetworkType.NETWORK_2G)
			{
				config.threadPoolSize(2);
			}
			else if (NetStateChangeReceiver.currentNetworkType == NetworkType.NETWORK_3G
					|| NetStateChangeReceiver.currentNetworkType == NetworkType.NETWORK_WIFI)
			{
				config.threadPoolSize(3);
			}
			else
			{
				config.threadPoolSize(4);
			}
			config.imageDownloader(new ContextImageDownloader(context));
			// Other processes keep the 48/120 sizes and install no load report.
			if (isMainProcess)
			{
				initImageSizes(context);
				ContextImageDownloader.setLoaderReport(new ImageLoadReport());
			}
			ImageLoader.getInstance().init(config.build());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	private void initImageSizes(Context context)
	{
		screenWidth = DeviceUtils.getScreenWidth(context);
		if (screenWidth >= 1080)
		{
			smallImageSize = 72;
			largeImageSize = 180;
		}
	}


	/**
	 * 显示图片
	 */
	public void displayImage(String imageUrl, ImageView imageView,
							  DisplayImageOptions options)
	{
		// Each forwarding method checks isInited first and otherwise drops the request silently,
		// with no listener callback.
		if (ImageLoader.getInstance().isInited())
		{
			ImageLoader.getInstance().displayImage(imageUrl, imageView, options);
		}
	}

	/**
	 * 图片下载
	 */
	public void loadImage(String imageUri, DisplayImageOptions options,
						   ImageLoadingListener listener)
	{
		if (ImageLoader.getInstance().isInited())
		{
			ImageLoader.getInstance().loadImage(imageUri, options, listener);
		}
	}

	public void displaySmallImage(String imageUrl, ImageView imageView,
							   DisplayImageOptions options,ImageLoadingListener listener)
	{
		if (ImageLoader.getInstance().isInited())
		{
			// Asks for a smallImageSize square; a URL with no gyunoplist value passes through
			// unchanged.
			String imgUrl = resizeUrl(imageUrl, smallImageSize, smallImageSize);
			ImageLoader.getInstance().displayImage(imgUrl, imageView, options,listener);
		}
	}

	public void displaySmallImageNoListener(String imageUrl, ImageView imageView,
								  DisplayImageOptions options)
	{
		displaySmallImage(imageUrl,imageView,options,null);
	}

	/**
	 * 加载大图到image view
	 */
	public void displayLargeImageNoListener(String imageUrl, ImageView imageView,
											DisplayImageOptions options)
	{
		if (ImageLoader.getInstance().isInited())
		{
			String imgUrl = resizeUrl(imageUrl, largeImageSize, largeImageSize);
			ImageLoader.getInstance().displayImage(imgUrl, imageView, options,null);
		}
	}


	public void loadSmallImage(String imageUri, DisplayImageOptions options,
						 ImageLoadingListener listener)
	{
		if (ImageLoader.getInstance().isInited())
		{
			String imgUrl = resizeUrl(imageUri, smallImageSize, smallImageSize);
			ImageLoader.getInstance().loadImage(imgUrl, options, listener);
		}
	}

	public void loadLargeImage(String imageUri, DisplayImageOptions options,
							   ImageLoadingListener listener)
	{
		if (ImageLoader.getInstance().isInited())
		{
			String imgUrl = resizeUrl(imageUri, largeImageSize, largeImageSize);
			ImageLoader.getInstance().loadImage(imgUrl, options, listener);
		}
	}

	public void loadLargeImageNoListener(String imageUri,
										 DisplayImageOptions options){
		loadLargeImage(imageUri,options,null);
	}

	/**
	 * Converts the URL the same way the small display and load methods do, so it only finds images
	 * loaded through them.
	 */
	public boolean isSmallImageCached(String imageUrl)
	{
		return ImageLoader.getInstance().isInited()
				&& isImageCached(resizeUrl(imageUrl, smallImageSize, smallImageSize));
	}

	public boolean isLargeImageCached(String imageUrl)
	{
		return ImageLoader.getInstance().isInited()
				&& isImageCached(resizeUrl(imageUrl, largeImageSize, largeImageSize));
	}

	/**
	 * 加载一个指定尺寸的图片
	 */
	public void displayImageSized(String imageUrl, ImageView imageView,
								  int width, int height, DisplayImageOptions options)
	{
		if (ImageLoader.getInstance().isInited())
		{
			String imgUrl = resizeUrl(imageUrl, width, height);
			ImageLoader.getInstance().displayImage(imgUrl, imageView, options);
		}
	}

	/**
	 * 加载一个指定尺寸的图片
	 */
	public void displayImageSizedWithListener(String imageUrl, ImageView imageView,
											  int width, int height, DisplayImageOptions options,ImageLoadingListener listener)
	{
		if (ImageLoader.getInstance().isInited())
		{
			String imgUrl = resizeUrl(imageUrl, width, height);
			ImageLoader.getInstance().displayImage(imgUrl, imageView, options,listener);
		}
	}

	/**
	 * 直接加载一个图片,不指定大小
	 */
	public void displayImageDirect(String imageUrl, ImageView imageView,
								   DisplayImageOptions options)
	{
		if (ImageLoader.getInstance().isInited())
		{
			ImageLoader.getInstance().displayImage(imageUrl, imageView, options);
		}
	}

	/**
	 * 直接加载一个图片,不指定大小
	 */
	public void displayImageDirectWithListener(String imageUrl, ImageView imageView,
											   DisplayImageOptions options, ImageLoadingListener listener)
	{
		if (ImageLoader.getInstance().isInited())
		{
			ImageLoader.getInstance().displayImage(imageUrl, imageView, options,listener);
		}
	}

	/**
	 * 直接加载一个图片,不指定大小
	 */
	public void loadImageDirect(String imageUri, DisplayImageOptions options,
								ImageLoadingListener listener)
	{
		if (ImageLoader.getInstance().isInited())
		{
			ImageLoader.getInstance().loadImage(imageUri, options, listener);
		}
	}

	/**
	 * Replaces the gyunoplist value with ,3,webp;3, followed by WxH, leaving out any side that is
	 * not positive: width 100 and height 0 give ,3,webp;3,100x. An empty URL, no positive side or
	 * no gyunoplist value returns the URL as is.
	 */
	public static String resizeUrl(String url, int width, int height)
	{
		// 如果没有指定width和height,则不做特殊处理
		if (TextUtils.isEmpty(url) || (width <= 0 && height <= 0))
		{
			return url;
		}

		String gyunoplis = extractUrlParam(url);
		if (!TextUtils.isEmpty(gyunoplis))
		{
			StringBuilder sb = new StringBuilder();
			sb.append(",3,webp;3,");
			if (width > 0)
			{
				sb.append(width);
			}
			sb.append("x");
			if (height > 0)
			{
				sb.append(height);
			}

			// String.replace swaps every occurrence of the value anywhere in the URL, not just the
			// parameter's own.
			url = url.replace(gyunoplis, sb.toString());
		}

		return url;
	}

	/**
	 * Like resizeUrl, but snaps the width to a bucket, scales the height by the same factor and
	 * uses connectionLevel where resizeUrl has 3. Width 400 and height 300 snap to 340 and
	 * 340*300/400 = 255, giving ,level,webp;3,340x255.
	 */
	public static String resizeUrlKeepRatio(String url, int width, int height)
	{
		// 如果没有指定width和height,则不做特殊处理
		if (TextUtils.isEmpty(url) || (width <= 0 && height <= 0))
		{
			return url;
		}

		String gynoPlist = extractUrlParam(url);
		if (!TextUtils.isEmpty(gynoPlist))
		{
			// 宽度对齐到固定档位，高度按原比例缩放
			int snappedWidth = snapToBucket(width);

			int finalHeight = 0;

			if (height > 0)
			{
				// Integer division, so width must be positive whenever height is, or this throws
				// ArithmeticException.
				finalHeight = snappedWidth*height/width;
			}

			StringBuilder sb = new StringBuilder();
			sb.append(",").append(NetStateChangeReceiver.connectionLevel).append(",webp");
			sb.append(";3,");
			if (snappedWidth > 0)
			{
				sb.append(snappedWidth);
			}
			sb.append("x");
			if (finalHeight > 0)
			{
				sb.append(finalHeight);
			}

			url =url.replace(gynoPlist, sb.toString());
		}

		return url;
	}


	/**
	 * Uses the snapped length in both segments: length 300 snaps to 225 and gives
	 * ,level,webp;3,x225;6,C-C,225x225,1.
	 */
	public static String resizeUrlSquare(String url, int length)
	{
		// 如果没有指定width和height,则不做特殊处理
		if (TextUtils.isEmpty(url) || (length <= 0))
		{
			return url;
		}

		String gynoPlist = extractUrlParam(url);
		if (!TextUtils.isEmpty(gynoPlist))
		{
			length = snapToBucket(length);

			StringBuilder sb = new StringBuilder();
			sb.append(",").append(NetStateChangeReceiver.connectionLevel).append(",webp");
			sb.append(";3,");

			sb.append("x").append(length).append(";6,C-C,");
			sb.append(length).append("x") .append(length).append(",1");

			url =url.replace(gynoPlist, sb.toString());
		}

		return url;
	}

	/**
	 * Returns the text between gyunoplist= and the next &, or to the end: ?gyunoplist=abc&w=1
	 * gives abc. It returns an empty string if the key is absent, appears twice or has nothing
	 * after it, because split then yields other than two parts.
	 */
	public static String extractUrlParam(String url)
	{
		String jsonStr = "";
		try
		{
			if (!TextUtils.isEmpty(url) && url.contains("gyunoplist="))
			{
				String[] strs = url.split("gyunoplist=");
				if (strs.length == 2)
				{
					String strTmp = strs[1];
					// 除去尾部的&
					if (strTmp.contains("&"))
					{
						strTmp = strTmp.split("&")[0];
					}

					jsonStr = strTmp;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return jsonStr;
	}

	/**
	 * Below 340 gives 225, 340 to 509 gives 340, and 510 or more gives 510. Requests therefore
	 * never exceed 510, and zero or negative input gives 225.
	 */
	private static int snapToBucket(int width)
	{
		if (width < 510)
		{
			if (width < 340)
			{
				return 225;
			}

			return 340;
		}
		else
		{
			return 510;
		}
	}

	// ////////////////////////////////////获取option的方法//////////////////////////////

	/**
	 * 设置占位图片
	 */
	public static DisplayImageOptions buildPlaceholderOptions(
			int drawableRes)
	{
		// Every preset caches in memory and on disk, honours EXIF orientation and decodes as
		// RGB_565, which has no alpha. Here drawableRes shows while loading, for an empty URI and
		// on failure.
		return new DisplayImageOptions.Builder().showImageOnLoading(drawableRes).showImageForEmptyUri(drawableRes)
				.showImageOnFail(drawableRes)

				// 设置下载的图片是否缓存在内存中
				.cacheInMemory(true)

				// 设置下载的图片是否缓存在SD卡中
				.cacheOnDisk(true)

				// 设置是否考虑JPEG图像EXIF参数（旋转，翻转）
				.considerExifParams(true)

				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	public static DisplayImageOptions buildOptions()
	{
		return new DisplayImageOptions.Builder()
				// 设置下载的图片是否缓存在内存中
				.cacheInMemory(true)

				// 设置下载的图片是否缓存在SD卡中
				.cacheOnDisk(true)

				// 设置是否考虑JPEG图像EXIF参数（旋转，翻转）
				.considerExifParams(true)

				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	/**
	 * ARGB格式Option
	 */
	public static DisplayImageOptions buildArgbOptions()
	{
		// ARGB_4444 keeps an alpha channel at 4 bits per channel, unlike the RGB_565 presets.
		return new DisplayImageOptions.Builder()
				// 设置下载的图片是否缓存在内存中
				.cacheInMemory(true)

				// 设置下载的图片是否缓存在SD卡中
				.cacheOnDisk(true)

				// 设置是否考虑JPEG图像EXIF参数（旋转，翻转）
				.considerExifParams(true)

				.bitmapConfig(Bitmap.Config.ARGB_4444).build();
	}

	/**
	 * 带渐变动画的Options，没有圆角
	 */
	public static DisplayImageOptions buildFadeOptions(
			int drawableRes)
	{
		return new DisplayImageOptions.Builder().showImageOnLoading(drawableRes).showImageForEmptyUri(drawableRes)
				.showImageOnFail(drawableRes)

				// 设置渐变显示的动画图像
				.displayer(new FadeInBitmapDisplayer(300))

				// 设置下载的图片是否缓存在内存中
				.cacheInMemory(true)

				// 设置下载的图片是否缓存在SD卡中
				.cacheOnDisk(true)

				// 设置是否考虑JPEG图像EXIF参数（旋转，翻转）
				.considerExifParams(true)

				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	/**
	 * 带渐变动画的Options，没有圆角
	 */
	public static DisplayImageOptions buildFadeEmptyOptions(
			int drawableRes)
	{
		// No loading image is set, so drawableRes appears only for an empty URI or a failed load.
		return new DisplayImageOptions.Builder()
				.showImageForEmptyUri(drawableRes)
				.showImageOnFail(drawableRes)

				// 设置渐变显示的动画图像
				.displayer(new FadeInBitmapDisplayer(300))

				// 设置下载的图片是否缓存在内存中
				.cacheInMemory(true)

				// 设置下载的图片是否缓存在SD卡中
				.cacheOnDisk(true)

				// 设置是否考虑JPEG图像EXIF参数（旋转，翻转）
				.considerExifParams(true)

				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	/**
	 * 带渐变动画和圆角的Options
	 */
	public static DisplayImageOptions buildFadeCornerOptions(
			int drawableRes, int corner)
	{
		return new DisplayImageOptions.Builder().showImageOnLoading(drawableRes).showImageForEmptyUri(drawableRes)
				.showImageOnFail(drawableRes)

				// 设置渐变显示的动画图像
				.displayer(new FadeCornerBitmapDisplayer(300, true, true, false, corner, 0))

				// 设置下载的图片是否缓存在内存中
				.cacheInMemory(true)

				// 设置下载的图片是否缓存在SD卡中
				.cacheOnDisk(true)

				// 设置是否考虑JPEG图像EXIF参数（旋转，翻转）
				.considerExifParams(true)

				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	/**
	 * 设置圆角（指定角度）
	 */
	public static DisplayImageOptions buildRoundedOptions(
			int drawableRes, int radius)
	{
		return new DisplayImageOptions.Builder().showImageOnLoading(drawableRes).showImageForEmptyUri(drawableRes)
				.showImageOnFail(drawableRes)

				.displayer(new RoundedBitmapDisplayer(radius))

				// 设置下载的图片是否缓存在内存中
				.cacheInMemory(true)

				// 设置下载的图片是否缓存在SD卡中
				.cacheOnDisk(true)

				// 设置是否考虑JPEG图像EXIF参数（旋转，翻转）
				.considerExifParams(true)

				.bitmapConfig(Bitmap.Config.RGB_565).build();

	}

	public static DisplayImageOptions buildCircleOptions(
			int drawableRes)
	{
		// DefaultBitmapDisplayer shows the bitmap as decoded, with no fade or rounding.
		return new DisplayImageOptions.Builder().showImageOnLoading(drawableRes).showImageForEmptyUri(drawableRes)
				.showImageOnFail(drawableRes)

				.displayer(new DefaultBitmapDisplayer())

				// 设置下载的图片是否缓存在内存中
				.cacheInMemory(true)

				// 设置下载的图片是否缓存在SD卡中
				.cacheOnDisk(true)

				// 设置是否考虑JPEG图像EXIF参数（旋转，翻转）
				.considerExifParams(true)

				.bitmapConfig(Bitmap.Config.RGB_565).build();

	}

	public static DisplayImageOptions buildCircleEmptyOptions(
			int drawableRes)
	{
		// Same as buildCircleOptions but with no loading image.
		return new DisplayImageOptions.Builder().showImageForEmptyUri(drawableRes).showImageOnFail(drawableRes)

				.displayer(new DefaultBitmapDisplayer())

				// 设置下载的图片是否缓存在内存中
				.cacheInMemory(true)

				// 设置下载的图片是否缓存在SD卡中
				.cacheOnDisk(true)

				// 设置是否考虑JPEG图像EXIF参数（旋转，翻转）
				.considerExifParams(true)

				.bitmapConfig(Bitmap.Config.RGB_565).build();

	}

	// //////////////////////////Cache Related////////////////////////////////
	public static boolean isImageCached(String imageUri)
	{
		// Takes the URL exactly as used for loading; a resized URL and its original are separate
		// cache entries.
		return ImageLoader.getInstance().isInited() && !TextUtils.isEmpty(imageUri)
				&& (isInMemoryCache(imageUri) || isOnDiskCache(imageUri));
	}

	public static boolean isInMemoryCache(String imageUri)
	{
		boolean ret = false;
		if (ImageLoader.getInstance().isInited() && !TextUtils.isEmpty(imageUri))
		{
			// Memory-cache keys are stored per decoded size, so this looks for any key built from
			// the URI and treats one or more as cached.
			List<String> keyList = MemoryCacheUtils.findCacheKeysForImageUri(
					imageUri, ImageLoader.getInstance().getMemoryCache());
			ret = keyList != null && !keyList.isEmpty();
		}

		return ret;
	}

	public static boolean isOnDiskCache(String imageUri)
	{
		boolean ret = false;
		if (ImageLoader.getInstance().isInited() && !TextUtils.isEmpty(imageUri))
		{
			File cacheFile = DiskCacheUtils.findInCache(imageUri,
					ImageLoader.getInstance().getDiscCache());
			// Counts as cached only when a file is returned and still exists.
			ret = cacheFile != null && cacheFile.exists();
		}
		return ret;
	}

	public static void removeImageCache(String imageUri)
	{
		// Clears both caches; an ImageView already showing the bitmap keeps it until it loads
		// again.
		if (ImageLoader.getInstance().isInited() && !TextUtils.isEmpty(imageUri))
		{
			DiskCacheUtils.removeFromCache(imageUri,
					ImageLoader.getInstance().getDiscCache());
			MemoryCacheUtils.removeFromCache(imageUri,
					ImageLoader.getInstance().getMemoryCache());
		}
	}
}
