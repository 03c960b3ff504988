/*
 * Shows a list of InteractionData entries as a full-width dialog at the bottom of the screen and
 * reports which entry was tapped. showMoreMenu builds the dialog around a ListView, fills the
 * ListView through MenuAdapter, and on a tap dismisses the dialog and then calls the listener with
 * the tapped entry. MenuAdapter reads the same list that the click handler indexes, so the two
 * sets of positions match.
 */
package com.uc.vadda.ui.ugc.videodetail.interaction;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.uc.vadda.R;
import com.uc.vadda.util.DeviceUtils;

import java.util.List;

/**
 * 更多菜单项
 */
public class MoreMenuDialog {
    /**
     * 显示更多菜单。
     * @param items 菜单项数据
     * @param listener 菜单项点击事件回调。
     */
    public static void showMoreMenu(Activity activity, List<InteractionData> items, final InteractionEventListener listener) {
        // A null activity skips everything, so no dialog appears and the listener is never called.
        if (activity != null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            View contentView = inflater.inflate(R.layout.dialog_list_layout, null);
            final Dialog dialog = new Dialog(activity, R.style.DialogTransparentTheme);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setContentView(contentView);

            DisplayMetrics dm = new DisplayMetrics();
            // The display width in pixels is copied into the window attributes so the dialog spans
            // the whole screen width.
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

            Window dialogWindow = dialog.getWindow();
            WindowManager.LayoutParams attributes = dialogWindow.getAttributes();
            attributes.width = dm.widthPixels;
            ListView dialogListView = (ListView) dialog.findViewById(R.id.dlv);

            MenuAdapter adapter = new MenuAdapter(activity, items);
            dialogListView.setAdapter(adapter);
            dialogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                    // The dialog is dismissed before the callback runs, so anything the listener
                    // opens appears after this dialog has started closing.
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (listener != null) {
                        // position indexes items directly, which works because the adapter shows
                        // the items in list order.
                        listener.onMoreMenuItemClick(items.get(position));
                    }
                }

            });

            dialogWindow.setGravity(Gravity.BOTTOM);
            dialogWindow.setWindowAnimations(R.style.DialogBottomAnim);
            dialog.show();
        }
    }

    public static class MenuAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private Context context;
        private List<InteractionData> items;

        public MenuAdapter(Context context, List<InteractionData> items) {
            inflater = LayoutInflater.from(context);
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            // A null list produces an empty menu instead of an exception.
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A row is inflated only when no recycled view is passed in, and each new row gets a
            // fixed 48dp height converted to pixels.
            if (view == null) {
                view = inflater.inflate(R.layout.videodetail_more_menuitem, null);
                AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                        DeviceUtils.dipToPx(48.0f, context));
                view.setLayoutParams(layoutParams);
            }

            ImageView icon = (ImageView) view.findViewById(R.id.videodetail_more_menuitem_icon);
            TextView text = (TextView) view.findViewById(R.id.videodetail_more_menuitem_text);
            InteractionData data = items.get(position);
            // An iconRes of 0 means the row has no icon, so the icon view is hidden; otherwise it
            // is made visible again, because a recycled row may have hidden it.
            if (data.iconRes != 0) {
                icon.setBackgroundDrawable(context.getResources().getDrawable(data.iconRes));
                icon.setVisibility(View.VISIBLE);
            } else {
                icon.setVisibility(View.GONE);
            }
            // textRes must be a valid string resource, since it is resolved on every bind.
            text.setText(context.getResources().getString(data.textRes));
            return view;
        }

    }
}
