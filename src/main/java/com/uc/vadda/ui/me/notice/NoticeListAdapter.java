/*
 * Shows a list of notices in a ListView, where each row is either a user-driven notice (UserMsg)
 * or a broadcast notice (TrumpetMsg). setMsgs swaps in the list and redraws. getView reuses rows
 * through a ViewHolder kept in the row tag, branches first on the Msg subclass and, for UserMsg,
 * on the numeric mtype to choose the description text and which right-hand widget is visible.
 * bindAvatars fills the left avatar slots and sets what tapping them opens, and buildTitle joins
 * nicknames into the row title. Because rows are recycled, a branch must set every view another
 * branch may have changed.
 */
package com.uc.vadda.ui.me.notice;

import android.content.Context;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.uc.vadda.R;
import com.uc.vadda.common.PageRoutes;
import com.uc.vadda.entity.Msg;
import com.uc.vadda.entity.TrumpetMsg;
import com.uc.vadda.entity.User;
import com.uc.vadda.entity.UserMsg;
import com.uc.vadda.manager.NavigationUtils;
import com.uc.vadda.manager.login.LoginManager;
import com.uc.vadda.ui.ugc.UgcUtils;
import com.uc.vadda.ui.ugc.comment.treecomment.emoji.EmojiUtils;
import com.uc.vadda.util.DensityUtil;
import com.uc.vadda.util.ImageLoaderManager;
import com.uc.vadda.widgets.round.FollowView;

import java.util.List;

public class NoticeListAdapter extends BaseAdapter {
    private Context context;
    /**
     * Backing list, held by reference as passed to setMsgs; it is null until the first setMsgs
     * call, and getCount reports zero while it is null.
     */
    private List<Msg> msgs;
    /**
     * Pixel sizes converted once from dp; thumbSize and trumpetSize are the width and height used
     * when loading the broadcast image.
     */
    private int thumbSize;
    private int trumpetSize;
    private int leftIconSize;
    private int rightIconSize;
    private int arrowSize;
    private int followSize;
    private int likeSize;
    private int trumpetIconSize;

    /**
     * Created from the constructor's context and used for every row inflation.
     */
    private LayoutInflater inflater;

    /**
     * Converts each dp size to pixels once here, so getView does no density math per row; the
     * right icon reuses the left icon size, and the follow, like and trumpet icon sizes reuse the
     * 24dp arrow size.
     */
    public NoticeListAdapter(Context context){
        this.context = context;
        inflater = LayoutInflater.from(context);

        thumbSize = DensityUtil.dpToPx(context, 36.0F);
        trumpetSize = DensityUtil.dpToPx(context, 48.0F);
        leftIconSize = DensityUtil.dpToPx(context, 32.0F);
        rightIconSize = leftIconSize;

        arrowSize = DensityUtil.dpToPx(context, 24.0F);
        followSize = arrowSize;
        likeSize = arrowSize;
        trumpetIconSize = arrowSize;

    }

    /**
     * Stores the reference and redraws at once; passing null empties the list, because getCount
     * then returns 0.
     */
    public void setMsgs(List<Msg> msgs) {
        this.msgs = msgs;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return msgs == null ? 0 : msgs.size();
    }

    @Override
    public Object getItem(int position) {
        return getMsg(position);
    }

    /**
     * Indexes the list directly, so the list must be non-null and the position below getCount.
     */
    public Msg getMsg(int position){
        return msgs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift whenever setMsgs replaces or reorders the
        // list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder = null;
        // Inflates only when no recycled row is offered; child views are looked up once and cached
        // in the holder, which later calls read back from the tag instead of calling findViewById
        // again.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.notice_list_item, null);
            viewHolder = new ViewHolder();
            convertView.setTag(viewHolder);

            viewHolder.container = (RelativeLayout) convertView.findViewById(R.id.itemLeft);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.itemName);
            viewHolder.descView = (TextView)convertView.findViewById(R.id.itemDes);
            viewHolder.timeView = (TextView) convertView.findViewById(R.id.itemTime);

