/*
 * A row for the tree comment list. Construction inflates ugc_comment_list_item and finds its
 * children. bind stores the comment, position and listener, reinstalls the click handlers, loads
 * the avatar, and sets the time, author badge, nick and emoji-rendered body. It also sets the
 * dividers from the head and foot types and the status icon from the comment status. Handlers read
 * the position and comment fields when clicked, so rebinding a reused row changes what its clicks
 * report. The sending animation is loaded once and reused.
 */
package com.uc.vadda.widgets.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.uc.vadda.R;
import com.uc.vadda.util.ImageLoaderManager;
import com.uc.vadda.ui.ugc.UgcUtils;
import com.uc.vadda.ui.ugc.comment.CommentStats;
import com.uc.vadda.ui.ugc.comment.treecomment.CommentItemListener;
import com.uc.vadda.ui.ugc.comment.treecomment.emoji.EmojiUtils;
import com.uc.vadda.ui.ugc.comment.treecomment.model.Comment;

public class UGCCommentItemView extends LinearLayout
{
  CommentItemListener listener;
  private ImageView avatarImage;
  private View authorMark;
  private TextView nameText;
  private TextView contentText;
  private TextView timeText;
  private Animation sendingAnimation;
  private Comment comment;
  private int position;
  private ImageView statusImage;
  private View dividerHead;
  private View dividerFoot;

  public UGCCommentItemView(Context context)
  {
    this(context, null);
  }

  public UGCCommentItemView(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }

  public UGCCommentItemView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    this.initViews();
  }

  private void initViews()
  {
    setOrientation(VERTICAL);
    inflate(this.getContext(), R.layout.ugc_comment_list_item, this);
    this.avatarImage = (ImageView)this.findViewById(R.id.iv_comment_cover);
    this.authorMark = this.findViewById(R.id.author);
    this.nameText = (TextView)this.findViewById(R.id.tv_comment_name);
    this.timeText = (TextView)this.findViewById(R.id.tv_comment_time);
    this.contentText = (TextView)this.findViewById(R.id.tv_comment_content);
    this.statusImage = (ImageView)this.findViewById(R.id.iv_status);
    this.dividerHead = this.findViewById(R.id.dividerHead);
    this.dividerFoot = this.findViewById(R.id.dividerFoot);
  }

  public void bind(Comment comment, int position, String uploaderUid, DisplayImageOptions options, CommentItemListener listener, int headType, int footType)
  {
    this.comment = comment;
    this.position = position;
    this.listener = listener;
    // The handlers are installed before the null check, so a null comment still gets them.
    setClickListeners();

    if(comment != null)
    {
      // An OutOfMemoryError or any exception from the avatar load is swallowed, and the avatar
      // keeps whatever image it held.
      try
      {
        ImageLoaderManager.getInstance().displaySmallImageNoListener(comment.getAvatar(), this.avatarImage, options);
      }
      catch(OutOfMemoryError oom)
      {
      }catch(Exception e){

      }

      timeText.setText(UgcUtils.formatRelativeTime(this.getContext(), comment.getTime()));
      // uploaderUid must be non-null here. The badge shows when it matches the comment's uid.
      this.authorMark.setVisibility(uploaderUid.equals(comment.getUid()) ? VISIBLE : GONE);
      this.nameText.setText(comment.getNick());
      // The content text size is passed along with the body when building the emoji spannable.
      this.contentText.setText(EmojiUtils.toEmojiSpannable(this.getContext(), this.contentText.getTextSize(), comment.getBody()));

      // The head divider shows for any type except 0 and -1. For example, headType 2 shows it and
      // 0 hides it.
      if(headType != 0 && headType != -1){
        this.dividerHead.setVisibility(VISIBLE);
      } else {
        this.dividerHead.setVisibility(GONE);
      }

      // The foot divider shows only for types 0, -1 and 4. For example, footType 4 shows it and 2
      // hides it.
      if(footType != 0 && footType != -1 && footType != 4){
        this.dividerFoot.setVisibility(GONE);
      } else {
        this.dividerFoot.setVisibility(VISIBLE);
      }


      // Clearing first stops a reused row, previously in the sending state, from still spinning
      // after rebinding.
      statusImage.clearAnimation();
      switch(comment.getStatus())
      {
        // Status 1 shows the failure icon in place of the time. The status icon's click handler
        // also acts only on this status.
        case 1:
          statusImage.setVisibility(View.VISIBLE);
          statusImage.setImageResource(R.drawable.ugc_comment_send_fail);
          timeText.setVisibility(GONE);
          break;
        // Status 3 shows a spinning sending icon in place of the time.
        case 3:
          statusImage.setVisibility(View.VISIBLE);
          statusImage.setImageResource(R.drawable.ugc_comment_sending);
          // Loaded once per view. The linear interpolator gives the rotation a constant speed.
          if(sendingAnimation == null)
          {
            sendingAnimation = AnimationUtils.loadAnimation(this.getContext(), R.anim.rotate_auto);
            sendingAnimation.setInterpolator(new LinearInterpolator());
          }
          statusImage.startAnimation(sendingAnimation);
          timeText.setVisibility(GONE);
          break;
        // Any other status hides the icon and shows the time again.
        default:
          statusImage.setVisibility(GONE);
            this.timeText.setVisibility(View.VISIBLE);
      }

    }
  }

  /**
   * Each call creates fresh listener objects that replace the previous ones on the same views.
   */
  private void setClickListeners()
  {
    this.setOnClickListener(new OnClickListener()
    {
      public void onClick(View v)
      {
        if(listener != null)
        {
         listener.onItemClick(UGCCommentItemView.this.position, UGCCommentItemView.this.comment);
        }

      }
    });
    this.setOnLongClickListener(new OnLongClickListener()
    {
      public boolean onLongClick(View v)
      {
        // Without a listener this returns false, leaving the long press unconsumed.
        boolean handled = false;
        if(listener != null)
        {
          listener.onMoreClick(UGCCommentItemView.this.position, UGCCommentItemView.this, UGCCommentItemView.this.comment);
          handled = true;
        }

        return handled;
      }
    });

    this.avatarImage.setOnClickListener(new OnClickListener()
    {
      public void onClick(View v)
      {
        if(listener != null)
        {
          // Avatar and name clicks make the same call, each passing true.
          listener.onUserClick(position, comment, true);
        }

      }
    });

    this.nameText.setOnClickListener(new OnClickListener()
    {
      public void onClick(View v)
      {
        if(listener != null)
        {
          listener.onUserClick(position, comment, true);
        }

      }
    });

    this.statusImage.setOnClickListener(new OnClickListener()
    {
      public void onClick(View v)
      {
        //需要重新发送
        if((UGCCommentItemView.this.comment.getStatus() == 1) && (listener != null))
        {
          listener.onMoreClick(UGCCommentItemView.this.position, UGCCommentItemView.this, UGCCommentItemView.this.comment);
          CommentStats.reportFailClick(false);
        }

      }
    });
  }
}
