/*
 * Checks the camera, microphone and external-storage write permissions for an activity and
 * requests every missing one in a single batch, sometimes after an OK/Cancel dialog that names
 * them. The activity must forward its permission result to onRequestPermissionsResult, which
 * matches the shared request code and shows a toast when any permission was refused.
 */
package com.garbeto.media.permission;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Permission checker, check all permissions needed
 */
public class PermissionChecker {
    /**
     * Sent with every request and compared in onRequestPermissionsResult, so results for other
     * requests are ignored.
     */
    private final static int REQUEST_CODE_PERMISSION = 124;

    private Activity activity;

    public PermissionChecker(Activity activity) {
        this.activity = activity;
    }

    /**
     * @return true if all permissions granted
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean checkPermission() {
        // granted turns false as soon as one permission is missing; permissions collects manifest
        // names to request, while deniedList collects the readable labels for the dialog.
        boolean granted = true;
        List<String> permissions = new ArrayList<>();

        List<String> deniedList = new ArrayList<>();

        if (!addIfNotGranted(permissions, Manifest.permission.CAMERA)) {
            deniedList.add("CAMERA");
            granted = false;
        }
        if (!addIfNotGranted(permissions, Manifest.permission.RECORD_AUDIO)) {
            deniedList.add("MICROPHONE");
            granted = false;
        }
        if (!addIfNotGranted(permissions, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            deniedList.add("Write external storage");
            granted = false;
        }
        // The labels are joined with commas, so missing CAMERA and MICROPHONE give "CAMERA,
        // MICROPHONE".
        if (deniedList.size() > 0) {
            String data = deniedList.get(0);
            for (int i = 1; i < deniedList.size(); i++) {
                data += ", " + deniedList.get(i);
            }
            // Only the first missing permission decides the branch: when false, the request runs
            // only after OK in the dialog, and Cancel requests nothing; when true, the request is
            // sent at once.
            if (!activity.shouldShowRequestPermissionRationale(permissions.get(0))) {
                showRationale("You need to grant access to " + data, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.requestPermissions(permissions.toArray(new String[permissions.size()]), REQUEST_CODE_PERMISSION);
                    }
                });
            } else {
                activity.requestPermissions(permissions.toArray(new String[permissions.size()]), REQUEST_CODE_PERMISSION);
            }
        }
        // Reflects the state at call time only; the outcome of any request arrives later through
        // onRequestPermissionsResult.
        return granted;
    }

    private void showRationale(String msg, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(activity).setMessage(msg).setPositiveButton("OK", listener).setNegativeButton("Cancel", null)
                .create().show();
    }

    /**
     * if permission was not granted, add it to permission list, so it can request later.
     *
     * @param permissions permission list that needs to request permission
     * @param permission  permission that ready to check
     * @return permission is granted or not
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean addIfNotGranted(List<String> permissions, String permission) {
        // checkSelfPermission exists from API 23, which is why the callers carry TargetApi M.
        if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(permission);
            return false;
        }
        return true;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE_PERMISSION) {
            if (!allGranted(grantResults)) {
                Toast.makeText(activity, "some permissions denied", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * An empty result array counts as denied, as Android returns one when the request is
     * interrupted.
     */
    private boolean allGranted(int[] grantResults) {
        if (grantResults.length < 1) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
