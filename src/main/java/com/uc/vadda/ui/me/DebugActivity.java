/*
 * Developer settings screen. Its switches are stored in a private d_config preferences file and
 * mirrored into static AppConfig fields. On open, stored values override the AppConfig flags and
 * set the check boxes and level group before their listeners are attached. Later changes write
 * both the field and the preference. The check boxes and the country choice ask for an app
 * restart. The screen also shows client info, changes the country config value, and starts a
 * robot-account login for a user who is already logged in.
 */
package com.uc.vadda.ui.me;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.uc.vadda.R;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.BaseApplication;
import com.uc.vadda.manager.login.LoginManager;
import com.uc.vadda.widgets.header.HeaderView;

/**
 * 开发者模式
 */
public class DebugActivity extends Activity implements RadioGroup.OnCheckedChangeListener {

  private HeaderView headerView;
  private CheckBox debugCheckBox; //Debug text view is show.
  private CheckBox developerCheckBox; //The developer feature is show.
  private Button clientInfoButton;
  private Button countryButton;
  private RadioGroup devLevelGroup;
  private Button robotLoginButton; //robot login

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_debug);
    initHeader();
    initViews();
  }

  private void initHeader() {
    headerView = (HeaderView) findViewById(R.id.title_bar);
    headerView.setBackClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
    headerView.setTitle("Debug");
  }

  private void initViews() {
    debugCheckBox = (CheckBox) findViewById(R.id.cbDebug);
    developerCheckBox = (CheckBox) findViewById(R.id.cbDeveloper);
    clientInfoButton = (Button) findViewById(R.id.btnClientInfo);
    countryButton = (Button) findViewById(R.id.btnChooseCountry);

    // getDebugInt returns -1 for a key that was never saved. That case matches neither branch, so
    // AppConfig.debugEnabled keeps its current value. is_developer below follows the same rule.
    if (getDebugInt("is_debug") == 1) {
      AppConfig.debugEnabled = true;
    } else if (getDebugInt("is_debug") == 0) {
      AppConfig.debugEnabled = false;
    }
    // The check state is set before the listener is attached, so restoring it does not write the
    // preference, clear the session or show the hint.
    debugCheckBox.setChecked(AppConfig.debugEnabled);

    if (getDebugInt("is_developer") == 1) {
      AppConfig.developerMode = true;
    } else if (getDebugInt("is_developer") == 0) {
      AppConfig.developerMode = false;
    }
    developerCheckBox.setChecked(AppConfig.developerMode);

    debugCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        AppConfig.debugEnabled = isChecked;
        putDebugInt("is_debug", isChecked ? 1 : 0);
        // Switching debug mode also clears the stored login session, besides writing is_debug as 1
        // or 0.
        LoginManager.clearUserSession();
        showSwitchHint();
      }
    });

    developerCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        AppConfig.developerMode = isChecked;
        putDebugInt("is_developer", isChecked ? 1 : 0);
        showSwitchHint();
      }
    });

    // Unlike the check boxes, the level is always copied from preferences. An unsaved level sets
    // AppConfig.devModelLevel to -1 and clears the radio group.
    AppConfig.devModelLevel = getDebugInt("dev_model_level");
    devLevelGroup = (RadioGroup) findViewById(R.id.rg_dev_level);
    switch (AppConfig.devModelLevel) {
      case 1:
        devLevelGroup.check(R.id.rb_dev_level_1);
        break;
      case 2:
        devLevelGroup.check(R.id.rb_dev_level_2);
        break;
      case 3:
        devLevelGroup.check(R.id.rb_dev_level_3);
        break;
      default:
        devLevelGroup.clearCheck();
        break;
    }
    // The listener is attached after the initial check or clearCheck, so restoring the saved level
    // does not write it back.
    devLevelGroup.setOnCheckedChangeListener(this);

    clientInfoButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showClientInfo();
      }
    });

    countryButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        chooseCountry();
      }
    });

    robotLoginButton = (Button) findViewById(R.id.btnRobotLogin);
    robotLoginButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showRobotLogin();
      }
    });
  }

  private void showSwitchHint() {
    Toast.makeText(this, "The switch is successful. Please restart the APP!", Toast.LENGTH_LONG).show();
  }

  /**
   * Put int type values in to SharedPreferences.
   *
   * @param key   key name
   * @param value value
   */
  public static void putDebugInt(String key, int value) {
    // Static and built on the application context, so other code can read or write these flags
    // without this activity. apply() saves asynchronously.
    SharedPreferences config = BaseApplication.getAppContext().getSharedPreferences("d_config", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = config.edit();
    editor.putInt(key, value);
    editor.apply();
  }

  /**
   * Return Int key value.
   *
   * @return value
   */
  public static int getDebugInt(String key) {
    SharedPreferences config = BaseApplication.getAppContext().getSharedPreferences("d_config", Context.MODE_PRIVATE);
    // -1 is the default for a missing key, and the callers here treat it as not set.
    return config.getInt(key, -1);
  }

  private void showClientInfo() {
    StringBuilder infoContent = new StringBuilder();
    // Each entry is a label, a value and CRLF. The dialog can only be closed with OK, since it is
    // not cancelable.
    infoContent.append("client id:").append(AppConfig.readValue("clientid")).append("\r\n");
    infoContent.append("utdid:").append(AppConfig.readValue("utdid")).append("\r\n");
    infoContent.append("appid:").append(AppConfig.readValue("appid")).append("\r\n");
    infoContent.append("appver:").append(AppConfig.readValue("appver")).append("\r\n");
    infoContent.append("lfsdk:").append("tags/lf_v1.0.4(08f614b)").append("\r\n");
    infoContent.append("brand:").append(Build.BRAND).append("\r\n");
    infoContent.append("model:").append(Build.MODEL).append("\r\n");
    new AlertDialog.Builder(this).setTitle("Info").setPositiveButton("OK", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    }).setMessage(infoContent.toString()).setCancelable(false).create().show();
  }

  private void chooseCountry() {
    String oldCountry = AppConfig.readValue("country");
    final String countrys[] = new String[]{"IN", "ID"};
    int selected = 0;
    // The last match wins, and a stored country not in the list leaves the first entry
    // preselected. For example, a stored ID gives index 1.
    for (int i = 0; i < countrys.length; i++) {
      if (countrys[i].equals(oldCountry)) {
        selected = i;
      }
    }
    new AlertDialog.Builder(this).setTitle("Choose Country").setIcon(android.R.drawable.ic_dialog_info).setSingleChoiceItems(
        countrys, selected, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            // Picking an entry writes it at once and closes the dialog; Cancel writes nothing.
            AppConfig.writeValue("country", countrys[which]);
            dialog.dismiss();
            Toast.makeText(DebugActivity.this, "The switch is successful. Please restart the APP!", Toast.LENGTH_SHORT).show();
          }
        }).setNegativeButton("Cancel", null).show();
  }

  @Override
  public void onCheckedChanged(RadioGroup group, int checkedId) {
    // Only the three level buttons are handled. Any other id, such as the -1 reported when the
    // group is cleared, leaves the level and the preference untouched.
    if (checkedId == R.id.rb_dev_level_1) {
      AppConfig.devModelLevel = 1;
      putDebugInt("dev_model_level", 1);
    } else if (checkedId == R.id.rb_dev_level_2) {
      AppConfig.devModelLevel = 2;
      putDebugInt("dev_model_level", 2);
    } else if (checkedId == R.id.rb_dev_level_3) {
      AppConfig.devModelLevel = 3;
      putDebugInt("dev_model_level", 3);
    }
  }

  private void showRobotLogin() {
    // One analytics event is logged when the dialog opens. A second one, with type robot, is
    // logged only when a login is started.
    Analytics.getInstance().logEvent("user_popup", "from", "debug_model");
    View contentView = LayoutInflater.from(this).inflate(R.layout.debug_model_robot_login_dialog, null);
    final Dialog dialog = new Dialog(this, R.style.DialogTransparent);
    dialog.setCancelable(true);
    dialog.setCanceledOnTouchOutside(true);
    dialog.setContentView(contentView);

    final EditText robotAccount = (EditText) contentView.findViewById(R.id.robot_account);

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
        // A user who is not logged in gets a toast and the dialog stays open. An empty account
        // also leaves it open, with no message. Otherwise the entered text is passed as the robot
        // account and the dialog closes.
        if (!LoginManager.isLoggedIn()) {
          Toast.makeText(DebugActivity.this, "Login first!", Toast.LENGTH_SHORT).show();
          return;
        }
        String pinString = robotAccount.getText().toString();
        if (!TextUtils.isEmpty(pinString)) {
          Analytics.getInstance().logEvent("user_popup", "from", "debug_model", "type", "robot");
          LoginManager.loginRobotAccount(DebugActivity.this, "guest", "debug_model", null, null, pinString);
          dialog.dismiss();
        }
      }
    });

    // Sizing is applied after setContentView so the dialog fills the screen width, wraps its
    // content height and is centered.
    Window window = dialog.getWindow();
    WindowManager.LayoutParams lp = window.getAttributes();
    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
    window.setGravity(Gravity.CENTER);
    window.setAttributes(lp);

    dialog.show();
  }
}
