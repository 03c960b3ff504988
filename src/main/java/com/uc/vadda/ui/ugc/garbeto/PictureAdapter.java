/*
 * Drives a RecyclerView grid of local images and videos, optionally with a camera tile at position
 * 0, and keeps the user's image selection. onBindViewHolder draws each tile according to mode and
 * media type, and routes clicks either to the SelectionListener or to toggleSelection. Selected
 * items live in selectedItems, are mirrored into SelectedMediaManager and are matched to grid
 * items by source path. Each selected item carries a 1-based order number shown on its check view.
 * Videos can be opened but never selected, and outside mode 2 their tiles dim while any image is
 * selected.
 */
package com.uc.vadda.ui.ugc.garbeto;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.uc.vadda.R;
import com.uc.vadda.mediaplayer.network.DisplayUtil;
import com.uc.vadda.util.ImageLoaderManager;

import java.util.ArrayList;
import java.util.List;

public class PictureAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    /**
     * setItems replaces this reference with the caller's list rather than copying it.
     */
    private List<LocalMedia> items = new ArrayList<LocalMedia>();
    /**
     * Current selection in pick order; that order defines the numbers shown when
     * showSelectionOrder is set.
     */
    private List<LocalMedia> selectedItems = new ArrayList<LocalMedia>();
    private SelectionListener listener;
    private boolean singleSelect;
    private Context context;
    /**
     * Checked before each addition; reaching it shows a dialog instead of selecting.
     */
    private int maxSelectCount;
    private boolean showCamera = true;
    private boolean selectable;
    private boolean previewable = false;
    private int limit;
    private DisplayImageOptions imageOptions;
    private boolean showSelectionOrder;
    /**
     * The camera view type is used only for position 0 when showCamera is set; every other
     * position is a normal tile.
     */
    private int ITEM_TYPE_CAMERA = 1;
    private int ITEM_TYPE_NORMAL = 2;
    /**
     * Value 2 hides the check mark on every tile and shows only video durations with a short-video
     * marker; any other value shows check marks on images.
     */
    private int mode = 1;

    public static interface SelectionListener {

        public void onItemClick(LocalMedia localMedia, int position);
        public void onCameraClick();
        public void onSelectionChanged(List<LocalMedia> localMedias);
    }

    public PictureAdapter(Context context, boolean showCamera, int maxSelectCount, int mode
    	, boolean selectable, boolean previewable, int limit, boolean showSelectionOrder) {
        this.context = context;
        this.mode = mode;
        this.showCamera = showCamera;
        this.maxSelectCount = maxSelectCount;
        this.selectable = selectable;
        this.previewable = previewable;
        this.limit = limit;
        this.showSelectionOrder = showSelectionOrder;
        // Tiles are cached in memory and on disk and decoded as RGB_565 (two bytes per pixel, no
        // alpha). The same placeholder shows while loading, for an empty URI and on failure.
        imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                .showImageOnLoading(R.drawable.album_module_bg) 
                .showImageForEmptyUri(R.drawable.album_module_bg) 
                .showImageOnFail(R.drawable.album_module_bg) 
                .bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    public static final class PictureViewHolder extends RecyclerView.ViewHolder {

        View itemView;
        ImageView image;
        TextView checkView;
        TextView durationView;
        View forbiddenView;

        public PictureViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            image = (ImageView) itemView.findViewById(R.id.picture);
            checkView = (TextView) itemView.findViewById(R.id.check);
            durationView = (TextView) itemView.findViewById(R.id.tv_duration);
            forbiddenView = itemView.findViewById(R.id.select_forbidden);
        }
    }

    public class CameraViewHolder extends RecyclerView.ViewHolder {
        View cameraView;
        public CameraViewHolder(View v) {
            super(v);
            cameraView = v;
        }
    }

    public void setItems(List<LocalMedia> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public List<LocalMedia> getItems() {
        return items;
    }

    @Override
    public int getItemViewType(int position) {
        // With the camera tile, item i of items sits at adapter position i+1.
        return (showCamera && (0 == position)) ? ITEM_TYPE_CAMERA : ITEM_TYPE_NORMAL;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    	RecyclerView.ViewHolder holder;
		if (viewType == ITEM_TYPE_CAMERA) {
			View contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.lf_ugc_publish_picture_item_camera, parent, false);
			holder = new CameraViewHolder(contentView);
		} else {
			View contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.lf_ugc_publish_picture_image_grid_item, parent, false);
			holder = new PictureViewHolder(contentView);
		}
    	return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (getItemViewType(position) == ITEM_TYPE_CAMERA) {
            ((CameraViewHolder) holder).cameraView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onCameraClick();
                    }
                }
            });

        } else {
        	final PictureViewHolder pictureViewHolder = (PictureViewHolder) holder;
        	// Shifts by one for the camera tile: with showCamera, position 3 reads items.get(2).
        	final LocalMedia localMedia = items.get(showCamera ? position - 1 : position);
                   // Remembers the tile's adapter position so refreshSelectionOrder can redraw
                   // this tile when its order number changes.
                   localMedia.selectedIndex = pictureViewHolder.getAdapterPosition();
        	final String path = localMedia.getSourcePath();
        	final int type = localMedia.getType();
        	final long duration = localMedia.getDuration();
           
            if (showSelectionOrder) {
                updateSelectionCount(pictureViewHolder, localMedia);
            }
            // Selection is looked up by path on every bind, because recycled holders still carry
            // the previous tile's check state.
            updateSelectionView(pictureViewHolder, isSelected(localMedia), false);

            if (this.mode == 2) {
            	if (type == 1) {
            		pictureViewHolder.checkView.setVisibility(View.GONE);
            		pictureViewHolder.forbiddenView.setVisibility(View.GONE);
	                pictureViewHolder.durationView.setVisibility(View.GONE);
	            } else if (type == 2) {
	            	pictureViewHolder.checkView.setVisibility(View.GONE);
	                pictureViewHolder.durationView.setVisibility(View.VISIBLE);
	                pictureViewHolder.durationView.setText(formatDuration(duration));
	                RelativeLayout.LayoutParams durationParams = (RelativeLayout.LayoutParams) pictureViewHolder.durationView.getLayoutParams();
	                durationParams.width = DisplayUtil.dipToPx(context, 40.0F);
	                pictureViewHolder.durationView.setLayoutParams(durationParams);
	                // In mode 2 a video is marked too short only when its duration is known and
	                // under 3000 ms. A duration of 0 means unknown and shows a label in a wider 56
	                // dp box instead of 00:00.
	                if (duration < 3000L && duration > 0) {
	                	pictureViewHolder.forbiddenView.setVisibility(View.VISIBLE);
	                } else {
	                	pictureViewHolder.forbiddenView.setVisibility(View.GONE);
	                }
	                if (duration == 0) {
	                	pictureViewHolder.durationView.setText(R.string.ugc_album_unknown);
	                	durationParams.width = DisplayUtil.dipToPx(context, 56.0F);
	                	pictureViewHolder.durationView.setLayoutParams(durationParams);
	                }
	            }
            } else {
            	pictureViewHolder.checkView.setVisibility(View.VISIBLE);
            	pictureViewHolder.durationView.setVisibility(View.VISIBLE);
            	if (type == 2) {
            		pictureViewHolder.checkView.setVisibility(View.GONE);
	                pictureViewHolder.durationView.setText(formatDuration(duration));
	                // Outside mode 2, a zero duration also counts as too short.
	                if (duration < 3000L) {
	                	pictureViewHolder.forbiddenView.setVisibility(View.VISIBLE);
	                } else {
	                	pictureViewHolder.forbiddenView.setVisibility(View.GONE);
	                }
	                // Video tiles are dimmed whenever single-select is on or any image is
	                // selected. toggleSelection redraws the whole grid when the selection size
	                // reaches 0 or 1 so this tint stays current.
	                if (singleSelect) {
	                	pictureViewHolder.image.setColorFilter(ContextCompat.getColor(context
	                			, R.color.image_overlay2), PorterDuff.Mode.SRC_ATOP);
	                } else {
	                	if (selectedItems.size() > 0) {
	                		pictureViewHolder.image.setColorFilter(ContextCompat.getColor(context
		                			, R.color.image_overlay2), PorterDuff.Mode.SRC_ATOP);
	                	} else {
	                		pictureViewHolder.image.setColorFilter(ContextCompat.getColor(context
		                			, R.color.transparent), PorterDuff.Mode.SRC_ATOP);
	                	}
	                }
	            } else {
	            	pictureViewHolder.checkView.setVisibility(View.VISIBLE);
	            	pictureViewHolder.durationView.setText("");
	            	pictureViewHolder.forbiddenView.setVisibility(View.GONE);
	            }
            }
            ImageLoaderManager.getInstance().displayImage("file://" + path, pictureViewHolder.image, imageOptions);
            
            // The check mark reacts to taps only when selectable or previewable is set; otherwise
            // only the whole-tile tap applies.
            if (selectable || previewable) {
            	pictureViewHolder.checkView.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View view) {
	                    toggleSelection(pictureViewHolder, localMedia, position);
	                }
	            });
            }
            
            pictureViewHolder.itemView.setOnClickListener(new View.OnClickListener() {

	            @Override
	            public void onClick(View v) {
	                // Tapping a video opens it only while nothing is selected and single-select is
	                // off. Tapping an image always goes to the listener when one is set. Every
	                // other tap falls to toggleSelection, which ignores videos, so with no
	                // listener an image tap toggles it.
	                if (type == 2 && listener != null && selectedItems.size() <= 0
	                		&& !singleSelect) {
	                    // Reports the index into items, not the adapter position.
	                    int index = PictureAdapter.this.showCamera ? position - 1 : position;
	                    listener.onItemClick(localMedia, index);
	                } else if (type == 1 && listener != null) {
	                    int index = PictureAdapter.this.showCamera ? position - 1 : position;
	                    listener.onItemClick(localMedia, index);
	                } else {
	                	toggleSelection(pictureViewHolder, localMedia, position);
	                }
	            }
	        });
        }
    }

    @Override
    public int getItemCount() {
        final int baseItemCount = items.size();
        return showCamera ? baseItemCount + 1 : baseItemCount;
    }
    
    public boolean isSelected(LocalMedia image) {
        for (LocalMedia media : selectedItems) {
            // Matches by path rather than identity, so a different LocalMedia object for the same
            // file still counts as selected.
            if (media.getSourcePath().equals(image.getSourcePath())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Copies the order number from the selected entry with the same path onto the bound item and
     * shows it; an unselected item gets an empty label.
     */
    private void updateSelectionCount(PictureViewHolder holder, LocalMedia image) {
        holder.checkView.setText("");
        for (LocalMedia media : selectedItems) {
            if (media.getSourcePath().equals(image.getSourcePath())) {
                image.setNum(media.getNum());
                holder.checkView.setText(String.valueOf(image.getNum()));
            }
        }
    }
    
    private void toggleSelection(PictureViewHolder holder, LocalMedia image, int position) {
        if (image.getType() == 2) { //video can not select
            return;
        }
        // The check view's selected flag, set by updateSelectionView, is taken as the tile's
        // current state.
        boolean isChecked = holder.checkView.isSelected(); //checked: toggle to unselected, else: toggle to selected
        // Adding beyond maxSelectCount shows a one-button dialog and leaves the selection
        // unchanged; removals are always allowed.
        if ((selectedItems.size() >= maxSelectCount) && !isChecked) {
        	DialogUtils.showDialog(context, context.getString(R.string.lf_message_max_num, maxSelectCount)
		              , context.getString(R.string.lf_message_confirm),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        } else {
        	boolean selected = false;
            if (isChecked) {
                // Removal matches by path, and the loop breaks right after removing so iteration
                // never continues over the modified list.
                for (LocalMedia media : selectedItems) {
                    if (media.getSourcePath().equals(image.getSourcePath())) {
                        selectedItems.remove(media);
                        SelectedMediaManager.getInstance().removeSelected(media);
                        refreshSelectionOrder();
                        selected = false;
                        break;
                    }
                }
            } else {
                selectedItems.add(image);
                SelectedMediaManager.getInstance().addSelected(image);
                // A new item's number is its 1-based position in the selection; for example, the
                // third pick gets 3.
                image.setNum(selectedItems.size());
                selected = true;
            }
            if (listener != null) {
                listener.onSelectionChanged(selectedItems);
            }
            updateSelectionView(holder, selected, true);
            notifyItemChanged(position);
            // Sizes 0 and 1 mean the selection has just emptied or just started, which flips the
            // video dimming on every tile, so the whole grid is redrawn.
            if (selectedItems.size() == 1 || selectedItems.size() == 0) {
                notifyDataSetChanged();
            }
        }
    }
    
    /**
     * Renumbers items 1..n in selectedItems order and redraws each one through its remembered
     * position. For example, with A=1, B=2, C=3, removing B makes C 2.
     */
    private void refreshSelectionOrder() {
        if (showSelectionOrder) {
            for (int i = 0, j = selectedItems.size(); i < j; i++) {
                LocalMedia medium = selectedItems.get(i);
                medium.setNum(i + 1);
                notifyItemChanged(medium.selectedIndex);
            }
        }
    }

    private void updateSelectionView(PictureViewHolder holder, boolean isSelected
    		, boolean playAnimation) {
        // The selected state drives the check view's appearance and is read back by
        // toggleSelection.
        holder.checkView.setSelected(isSelected);
        if (isSelected) {
            // The pop-in animation plays only on user toggles, not on ordinary binds.
            if (playAnimation) {
                Animation anim = AnimationUtils.loadAnimation(context, R.anim.lf_ugc_publish_modal_in);
                holder.checkView.startAnimation(anim);
            }
            holder.image.setColorFilter(ContextCompat.getColor(context, R.color.image_overlay2)
            		, PorterDuff.Mode.SRC_ATOP);
        } else {
            holder.image.setColorFilter(ContextCompat.getColor(context, R.color.transparent)
            		, PorterDuff.Mode.SRC_ATOP);
        }
    }


    public void setSelectionListener(SelectionListener listener) {
        this.listener = listener;
    }
    
    /**
     * Formats milliseconds as mm:ss with zero padding and drops any sub-second remainder. For
     * example, 125000 ms is 2 min 5 s, giving "02:05". Minutes are not capped, so 6000000 ms gives
     * "100:00".
     */
    private static String formatDuration(final long duration) {
        long minutes = duration / (60 * 1000);
        long seconds = duration % (60 * 1000) / 1000;
        String strMin = "";
        String strSecond = "";
        if (minutes < 10) {
            strMin += "0";
        }
        strMin += minutes + ":";
        if (seconds < 10) {
            strSecond += "0";
        }
        strSecond += String.valueOf(seconds);

        return strMin + strSecond;
    }
}
