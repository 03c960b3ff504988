/*
 * Shows a full-screen dialog with a SuggestionEditView for picking or typing a hashtag. The
 * constructor builds the dialog, its window settings and its listeners. show fills the input and
 * opens the dialog, and whatever text remains on dismissal is passed to the
 * SuggestionDismissListener. Suggestions come from HashtagSuggestionLoader, with timings reported
 * through HashtagStats, and each result list gets a footer row appended. Items are drawn with one
 * of three layouts, chosen by the entity's index field.
 */
package com.uc.vadda.ui.ugc.hashtag;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.uc.vadda.R;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.core.ServiceLocator;
import com.uc.vadda.core.ugc.UgcDraftService;
import com.uc.vadda.network.RequestTask;
import com.uc.vadda.ui.ugc.UGCSearchEntity;
import com.uc.vadda.util.DeviceUtils;
import com.uc.vadda.widgets.SuggestionEditView;

import java.util.List;

/**
 * 话题选择弹窗
 **/
public class HashtagSuggestionDialog {
    /**
     * Visible window height from the previous layout pass; 0 means no pass has been seen since the
     * last show.
     */
    private int lastVisibleHeight = 0;
    private Context context = null;
    private SuggestionEditView<UGCSearchEntity> suggestionView = null;
    private Dialog dialog = null;
    /**
     * Set by show and read when the dialog closes.
     */
    private SuggestionDismissListener dismissListener = null;
    private String page;

    public HashtagSuggestionDialog(Context context, String page) {
        this.context = context;
        this.page = page;
        setupListeners();
    }

    public SuggestionEditView<UGCSearchEntity> getSuggestionView() {
        return suggestionView;
    }

    public void dismiss() {
        dialog.dismiss();
    }

