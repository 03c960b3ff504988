/*
 * Shows a full-width, cancelable dialog anchored at the bottom of the screen that lists ActionItem
 * labels over the given activity. Tapping a row closes the dialog and then passes the matching
 * item to the listener. The static show method inflates the list layout, sizes the window to the
 * display width and installs MenuAdapter, which draws each item's textResId as a fixed 48dp row.
 * The click handler and the adapter both index the same items list by position, so that list must
 * not change while the dialog is open.
 */
package com.uc.vadda.ui.ugc.userinfo.userdetail;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.uc.vadda.R;
import com.uc.vadda.util.DeviceUtils;

import java.util.List;

public class MoreMenuDialog {
    public interface MenuItemListener {
        void onItemSelected(ActionItem actionItem);
    }

    public static void show(final Activity activity, final List<ActionItem> items, final MenuItemListener listener) {
        // A null activity shows nothing, and the listener is never called.
        if (activity == null) {
            return;
        }
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_list_layout, null);

        final Dialog dialog = new Dialog(activity, R.style.DialogTransparentTheme);
        // Android requires the window feature to be requested before content is set, so this call
        // has to come before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(dialogView);

        DisplayMetrics dm = new DisplayMetrics();
        // The display width in pixels is read so the dialog window can span the whole screen.
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        final Window window = dialog.getWindow();
        window.getAttributes().width = dm.widthPixels;

        ListView list = (ListView) dialog.findViewById(R.id.dlv);
        list.setAdapter(new MenuAdapter(activity, items));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog is dismissed before the listener runs, so the listener sees it
                // already closed. The check skips the dismiss call when the dialog is no longer
                // showing.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }

                if (listener != null) {
                    // The position maps straight into the list the adapter draws from, so row N is
                    // always items.get(N).
                    listener.onItemSelected(items.get(position));
                }
            }
        });

        // Gravity and the slide animation are set before show(), so the dialog enters from the
        // bottom.
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.DialogBottomAnim);
        dialog.show();
    }

    public static class MenuAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        private Context context;

        private List<ActionItem> items;

        public MenuAdapter(Context context, List<ActionItem> items) {
            inflater = LayoutInflater.from(context);
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            // A null list gives an empty menu instead of an error.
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
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                // Rows are inflated without a parent, so their layout params are set here: full
                // width and 48dp tall. Recycled rows keep these params.
                convertView = inflater.inflate(R.layout.userinfo_more_menuitem, null);
                convertView.setLayoutParams(
                        new AbsListView.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                DeviceUtils.dipToPx(48f, context)));
            }

            TextView text = (TextView)convertView.findViewById(R.id.userinfo_more_menuitem_text);
            ActionItem menuItem = items.get(position);
            // textResId has to be a valid string resource, or getString throws.
            text.setText(context.getResources().getString(menuItem.textResId));

            return convertView;
        }
    }
}