            viewHolder.arrowView = (ImageView) convertView.findViewById(R.id.itemRightArrow);
            viewHolder.likeView = (ImageView) convertView.findViewById(R.id.itemRightLike);
            viewHolder.trumpetView = (ImageView) convertView.findViewById(R.id.itemRightTrumpt);
            viewHolder.followView = (FollowView) convertView.findViewById(R.id.itemRightFollow);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Every right-hand widget is hidden and the description shown first, so a row recycled
        // from another notice type starts from one known state; each mtype branch then turns on
        // only what it needs.
        if (msgs.get(position) instanceof UserMsg) {
            UserMsg msg = (UserMsg) msgs.get(position);
            List<User> users = msg.getListUser();

            bindAvatars(viewHolder.container, msg, users);

            String title = buildTitle(msg, users);
            viewHolder.nameView.setText(title);
            viewHolder.timeView.setText(UgcUtils.formatRelativeTime(context, msg.getCtime()));
            viewHolder.arrowView.setVisibility(View.GONE);
            viewHolder.likeView.setVisibility(View.GONE);
            viewHolder.trumpetView.setVisibility(View.GONE);
            viewHolder.followView.setVisibility(View.GONE);
            viewHolder.descView.setVisibility(View.VISIBLE);

            //LIKE
            if (msg.getMtype() == 2) {
                viewHolder.descView.setText(context.getString(R.string.notice_type_like));
                viewHolder.likeView.setVisibility(View.VISIBLE);
                if (msg.getItem() == null) {
                    viewHolder.likeView.setImageResource(R.drawable.image_default_notice);
                } else {
                    String url = UgcUtils.buildDefaultCoverUrl(msg.getItem());
                    ImageLoaderManager.getInstance().displayImageDirect(url, viewHolder.likeView,
                            ImageLoaderManager.buildPlaceholderOptions(R.drawable.image_default_notice));
                }
                // FOLLOW
            } else if (msg.getMtype() == 5) {
                viewHolder.descView.setText( context.getString(R.string.notice_type_follow));

                if (users != null && users.size() == 1) {
                    User user = users.get(0);
                    // Rs equal to "0" shows the follow button; any other Rs value shows the arrow
                    // instead.
                    if (user.getRs().equals("0")) {
                        viewHolder.followView.setVisibility(View.VISIBLE);
                        // Inside this branch Rs equals "0", so the second argument is false here.
                        viewHolder.followView.bind(user.getUid(), !user.getRs().equals("0"),
                                PageRoutes.PageName.notice_feed.toString(), "UGCMe", "", "");
                    } else {
                        viewHolder.arrowView.setVisibility(View.VISIBLE);
                    }
                }
                //COMMENT
            } else if (msg.getMtype() == 3) {
                // Comment (mtype 3): the text is the localized prefix followed by the first user's
                // comment, e.g. prefix + "nice video".
                String comment = context.getString(R.string.notice_type_comment) + users.get(0).getComment();
                if (EmojiUtils.containsEmoji(comment)) {
                    // Text holding emoji is turned into a spannable sized to the description
                    // view's current text size, so the emoji match the surrounding text.
                    SpannableString emojiSpannable = EmojiUtils.toEmojiSpannable(context, viewHolder.descView.getTextSize(), comment);
                    viewHolder.descView.setText(emojiSpannable);
                } else {
                    viewHolder.descView.setText(comment);
                }

                viewHolder.likeView.setVisibility(View.VISIBLE);
                if (msg.getItem() == null) {
                    viewHolder.likeView.setImageResource(R.drawable.image_default_notice);
                } else {
                    String url = UgcUtils.buildDefaultCoverUrl(msg.getItem());
                    ImageLoaderManager.getInstance().displayImageDirect(url, viewHolder.likeView,
                            ImageLoaderManager.buildPlaceholderOptions(R.drawable.image_default_notice));
                }

                //REPLY
            } else if (msg.getMtype() == 4) {

                // Reply (mtype 4): refName stays empty when there are no referenced users;
                // otherwise it is the first referenced user's nickname, or the localized "you"
                // string when that user's uid equals the logged-in uid.
                String refName = "";
                List<User> refUsers = msg.getListRefUser();
                if(refUsers != null && ! refUsers.isEmpty()){
                    User user = refUsers.get(0);

                    if (user.getUid().equals(LoginManager.getUid())) {
                        refName = context.getString(R.string.notice_type_reply_name_you);
                    }else{
                        refName = user.getNickname();
                    }
                }

                // Joins prefix, referenced name, a full-width colon and the first user's comment,
                // e.g. prefix + "you" + "：" + "thanks".
                String comment = context.getString(R.string.notice_type_reply)
                        + refName + "："+ users.get(0).getComment();
                if (EmojiUtils.containsEmoji(comment)) {
                    SpannableString emojiSpannable = EmojiUtils.toEmojiSpannable(context, viewHolder.descView.getTextSize(), comment);
                    viewHolder.descView.setText(emojiSpannable);
                } else {
                    viewHolder.descView.setText(comment);
                }


                viewHolder.likeView.setVisibility(View.VISIBLE);
                if (msg.getItem() == null) {
                    viewHolder.likeView.setImageResource(R.drawable.image_default_notice);
                } else {
                    String url = UgcUtils.buildDefaultCoverUrl(msg.getItem());
                    ImageLoaderManager.getInstance().displayImageDirect(url, viewHolder.likeView,
                            ImageLoaderManager.buildPlaceholderOptions(R.drawable.image_default_notice));
                }

            } else if (msg.getMtype() == 6) {

                // mtype 6: the description is the content's desc, or empty when there is no
                // content; the row title for this type comes from buildTitle, which prefers the
                // content title.
                viewHolder.descView.setText(msg.getContent() == null ? "" : msg.getContent().getDesc() );
                viewHolder.arrowView.setVisibility(View.VISIBLE);
                viewHolder.arrowView.setVisibility(View.GONE);
                viewHolder.likeView.setVisibility(View.GONE);
                viewHolder.followView.setVisibility(View.GONE);

                viewHolder.descView.setVisibility(View.VISIBLE);
                viewHolder.timeView.setVisibility(View.VISIBLE);


                //SHARE
            }else if (msg.getMtype() == 7) {
                // Share (mtype 7): same cover-or-default right image as likes, with the share
                // description.
                viewHolder.descView.setText(context.getString(R.string.notice_type_share));
                viewHolder.likeView.setVisibility(View.VISIBLE);
                if (msg.getItem() == null) {
                    viewHolder.likeView.setImageResource(R.drawable.image_default_notice);
                } else {
                    String url = UgcUtils.buildDefaultCoverUrl(msg.getItem());
                    ImageLoaderManager.getInstance().displayImageDirect(url, viewHolder.likeView,
                            ImageLoaderManager.buildPlaceholderOptions(R.drawable.image_default_notice));
                }

                //DUET
            }else if (msg.getMtype() == 11) {
                // Duet (mtype 11): same cover-or-default right image, with the duet description.
                viewHolder.descView.setText(context.getString(R.string.notice_type_post_duet));
                viewHolder.likeView.setVisibility(View.VISIBLE);
                if (msg.getItem() == null) {
                    viewHolder.likeView.setImageResource(R.drawable.image_default_notice);
                } else {
                    String url = UgcUtils.buildDefaultCoverUrl(msg.getItem());
                    ImageLoaderManager.getInstance().displayImageDirect(url, viewHolder.likeView,
                            ImageLoaderManager.buildPlaceholderOptions(R.drawable.image_default_notice));
                }
            }


        } else if (msgs.get(position) instanceof TrumpetMsg) {

            // Broadcast rows hide the arrow and follow widgets and show the trumpet image; title
            // and message are parsed as HTML.
            viewHolder.arrowView.setVisibility(View.GONE);
            viewHolder.followView.setVisibility(View.GONE);
            viewHolder.trumpetView.setVisibility(View.VISIBLE);

            TrumpetMsg trumpetMsg = (TrumpetMsg) msgs.get(position);

            if(!TextUtils.isEmpty(trumpetMsg.getTitle())){
                viewHolder.nameView.setText( Html.fromHtml(trumpetMsg.getTitle()));
            }
            // An empty message hides the description line entirely rather than showing blank text.
            if(!TextUtils.isEmpty(trumpetMsg.getMsg())){
                viewHolder.descView.setVisibility(View.VISIBLE);
                viewHolder.descView.setText( Html.fromHtml(trumpetMsg.getMsg()));
            }else{
                viewHolder.descView.setVisibility(View.GONE);
            }

            viewHolder.timeView.setText(UgcUtils.formatRelativeTime(context, trumpetMsg.getCtime()));

            // Only the first avatar slot is shown, with the launcher icon; the container's click
            // listener is cleared and clicks disabled, so the avatar area does nothing on
            // broadcast rows.
            ImageView imageView = (ImageView)viewHolder.container.findViewById(R.id.itemLeft1);
            imageView.setVisibility(View.VISIBLE);
            viewHolder.container.findViewById(R.id.itemLeft2).setVisibility(View.GONE);
            viewHolder.container.findViewById(R.id.itemLeft3).setVisibility(View.GONE);
            viewHolder.container.setOnClickListener(null);
            viewHolder.container.setClickable(false);
            imageView.setImageResource(R.drawable.ic_launcher);
            viewHolder.likeView.setVisibility(View.VISIBLE);
            // Loads the broadcast image sized to thumbSize by trumpetSize pixels (36dp by 48dp),
            // with the default notice image as placeholder.
            ImageLoaderManager.getInstance().displayImageSized(trumpetMsg.getImage(),viewHolder.trumpetView,
                    thumbSize, trumpetSize, ImageLoaderManager.buildPlaceholderOptions(R.drawable.image_default_notice));

        }

