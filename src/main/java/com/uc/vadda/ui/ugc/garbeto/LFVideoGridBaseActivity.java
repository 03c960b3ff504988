/*
 * Base screen for a media-picking grid that copies options from a serialized PublishConfig, passed
 * as the "function_config" intent extra, into protected fields for subclasses. It also routes
 * runtime-permission results to hooks that subclasses override. Subclasses should read the fields
 * only after super.onCreate, since the defaults below hold until then and stay whenever the extra
 * is absent. Request code 1 covers storage and 2 covers camera; a denial shows a long toast
 * instead of calling the hook.
 */
package com.uc.vadda.ui.ugc.garbeto;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.uc.vadda.R;

public class LFVideoGridBaseActivity extends FragmentActivity {

    protected PublishConfig functionConfig = new PublishConfig();

    protected boolean showCamera = false;
    protected int mediaType = 0;
    protected int sortMode = 0;
    protected int maxSelect = 3;
    protected int gridColumns = 1;
    protected boolean showVideo = false;
    protected boolean allowMulti = true;
    protected int checkIconRes = 0;
    protected boolean useCheckboxNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the extra is missing, this replaces the default instance with null and every field
        // keeps its initial value.
        functionConfig = (PublishConfig) getIntent().getSerializableExtra("function_config");
        if (functionConfig != null) {
            // mediaType and sortMode take the config's minimum and maximum select counts
            // respectively, and useCheckboxNum takes its compress flag.
            mediaType = functionConfig.getMinSelectNum();
            showCamera = functionConfig.isShowCamera();           // 显示相机
            showVideo = functionConfig.isShowPreview();
            gridColumns = functionConfig.getColumnNum()           // 列表显示的列数
                    ;
            sortMode = functionConfig.getMaxSelectNum();
            allowMulti = !functionConfig.isSingleSelect();
            maxSelect = functionConfig.getMaxSelectNum();
            checkIconRes = functionConfig.getCheckboxRes();
            useCheckboxNum = functionConfig.isEnableCompress();
            // A numbered checkbox drawable replaces whatever checkbox resource the config
            // supplied.
            if (useCheckboxNum) {
                checkIconRes = R.drawable.lf_ugc_publish_checkbox_num_selector;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array, as for a cancelled request, counts as a denial; request
                // codes other than 1 and 2 are ignored.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onStoragePermissionGranted();
                } else {
                    showToast(getString(R.string.lf_ugc_album_sd_no_permission));
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onCameraPermissionGranted();
                } else {
                    showToast(getString(R.string.lf_ugc_album_no_camera));
                }
                break;
        }
    }

    /**
     * Empty here; subclasses override it to act once access is granted.
     */
    protected void onStoragePermissionGranted() {
    }

    protected void onCameraPermissionGranted() {
    }

    protected void showToast(String msg) {
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        toast.show();
    }
}
