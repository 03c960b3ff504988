/*
 * Splash overlay that inflates the welcome layout into itself. It offers setters for the poster
 * bitmap and for the skip label's text and visibility. Taps on the skip label and on the image go
 * to SplashPresenter's onSkipClicked and onImageClicked, so setPresenter must be called before the
 * view is clickable, as showSplashImage does.
 */
package com.uc.vadda.welcome.splash;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.uc.vadda.R;

public class SplashView extends LinearLayout {
    private TextView skipView;
    private ImageView imageView;
    private SplashPresenter presenter;

    public SplashView(Context context) {
        super(context);
        initViews();
    }

    void setPresenter(SplashPresenter presenter) {
        this.presenter = presenter;
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.activity_welcome, this);
        skipView = (TextView) findViewById(R.id.skip);
        imageView = (ImageView) findViewById(R.id.image);
        skipView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.onSkipClicked();
            }
        });
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.onImageClicked();
            }
        });
    }

    void setSkipCountdown(int countdown) {
        // The string resource is a format pattern that receives the remaining whole seconds as its
        // single argument.
        skipView.setText(String.format(getResources().getString(R.string.splash_skip_text), countdown));
    }

    void setSkipVisible(boolean visible) {
        // GONE also takes the label out of the layout, unlike INVISIBLE.
        skipView.setVisibility(visible ? VISIBLE : GONE);
    }

    void setSplashBitmap(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }
}
