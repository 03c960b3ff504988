/*
 * Registers a content provider under the media authority that records the query it receives and
 * always returns the same two MP3 rows. It then runs LocalMusicLoader with a 30000 ms minimum and
 * checks two things: the music items built from the rows, and the selection, arguments and sort
 * order the loader sent. The provider ignores the selection, so a row that is dropped is left out
 * by the loader's own checks on the returned columns.
 */
package com.uc.vadda.core.ugc;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Local music: the phone's MP3 and AAC tracks long enough for a take, as music items. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LocalMusicLoaderTest {
    public static class FakeMedia extends ContentProvider {
        /**
         * Static so the test can read the last query after the loader has run; each query
         * overwrites it.
         */
        static String query;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Joins selection, each argument and sort order with single spaces, giving the one
            // string that the second assertion compares.
            query = selection + " " + String.join(" ", args) + " " + sort;
            // The columns are whatever projection the loader asked for, and addRow throws unless
            // that projection has exactly eight columns. The row values are therefore matched to
            // the loader's columns by position.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{1, "Song", "song.mp3", 60000, "Band", "/m/song.mp3", 1000L, "audio/mpeg"});
            cursor.addRow(new Object[]{2, "Shout", "SHOUT.MP3", 45000, "Band", "/m/SHOUT.MP3", 900L, "audio/mpeg"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void listsLongEnoughMp3sNewestFirst() {
        // Creates the provider and registers it under the authority media, which MediaStore
        // content URIs use, so the loader's query reaches it.
        Robolectric.buildContentProvider(FakeMedia.class).create("media");
        List<MusicItem> items = new LocalMusicLoader(RuntimeEnvironment.getApplication(), 30000).queryLocalMusic();
        List<String> summary = new ArrayList<>();
        for (MusicItem item : items) {
            summary.add(item.localId + " " + item.title + " " + item.artist + " " + item.duration + " " + item.path);
        }
        // Only the first row survives: id 1, song.mp3, 60000 ms. The second row, 45000 ms and also
        // audio/mpeg, is left out.
        assertEquals("[1 Song Band 60000 /m/song.mp3]", summary.toString());
        assertEquals("mime_type IN (?, ?, ?) AND duration > 30000 audio/mpeg audio/aac audio/aac-adts date_added DESC", FakeMedia.query);
    }
}
