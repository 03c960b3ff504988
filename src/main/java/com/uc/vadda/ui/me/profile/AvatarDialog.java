/*
 * Shows a bottom-anchored, full-width list dialog with three avatar options and passes the chosen
 * one to AvatarUtils. show builds the option strings, inflates a list layout into a transparent
 * dialog with no title, binds the strings through AvatarOptionAdapter and installs a click handler
 * keyed on row position. Picking the first row opens the gallery and the second opens the camera;
 * either one then logs an analytics event with the source and the current user id. While the
 * dialog is showing, the third row closes it without launching anything.
 */
package com.uc.vadda.ui.me.profile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.uc.vadda.R;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.manager.login.LoginManager;

public class AvatarDialog {

    public static void show(final Activity activity) {
        // A null activity makes the call a no-op, so nothing is inflated or shown.
        if (activity != null) {
            final Dialog dialog;
            // Row order matters: the click handler treats position 0 as gallery, position 2 as
            // cancel and any other position as camera.
            String[] items = new String[]{
                    activity.getString(R.string.ugc_me_profile_avatar_dialog_item_choose_photo),
                    activity.getString(R.string.ugc_me_profile_avatar_dialog_item_take_photo),
                    activity.getString(R.string.g_cancel)
            };

            View contentView = LayoutInflater.from(activity).inflate(R.layout.dialog_list_layout, null);
            dialog = new Dialog(activity, R.style.DialogTransparentTheme);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setContentView(contentView);

            DisplayMetrics dm = new DisplayMetrics();
            // Reads the screen width in pixels from the default display. Writing it into the
            // window's layout attributes stretches the dialog across the full width, for example
            // 1080 on a screen 1080 pixels wide.
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            final Window window = dialog.getWindow();
            window.getAttributes().width = dm.widthPixels;

            ListView listView = (ListView) dialog.findViewById(R.id.dlv);
            listView.setAdapter(new AvatarOptionAdapter(activity, items));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The dialog is dismissed before any other activity is started. The cancel row
                    // returns here and launches nothing.
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                        if (i == 2) {
                            return;
                        }
                    }

                    String from;
                    if (i == 0) {
                        AvatarUtils.pickFromGallery(activity);
                        from = "gallery";
                    } else {
                        AvatarUtils.captureFromCamera(activity);
                        from = "camera";
                    }

                    // Logged after the launch call, with from set to gallery or camera.
                    Analytics.getInstance().logEvent("ugc_choose_avator_from", "from", from, "uid", LoginManager.getUid());
                }
            });
            // Together with the full width set above, this slides the dialog up from the bottom
            // edge.
            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(R.style.DialogBottomAnim);
            dialog.show();
        }
    }

    /**
     * Binds the fixed option strings to rows of a centered-item layout. Recycled row views are
     * reused through a holder kept in the view's tag.
     */
    public static class AvatarOptionAdapter extends BaseAdapter {

        private String[] items;
        private LayoutInflater inflater;
        private Context context;

        public AvatarOptionAdapter(Context context, String[] items) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Object getItem(int i) {
            return items[i];
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as the id because the option array never changes.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            OptionViewHolder holder;
            // Only a new view is inflated and searched. A recycled view already carries its holder
            // in its tag, so findViewById is skipped.
            if (view == null) {
                holder = new OptionViewHolder();
                view = inflater.inflate(R.layout.dialog_list_center_item, null);
                holder.nameText = (TextView) view.findViewById(R.id.dialog_item_name);
                view.setTag(holder);
            } else {
                holder = (OptionViewHolder) view.getTag();
            }

            holder.nameText.setText(items[i]);

            return view;
        }

        private class OptionViewHolder {
            public TextView nameText;
        }
    }
}
