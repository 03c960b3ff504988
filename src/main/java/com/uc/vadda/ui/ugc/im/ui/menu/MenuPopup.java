/*
 * Bottom popup menu for a chat item. Subclasses supply the row labels and a packed int of action
 * codes, and each row click is decoded into an action sent to all listeners. show stores the
 * position and item, builds the popup once and then reuses it; onItemClick reads the stored
 * itemType, position and item from the last show.
 */
package com.uc.vadda.ui.ugc.im.ui.menu;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.uc.vadda.R;
import com.uc.vadda.util.DensityUtil;
import com.uc.vadda.util.log.Logger;

import java.util.ArrayList;
import java.util.List;

public abstract class MenuPopup<T> implements AdapterView.OnItemClickListener {
    protected Context context;
    private PopupWindow popupWindow;
    private ListView listView;
    private MenuAdapter adapter;
    private List<MenuActionListener<T>> listeners;
    private View contentView;
    /**
     * Packed action codes from getItemType, one 4-bit code per row, read back in onItemClick.
     */
    private int itemType;
    /**
     * Position and item from the latest show, passed to every listener callback.
     */
    private int position;
    private T item;

    public MenuPopup(Context context) {
        this.context = context;
        listeners = new ArrayList<>();
    }

    public void addListener(MenuActionListener<T> listener) {
        listeners.add(listener);
    }

    // Each menu row holds a 4-bit action code inside itemType
    private int extractAction(int itemType, int pos) {
        // Row pos reads bits pos*4 to pos*4+3. With itemType 0x31, row 0 gives 1 (delete) and row 1
        // gives 3 (copy). An int holds at most 8 rows.
        return itemType >> pos * 4 & 0xf;
    }

    /**
     * An itemType of 0 or below, or an empty label array, means no menu is shown.
     */
    private boolean isMenuValid(View anchor, int itemType, String[] items) {
        return anchor != null && itemType > 0 && items != null && items.length > 0;
    }

    private void updateItems(String[] items) {
        if (adapter == null) {
            adapter = new MenuAdapter(items);
            listView.setAdapter(adapter);
        } else {
            adapter.setItems(items);
        }
    }

    public void show(View anchor, int pos, T item) {
        // A null item returns before any state changes; otherwise position and item are stored
        // even if the menu then proves invalid.
        if (item == null) {
            return;
        }
        this.position = pos;
        this.item = item;
        itemType = getItemType(item);

        String[] items = buildItems(item);
        if (isMenuValid(anchor, itemType, items)) {
            // popupwindow
            initPopup();

            // listener
            listView.setOnItemClickListener(this);

            // data binding
            updateItems(items);

            showAt(anchor);
        }
    }

    private void initPopup() {
        // The view, list and window are created only once; the content view, focus and background
        // are applied again on every show.
        if (popupWindow == null) {
            contentView = LayoutInflater.from(context).inflate(R.layout.ugc_comment_popu, null);
            listView = (ListView) contentView.findViewById(R.id.listview);
            popupWindow = new PopupWindow(DensityUtil.getScreenWidth(context), ViewGroup.LayoutParams.MATCH_PARENT);
            // A tap on the content view outside the list rows dismisses the popup.
            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popupWindow.dismiss();
                }
            });
        }
        popupWindow.setContentView(contentView);
        // Being focusable lets the window take touches and the back key, which dismisses it.
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0x4c000000));
    }

    protected void performAction(int action) {
        // Codes: 0 dismiss, 1 delete, 2 reply, 3 copy, 4 resend. Any other code is only logged,
        // and rows with no packed code read as 0.
        switch (action) {
        case 0:
            for (MenuActionListener listener : listeners) {
                listener.onCancel();
            }
            break;
        case 1:
            for (MenuActionListener listener : listeners) {
                listener.onDelete(position, item);
            }
            break;
        case 2:
            for (MenuActionListener listener : listeners) {
                listener.onReply(position, item);
            }
            break;
        case 3:
            for (MenuActionListener listener : listeners) {
                listener.onCopy(position, item);
            }
            break;
        case 4:
            for (MenuActionListener listener : listeners) {
                listener.onResend(position, item);
            }
            break;
        default:
            Logger.logObject("ItemActionHelper", "action is invalid " + action);
            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
        // The popup is dismissed before the action runs, and the action is decoded only when at
        // least one listener is registered.
        popupWindow.dismiss();
        if (!listeners.isEmpty()) {
            performAction(extractAction(itemType, pos));
        }
    }


    public abstract int getItemType(T item);

    public abstract String[] buildItems(T item);

    private void showAt(View anchor) {
        // The window is attached to the anchor's window at the bottom with no offset; the anchor
        // supplies only the window token, not a position.
        popupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }
}
