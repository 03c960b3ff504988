/*
 * A bottom popup that offers change-music and delete-music actions plus a cancel row, each
 * reporting to a MusicActionListener. The title is passed as null so the base class hides it. The
 * tail text is the video_detail_cancel string.
 */
package com.uc.vadda.widgets.dialog;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;

import com.uc.vadda.R;

public class MusicPopupDialog extends BottomPopupDialog{

    private MusicActionListener listener;

    public MusicPopupDialog(Context context, int contentViewRes, MusicActionListener listener) {
        super(context, null, contentViewRes, context.getString(R.string.video_detail_cancel));
        this.listener = listener;
    }

    @Override
    protected void addContentLayout(int contentViewRes) {
        // Inflated against contentList so it gets that parent's layout params, but not attached
        // until the addView at the end.
        View root = LayoutInflater.from(getContext()).inflate(contentViewRes, contentList, false);

        root.findViewById(R.id.change_music_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // listener is read at click time, so it holds the constructor's value even though
                // this method runs inside the super constructor, before the field is assigned. A
                // null listener still dismisses the dialog.
                if(listener != null){
                    listener.onChangeMusic();
                }
                MusicPopupDialog.this.dismiss();
            }
        });
        root.findViewById(R.id.delete_music_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.onDeleteMusic();
                }
                MusicPopupDialog.this.dismiss();
            }
        });

        // tailView is already found by the base constructor before this hook runs, so it can be
        // styled here.
        tailView.setTextColor(Color.parseColor("#FF2C2C2C"));
        tailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MusicPopupDialog.this.dismiss();
            }
        });

        contentList.addView(root);
    }

    @Override
    protected void initContent() {

    }

    public interface MusicActionListener{
        void onDeleteMusic();

        void onChangeMusic();
    }

}
