/*
 * Lets the signed-in user edit their profile (avatar, nickname, gender, birthday, hometown,
 * country and biography) and upload the changes in one request. loadUserInfo copies the current
 * User into the views. Every later edit runs refreshSaveButton, which compares the views with that
 * User snapshot through hasChanges and isDifferent. The save button's enabled state then doubles
 * as the unsaved-changes flag that onBackPressed reads. Hometown selection has two steps: a
 * country picker, then a province/city picker fed by an asynchronous CityListPresenter load, with
 * cityDialog as the waiting dialog in between. saveProfile checks the nickname, builds a
 * UserProfileUpdateRequest and closes the screen only when the server reports success.
 */
package com.uc.vadda.ui.me.profile;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.uc.vadda.R;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.common.BaseActivity;
import com.uc.vadda.entity.City;
import com.uc.vadda.entity.Country;
import com.uc.vadda.entity.Province;
import com.uc.vadda.entity.ProvinceCityList;
import com.uc.vadda.entity.User;
import com.uc.vadda.manager.DialogManager;
import com.uc.vadda.manager.login.LoginManager;
import com.uc.vadda.mediaplayer.network.NetworkUtil;
import com.uc.vadda.network.HttpException;
import com.uc.vadda.network.HttpManager;
import com.uc.vadda.network.RequestTask;
import com.uc.vadda.api.request.UserProfileUpdateRequest;
import com.uc.vadda.pickerview.OptionsPickerView;
import com.uc.vadda.pickerview.TimePickerView;
import com.uc.vadda.pickerview.listener.CountryPickListener;
import com.uc.vadda.util.ImageLoaderManager;
import com.uc.vadda.util.KeyboardUtils;
import com.uc.vadda.widgets.header.HeaderView;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Acts as its own click listener for the profile rows, as the country picker's listener in two
 * roles, and as the callback of the city list loader, so all those events land on this one
 * instance and share its fields.
 */