    private void setupListeners() {
        // createDialog also assigns suggestionView, which the listeners below need, so it must run
        // first.
        dialog = createDialog(this.context);
        configureWindow(dialog);
        suggestionView.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // The IME "next" action closes the dialog, which delivers the text through the
                // dismiss listener; returning false leaves default handling in place.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    dialog.dismiss();
                }
                return false;
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // 结束输入，将数据返回去
                String text = suggestionView.getEditText().getText().toString();
                // The text is read before focus is cleared and then handed to the listener, so the
                // cancel button, the back key, the IME action and dismiss all return the current
                // input.
                suggestionView.getEditText().clearFocus();
                if (dismissListener != null) {
                    dismissListener.onDismissed(text);
                }
            }
        });
    }

    public void show(String inputText, SuggestionDismissListener listener) {
        // Resets the keyboard tracking and registers a layout listener on the dialog's content
        // root before showing.
        watchKeyboard(dialog);
        dismissListener = listener;
        suggestionView.getEditText().setText(inputText);
        suggestionView.getEditText().clearFocus();
        dialog.show();
    }

    private Dialog createDialog(Context context) {
        // 设置编辑控件
        suggestionView = new SuggestionEditView<UGCSearchEntity>(this.context);
        suggestionView.setDataRequester(new SuggestionEditView.DataRequester<UGCSearchEntity>() {
            @Override
            public void requestData(String keyword, final SuggestionEditView.ResultCallback<UGCSearchEntity> callback) {
                // The start time is captured per request, so the reported duration covers only
                // this keyword's load.
                final long startTime = System.currentTimeMillis();
                HashtagSuggestionLoader.loadSuggestions(keyword, new RequestTask.ResultListener() {
                    @Override
                    public void onSuccess(RequestTask.ParsedResult result) {
                        HashtagStats.reportSuggestSuccess(System.currentTimeMillis() - startTime);
                        // The result list is cast without a check and must be mutable, since the
                        // footer entity is added to it.
                        List<UGCSearchEntity> data = (List<UGCSearchEntity>) result.data;
                        // 添加一项到List中
                        UGCSearchEntity hashEntity = new UGCSearchEntity();
                        // Index 2 marks the footer row. It is appended last and gets the bottom
                        // layout through getViewType.
                        hashEntity.index = 2;
                        // The footer is added after the loaded items, so it is drawn last.
                        data.add(hashEntity);
                        callback.onResult(data);
                    }

                    @Override
                    public void onError(Exception exception) {
                        HashtagStats.reportSuggestFailure(System.currentTimeMillis() - startTime);
                        // A failed load passes null to the suggestion view instead of an empty
                        // list.
                        callback.onResult(null);
                    }
                });

            }
        });
        suggestionView.setSuggestItem(new SuggestionEditView.ItemRenderer<UGCSearchEntity>() {
            @Override
            public void bindView(UGCSearchEntity data, View view, int position) {
                // Rows with index 1 use the title layout; the divider is hidden at position 0, so
                // the list does not start with a line.
                if (data.index == 1) {
                    View divider = (View) view.findViewById(R.id.divider);
                    if (position == 0)
                        divider.setVisibility(View.GONE);
                    else
                        divider.setVisibility(View.VISIBLE);
                    TextView tvName = (TextView) view.findViewById(R.id.hash_tag_name);
                    tvName.setText(data.name);
                } else if (data.index != 2) {
                    //设置 话题名字
                    TextView tvTop = (TextView) view.findViewById(R.id.tvTop);
                    // Rows other than title and footer show the keyword and the video count;
                    // footer rows bind nothing.
                    tvTop.setText(data.getKeyword());
                    //设置 影片数量
                    TextView tvSum = (TextView) view.findViewById(R.id.tvSum);
                    tvSum.setText(String.valueOf(data.getCount()));
                    //存储 话题数据
                    view.setTag(R.id.hash_tag_sugg_item_data_key, data);
                }
            }

            @Override
            public View createView(ViewGroup parent, int itemViewType) {
                // View types mirror the index values: 1 is the title, 2 is the footer, and
                // anything else is a normal suggestion row.
                if (itemViewType == 1)
                    return LayoutInflater.from(context).inflate(R.layout.layout_suggestion_title_item, parent, false);
                else if (itemViewType == 2)
                    return LayoutInflater.from(context).inflate(R.layout.layout_suggestion_bottom_item, parent, false);
                else
                    return LayoutInflater.from(context).inflate(R.layout.layout_suggestion_item, parent, false);
            }

            @Override
            public int getViewType(UGCSearchEntity data) {
                return data.index;
            }
        });
        // 设置取消监听
        suggestionView.setCancelClickListener(new SuggestionEditView.CancelListener() {
            @Override
            public void onCancel() {
                String input = suggestionView.getEditText().getText().toString();
                // The typed tag is logged with the page name only when it is at least two
                // characters long.
                if (!TextUtils.isEmpty(input) && input.length() > 1) {
                    Analytics.getInstance().logEvent("ugc_create_hash_tag",
                            "page", page,
                            "tag", input,
                            "uid", ServiceLocator.get(UgcDraftService.class).getCurrentUid());
                }
                // Dismissing still runs the dismiss listener, so cancel also returns the current
                // text.
                dialog.dismiss();
            }
        });
        // 构造Dialog
        Dialog dialog = new Dialog(this.context, R.style.suggestionEditViewDialog);
        dialog.setContentView(suggestionView);
        dialog.setCancelable(true);
        // The back key closes the dialog, but touches outside it do not.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    private void configureWindow(Dialog dialog) {
        Window window = dialog.getWindow();
        if (window != null) {
            // 清除FLAG_ALT_FOCUSABLE_IM，使输入法可以弹出
            window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

            // Pan mode shifts the window content instead of resizing it when the keyboard opens.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            // 设置宽高
            WindowManager.LayoutParams wp = window.getAttributes();
            // Width and height are set to the full screen size, and the window is pinned to the
            // top.
            wp.width = DeviceUtils.getScreenWidth(context);
            wp.height = DeviceUtils.getScreenHeight(context);
            window.setAttributes(wp);
            window.setGravity(Gravity.TOP);
        }
    }

    /**
     * 监听Dialog的布局发生变化
     */
    private void watchKeyboard(Dialog dialog) {
        // Zero tells the listener below to treat its next call as the first.
        lastVisibleHeight = 0;
        FrameLayout content = (FrameLayout) dialog.findViewById(android.R.id.content);
        View rootView = content.getChildAt(0);
        ViewTreeObserver observer = rootView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect rectangle = new Rect();
                suggestionView.getRootView().getWindowVisibleDisplayFrame(rectangle);
                // The visible height shrinks when the keyboard opens, since the visible frame
                // leaves it out.
                int currentVisibleHeight = rectangle.bottom - rectangle.top;
                if (lastVisibleHeight == 0) {
                    // 第一次调用
                    lastVisibleHeight = currentVisibleHeight;
                } else if (currentVisibleHeight != lastVisibleHeight) {
                    int screenHeight = suggestionView.getRootView().getHeight();
                    int keyHeight = screenHeight - currentVisibleHeight;

                    // A drop of at least a quarter of the root height counts as the keyboard
                    // showing: a root of 2000 and a visible height of 1200 give 800, which is at
                    // least 500, so it is shown; a visible height of 1950 gives 50, so it is
                    // hidden. Both cases are only logged.
                    if (keyHeight < screenHeight / 4) {
                        // 键盘不显示
                        Log.e("SuggestionEditView", "onGlobalLayout im hide");
                    } else {
                        Log.e("SuggestionEditView", "onGlobalLayout im show");
                    }
                    // Updated only on change, so later passes compare against the last distinct
                    // height.
                    lastVisibleHeight = currentVisibleHeight;
                }
            }
        });
    }

    /**
     * Receives the input text when the dialog closes, however it was closed.
     */
    public interface SuggestionDismissListener {
        void onDismissed(String result);
    }
}