        return convertView;
    }


    /**
     * Returns early without touching the slots or the listener when there are no users; otherwise
     * all three slots are hidden first and then one or two are shown.
     */
    private void bindAvatars(View container, final UserMsg msg, final List<User> users){
        if (users == null || users.isEmpty()) {
            return;
        }
        ImageView ivLeft1 = (ImageView) container.findViewById(R.id.itemLeft1);
        ivLeft1.setVisibility(View.GONE);
        ImageView ivLeft2 = (ImageView) container.findViewById(R.id.itemLeft2);
        ivLeft2.setVisibility(View.GONE);
        ImageView ivLeft3 = (ImageView) container.findViewById(R.id.itemLeft3);
        ivLeft3.setVisibility(View.GONE);



        // With more than one user, the last two users in the list fill slots 2 and 3 as circle
        // images, e.g. users [A, B, C] show B and C, and tapping opens the list of every user in
        // the message.
        if (users.size() > 1) {
            ivLeft2.setVisibility(View.VISIBLE);
            ivLeft3.setVisibility(View.VISIBLE);
            String uri1 = users.get(users.size() - 2).getAvatar_url();
            String uri2 = users.get(users.size() - 1).getAvatar_url();
            ImageLoaderManager.getInstance().displaySmallImageNoListener(uri1, ivLeft2,
                    ImageLoaderManager.buildCircleOptions(R.drawable.image_default_header));
            ImageLoaderManager.getInstance().displaySmallImageNoListener(uri2, ivLeft3,
                    ImageLoaderManager.buildCircleOptions(R.drawable.image_default_header));

            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    NavigationUtils.openNoticeUserList(context, msg);

                }
            });

        } else {
            // With one user, slot 1 shows that user's avatar and tapping opens their profile,
            // tagged with the notice_feed page name.
            ivLeft1.setVisibility(View.VISIBLE);
            final User user = users.get(0);
            String uri = user.getAvatar_url();


            ImageLoaderManager.getInstance().displaySmallImageNoListener(uri, ivLeft1,
                    ImageLoaderManager.buildCircleOptions(R.drawable.image_default_header));
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NavigationUtils.openUserInfo(context, user.getUid(),
                            PageRoutes.PageName.notice_feed.toString());
                }
            });

        }
    }

    /**
     * For mtype 6 a non-empty content title wins; otherwise no users gives "", one user gives the
     * nickname, two give "A,B", and three or more give the last two names plus the rest as a
     * count, e.g. [A, B, C, D, E] gives "D,E and other 3 users".
     */
    private String buildTitle(final UserMsg msg, final List<User> users){
        String title = "";
        if(msg.getMtype() == 6 && msg.getContent() != null && !TextUtils.isEmpty(msg.getContent().getTitle())){
               title = msg.getContent().getTitle();
        }else{
            if (users == null || users.isEmpty()) {

            } else if (users.size() > 1) {
                if (users.size() > 2) {
                    int size = users.size() - 2;
                    title = users.get(users.size() - 2).getNickname() + "," + users.get(users.size() - 1).getNickname() + " and other " + size + " users";

                } else {
                    for(User user : users){
                        title = TextUtils.isEmpty(title) ? user.getNickname() : title + "," + user.getNickname();
                    }
                }
            } else {
                title = users.get(0).getNickname();
            }
        }

        return title;

    }

    /**
     * Caches a row's child views; one instance is stored in each inflated row's tag.
     */
    class ViewHolder {
        public RelativeLayout container;

        public TextView nameView;
        public TextView descView;
        public TextView timeView;

        public ImageView arrowView;
        public ImageView likeView;
        public ImageView trumpetView;
        public FollowView followView;

    }
}