public class ProfileEditActivity extends BaseActivity
        implements
        View.OnClickListener,
        CountryPickListener,
        CountryAdapter.CountryClickListener,
        CityListPresenter.CityListCallback {
	private final String tag = ProfileEditActivity.class.getSimpleName();
	private HeaderView headerView;
	private ImageView saveButton;
	
	private ImageView   avatarView;
	private TextView    tapToChangeView;
	
	private View        nicknameDivider;
    private EditText    nameEdit;
    private View        nicknameErrorLayout;
    private TextView    nicknameErrorText;
    
    private TextView    sexualView;
    private ImageView   sexualIcon;
    
    private TextView    birthView;
    private TextView    hometownView;
    private TextView    countryView;
    
    private EditText    profileEdit;
    private View        profileErrorLayout;
    private TextView    profileErrorText;
    
    /**
     * Modal dialog shown while the profile upload runs; dismissed by either request callback and
     * in onDestroy.
     */
    private Dialog      loadingDialog;
    
	/**
	 * Kept so onDestroy can mark a running upload cancelled.
	 */
	private RequestTask uploadRequest;
    
    private TimePickerView birthPicker;
    private Dialog sexualPickDialog;
    private CountryPickView countryPickerDialog;
    
    /**
     * Country whose cities feed the hometown picker; null means no country yet, so tapping
     * hometown opens the country picker instead.
     */
    private Country selectedCountry;
    /**
     * Provinces and their cities for selectedCountry; null until a load succeeds, and reset when a
     * different country is picked.
     */
    private ProvinceCityList provinceCityList;
    private CityListPresenter cityLoader;
    /**
     * Loading dialog shown by showHometownPicker while cities are still loading; its being visible
     * tells the load callbacks that the user is waiting for the picker.
     */
    private Dialog cityDialog;
    
    /**
     * Added to the current year for the picker's default birthday when the user has none, so a
     * current year Y starts the wheel at Y - 18.
     */
    private final int minAgeOffset = -18;
    private User user;
    /**
     * Set once a cropped image has been loaded into the avatar view; hasChanges checks it first,
     * and it only goes back to false after a successful save.
     */
    private boolean avatarChanged;
    /**
     * Server gender code, "1" for the male option and "2" for the female one; stays null when the
     * stored gender is neither, and is then sent as an empty string.
     */
    private String gender;
    /**
     * True from loadCities until either load callback, so showHometownPicker does not start a
     * second request for the same list.
     */
    private boolean cityLoading = false;
    /**
     * Guards saveProfile against a second submission while one is in flight; reset on a blank
     * nickname and in both request callbacks.
     */
    private boolean saving = false;
    
    /**
     * Starts the editor and logs the click event; a null context does nothing, not even the log.
     */
    public static void launch(Context context) {
	    if (null != context) {
	        Intent intent = new Intent(context, ProfileEditActivity.class);
	        context.startActivity(intent);

            Analytics.getInstance().logEvent("ugc_click_info_edit", "uid", LoginManager.getUid());
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_edit_activity);
        handler = new Handler();
        // Header and views must exist before loadUserInfo writes into them.
        initHeader();
		
		initViews();
		
		loadUserInfo();
		// loadUserInfo has already called finish for a missing user; returning here keeps
		// listeners and pickers from being set up for it.
		if (user == null) {
			return;
		}
		
		// Bound only after loadUserInfo fills the fields, so the initial setText calls do not fire
		// the text watchers and the save button stays disabled.
		bindListeners();
		
		// The birth picker is built right away and again by a task posted 10 ms later, which
		// replaces birthPicker with a new instance; onDestroy removes the task if it has not run
		// yet.
		handler.postDelayed(initBirthPickerTask, 10);
		initBirthPicker();
	}

    @Override
    public void onBackPressed() {
        // Back closes the topmost thing first: the country picker, then the city loading dialog,
        // then asks for confirmation when unsaved changes exist, and only otherwise leaves
        // normally.
        if (countryPickerDialog != null && countryPickerDialog.isShowing()) {
            countryPickerDialog.dismiss();
        } else if (cityDialog != null && cityDialog.isShowing()) {
            cityDialog.dismiss();
            cityDialog = null;
        } else if (saveButton.isEnabled()) {
            DialogManager.createConfirmDialog(ProfileEditActivity.this, getString(R.string.ugc_me_profile_save_quit_tip), new DialogManager.ClickListener() {
                @Override
                public void onClick() {
                    finish();
                }
            });
        } else {
            super.onBackPressed();
        }
    }
    
    private void initHeader() {
        headerView = (HeaderView)findViewById(R.id.title_bar);
        // The header's back arrow goes through onBackPressed so it gets the same dialog handling
        // and unsaved-changes prompt as the system back key.
        headerView.setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        headerView.setTitle(getString(R.string.ugc_me_profile_edit));
        // The save icon lives in a custom right-side layout inflated into the header, so it has to
        // be looked up from headerView after setRightLayout.
        headerView.setRightLayout(R.layout.me_profile_edit_title_right);
        saveButton = (ImageView)headerView.findViewById(R.id.save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProfile();
            }
        });
    }
	
	private void initViews() {
	    avatarView        = findViewById(R.id.iv_user_header);
	    tapToChangeView   = findViewById(R.id.tap_to_change);
	    nameEdit          = findViewById(R.id.name_edit);
	    nicknameDivider   = findViewById(R.id.nickname_divider);
	    nicknameErrorLayout = findViewById(R.id.nickname_err_tis_layout);
	    // Both error rows start hidden; saveProfile and the server response show them.
	    nicknameErrorLayout.setVisibility(View.GONE);
	    nicknameErrorText = findViewById(R.id.nickname_err_tis_tx);
	    sexualView        = findViewById(R.id.sexual);
        sexualIcon        = findViewById(R.id.sexual_icon);
        // The gender icon stays hidden until updateGender picks a gender.
        sexualIcon.setVisibility(View.GONE);
        birthView         = findViewById(R.id.birth);
        hometownView      = findViewById(R.id.hometown);
        countryView       = findViewById(R.id.country_select);
        profileEdit       = findViewById(R.id.profile_edit);
        profileErrorLayout = findViewById(R.id.profile_err_tis_layout);
        profileErrorLayout.setVisibility(View.GONE);
        profileErrorText  = findViewById(R.id.profile_err_tis_tx);
	}
	
	private void bindListeners() {
        sexualView.setOnClickListener(this);
        sexualIcon.setOnClickListener(this);
        birthView.setOnClickListener(this);
        hometownView.setOnClickListener(this);
        countryView.setOnClickListener(this);
        // Both touch listeners only log an analytics event on ACTION_DOWN and return false, so the
        // EditText still gets the touch for focus and cursor placement.
        profileEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Analytics.getInstance().logEvent("ugc_click_profile", "uid", LoginManager.getUid());
                        break;
                    default:
                        break;

                }
                return false;
            }
        });
        nameEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Analytics.getInstance().logEvent("ugc_click_name", "uid", LoginManager.getUid());
                    break;
                default:
                    break;

                }
                return false;
            }
        });
        
        // Each edit of the nickname or biography re-runs the full change check, so deleting text
        // back to its original value disables save again.
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                refreshSaveButton();
            }
        });
        
        profileEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                refreshSaveButton();
            }
        });
    }
	
	private void loadUserInfo() {
	    user = LoginManager.getCurrentUser();
	    if (user == null) {
	        finish();
	        return;
        }

	    // A stored city id means the user already has a hometown, so the country is rebuilt from
	    // the user's own fields and the id is kept as the hometown view's tag, which hasChanges
	    // and the upload read.
	    if (!TextUtils.isEmpty(user.cityId)) {
            selectedCountry = new Country();
            selectedCountry.id = user.countryId;
            selectedCountry.code = user.countryCode;
            selectedCountry.name = user.countryName;

            hometownView.setText(user.cityName + " , " + user.provinceName);
            hometownView.setTag(user.cityId);
        } else {
            String countryCode = AppConfig.readValue("location");
            if ("IN".equals(countryCode)) {
                selectedCountry = new Country();
                selectedCountry.id = "101";
                selectedCountry.code = "IN";
                selectedCountry.name = "India";

                hometownView.setText("New Delhi , Delhi");
                hometownView.setTag("707");
            } else if ("ID".equals(countryCode)) {
                selectedCountry = new Country();
                selectedCountry.id = "102";
                selectedCountry.code = "ID";
                selectedCountry.name = "Indonesia";
                hometownView.setText("Jakarta , Jakarta");
                hometownView.setTag("21497");
            }
        }

	    // The avatar only becomes tappable when the user already has an avatar URL; otherwise
	    // neither the image nor the tap-to-change label gets a click listener.
	    if (!TextUtils.isEmpty(user.getAvatar_url())) {
            ImageLoaderManager.getInstance().displayLargeImageNoListener(user.getAvatar_url(), avatarView,
                    ImageLoaderManager.buildPlaceholderOptions(R.drawable.image_default_header));
            avatarView.setOnClickListener(this);
            tapToChangeView.setOnClickListener(this);
        }

        // Stored gender codes map to picker indexes: "1" to 0 and "2" to 1; any other value leaves
        // gender null and the icon hidden.
        if ("1".equals(user.getGender())) {
            updateGender(0);
        } else if ("2".equals(user.getGender())) {
            updateGender(1);
        }

        nameEdit.setText(user.getNickname());
        profileEdit.setText(user.getBiography());
        // Save starts disabled, so an untouched screen exits on back without a prompt.
        saveButton.setEnabled(false);

        // Cities are requested up front when a country is known, so the hometown picker can often
        // open without waiting.
        if (selectedCountry != null) {
            countryView.setText(selectedCountry.code);
            loadCities(selectedCountry);
        }

        // The stored birthday is shown as-is; initBirthPicker expects it in the same pattern
        // formatBirthDate writes.
        birthView.setText(user.birthday);
    }
	
	/**
	 * Index 0 selects male and any other index female; the icon, label and gender code are set
	 * together so they cannot disagree.
	 */
	private void updateGender(int genderIndex) {
	    sexualIcon.setVisibility(View.VISIBLE);
	    if (genderIndex == 0) {
            sexualIcon.setImageResource(R.drawable.login_gender_male);
            sexualView.setText(getString(R.string.ugc_me_profile_male));
            gender = "1";
        } else {
            sexualIcon.setImageResource(R.drawable.login_gender_female);
            sexualView.setText(getString(R.string.ugc_me_profile_female));
            gender = "2";
        }
    }

    /**
     * Null and empty strings count as equal, so a null stored bio and an empty edit box are not a
     * change. Otherwise the comparison is exact and case-sensitive: "Ann" and "ann " differ.
     */
    private boolean isDifferent(String one, String another) {
        boolean ret = false;
        if (TextUtils.isEmpty(one) && TextUtils.isEmpty(another)) {
            ret = false;
        } else if (TextUtils.isEmpty(one) || TextUtils.isEmpty(another)) {
            ret = true;
        } else {
            ret = !one.equals(another);
        }

        return ret;
    }

    /**
     * Checks fields in order and stops at the first difference: avatar, nickname, gender,
     * biography, birthday text, then hometown tag. A missing tag is compared as an empty string,
     * which matches an empty stored cityId.
     */
    private boolean hasChanges() {
        boolean ret = false;
        ret = avatarChanged;

        if (!ret) {
            ret = isDifferent(user.getNickname(), nameEdit.getText().toString());
        }

        if (!ret) {
            ret = isDifferent(user.getGender(), gender);
        }

        if (!ret) {
            ret = isDifferent(user.getBiography(), profileEdit.getText().toString());
        }

        if (!ret) {
            ret = isDifferent(user.birthday, birthView.getText().toString());
        }

        if(!ret) {
            ret = isDifferent(user.cityId, hometownView.getTag() == null ? "" : hometownView.getTag().toString());
        }

        return ret;
    }

    /**
     * Keeps the button's enabled state and icon in step; onBackPressed relies on the enabled
     * state.
     */
    private void refreshSaveButton() {
        if (hasChanges()) {
            saveButton.setEnabled(true);
            saveButton.setImageResource(R.drawable.me_profile_edit_modify);
        } else {
            saveButton.setEnabled(false);
            saveButton.setImageResource(R.drawable.me_profile_edit_unmodify);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        // Results other than RESULT_OK are ignored, leaving the avatar unchanged.
        if (resultCode == RESULT_OK) {
            switch(requestCode){
                case 1: //选择相册中的照片
                    if (null != data && null != data.getData()) {
                        Uri uri = data.getData();
                        AvatarUtils.cropImage(this, uri, "gallery");
                    }
                    break;
                case 2: //拍照
                    // For the camera case the image is read from the file AvatarUtils provides
                    // rather than from the intent, and it is only cropped if that path is an
                    // existing regular file.
                    File temp = AvatarUtils.getAvatarFile();
                    if (null != temp && temp.isFile()) {
                        AvatarUtils.cropImage(this, Uri.fromFile(temp), "camera");
                    }
                    break;
                case 3://裁减照片
                    // The cropped image is read back from AvatarUtils and displayed; setting
                    // avatarChanged makes saveProfile upload AvatarUtils.getAvatarFile.
                    if (null != avatarView) {
                        avatarView.setImageBitmap(AvatarUtils.loadAvatarBitmap());
                        avatarChanged = true;
                    }
                    refreshSaveButton();
                    break;
                default:
                    break;
            }
        }
    }

    private void saveProfile() {
        // The network check runs before the saving guard, so an offline tap only shows a toast and
        // leaves saving unchanged.
        if (!NetworkUtil.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.g_network_error, Toast.LENGTH_SHORT).show();
            return;
        }

        File avatar = null;
        if (saving)
            return;
        
        // 正式保存
        saving = true;
        
        final String nickname = nameEdit.getText().toString();
        final String birthday = birthView.getText().toString();
        final String bio = profileEdit.getText().toString();
        // A hometown without a tag is sent as an empty string.
        String tagCity = hometownView.getTag() == null ? "" : hometownView.getTag().toString();
        
        // A blank nickname is rejected locally: the divider turns red, the error row appears, and
        // saving is cleared so the user can retry after editing. A non-blank nickname clears both
        // error rows left over from an earlier server response.
        if (TextUtils.isEmpty(nickname)) {
            nicknameDivider.setBackgroundColor(getResources().getColor(R.color.app_red));
            nicknameErrorLayout.setVisibility(View.VISIBLE);
            nicknameErrorText.setText(R.string.ugc_me_profile_name_blank_tip);
            saving = false;
            return;
        } else {
            nicknameDivider.setBackgroundColor(getResources().getColor(R.color.app_divider_color));
            nicknameErrorLayout.setVisibility(View.GONE);
            nicknameErrorText.setText("");
            profileErrorLayout.setVisibility(View.GONE);
            profileErrorText.setText("");
        }
        
        final String finalTagCity = tagCity;
        // The start event is posted to the handler rather than logged inline; it flags each field
        // as 1 when it differs from the stored user and 0 otherwise.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Analytics.getInstance()
                    .logEvent("ugc_save_info", "action", "start",
                        "avatar", avatarChanged ? 1 : 0, "name", isDifferent(user.getNickname(), nickname) ? 1 : 0,
                        "profile", isDifferent(user.getBiography(), bio) ? 1 : 0, "gender",
                        isDifferent(user.getGender(), gender) ? 1 : 0, "birthday",
                        isDifferent(user.birthday, birthday) ? 1 : 0, "hometown", isDifferent(user.cityId, finalTagCity) ? 1 : 0, "uid", LoginManager.getUid());
            }
        });
        
        KeyboardUtils.hideKeyboardFromActivity(this);
        loadingDialog = DialogManager.createLoadingDialog(this, null);
        
        // The avatar file is sent only when a new crop was made on this screen; otherwise null
        // goes to the request.
        if (avatarChanged) {
            avatar = AvatarUtils.getAvatarFile();
        }
        
        uploadRequest = UserProfileUpdateRequest.create(avatar, 
            nickname, gender == null ? "" : gender, bio, birthday, tagCity, 
            new RequestTask.ResultListener() {
                // Status 1 with data is success: the save button and avatarChanged are cleared
                // before finish so nothing treats the screen as dirty. Status 2 marks the nickname
                // field and status 3 the biography field with the server message; any other status
                // shows that message or a network error toast.
                @Override
                public void onSuccess(RequestTask.ParsedResult parsedResult) {
                    saving = false;

                    if (parsedResult != null) {
                        if (parsedResult.status == 1 && parsedResult.data != null) {
                            if (!isFinishing()) {
                                trackSaveSuccess();
                                saveButton.setEnabled(false);
                                avatarChanged = false;
                                finish();
                            }
                        } else if (!isFinishing()) {
                            if (parsedResult.status == 2) {
                                nicknameDivider.setBackgroundColor(getResources().getColor(R.color.app_red));
                                nicknameErrorLayout.setVisibility(View.VISIBLE);
                                nicknameErrorText.setText(parsedResult.message == null ? "" : parsedResult.message);
                            } else if (parsedResult.status == 3) {
                                profileErrorLayout.setVisibility(View.VISIBLE);
                                profileErrorText.setText(parsedResult.message == null ? "" : parsedResult.message);
                            } else {
                                String msg = !TextUtils.isEmpty(parsedResult.message) ? parsedResult.message : getString(R.string.g_network_error);
                                Toast.makeText(ProfileEditActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }

                            // The failure event records the server status; a failed request in
                            // onError reports 4 instead.
                            trackSaveFailure(parsedResult.status);
                        }
                    }

                    // The loading dialog is dismissed whenever the screen is not finishing,
                    // whichever branch ran above.
                    if (!isFinishing()) {
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                    }
                }

                // A failed request lands here; the fields are left as they are and saving is
                // cleared, so the user can tap save again.
                @Override
                public void onError(Exception e) {
                    saving = false;
                    if (!isFinishing()) {
                        Toast.makeText(ProfileEditActivity.this, R.string.g_network_error, Toast.LENGTH_SHORT).show();
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        trackSaveFailure(4);
                    }
                }
            }, new HttpManager.ProgressListener() {
                @Override
                public void onProgress(long current, long total) {

                }

                @Override
                public void onError(HttpException e) {

                }

                @Override
                public boolean onData(String data) {
                    return false;
                }
            }).execute();
    }
    
    /**
     * Recomputes the per-field change flags from the views at the moment of the callback, compared
     * with the user object loaded when the screen opened.
     */
    private void trackSaveSuccess() {
        final String nickname = nameEdit.getText().toString();
        final String birthday = birthView.getText().toString();
        final String bio = profileEdit.getText().toString();
        String tagCity = hometownView.getTag() == null ? "" : hometownView.getTag().toString();
        
        Analytics.getInstance()
        .logEvent("ugc_save_info", "action", "succ",
            "avatar", avatarChanged ? 1 : 0, "name", isDifferent(user.getNickname(), nickname) ? 1 : 0,
            "profile", isDifferent(user.getBiography(), bio) ? 1 : 0, "gender",
            isDifferent(user.getGender(), gender) ? 1 : 0, "birthday",
            isDifferent(user.birthday, birthday) ? 1 : 0, "hometown", isDifferent(user.cityId, tagCity) ? 1 : 0, "uid", LoginManager.getUid());
    }
    
    /**
     * Sends the same per-field flags as the success event, plus the status code passed in.
     */
    private void trackSaveFailure(int status) {
        final String nickname = nameEdit.getText().toString();
        final String birthday = birthView.getText().toString();
        final String bio = profileEdit.getText().toString();
        String tagCity = hometownView.getTag() == null ? "" : hometownView.getTag().toString();
        
        Analytics.getInstance()
        .logEvent("ugc_save_info", "action", "fail", "status", status,
            "avatar", avatarChanged ? 1 : 0, "name", isDifferent(user.getNickname(), nickname) ? 1 : 0,
            "profile", isDifferent(user.getBiography(), bio) ? 1 : 0, "gender",
            isDifferent(user.getGender(), gender) ? 1 : 0, "birthday",
            isDifferent(user.birthday, birthday) ? 1 : 0, "hometown", isDifferent(user.cityId, tagCity) ? 1 : 0, "uid", LoginManager.getUid());
    }
    
    /**
     * Positions the wheel on the stored birthday when it parses with the same pattern
     * formatBirthDate uses. An unparsable value leaves it on today, and an empty one moves it back
     * by minAgeOffset years.
     */
    private void initBirthPicker() {
        Calendar currCal = Calendar.getInstance();
        
        if (!TextUtils.isEmpty(user.birthday)) {
            SimpleDateFormat formater = new SimpleDateFormat("dd , MMM , yyyy", Locale.US);
            try {
                Date date = formater.parse(user.birthday);
                currCal.setTime(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            int currYear = currCal.get(Calendar.YEAR);
            currCal.set(Calendar.YEAR, currYear + minAgeOffset);
        }

        Calendar startDate = Calendar.getInstance();
        // Calendar months are zero-based, so month 0 is January; the end bound is the current
        // time, so future birthdays cannot be picked.
        startDate.set(1900, 0, 1);
        
        Calendar endDate = Calendar.getInstance();
        
        // Selecting a date writes the formatted text to birthView, which hasChanges compares as
        // plain text against user.birthday.
        birthPicker = new TimePickerView.Builder(this, new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View view) { // 选中事件回调
                String birthString = formatBirthDate(date);
                birthView.setText(birthString);
                refreshSaveButton();
            }
        })
                .setType(new boolean[]{true, true, true})
                .setLabel("","","")
                .setCyclic(false)
                .setTextXOffset(0)
                .setItemsVisible(20)
                .setDate(currCal)
                .setRangeDate(startDate, endDate)
                .setLabelPosition(0)
                .setDecorView(null)
                .setBgColor(getResources().getColor(R.color.app_black_50_p))
                .setSubmitColor(getResources().getColor(R.color.app_red))
                .setCancelColor(getResources().getColor(R.color.app_black))
                .setTitleColor(getResources().getColor(R.color.app_black_50_p))
                .setLineSpacing(2.4f)
                .setDialog(true)
                .build();
    }

    /**
     * Produces day, abbreviated month and four-digit year separated by " , "; Locale.US keeps the
     * month names the same whatever the device language, so this text and the parse in
     * initBirthPicker agree.
     */
    private String formatBirthDate(Date date) {
        SimpleDateFormat formater = new SimpleDateFormat("dd , MMM , yyyy", Locale.US);
        return formater.format(date);
    }
    
    /**
     * Posted runnables are held in fields so onDestroy can remove exactly these callbacks.
     */
    private Runnable initBirthPickerTask = new Runnable() {
        @Override
        public void run() {
            initBirthPicker();
        }
    };
    
    private Runnable showHometownPickerTask = new Runnable() {
        @Override
        public void run() {
            showHometownPicker();
        }
    };

    /**
     * Tears down everything that could outlive the screen: pending posted tasks, the upload
     * (marked cancelled), the city loader and each dialog.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(initBirthPickerTask);
        handler.removeCallbacks(showHometownPickerTask);

        if (uploadRequest != null) {
            uploadRequest.setCancelled(true);
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        if (birthPicker != null)
            birthPicker.dismiss();

        if (sexualPickDialog != null) {
            sexualPickDialog.dismiss();
            sexualPickDialog = null;
        }

        if (countryPickerDialog != null) {
            countryPickerDialog.dismiss();
            countryPickerDialog = null;
        }

        if (cityLoader != null) {
            cityLoader.cancel();
            cityLoader = null;
        }

        if (cityDialog != null) {
            cityDialog.dismiss();
            cityDialog = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_user_header:
            case R.id.tap_to_change:
                AvatarDialog.show(this);
                Analytics.getInstance().logEvent("ugc_click_avator_change", "uid", LoginManager.getUid());
                break;
            case R.id.sexual:
            case R.id.sexual_icon:
                showSexualPicker();
                break;
            case R.id.birth:
                // birthPicker is null only if initBirthPicker has not run yet, in which case the
                // tap does nothing.
                if (birthPicker != null) {
                    birthPicker.show();
                }
                break;
            case R.id.hometown:
                showHometownPicker();
                break;
            case R.id.country_select:
                openCountryPicker();
                break;
            default:
                break;
        }
    }
    
    /**
     * A new picker is created on each open, with this activity as both its selection and its
     * dismiss listener; onCountryPickerDismissed clears the field afterwards.
     */
    private void openCountryPicker() {
        KeyboardUtils.hideKeyboard(profileEdit, this);
        
        countryPickerDialog = new CountryPickView(this, this, this);
        countryPickerDialog.show(selectedCountry);
    }

    /**
     * The dialog is built once and reused; each option updates the gender, re-runs the change
     * check, logs the chosen code and closes.
     */
    private void showSexualPicker() {
        if (sexualPickDialog == null) {
            sexualPickDialog = new Dialog(this, R.style.DialogTransparent);
            sexualPickDialog.setContentView(R.layout.me_profile_edit_sexual_pick_dialog);

            TextView pickMale = (TextView)sexualPickDialog.findViewById(R.id.pick_male);
            pickMale.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateGender(0);
                    refreshSaveButton();
                    Analytics.getInstance().logEvent("ugc_click_sex_option", "gender", gender, "uid", LoginManager.getUid());
                    sexualPickDialog.dismiss();
                }
            });

            TextView pickFemale = (TextView) sexualPickDialog.findViewById(R.id.pick_female);
            pickFemale.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    updateGender(1);
                    refreshSaveButton();
                    Analytics.getInstance().logEvent("ugc_click_sex_option", "gender", gender, "uid", LoginManager.getUid());
                    sexualPickDialog.dismiss();
                }
            });

            TextView cancle = (TextView) sexualPickDialog.findViewById(R.id.cancle);
            cancle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sexualPickDialog.dismiss();
                }
            });

            sexualPickDialog.setCancelable(true);
            Window window = sexualPickDialog.getWindow();

            // The configured screen width, when present and numeric, sets the dialog width in
            // pixels; an unparsable value is caught and the default width kept.
            String width = AppConfig.readValue("screen_width");
            if (width != null && !width.equals("")) {
                try {
                    WindowManager.LayoutParams lp = window.getAttributes();
                    lp.width = Integer.valueOf(width);
                    window.setAttributes(lp);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(R.style.DialogBottomAnim);
        }

        sexualPickDialog.show();
    }

    @Override
    public void onCountryPickerDismissed(Object o) {
        countryPickerDialog = null;
    }

    @Override
    public void onCountrySelected(Country country) {
        // Cities are reloaded and the hometown cleared when there is no previous country, no
        // loaded list, or a different id. Picking the same country with its list loaded only
        // closes the dialog and refreshes the label.
        if (selectedCountry == null || provinceCityList == null || selectedCountry.id == null || !selectedCountry.id.equals(country.id)) {
            provinceCityList = null;
            hometownView.setText("");
            hometownView.setTag(null);

            // The delay lets the country dialog close first. The new country's cities are
            // requested here, replacing any running load, so showHometownPicker waits for that
            // load or shows its list.
            loadCities(country);
            handler.postDelayed(showHometownPickerTask, 300);
        }

        // Assigned before the delayed task runs, so showHometownPicker sees the new country.
        selectedCountry = country;
        if (countryPickerDialog != null) {
            countryPickerDialog.dismiss();
        }
        countryView.setText(country.code);
        refreshSaveButton();
    }

    /**
     * The result becomes the current list; if the user is waiting on the loading dialog, it is
     * swapped for the picker at once.
     */
    @Override
    public void onLoadSuccess(ProvinceCityList provinceCityList, int requestId) {
        cityLoading = false;
        this.provinceCityList = provinceCityList;

        if (!isFinishing() && cityDialog != null && cityDialog.isShowing()) {
            cityDialog.dismiss();
            cityDialog = null;
            showHometownPicker();
        }
    }

    /**
     * The error toast appears only when the user is waiting on the loading dialog;
     * provinceCityList stays as it was, so when it is null the next hometown tap starts a new
     * load.
     */
    @Override
    public void onLoadFailed(int code, String message) {
        cityLoading = false;
        if (!isFinishing() && cityDialog != null && cityDialog.isShowing()) {
            Toast.makeText(this, TextUtils.isEmpty(message) ? getString(R.string.g_network_error) : message, Toast.LENGTH_SHORT).show();
            cityDialog.dismiss();
            cityDialog = null;
        }
    }
    
    /**
     * Only one loader is kept at a time: an earlier one is cancelled and dropped before the
     * request for the given country's id starts.
     */
    private void loadCities(Country country) {
        if (cityLoader != null) {
            cityLoader.cancel();
            cityLoader = null;
        }

        cityLoading = true;
        cityLoader = new CityListPresenter(this);
        cityLoader.loadCities(0, country.id);
    }

    private void showHometownPicker() {
        if (selectedCountry == null) {
            openCountryPicker();
            return;
        }
        
        // Without a list, a load starts unless one is running, and a loading dialog is kept in
        // cityDialog; onLoadSuccess calls this method again when the list arrives, and
        // onLoadFailed closes the dialog.
        if (provinceCityList == null) {
            if (!cityLoading)
                loadCities(selectedCountry);
            cityDialog = DialogManager.createLoadingDialog(this, null);
            return;
        }

        // provinceList and cityArrayList are parallel: options1 indexes the province and options2
        // the city inside that province's list.
        OptionsPickerView pickerView = new OptionsPickerView.Builder(this, new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                Province province = provinceCityList.provinceList.get(options1);
                City city = provinceCityList.cityArrayList.get(options1).get(options2);
                // Same "city , province" text that loadUserInfo builds, with the city id as tag
                // for hasChanges and the upload.
                String hometwon = city.name + " , " + province.name;

                hometownView.setText(hometwon);
                hometownView.setTag(city.id);
                refreshSaveButton();
            }
        })
                .setLabels("", "")
                .setCyclic(false)
                .setItemsVisible(0)
                .setTextXOffset(20)
                .setSelectedItem(0)
                .setDecorView(null)
                .setBgColor(getResources().getColor(R.color.app_black_50_p))
                .setSubmitColor(getResources().getColor(R.color.app_red))
                .setCancelColor(getResources().getColor(R.color.app_black))
                .setTitleColor(getResources().getColor(R.color.app_black_50_p))
                .setLineSpacing(2.4f)
                .setDialog(true)
                .build();


        pickerView.setPicker(provinceCityList.provinceList, provinceCityList.cityArrayList);

        // Preselects the current hometown by searching every province's cities for the tagged id.
        if (hometownView.getTag() != null) {
            String cityId = hometownView.getTag().toString();
            int findProvince = -1;
            int findCity = -1;

            for (int i = 0; i < provinceCityList.cityArrayList.size(); i++) {
                ArrayList<City> cityList = provinceCityList.cityArrayList.get(i);
                // j is declared outside the loop so its value survives the break. Example: a match
                // at province 2, city 4 sets findProvince to 2 and breaks with j at 4, and the
                // outer check copies 4 into findCity. Without a match findProvince stays -1 and
                // the picker keeps its default selection.
                int j;
                for (j = 0; j < cityList.size(); j++) {
                    City city = cityList.get(j);
                    if (city.id.equals(cityId)) {
                        findProvince = i;
                        break;
                    }
                }

                if (findProvince >= 0) {
                    findCity = j;
                    break;
                }
            }

            if (findProvince != -1 && findCity != -1) {
                pickerView.setSelectedOptions(findProvince, findCity);
            }
        }

        pickerView.show();
    }
}
