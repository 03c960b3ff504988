/*
 * Groups the device's media into per-folder albums from MediaStore cursors, using the support
 * LoaderManager, and hands the list to an AlbumCallback. load dispatches on mediaType: 1 and 2 run
 * one image or one video query through loadAlbumsByType. 3 runs the image query first, and that
 * query's completion starts the video query; both fill the shared albums field. The
 * imageAlbumsReady flag pairs these two passes, so a video result is merged only after an image
 * pass has rebuilt albums. Each successful pass puts a synthetic aggregate album at index 0, and
 * findOrCreateAlbum does the grouping by parent directory name.
 */
package com.uc.vadda.ui.ugc.garbeto;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AlbumLoader {

	private FragmentActivity activity;
	/**
	 * Selects what load queries: 1 for images, 2 for MP4 videos, 3 for both merged into one list;
	 * any other value makes load do nothing. In the single-type pass it is also the loader id.
	 */
	private int mediaType = 1;
	/**
	 * Columns are read by index into these arrays. Indices 0 and 2 name the same columns in both
	 * arrays, which is why the single-type pass reads path and date through IMAGE_PROJECTION even
	 * for videos.
	 */
	private static final String[] IMAGE_PROJECTION = { "_data",
			"_display_name", "date_added", "_id" };
	private static final String[] VIDEO_PROJECTION = { "_data",
			"_display_name", "date_added", "_id", "duration" };
	/**
	 * Result of the mixed pass: the image pass clears and refills it, the video pass appends to
	 * it, and this same list object is handed to the callback.
	 */
	private ArrayList<LocalMediaFolder> albums = new ArrayList<LocalMediaFolder>();
	/**
	 * Raised by each image pass and lowered by the video pass that consumes it; a video result
	 * arriving while it is false restarts the image pass instead of merging.
	 */
	private boolean imageAlbumsReady;

	public AlbumLoader(FragmentActivity activity, int mediaType) {
		this.activity = activity;
		this.mediaType = mediaType;
	}

	public static interface AlbumCallback {
		public void onAlbumsLoaded(List<LocalMediaFolder> albums);
	}

	public void load(final AlbumCallback callback) {

		switch (mediaType) {
		case 1:
		case 2:
			loadAlbumsByType(callback);
			break;
		case 3:
			loadImageAlbums(callback);
			break;
		}
	}

	private void loadAlbumsByType(final AlbumCallback callback) {
		// The loader id equals mediaType, so a repeated call reuses the loader already registered
		// under that id rather than creating a new one.
		activity.getSupportLoaderManager().initLoader(mediaType, null,
				new LoaderManager.LoaderCallbacks<Cursor>() {
					CursorLoader loader = null;

					@Override
					public Loader<Cursor> onCreateLoader(int id, Bundle args) {
						if (id == 1) {
							// Only JPEG, PNG and GIF rows are selected, and both queries sort by
							// date_added descending so the newest rows come first.
							loader = new CursorLoader(
									activity,
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									IMAGE_PROJECTION,
									"mime_type=? or mime_type=? or mime_type=?",
									new String[] { "image/jpeg", "image/png",
											"image/gif" }, IMAGE_PROJECTION[2]
											+ " DESC");
						} else if (id == 2) {
							loader = new CursorLoader(
									activity,
									MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
									VIDEO_PROJECTION,
									"mime_type=?",
									new String[] { "video/mp4" },
									VIDEO_PROJECTION[2] + " DESC");
						}
						// For any id other than 1 or 2 this returns null.
						return loader;
					}

					@Override
					public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
						try {
							ArrayList<LocalMediaFolder> imageFolders = new ArrayList<LocalMediaFolder>();
							// A null cursor produces no callback at all, while an empty cursor
							// reports an empty list.
							if (data != null) {
								if (data.getCount() > 0) {
									data.moveToFirst();
									// A continue inside do-while jumps to the while condition, so
									// skipped rows still advance the cursor.
									do {
										String path = data
												.getString(data
														.getColumnIndexOrThrow(IMAGE_PROJECTION[0]));
										// Rows with an empty path column or whose file no longer
										// exists on disk are dropped.
										if (TextUtils.isEmpty(path)
												|| !new File(path).exists()) {
											continue;
										}

										long dateAdded = data.getLong(data
												.getColumnIndexOrThrow(IMAGE_PROJECTION[2]));
										int duration = 0;
										// Only videos read a duration; images keep 0.
										if (mediaType == 2) {
											duration = data
													.getInt(data
															.getColumnIndexOrThrow(VIDEO_PROJECTION[4]));
										}

										LocalMedia image = new LocalMedia(path,
												dateAdded, duration, mediaType);

										LocalMediaFolder folder = findOrCreateAlbum(
												path, imageFolders);

										// Each kept row adds one item and bumps the stored count,
										// so a folder's count matches its item list size.
										folder.getImages().add(image);
										folder.setType(mediaType);
										folder.setImageNum(folder
												.getImageNum() + 1);

									} while (data.moveToNext());

									// The aggregate album concatenates the folders' items in
									// folder order without re-sorting. Because rows arrive newest
									// first, the first folder's first item is the newest file
									// overall and becomes the cover. Example: rows a(Camera),
									// b(Download), c(Camera) give Camera=[a,c], Download=[b] and
									// an aggregate of [a,c,b] with cover a.
									if (imageFolders.size() > 0) {
										LocalMediaFolder folder = new LocalMediaFolder();
										if (mediaType == 1) {
											folder.setName("AllImages");
											folder.setType(1);
										} else if (mediaType == 2) {
											folder.setName("AllVideos");
											folder.setType(2);
										}
										for (int i = 0; i < imageFolders.size(); i++) {
											folder.getImages().addAll(
													imageFolders.get(i)
															.getImages());
										}
										folder.setImageNum(folder.getImages()
												.size());
										folder.setFirstImagePath(folder
												.getImages().get(0)
												.getSourcePath());
										// The aggregate album's path is the parent directory of
										// its cover file.
										folder.setPath(new File(folder
												.getFirstImagePath())
												.getParentFile()
												.getAbsolutePath());
										imageFolders.add(0, folder);
									}
									callback.onAlbumsLoaded(imageFolders);
								} else {
									callback.onAlbumsLoaded(imageFolders);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onLoaderReset(Loader<Cursor> loader) {
					}
				});
	}

	private void loadImageAlbums(final AlbumCallback callback) {
		// Uses fixed ids 1 and 2, the same ids the single-type pass uses for images and videos.
		activity.getSupportLoaderManager().initLoader(1, null,
				new LoaderManager.LoaderCallbacks<Cursor>() {
					@Override
					public Loader<Cursor> onCreateLoader(int id, Bundle args) {
						return new CursorLoader(activity,
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								IMAGE_PROJECTION,
								"mime_type=? or mime_type=? or mime_type=?",
								new String[] { "image/jpeg", "image/png",
										"image/gif" }, IMAGE_PROJECTION[2]
										+ " DESC");
					}

					@Override
					public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
						try {
							// Each delivery of the image cursor rebuilds albums from scratch, so
							// repeated deliveries don't duplicate entries.
							albums.clear();
							// Raised before parsing, so the following video pass accepts the
							// result even when no image survives the filters.
							imageAlbumsReady = true;
							if (data != null) {
								if (data.getCount() > 0) {
									data.moveToFirst();
									do {
										String path = data
												.getString(data
														.getColumnIndexOrThrow(IMAGE_PROJECTION[0]));
										if (TextUtils.isEmpty(path)
												|| !new File(path).exists()) {
											continue;
										}

										long dateAdded = data.getLong(data
												.getColumnIndexOrThrow(IMAGE_PROJECTION[2]));
										// In the mixed list, images always get duration 0 and type
										// 1.
										long duration = 0L;

										LocalMedia image = new LocalMedia(path,
												dateAdded, duration, 1);

										LocalMediaFolder folder = findOrCreateAlbum(
												path, albums);

										folder.getImages().add(image);
										// Every folder touched in the mixed pass is marked type 3,
										// so a folder holding both images and videos carries a
										// single type.
										folder.setType(3);
										folder.setImageNum(folder
												.getImageNum() + 1);

									} while (data.moveToNext());
									// images are collected first, then the videos are added
									loadVideoAlbums(callback);
								} else {
									// The video query starts here whether or not any images were
									// found. A null image cursor skips it, and nothing is
									// reported.
									loadVideoAlbums(callback);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onLoaderReset(Loader<Cursor> loader) {
					}
				});
	}

	private void loadVideoAlbums(final AlbumCallback callback) {
		activity.getSupportLoaderManager().initLoader(
				2,
				null,
				new LoaderManager.LoaderCallbacks<Cursor>() {

					@Override
					public Loader<Cursor> onCreateLoader(int id, Bundle args) {
						return new CursorLoader(activity,
								MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
								VIDEO_PROJECTION, "mime_type=?",
								new String[] { "video/mp4" }, VIDEO_PROJECTION[2]
										+ " DESC");
					}

					@Override
					public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
						try {
							// Without a preceding image pass, control goes to loadImageAlbums,
							// whose completion raises the flag and calls this method again.
							if (!imageAlbumsReady) {
								loadImageAlbums(callback);
								return;
							}
							// Lowered here so the next video delivery needs a fresh image pass
							// first.
							imageAlbumsReady = false;
							if (data != null) {
								if (data.getCount() > 0) {
									data.moveToFirst();
									do {
										String path = data
												.getString(data
														.getColumnIndexOrThrow(VIDEO_PROJECTION[0]));
										if (TextUtils.isEmpty(path)
												|| !new File(path).exists()) {
											continue;
										}

										long dateAdded = data.getLong(data
												.getColumnIndexOrThrow(VIDEO_PROJECTION[2]));

										int duration = 0;
										duration = data
												.getInt(data
														.getColumnIndexOrThrow(VIDEO_PROJECTION[4]));
										LocalMedia video = new LocalMedia(path,
												dateAdded, duration,
												2);

										// Videos are grouped into the same folders as images by
										// directory name, so one album can mix both.
										LocalMediaFolder folder = findOrCreateAlbum(
												path, albums);

										folder.getImages().add(video);
										folder.setType(3);
										folder.setImageNum(folder
												.getImageNum() + 1);

									} while (data.moveToNext());
									// The aggregate album merges every folder's items and then
									// re-sorts them, since image and video rows come from two
									// separately ordered cursors.
									if (albums.size() > 0) {
										LocalMediaFolder folder = new LocalMediaFolder();
										folder.setName("All");
										for (int i = 0; i < albums.size(); i++) {
											folder.getImages().addAll(
													albums.get(i).getImages());
										}

										// newest first
										Collections
												.sort(folder.getImages(),
														new Comparator() {
															@Override
															public int compare(
																	Object o1,
																	Object o2) {
																return compareByTime(
																		(LocalMedia) o1,
																		(LocalMedia) o2);
															}

															// Orders by lastUpdateAt descending. For values 100
															// and 200, compare(item100, item200) returns 100,
															// which puts the 200 item first.
															public int compareByTime(
																	LocalMedia s1,
																	LocalMedia s2) {
																return (int) (s2.getLastUpdateAt() - s1
																		.getLastUpdateAt());
															}
														});

										folder.setType(3);
										folder.setImageNum(folder.getImages()
												.size());
										folder.setFirstImagePath(folder
												.getImages().get(0)
												.getSourcePath());
										folder.setPath(new File(folder
												.getFirstImagePath())
												.getParentFile()
												.getAbsolutePath());
										albums.add(0, folder);
									}
									callback.onAlbumsLoaded(albums);
								} else {
									// With no video rows the aggregate album is built without
									// sorting; image rows already arrived newest first, so the
									// first folder's first image leads.
									if (albums.size() > 0) {
										LocalMediaFolder folder = new LocalMediaFolder();
										folder.setName("All");
										for (int i = 0; i < albums.size(); i++) {
											folder.getImages().addAll(
													albums.get(i).getImages());
										}

										folder.setType(3);
										folder.setImageNum(folder.getImages()
												.size());
										folder.setFirstImagePath(folder
												.getImages().get(0)
												.getSourcePath());
										folder.setPath(new File(folder
												.getFirstImagePath())
												.getParentFile()
												.getAbsolutePath());
										albums.add(0, folder);
									}
									callback.onAlbumsLoaded(albums);
								}

							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onLoaderReset(Loader<Cursor> loader) {
					}
				});
	}

	/**
	 * Groups by the parent directory's name alone, so directories sharing a name share one album
	 * whose path and cover come from the first file seen. For example, /a/Camera/x.jpg and
	 * /b/Camera/y.jpg both land in an album with path /a/Camera. New albums are appended, so album
	 * order follows each folder's first appearance in the cursor.
	 */
	public static LocalMediaFolder findOrCreateAlbum(String path,
			List<LocalMediaFolder> albums) {
		File imageFile = new File(path);
		File folderFile = imageFile.getParentFile();
		for (LocalMediaFolder folder : albums) {
			if (folder.getName().equals(folderFile.getName())) {
				return folder;
			}
		}

		LocalMediaFolder newFolder = new LocalMediaFolder();
		newFolder.setName(folderFile.getName());
		newFolder.setPath(folderFile.getAbsolutePath());
		newFolder.setFirstImagePath(path);
		albums.add(newFolder);
		return newFolder;
	}
}
