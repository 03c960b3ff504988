/*
 * Displays one image from the "image_url" extra under a header titled with the "image_title"
 * extra; the header's back action finishes the activity.
 */
package com.uc.vadda.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.uc.vadda.R;
import com.uc.vadda.common.BaseActivity;
import com.uc.vadda.util.ImageLoaderManager;
import com.uc.vadda.widgets.header.HeaderView;

public class PictureActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture);

        Intent intent = getIntent();
        String imageUrl = intent.getStringExtra("image_url");
        String imageTitle = intent.getStringExtra("image_title");

        HeaderView headerView = (HeaderView) findViewById(R.id.title_bar);
        headerView.setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        headerView.setTitle(imageTitle);

        ImageView img = (ImageView) findViewById(R.id.picture);

        // ImageLoaderManager shows the default header drawable as a placeholder while the image
        // loads.
        ImageLoaderManager.getInstance().displayImage(imageUrl, img, ImageLoaderManager.buildPlaceholderOptions(R.drawable.image_default_header));

    }
}
