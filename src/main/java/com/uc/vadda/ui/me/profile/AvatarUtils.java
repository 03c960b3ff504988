/*
 * Static helpers that launch the gallery, camera and crop screens for an avatar image and read the
 * result back from a single file. Camera capture and crop both write to avatar.jpg in the
 * configured home directory, so the crop output replaces whatever the camera wrote there.
 * loadAvatarBitmap decodes that same file. Each launch uses its own request code (1 gallery, 2
 * camera, 3 crop) so the calling activity's result handler can tell them apart.
 */
package com.uc.vadda.ui.me.profile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.uc.vadda.R;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.ui.me.profile.crop.CropActivity;

import java.io.File;

public class AvatarUtils {

    /**
     * Reads the home path from AppConfig and creates the directory tree if it is absent, so the
     * avatar file has a parent folder to be written into.
     */
    private static String getHomeDirectory() {
        String pathHome = AppConfig.readValue("gPathHome");
        File file = new File(pathHome);
        if (!file.exists()) {
            file.mkdirs();
        }
        return pathHome;
    }

    public static File getAvatarFile() {
        String homePath = getHomeDirectory();
        return new File(homePath, "avatar.jpg");
    }

    private static Intent pickImageIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Replaces the data Uri given to the constructor with the same Uri plus an image MIME
        // type, limiting the picker to images.
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                "image/*");
        return intent;
    }

    public static void pickFromGallery(Activity activity) {
        if (activity != null) {
            try {
                Intent intent = AvatarUtils.pickImageIntent();
                // If the picker cannot start, for example because no app handles the intent, the
                // exception is caught and a long toast is shown instead.
                activity.startActivityForResult(intent, 1);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(activity, activity.getString(R.string.ugc_me_profile_call_gallery_failure), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns null for a null destination. Otherwise it asks the camera app to write the full-size
     * photo to the given file Uri.
     */
    private static Intent captureImageIntent(File destination) {
        Intent intent = null;
        if (destination != null) {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(destination));
        }

        return intent;
    }

    public static void captureFromCamera(Activity activity) {

        if (activity != null) {
            try {
                activity.startActivityForResult(AvatarUtils.captureImageIntent(AvatarUtils.getAvatarFile()), 2);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(activity, activity.getString(R.string.ugc_me_profile_call_camera_failure), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Does nothing unless both the activity and the source Uri are non-null. key is passed through
     * to CropActivity as key_from.
     */
    public static void cropImage(Activity activity, Uri imageFileUri, String key) {
        if (activity != null && imageFileUri != null) {
            Intent intent = new Intent(activity, CropActivity.class);
            intent.setDataAndType(imageFileUri, "image/*");
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(AvatarUtils.getAvatarFile()));
            intent.putExtra("key_from", key);
            activity.startActivityForResult(intent, 3);
        }
    }

    public static Bitmap loadAvatarBitmap() {
        Bitmap bitmap = null;
        try {
            // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded,
            // so callers must handle a null bitmap.
            bitmap = BitmapFactory.decodeFile(AvatarUtils.getAvatarFile().getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }


}
