/*
 * Builds the author profile screen: a collapsible header of author details above a ViewPager of
 * three tab fragments (videos, following, followers), kept in step with a bottom tab bar. onCreate
 * reads the extras, closes at once when the id is empty or "0", wires the views, tabs and scroll
 * fading, registers on the EventBus and starts UserDetailRequest. That request fills the header
 * and the tab counts, and a follow event for this author repeats it. A profile-updated event
 * repaints the header from the logged-in user when the screen shows that user. onDestroy
 * unregisters and cancels the pending request.
 */
package com.uc.vadda.ui.ugc.author;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.uc.vadda.R;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.BaseFragmentActivity;
import com.uc.vadda.entity.UGCUserDetail;
import com.uc.vadda.entity.User;
import com.uc.vadda.entity.event.CommonEvent;
import com.uc.vadda.entity.event.UGCFollowEvent;
import com.uc.vadda.manager.FlingBackHandler;
import com.uc.vadda.manager.NavigationUtils;
import com.uc.vadda.manager.login.LoginManager;
import com.uc.vadda.network.RequestTask;
import com.uc.vadda.api.request.UserDetailRequest;
import com.uc.vadda.ui.ugc.UgcUtils;
import com.uc.vadda.util.DensityUtil;
import com.uc.vadda.util.ImageLoaderManager;
import com.uc.vadda.util.log.Logger;
import com.uc.vadda.widgets.ScrollableLayout;
import com.uc.vadda.widgets.navigation.BottomNavigationLayout;
import com.uc.vadda.widgets.navigation.OnTabSelectedListener;
import com.uc.vadda.widgets.navigation.TabItem;
import com.uc.vadda.widgets.round.FollowView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Author profile screen. The author comes from the "user_id" extra and is handed to the tab
 * fragments through getAuthorId.
 */
public class UGCAuthorActivity extends BaseFragmentActivity implements AuthorTabFragment.AuthorIdProvider
{

	private ImageView avatarView;

	private TextView nameView;

	private TextView userIdView;

	private TextView signView;

	private ImageView coverView;

	private TextView titleView;

	private FollowView followView;
	private FollowView headerFollowView;

	private ImageView editView;

	private ImageView genderView;

	private ScrollableLayout scrollLayout;

	private ViewPager viewPager;

	private BottomNavigationLayout tabLayout;

	private int avatarHeight, avatarWidth;
	private int titleAvatarHeight, titleAvatarWidth;

	/**
	 * Index of the shown tab, shared by the tab bar and pager listeners so that each can keep the
	 * other in step.
	 */
	private int currentTab;

	/**
	 * Tab fragments in pager order (video, following, followers), and the pager adapter holds this
	 * same list.
	 */
	private List< AuthorTabFragment> pages = new ArrayList<>();

	private String userId;

	/**
	 * Tab bar height in pixels, given to the scroll layout and subtracted from the header height
	 * when working out fades.
	 */
	private int tabHeight;

	private View headerView;


	/**
	 * True while a UserDetailRequest is in flight, and requestUserDetail ignores calls until it
	 * clears, so overlapping follow events start only one request.
	 */
	private boolean loading;

	private RequestTask request;

	private String refer;

