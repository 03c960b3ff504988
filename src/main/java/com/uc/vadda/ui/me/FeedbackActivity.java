/*
 * Collects a feedback form (a type picked in a radio group, a free-text description and an
 * optional contact) and reports it through Analytics as a "feedback" event; no other request is
 * made here. The submit button sits in the header's right layout. updateSubmitState toggles it
 * whenever the radio choice or the description text changes, so both must be filled before it is
 * enabled. After a submit, a confirmation dialog is shown, and the activity finishes when that
 * dialog is dismissed.
 */
package com.uc.vadda.ui.me;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.uc.vadda.R;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.BaseActivity;
import com.uc.vadda.manager.NavigationUtils;
import com.uc.vadda.util.KeyboardUtil;
import com.uc.vadda.util.StringUtils;
import com.uc.vadda.widgets.header.HeaderView;

public class FeedbackActivity extends BaseActivity {

    /**
     * Holds this activity so the anonymous listeners can pass it to KeyboardUtil and
     * NavigationUtils.
     */
    private Context context;

    private HeaderView headerView;

    private RadioGroup typeGroup;
    private EditText  descriptionEdit;
    private EditText  contactEdit;
    private View      feedbackLinkContainer;
    private Button    submitButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.feedback_activity);

        context = this;

        // initHeader must run before initViews. It creates submitButton, and the listeners
        // added in initViews call updateSubmitState, which uses that button.
        initHeader();
        initViews();
        // Runs once before any listener fires, so the button matches the default or restored view
        // state at creation.
        updateSubmitState();
    }

    private void initHeader() {
        headerView = (HeaderView)findViewById(R.id.title_bar);
        headerView.setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtil.hideKeyboard((Activity)context);

                finish();
            }
        });
        headerView.setTitle(getString(R.string.me_page_feedback));

        // Inflates feedback_title_right into the header. submitButton is looked up inside
        // headerView, not in the activity layout, so it exists only after this call.
        headerView.setRightLayout(R.layout.feedback_title_right);
        submitButton = (Button)headerView.findViewById(R.id.feedback_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                KeyboardUtil.hideKeyboard((Activity)context);

                // Any checked id other than the suggestion button is reported as "Problem". The
                // button is enabled only once some radio is checked.
                String type = typeGroup.getCheckedRadioButtonId() == R.id.feedback_type_suggestion ?
                        "Suggestion" : "Problem";
                // Trimmed values are sent, so "  Bug  " is logged as "Bug". The contact may be
                // empty because nothing gates it.
                String description = descriptionEdit.getText().toString().trim();
                String contact = contactEdit.getText().toString().trim();

                Analytics.getInstance().logEvent("feedback",
                        "type", type,
                        "description", description,
                        "contact", contact);

                // activityHelper comes from BaseActivity. The dismiss listener closes the screen
                // only after the confirmation is dismissed, whichever way that happens.
                activityHelper.showDialog(FeedbackActivity.this.getString(R.string.settings_feedback_submit_title),
                        FeedbackActivity.this.getString(R.string.settings_feedback_submit_content),
                        FeedbackActivity.this.getString(R.string.settings_feedback_submit_tail),
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                finish();
                            }
                        });
            }
        });
    }

    private void initViews() {
        typeGroup = (RadioGroup)findViewById(R.id.feedback_type);
        typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Re-evaluates on every radio change because the checked id is one of the two
                // enable conditions.
                updateSubmitState();
            }
        });

        descriptionEdit = (EditText)findViewById(R.id.feedback_description);
        contactEdit = (EditText)findViewById(R.id.feedback_contact);

        // Only the description is watched, so edits to contactEdit never change the button state.
        descriptionEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after each edit, so typing only spaces keeps the button disabled: "   "
                // trims to "" and fails the isEmpty check.
                updateSubmitState();
            }
        });

        feedbackLinkContainer = findViewById(R.id.feedback_fb_link_container);
        feedbackLinkContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands this activity to NavigationUtils as the context for opening the link
                // target.
                NavigationUtils.openFacebookGroup(context);
            }
        });
    }

    /**
     * The button is enabled only when a radio button is checked (id >= 0) and isEmpty returns
     * false for the trimmed description.
     */
    private void updateSubmitState() {
        if (typeGroup.getCheckedRadioButtonId() < 0 ) {
            submitButton.setEnabled(false);
        } else if (StringUtils.isEmpty(descriptionEdit.getText().toString().trim())) {
            submitButton.setEnabled(false);
        } else {
            submitButton.setEnabled(true);
        }
    }
}
