/*
 * Queries MediaStore's external audio for three MIME types (mpeg, aac and aac-adts) longer than a
 * minimum duration, newest first, and turns each row into a MusicItem. Only rows whose display
 * name ends in mp3 or aac are kept.
 */
package com.uc.vadda.core.ugc;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.uc.vadda.util.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 负责读取本地音频的辅助类
 */
public class LocalMusicLoader {
    /**
     * May be null, in which case queryLocalMusic returns null without querying.
     */
    private Context context;
    /**
     * Minimum duration in milliseconds, compared strictly in the selection.
     */
    private long minDurationMs;

    public LocalMusicLoader(Context ctx, long msMinDuration) {
        context = ctx;
        minDurationMs = msMinDuration;
    }

    /**
     * Returns null when there is no context, the resolver gives no cursor, or nothing matches;
     * otherwise returns a list, which is empty if every row fails the file-name check.
     */
    public List<MusicItem> queryLocalMusic() {
        if (context != null) {
            Cursor cursor = null;
            List<MusicItem> items = null;
            try {
                // Only the MIME types are bound as arguments; minDurationMs is formatted into the
                // selection. So 30000 gives "mime_type IN (?, ?, ?) AND duration > 30000", and a track
                // of exactly 30000 ms is left out.
                cursor = context.getContentResolver().query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        new String[]{
                                MediaStore.Audio.Media._ID,
                                MediaStore.Audio.Media.TITLE,
                                MediaStore.Audio.Media.DISPLAY_NAME,
                                MediaStore.Audio.Media.DURATION,
                                MediaStore.Audio.Media.ARTIST,
                                MediaStore.Audio.Media.DATA,
                                MediaStore.Audio.Media.SIZE,
                                MediaStore.Audio.AudioColumns.MIME_TYPE,
                        },
                        String.format("%1$s IN (?, ?, ?) AND %2$s > %3$d",
                                MediaStore.Audio.AudioColumns.MIME_TYPE,
                                MediaStore.Audio.Media.DURATION,
                                minDurationMs),
                        new String[]{"audio/mpeg", "audio/aac", "audio/aac-adts"},
                        MediaStore.Audio.Media.DATE_ADDED + " DESC"
                );
                // Returning here still runs the finally block, which has no cursor to close.
                if (cursor == null) {
                    return null;
                } else if (cursor.getCount() > 0) {
                    items = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        MusicItem item = new MusicItem();
                        // Each getColumnIndex lookup finds its column because that column is in
                        // the projection above.
                        item.localId = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                        item.title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                        item.displayName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DISPLAY_NAME));
                        // DURATION is in milliseconds and is read as an int.
                        item.duration = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                        item.fileSize = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE));
                        item.artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                        item.path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                        // Case-sensitive suffix test with no dot: "a.MP3" is dropped, while
                        // "song.mp3" and any name ending in the letters aac pass.
                        if (item.displayName != null && (item.displayName.endsWith("mp3") || item.displayName.endsWith("aac"))) {
                            //只选取mp3 and aac
                            items.add(item);
                        }
                    }
                    return items;
                } else {
                    return null;
                }
            } catch (Exception e) {
                Logger.logTaggedWithThrowable(this, "error", e);
            } catch (NoSuchFieldError e) {
                Logger.logTaggedWithThrowable(this, "error", e);
            } finally {
                // Closes the cursor on every path, including the early returns.
                if (cursor != null) {
                    cursor.close();
                }
            }
            // on failure, return whatever was collected so far
            return items;
        }
        return null;
    }
}
