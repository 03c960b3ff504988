/*
 * Shows the app version and opens the privacy, terms and website screens, and hides a debug entry
 * behind a tap gesture. countDebugClick counts rapid taps on the app icon and records the time of
 * the latest one. A tap on the version text opens a password dialog only when that count has
 * reached six and the last icon tap was under three seconds ago. If the encrypted password matches
 * a configured value, the debug screen starts.
 */
package com.uc.vadda.ui.me;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.uc.vadda.R;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.common.BaseActivity;
import com.uc.vadda.util.AesCipher;
import com.uc.vadda.widgets.header.HeaderView;

public class AboutUsActivity extends BaseActivity {

  private HeaderView titleBar;
  private TextView versionView;
  private TextView termsView;
  /**
   * Counts consecutive icon taps that are under 600 ms apart. lastClickTime holds the uptime of
   * the latest icon tap and is also read by the version-text check.
   */
  private int clickCount = 0;
  private long lastClickTime;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.about_us_activity);
    initHeader();
    initViews();
  }

  private void initHeader() {
    titleBar = (HeaderView) findViewById(R.id.title_bar);
    titleBar.setBackgroundColor(getResources().getColor(R.color.transparent));
    titleBar.setBackClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
    titleBar.setTitle(getString(R.string.settings_about_us));
  }

  private void initViews() {
    versionView = (TextView) findViewById(R.id.appVersion);
    String versionName = AppConfig.readValue("appver");
    versionView.setText("Ver." + versionName);

    // Only in debug mode is the extra line shown, filled with the appid, country and utdid config
    // values.
    if (AppConfig.debugEnabled) {
      TextView tvDebug = (TextView) findViewById(R.id.appDebug);
      tvDebug.setVisibility(View.VISIBLE);
      tvDebug.setText(AppConfig.readValue("appid") + "(" + AppConfig.readValue("country") + ")\n" + AppConfig.readValue
              ("utdid"));
    }

    TextView privacy = (TextView) findViewById(R.id.appPrivacy);
    privacy.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openPrivacy();
      }
    });

    Button website = (Button) findViewById(R.id.appWebsite);
    website.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        try {
          Uri uri = Uri.parse("");
          Intent intent = new Intent(Intent.ACTION_VIEW, uri);
          startActivity(intent);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });


    ImageView appIco = (ImageView) findViewById(R.id.ivApp);
    appIco.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        countDebugClick();
      }
    });

    // Opens the debug password dialog after enough quick taps on the app icon
    versionView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Version taps do not reset the count, so every further version tap within the
        // three-second window opens another dialog.
        if (6 <= clickCount
            && SystemClock.uptimeMillis() - lastClickTime < 3 * 1000) {
          showDebugDialog();
        }
      }
    });

    termsView = (TextView) findViewById(R.id.tvTermsOfUse);
    termsView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(AboutUsActivity.this, TermsOfUseActivity.class);
        startActivity(intent);
      }
    });
  }

  private void openPrivacy() {
    Intent intent = new Intent(this, PrivacyActivity.class);
    startActivity(intent);
  }

  private void countDebugClick() {
    // A tap within 600 ms of the previous one increments the count; a slower tap resets it to 0
    // and starts a new run. For example, one tap followed by six taps 400 ms apart gives counts 0
    // through 6, and the sixth fast tap shows the toast. Further fast taps keep counting without
    // another toast.
    long curTime = SystemClock.uptimeMillis();
    long duration = curTime - lastClickTime;
    lastClickTime = curTime;
    if (duration < 600) {
      clickCount++;
      if (6 == clickCount) {
        Toast.makeText(this, "Debug view about to be opened!", Toast.LENGTH_SHORT).show();
      }
    } else {
      clickCount = 0;
    }
  }

  private void showDebugDialog() {
    View contentView = LayoutInflater.from(this).inflate(R.layout.debug_model_check_dialog, null);
    final Dialog dialog = new Dialog(this, R.style.DialogTransparent);
    dialog.setCancelable(true);
    dialog.setCanceledOnTouchOutside(true);
    dialog.setContentView(contentView);

    final EditText password = (EditText) contentView.findViewById(R.id.password);

    TextView cancel = (TextView) contentView.findViewById(R.id.btnLeft);
    cancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dialog.dismiss();
      }
    });

    TextView ok = (TextView) contentView.findViewById(R.id.btnRight);
    ok.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Empty input skips the check. Otherwise the pin is encrypted with AesCipher, its line
        // breaks are removed, and the result is compared with the debug_model_keys config value.
        // The dialog closes whether or not it matched, with no message on a mismatch.
        String pinString = password.getText().toString();
        if (!TextUtils.isEmpty(pinString)) {
          String value = AesCipher.encrypt(pinString);
          if (!TextUtils.isEmpty(value) && value.replace("\n", "").equals(AppConfig.readValue("debug_model_keys"))) {
            Intent intent = new Intent(AboutUsActivity.this, DebugActivity.class);
            startActivity(intent);
          }
        }

        dialog.dismiss();
      }
    });

    // Window attributes are set after setContentView so the dialog spans the screen width, wraps
    // its content height and is centered.
    Window window = dialog.getWindow();
    WindowManager.LayoutParams lp = window.getAttributes();
    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
    window.setGravity(Gravity.CENTER);
    window.setAttributes(lp);

    dialog.show();
  }
}
