package com.uc.vadda.mediaplayer.network;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MediaUtils {
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    private static final String[] dataColumnProjection = {MediaStore.Video.Media.DATA};

    public static String getCurrentTime() {
        Date currentTime = Calendar.getInstance().getTime();
        return timeFormat.format(currentTime);
    }

    public static int getMinScreenDimension(Context context) {
        int screenWidth = DisplayUtil.getScreenWidth(context);
        int screenHeight = DisplayUtil.getScreenHeight(context);
        return screenWidth < screenHeight ? screenWidth: screenHeight;
    }

    public static int getVideoHeight(Context context) {
        // With a 1080x1920 screen, 1080 * 9 / 16 = 607 after integer division; a null context
        // gives 0.
        return getMinScreenDimension(context) * 9 / 16;
    }

    public static String decodeFilePath(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }
        if (filePath.startsWith("file://") && filePath.length() > 7) {
            return Uri.decode(filePath.substring(7));
        }

        return Uri.decode(filePath);
    }

    public static String getFileName(String filePath) {
        String decodedPath = decodeFilePath(filePath);
        if (decodedPath != null) {
            File file = new File(decodedPath);
            return file.getName();
        } else {
            return null;
        }
    }

    /**
     * Reads only the first row. An empty cursor or a null path makes the lookup throw, and that
     * exception is caught, printed and turned into null. The cursor is closed in every case.
     */
    public static Uri getFileUriFromContent(Context context, Uri contentUri) {
        if (context == null || contentUri == null) {
            return null;
        }
        Cursor cursor = null;
        Uri fileUri = null;
        try {
            cursor = context.getContentResolver().query(contentUri, dataColumnProjection, null, null, null);
            if (cursor == null) {
                return null;
            }
            cursor.moveToFirst();
            String filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
            File file = new File(filePath);
            fileUri = Uri.fromFile(file);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return fileUri;
    }
}
