/*
 * A follow control for one user: a rounded gradient border drawn around an icon and a label, plus
 * click logic that follows or unfollows through network requests. bind stores the target user, the
 * follow state and the analytics tags, and updateView picks the icon, text and visibility from
 * them. A click checks login, then an empty or own id, then the block lists, and then either
 * confirms an unfollow in a dialog or sends a follow request. On success the view rebinds if it is
 * still attached and posts a UGCFollowEvent. When the user is not logged in, the view registers on
 * the event bus and replays its own click after the follow login.
 */
package com.uc.vadda.widgets.round;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.uc.vadda.R;
import com.uc.vadda.network.RequestTask.ParsedResult;
import com.uc.vadda.network.RequestTask.ResultListener;
import com.uc.vadda.api.request.FollowRequest;
import com.uc.vadda.api.request.FollowStatusRequest;
import com.uc.vadda.blocklist.BlockService;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.entity.event.UGCFollowEvent;
import com.uc.vadda.entity.event.UserEvent;
import com.uc.vadda.manager.DialogManager;
import com.uc.vadda.manager.login.LoginManager;
import com.uc.vadda.ui.ugc.follow.ActivityLevelCalculator;
import com.uc.vadda.util.DeviceUtils;
import com.uc.vadda.widgets.GradientColorTextView;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FollowView extends LinearLayout {
    private ImageView iconView;
    private GradientColorTextView textView;
    /**
     * Resolved colour values, not resource ids, used for the border gradient.
     */
    private int gradientStartColor = 0, gradientEndColor = 0;
    private Paint paint = null;
    private RectF rect = null;
    private LinearGradient gradient = null;
    /**
     * Corner radii for the border, read on each onDraw.
     */
    private float rx = 0f, ry = 0f;
    /**
     * Border thickness, used both by the paint and to inset rect.
     */
    private float strokeWidth = 3f;
    private View.OnClickListener clickListener = null;
    private String userId;
    private String vid;
    private String scene;
    private String refer;
    private String abTag;
    private String zipper;
    /**
     * Shown follow state; it decides which branch a click takes.
     */
    private boolean followed;
    /**
     * Unfollow confirmation, created on the first unfollow tap and kept for reuse until the view
     * detaches.
     */
    private Dialog unfollowDialog;
    /**
     * Zero-based position, reported one-based by reportClick.
     */
    private int position;
    /**
     * Set while the view is off the window; request callbacks check it before rebinding.
     */
    private boolean detached;

    public FollowView(Context context) {
        this(context, null);
    }

    public FollowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FollowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER);
        LayoutInflater.from(context).inflate(R.layout.view_follow, this);
        setWillNotDraw(false);

        // Default border: corner radius from 6 dp and stroke from 1 dp through
        // DeviceUtils.dipToPx; the setters below take values in these same units.
        rx = DeviceUtils.dipToPx(6, context);
        ry = DeviceUtils.dipToPx(6, context);
        strokeWidth = DeviceUtils.dipToPx(1, context);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);

        gradientStartColor = getResources().getColor(R.color.userinfo_follow_gradient_start);
        gradientEndColor = getResources().getColor(R.color.userinfo_follow_gradient_end);

        //init views
        iconView = (ImageView) findViewById(R.id.follow_plus);
        textView = (GradientColorTextView) findViewById(R.id.follow_tv);
        textView.setActive(false);

        // Starts with an empty user id and the unfollowed look. scene, refer, abTag and zipper are
        // still null here, so they stay null until a real bind.
        bind("", false, scene, refer, abTag, zipper);
        setupClickListener();

        rect = new RectF();
    }

    /**
     * The gradient runs horizontally from x=0 to the current measured width, for example 0 to 144
     * px, blending the start colour into the end colour. REPEAT tiles it past that width.
     */
    private void updateGradient() {
        int width = this.getMeasuredWidth();
        gradient = new LinearGradient(0, 0, width, 0,
                new int[]{gradientStartColor, gradientEndColor}, null,
                Shader.TileMode.REPEAT);
        paint.setShader(gradient);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Insets the border by strokeWidth on every side, so the stroke, which is centred on the
        // path, stays inside the view. A 144×60 px view with a 2 px stroke gives (2,2)-(142,58).
        rect.set(strokeWidth, strokeWidth, (float) getMeasuredWidth() - strokeWidth, (float) getMeasuredHeight() - strokeWidth);
        // The gradient is built here only when none exists yet, so later size changes keep the
        // width it was first built with.
        if (gradient == null) updateGradient();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Draws only the rounded gradient border; the icon and label are drawn by the normal child
        // pass.
        if (rect != null)
            canvas.drawRoundRect(rect, rx, ry, paint);
    }

    public void setClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }


    public void setRX(float rx) {
        this.rx = rx;
    }

    public void setRY(float ry) {
        this.ry = ry;
    }

    /**
     * The paint changes at once, but the inset rect is only recomputed on the next onLayout.
     */
    public void setStrokeWidth(float width) {
        this.strokeWidth = width;
        paint.setStrokeWidth(width);
    }

    public void setIconImgRes(int resId) {
        iconView.setImageResource(resId);
    }

    public void setTextSize(int size) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
    }

    public void setFollowTextColor(int color) {
        textView.setTextColor(getResources().getColor(color));
    }

    public void setText(int textId) {
        textView.setText(getResources().getString(textId));
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setTextVisibility(int visibility) {
        textView.setVisibility(visibility);
    }

    /**
     * Edits the icon's params in place without setting them again, so the new size shows at the
     * next layout pass.
     */
    public void setIconSize(int size) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)iconView.getLayoutParams();
        lp.width=size;
        lp.height=size;
    }

    public void setIconVisibility(int visibility) {
        iconView.setVisibility(visibility);
    }

    /**
     * Resolves the ids into border colours, passes the ids on to the label, then rebuilds the
     * border gradient at the current measured width.
     */
    public void setGradientColors(int startColorId, int endColorId) {
        gradientStartColor = getResources().getColor(startColorId);
        gradientEndColor = getResources().getColor(endColorId);
        textView.setColors(startColorId, endColorId);
        updateGradient();
    }

    /**
     * Changes only the label colours. The border keeps its previous colours, although its gradient
     * is rebuilt at the current width.
     */
    public void setTextGradientColors(int startColorId, int endColorId) {
        textView.setColors(startColorId, endColorId);
        updateGradient();
    }

    /**
     * Sets all per-user state together, then refreshes. vid is assigned only here, always as an
     * empty string, so the analytics events send an empty vid.
     */
    public void bind(String uid, boolean state, String scene, String refer, String abtag, String zipper) {
        this.userId = uid;
        this.vid = "";
        this.followed = state;
        this.scene = scene;
        this.refer = refer;
        this.abTag = abtag;
        this.zipper = zipper;
        updateView();
    }

    public void updateView() {
        // Hides the control for the logged-in user's own id. A null userId is not matched, so the
        // control stays visible.
        if(userId!=null && userId.equals(LoginManager.getUid())) {
            setVisibility(View.GONE);
        }else {
            setVisibility(View.VISIBLE);
        }

        if (followed) {
            iconView.setImageResource(R.drawable.userinfo_followed);
            textView.setText(R.string.follow_following);
        } else {
            iconView.setImageResource(R.drawable.userinfo_follow);
            textView.setText(R.string.follow);
        }
    }

    public void setPosition(int position) {
        this.position = position;
    }

    private void reportClick() {
        if ("UGCSearch".equals(refer)) {
            // Logs position plus one, so position 0 is sent as 1, and only when refer is
            // UGCSearch.
            Analytics.getInstance().logEvent("search_result_click", "position", position + 1, "region", 1);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Clears the flag so request callbacks may rebind this view again.
        detached = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Drops any event-bus registration left by a pending login, so a later login event cannot
        // click a view that is gone. The dialog is dismissed and cleared, so the next unfollow tap
        // builds a new one.
        EventBus.getDefault().unregister(this);
        detached = true;
        if (unfollowDialog != null && unfollowDialog.isShowing()) {
            unfollowDialog.dismiss();
        }
        unfollowDialog = null;
    }

    /**
     * Finishes a follow that was waiting on login. The click handler registers this view and
     * passes user_id to the follow login. When a "follow" UserEvent arrives and the user is now
     * logged in with a matching id, the view unregisters and clicks itself again, which now takes
     * the logged-in branches.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEventMainThread(UserEvent event) {
        if (event == null) {
            return;
        }
        if (!"follow".equals(event.getmLoginFrom())) {
            return;
        }
        Map<String, Object> map = event.getFromMap();
        if (!LoginManager.isLoggedIn()) {
            return;
        }
        // An event for another user id leaves the registration in place, so each waiting view
        // reacts only to the login for its own user.
        if (this.userId != null && map != null && map.containsKey("user_id")) {
            if (this.userId.equals(map.get("user_id"))) {
                EventBus.getDefault().unregister(this);
                this.performClick();
            }
        }
    }

    /**
     * A click runs its branches in order: not logged in, then an empty or own id (which does
     * nothing), then blocked by this account, then blocked by the other user while unfollowed,
     * then unfollow, then follow.
     */
    private void setupClickListener() {
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Analytics and the external listener run on every click, before the login and
                // block checks, even when no request follows.
                reportClick();
                if (clickListener != null) {
                    clickListener.onClick(FollowView.this);
                }

                // Not logged in: the view registers for the login result before the login screen
                // opens, so onUserEventMainThread can replay the click with the same user_id.
                if (!LoginManager.isLoggedIn()) {
                    HashMap<String, Object> pMap = new HashMap<>();
                    pMap.put("user_id", userId);
                    try {
                        // A register that EventBus rejects, such as a second tap while the first
                        // login is still pending, is caught; its stack trace prints only in debug
                        // builds.
                        EventBus.getDefault().register(FollowView.this);
                    } catch (EventBusException ex) {
                        if (AppConfig.debugEnabled) ex.printStackTrace();
                    }
                    // The cast requires this view's context to be an Activity; the follow request
                    // below relies on the same cast.
                    LoginManager.showFollowLogin((Activity) getContext(), pMap);
                } else if (TextUtils.isEmpty(userId) || userId.equals(LoginManager.getUid())) {

                } else if (BlockService.getInstance().isBlocked(userId)) {//拉黑
                    // This account has blocked the user: a tip is shown and no request is sent,
                    // whatever the follow state.
                    Toast.makeText(getContext(), R.string.blocked_direct_tips, Toast.LENGTH_SHORT).show();
                } else if (BlockService.getInstance().isBeenBlocked(userId) && !followed) {
                    // Being blocked by the other user stops only a new follow. When followed is
                    // true, the click falls through to the unfollow branch.
                    Toast.makeText(getContext(), R.string.blocked_operation_tips, Toast.LENGTH_SHORT).show();
                } else if (followed) {
                    // Followed: logs the start of an unfollow, then asks for confirmation before
                    // any request.
                    Analytics.getInstance().logEvent("ugc_follow", "action", "start_unfollow", "uid", userId, "vid", vid, "scene", scene, "refer", refer);
                    if (unfollowDialog == null) {
                        // Created once and kept in unfollowDialog; later taps only show it again
                        // when it is hidden.
                        unfollowDialog = DialogManager.createConfirmDialog(
                                getContext(),
                                getResources().getString(R.string.ugc_video_unfollow_tip),
                                new DialogManager.ClickListener() {
                                    @Override
                                    public void onClick() {
                                        // On confirm, FollowStatusRequest runs for userId, and a
                                        // result with status 1 is treated as unfollowed.
                                        FollowStatusRequest.create(userId, new ResultListener() {
                                            @Override
                                            public void onSuccess(ParsedResult result) {
                                                // The view rebinds as unfollowed and becomes visible
                                                // only while attached. The UGCFollowEvent with 0 is
                                                // posted either way, so subscribers learn of the
                                                // change.
                                                if (result != null && result.status == 1) {
                                                    if (!detached) {
                                                        bind(userId, false, scene, refer, abTag, zipper);
                                                        setVisibility(View.VISIBLE);
                                                    }
                                                    EventBus.getDefault().post(new UGCFollowEvent(userId, 0));
                                                }
                                            }

                                            // On failure the view keeps its current state.
                                            @Override
                                            public void onError(Exception e) {
                                            }
                                        }).execute();
                                    }
                                }
                        );
                    } else if (!unfollowDialog.isShowing()) {
                        unfollowDialog.show();
                    }
                } else {
                    // Not followed: logs the start of a follow with abtag and zipper, then sends a
                    // follow request that carries an activity level computed from the Application.
                    Analytics.getInstance().logEvent("ugc_follow", "action", "start_follow", "uid", userId, "vid", vid, "scene", scene, "refer", refer, "abtag", abTag, "zipper", zipper);

                    int level = ActivityLevelCalculator.computeLevel(((Activity)getContext()).getApplication());
                    FollowRequest.createForUser(userId, level, new ResultListener() {
                        @Override
                        public void onSuccess(ParsedResult result) {
                            // On status 1, an attached view rebinds as followed and hides itself,
                            // the reverse of the unfollow path. UGCFollowEvent with 1 is posted
                            // even when the view is detached.
                            if (result != null && result.status == 1) {
                                if (!detached) {
                                    bind(userId, true, scene, refer, abTag, zipper);
                                    setVisibility(View.GONE);
                                }
                                EventBus.getDefault().post(new UGCFollowEvent(userId, 1));
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                        }
                    }).execute();
                }
            }
        });

    }

}