	private TabItem videoTab;
	private TabItem followTab;
	private TabItem fanTab;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ugc_author_activity);
		readIntentExtras();
		// An empty id or "0" leaves nothing to show, so the activity closes before any view,
		// listener or EventBus registration is set up.
		if (TextUtils.isEmpty(userId) || "0".equals(userId)) {
			finish();
			return;
		}

		handler = new Handler();
		loading = false;
		findViewById(R.id.back_img).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Both avatar images are loaded at these pixel sizes: 24 dp for the title bar and 60 dp
		// for the header.
		titleAvatarWidth = titleAvatarHeight = DensityUtil.dpToPx(this, 24);
		avatarWidth = avatarHeight = DensityUtil.dpToPx(this, 60);
		coverView = (ImageView) findViewById(R.id.iv_author_cover);
		titleView = (TextView) findViewById(R.id.title_tv);
		headerFollowView = (FollowView) findViewById(R.id.header_follow_view);
		scrollLayout = (ScrollableLayout) findViewById(R.id.sl_root);
		headerView = findViewById(R.id.sl_header);
		avatarView = (ImageView) findViewById(R.id.iv_author_avatar);
		genderView = (ImageView) findViewById(R.id.iv_author_sex);
		nameView = (TextView) findViewById(R.id.tv_name);
		userIdView = (TextView) findViewById(R.id.tv_user_id);
		signView = (TextView) findViewById(R.id.tv_sign);
		followView = (FollowView) findViewById(R.id.follow_view);
		viewPager = (ViewPager) findViewById(R.id.sl_vp);
		tabLayout = (BottomNavigationLayout) findViewById(R.id.sl_tabs);
		tabHeight = getResources().getDimensionPixelOffset(R.dimen.tab_height);
		scrollLayout.setDisableHeight(tabHeight);
		scrollLayout.setOffset(tabHeight);
		editView = (ImageView) findViewById(R.id.img_profile_edit);

		// The edit button shows only when the logged-in user is viewing their own profile.
		if (LoginManager.isLoggedIn() && LoginManager.getUid().equals(userId)) {
			editView.setVisibility(View.VISIBLE);
			editView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					NavigationUtils.openProfileEdit(UGCAuthorActivity.this);
				}
			});
		} else {
			editView.setVisibility(View.GONE);
		}

		// The title bar parts start fully transparent and appear only as the header scrolls away.
		ViewHelper.setAlpha(coverView,0);
		ViewHelper.setAlpha(titleView,0);
		ViewHelper.setAlpha(headerFollowView,0);

		videoTab = new TabItem.Builder(this)
			.setTag("tag_video")
			.setImageResId(R.drawable.bg_tab_ugc_author_video_selector)
			.setTextColorResId(R.color.tab_ugc_author_text_color_selector)
			.build();
		followTab = new TabItem.Builder(this)
			.setTag("tag_follow")
			.setImageResId(R.drawable.bg_tab_ugc_author_follow_selector)
			.setTextColorResId(R.color.tab_ugc_author_text_color_selector)
			.build();
		fanTab = new TabItem.Builder(this)
			.setTag("tag_fan")
			.setImageResId(R.drawable.bg_tab_ugc_author_fan_selector)
			.setTextColorResId(R.color.tab_ugc_author_text_color_selector)
			.build();
		tabLayout.builder()
			.addTab(videoTab)
			.addTab(followTab)
			.addTab(fanTab)
			.setOnTabSelectedListener(new OnTabSelectedListener() {
				@Override
				public void onTabSelected(int index, Object tag) {
					currentTab = index;
					viewPager.setCurrentItem(currentTab, true);
				}
			})
			.selectIndex(currentTab)
			.build();
		// Page order must match the tab order because both the tab bar and the pager use
		// currentTab as the index into pages.
		pages.clear();
		pages.add(AuthorVideoFragment.newInstance(refer));
		pages.add(AuthorFollowingFragment.newInstance(refer));
		pages.add(FollowerListFragment.newInstance(refer));
		// A limit of 3 with three pages keeps every tab fragment attached while the user pages
		// between them.
		viewPager.setOffscreenPageLimit(3);
		AuthorPagerAdapter adapter = new AuthorPagerAdapter(getSupportFragmentManager(), pages);
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(currentTab);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				currentTab = position;
				tabLayout.setCurrentItem(currentTab);
				// The scroll layout follows the selected fragment as its scrollable content, so
				// the header collapse tracks that tab's list.
				scrollLayout.getHelper().setScrollableProvider( pages.get(currentTab));
				// The tab name is logged 350 ms later and reads currentTab at that moment rather
				// than position.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							if (pages != null && pages.isEmpty() == false) {
								AuthorTabFragment fragment = pages.get(currentTab);
								if (fragment != null) {
									Analytics.getInstance().logEvent("ugc_author_follow_tab", "tab_name", fragment.getTabName());
								}
							}
						} catch ( Exception e ) {
							e.printStackTrace();
						}
					}
				}, 350);

			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		// Sets the scrollable content for the first tab, because the page listener is attached
		// after the first page is set.
		scrollLayout.getHelper().setScrollableProvider(pages.get(currentTab));

		// Fades the profile header out and the compact title bar in as the header scrolls away
		scrollLayout.setOnScrollListener(new ScrollableLayout.OnScrollListener() {

			@Override
			public void onScroll(int y, int maxY) {
				// deltaY is how far the header can scroll above the tab bar. The details fade from
				// 1 at y = 0 to 0 at y = deltaY, and the title bar parts stay hidden for the first
				// half of that distance, then rise to 1. For example, a 400 px header and a 100 px
				// tab bar give deltaY 300, so at y = 225 the details are at 0.25 and the title bar
				// at (225 - 150) / 150 = 0.5.
				int deltaY = headerView.getHeight() - tabHeight;
				float percent = (deltaY - y) * 1.0f / deltaY;
				ViewHelper.setAlpha(avatarView,percent);
				ViewHelper.setAlpha(followView,percent);
				ViewHelper.setAlpha(nameView,percent);
				ViewHelper.setAlpha(userIdView,percent);
				ViewHelper.setAlpha(signView,percent);
				if(y >= deltaY/2) {
					// deltaY/2 is integer division, so with deltaY 301 both halves are 150 and
					// this reaches 1 at y = 300.
					float titleBarPercent = (y - deltaY/2) * 1.0f / (deltaY/2);
					ViewHelper.setAlpha(coverView,titleBarPercent);
					ViewHelper.setAlpha(headerFollowView,titleBarPercent);
					ViewHelper.setAlpha(titleView,titleBarPercent);
				} else {
					ViewHelper.setAlpha(coverView,0);
					ViewHelper.setAlpha(headerFollowView,0);
					ViewHelper.setAlpha(titleView,0);
				}
			}
		});
		EventBus.getDefault().register(UGCAuthorActivity.this);
		requestUserDetail(this.userId);
	}

	/**
	 * Leaves userId and refer null when the intent or its extras are missing, and onCreate then
	 * treats that as an empty id.
	 */
	private void readIntentExtras() {
		Intent intent = getIntent();
		if (intent != null) {
			Bundle bd = intent.getExtras();
			if (bd != null) {
				userId = bd.getString("user_id");
				refer = bd.getString("refer");
			}
		}
	}

	/**
	 * Fetches the author's details and fills the header, both follow buttons and the three tab
	 * counts. A call made while one is in flight is dropped, and loading is cleared on both
	 * success and error.
	 */
	private void requestUserDetail(final String userId) {
		if (loading == false) {
			loading = true;
			request = UserDetailRequest.create(userId, new RequestTask.ResultListener() {
				@Override
				public void onSuccess(RequestTask.ParsedResult result) {
					loading = false;
					// Replies that arrive after the activity has started finishing do not touch
					// the views.
					if(isFinishing()) {
						return;
					}
					if (null != result && result.data instanceof UGCUserDetail) {
						final UGCUserDetail detail = (UGCUserDetail) (result.data);
						if (null != detail) {
							nameView.setText(detail.mUserName);
							titleView.setText(detail.mUserName);
							if(TextUtils.isEmpty(detail.mBiography)){
								signView.setVisibility(View.GONE);
							}else{
								signView.setVisibility(View.VISIBLE);
								signView.setText(detail.mBiography);
							}
							if (TextUtils.isEmpty(detail.mUserGender)) {
								genderView.setVisibility(View.GONE);
							} else {
								if(detail.isMale()){
									genderView.setVisibility(View.VISIBLE);
									genderView.setImageResource(R.drawable.login_gender_male);
								}else if(detail.isFemale()){
									genderView.setVisibility(View.VISIBLE);
									genderView.setImageResource(R.drawable.login_gender_female);
								}else{
									genderView.setVisibility(View.GONE);
								}
							}
							// An empty id hides the ID line; otherwise only its text is set here.
							if(TextUtils.isEmpty(detail.mUserId)) {
								userIdView.setVisibility(View.GONE);
							} else {
								userIdView.setText("ID："+detail.mUserId);
							}
							// The header and title-bar follow buttons bind to the same author and
							// follow state, so they show the same state.
							headerFollowView.bind(detail.mUserId, detail.isFollowing(), "UGCVideoAuthor", refer, "", "");
							followView.bind(detail.mUserId, detail.isFollowing(), "UGCVideoAuthor", refer, "", "");
							// Each count is turned into a string before formatting, so
							// UgcUtils.formatCount receives the raw number as text.
							videoTab.setTitle(UgcUtils.formatCount(""+detail.mVideoNum));
							followTab.setTitle(UgcUtils.formatCount(""+detail.mFollowingNum));
							fanTab.setTitle(UgcUtils.formatCount(""+detail.mFollowerNum));

							ImageLoaderManager.getInstance().displayImageSized(detail.mUserAvatar, avatarView,
								avatarWidth,avatarHeight, ImageLoaderManager.buildCircleOptions(R.drawable.image_default_header));

							// Tapping the avatar opens the full picture for the avatar URL
							// captured from this response.
							avatarView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									NavigationUtils.openPicture(UGCAuthorActivity.this, detail.mUserAvatar, avatarView);
								}
							});
							ImageLoaderManager.getInstance().displayImageSized(detail.mUserAvatar, coverView,
								titleAvatarWidth,titleAvatarHeight, ImageLoaderManager.buildPlaceholderOptions(R.drawable.image_default_header));
						}
					}
				}

				@Override
				public void onError(Exception error) {
					loading = false;
				}
			}).execute();

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(UGCAuthorActivity.this);
		// Marks the last detail request as cancelled when the screen is destroyed.
		if (request != null) {
			request.setCancelled(true);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUGCFollowEventMainThread(UGCFollowEvent event) {
		if (event != null && event.mUesrId != null && event.mUesrId.equals(this.userId)) {
			requestUserDetail(this.userId);
		}
	}
	/**
	 * Does not call super, so no activity or fragment state is written into outState.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public String getAuthorId() {
		return this.userId;
	}

	/**
	 * Acts only when the logged-in user owns this profile and the event reports a successful
	 * profile update. The header is then refreshed from local login data instead of a new request.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUserProfileUpdateSuccessEventMainThread(CommonEvent event) {
		if (LoginManager.isLoggedIn() && LoginManager.getUid().equals(userId) && event != null && event.mStatus == CommonEvent.MSG_USER_UPDATE_PROFILE_SUCC) {
			User user = LoginManager.getCurrentUser();
			showUser(user);
		}
	}
	/**
	 * Paints the header from a User instead of a UGCUserDetail. Gender "1" shows the male icon,
	 * "2" the female icon, and anything else hides the icon. Unlike requestUserDetail, it leaves
	 * the follow buttons, tab counts and avatar click handler unchanged.
	 */
	public void showUser(User user){
		if(user != null){
			nameView.setText(user.getNickname());
			titleView.setText(user.getNickname());
			if(TextUtils.isEmpty(user.getBiography())){
				signView.setVisibility(View.GONE);
			}else{
				signView.setVisibility(View.VISIBLE);
				signView.setText(user.getBiography());
			}
			if (TextUtils.isEmpty(user.getGender())) {
				genderView.setVisibility(View.GONE);
			} else {
				if("1".equals(user.getGender())){
					genderView.setVisibility(View.VISIBLE);
					genderView.setImageResource(R.drawable.login_gender_male);
				}else if("2".equals(user.getGender())){
					genderView.setVisibility(View.VISIBLE);
					genderView.setImageResource(R.drawable.login_gender_female);
				}else{
					genderView.setVisibility(View.GONE);
				}
			}
			if(TextUtils.isEmpty(user.getUid())) {
				userIdView.setVisibility(View.GONE);
			} else {
				userIdView.setText("ID："+user.getUid());
			}
			ImageLoaderManager.getInstance().displayImageSized(user.getAvatar_url(), avatarView,
				avatarWidth,avatarHeight, ImageLoaderManager.buildCircleOptions(R.drawable.image_default_header));
			ImageLoaderManager.getInstance().displayImageSized(user.getAvatar_url(), coverView,
				titleAvatarWidth,titleAvatarHeight, ImageLoaderManager.buildPlaceholderOptions(R.drawable.image_default_header));
		}
	}

	/**
	 * FlingBackHandler sees every touch first, and when it consumes one, the views never receive
	 * it.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (FlingBackHandler.getInstance().handleFlingBack(this, ev)) {
			return true;
		} else {
			return super.dispatchTouchEvent(ev);
		}
	}

	/**
	 * Pager adapter over the activity's pages list, reading fragments by index each time the pager
	 * asks.
	 */
	private static class AuthorPagerAdapter extends FragmentPagerAdapter {

		private List<AuthorTabFragment> fragments;

		public AuthorPagerAdapter(FragmentManager manager, List<AuthorTabFragment> fragments) {
			super(manager);
			this.fragments = fragments;
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// super may return a fragment the manager already holds, and that fragment's saved
			// state is read through reflection below.
			Object fragment = super.instantiateItem(container, position);
			try {
				// Give the fragment's saved-state bundle the app class loader so its contents can be unparcelled
				Field bundleField = Fragment.class.getDeclaredField("mSavedFragmentState");
				bundleField.setAccessible(true);
				Bundle bundle = (Bundle) bundleField.get(fragment);
				if (bundle != null) {
					bundle.setClassLoader(Fragment.class.getClassLoader());
				}
			} catch (Exception e) {
				Logger.logTaggedWithThrowable(this, "instantiateItem error", e);
			}

			return fragment;
		}
	}
}
