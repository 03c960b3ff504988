/*
 * Backs a RecyclerView of blocked users, creating a BlockedItemView per row and binding it with
 * one shared image-options object and the listener given at construction. The list is replaced
 * whole with setUsers or edited one user at a time, each edit followed by the matching notify call
 * so only affected rows rebind.
 */
package com.uc.vadda.ui.me.blocked;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.uc.vadda.entity.UGCUserDetail;
import com.uc.vadda.util.ImageLoaderManager;

import java.util.LinkedList;
import java.util.List;

public class BlockedUserAdapter extends RecyclerView.Adapter<ItemViewHolder> {
    private BlockedUserListener listener;
    private List<UGCUserDetail> users;
    private DisplayImageOptions imageOptions = ImageLoaderManager.buildPlaceholderOptions(0);

    public BlockedUserAdapter(BlockedUserListener listener) {
        this.listener = listener;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public int getItemCount() {
        return users == null ? 0 : users.size();
    }

    /**
     * Stores the caller's list itself, not a copy, so later edits here change that list too; it
     * must support add and remove.
     */
    public void setUsers(List<UGCUserDetail> users) {
        this.users = users;
        this.notifyDataSetChanged();
    }

    /**
     * Matches by mUserId, which must be non-null. With three users and no match the user is
     * appended at index 3; a match at index 1 is replaced in place and row 1 rebound.
     */
    public void addOrUpdateUser(UGCUserDetail user) {
        if (users != null) {
            int index = -1;
            for (int i = 0; i < users.size(); i++) {
                if (user.mUserId.equals(users.get(i).mUserId)) {
                    index = i;
                    break;
                }
            }
            if (index == -1) {
                users.add(user);
                this.notifyItemInserted(users.size()-1);
            } else {
                users.remove(index);
                users.add(index, user);
                this.notifyItemChanged(index);
            }
        } else {
            users = new LinkedList<>();
            users.add(user);
            notifyItemInserted(0);
        }
    }

    /**
     * Only clears the flag and rebinds the row; the user stays listed. Unknown ids are ignored.
     */
    public void unblockUser(String userId) {
        if (users != null) {
            int index = -1;
            for (int i = 0; i < users.size(); i++) {
                if (userId.equals(users.get(i).mUserId)) {
                    index = i;
                    break;
                }
            }
            if (index != -1) {
                users.get(index).mBlocked = false;
                this.notifyItemChanged(index);
            }
        }
    }

    public ItemViewHolder createHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(new BlockedItemView(parent.getContext()));
    }

    /**
     * users is non-null here because getItemCount reports zero rows while it is null.
     */
    public void bindItem(ItemViewHolder holder, int position) {
        holder.itemView.bindUser(users.get(position), position,
                imageOptions,
                listener);
    }
}
