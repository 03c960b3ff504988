/*
 * Builds a vertical widget with an edit box over a suggestion list and switches the list between
 * hidden, default items and debounced search results as the user types. Each text change is tested
 * against the registered matchers, and the first hit sets the shared StatusController status. That
 * status drives two things: the listener that hides the list, shows defaults or schedules a
 * search, and getData, which picks the list the adapter reads. Items come from a DataRequester
 * through ResultCallback and are drawn by an ItemRenderer. Clicking a clickable item writes its
 * keyword back into the edit box.
 */
package com.uc.vadda.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.uc.vadda.R;
import com.uc.vadda.ui.ugc.UGCSearchEntity;
import com.uc.vadda.util.DeviceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The generic T is the item type handed to the renderer and requester, but click handling only
 * acts on items whose view tag holds a UGCSearchEntity.
 */
public class SuggestionEditView<T> extends LinearLayout {

    /**
     * Cached items for STATUS_DEFAULT; filled once by the first non-empty reply to a request with
     * an empty keyword, and reused after that.
     */
    private List<T> defaultItems;
    /**
     * Items for STATUS_SEARCH; replaced wholesale by resultCallback on every search reply.
     */
    private List<T> searchResults;
    /**
     * Single source of the current status; the status listener and getData both read it.
     */
    private StatusController statusController;

    private EditText editText = null;
    private ListView listView = null;
    private View headerView = null;
    private View footerView = null;
    private ImageView inputStatusIcon;
    private TextView inputCountText;

    public void setSuggestListHeight(int suggestListHeight) {
        this.suggestListHeight = suggestListHeight;
    }

    /**
     * Height cap in pixels for the list; 0 or less leaves ListView's own measuring untouched.
     */
    private int suggestListHeight = 0;
    /**
     * Shared by the length filter, the remaining-count label and the click guard; it stays 0 until
     * setMaxEditChars is called.
     */
    private int maxEditChars = 0;
    private CancelListener cancelListener;

    private SuggestionAdapter adapter = null;
    private SearchTask searchTask = null;
    private KeywordFormatter keywordFormatter = null;
    /**
     * A HashMap, so when several matchers accept the same text, which status wins follows hash
     * iteration order, not the order of addMatcher calls.
     */
    private Map<KeywordMatcher, Integer> matcherStatusMap = null;  // 匹配器与状态的映射

    private ItemRenderer<T> itemRenderer = null;
    private DataRequester<T> dataRequester = null;
    private ItemClickListener itemClickListener = null;

    // 输入提示词改变监听
    private TextWatcher keywordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int index, int len, int add) {

        }

        // 根据字符串指定的状态
        @Override
        public void onTextChanged(CharSequence charSequence, int index, int lenBefore, int lenAfter) {
            String content = String.valueOf(charSequence);
            // Stops at the first matcher that accepts the text; if none matches, the status is
            // left as it was, so the list keeps its last state.
            for (Map.Entry<KeywordMatcher, Integer> entry : matcherStatusMap.entrySet()) {
                if (entry.getKey().matches(content)) {
                    statusController.setStatus(entry.getValue());
                    break;
                }
            }

            // Either view may be absent if the inflated layout lacks its id; the status update
            // above has already run by then.
            if (inputStatusIcon == null || inputCountText == null) {
                return;
            }
            if (TextUtils.isEmpty(content)) {
                inputStatusIcon.setImageResource(R.drawable.hash_tag_input_out);
            } else {
                inputStatusIcon.setImageResource(R.drawable.hash_tag_input_in);
            }
            // Shows the characters left, e.g. a limit of 30 with "abc" typed shows 27.
            inputCountText.setText(String.valueOf(maxEditChars - content.length()));
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    // 状态监听对象
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(int status) {
            // Values outside the three constants never reach here, because
            // StatusController.setStatus drops them.
            switch (status) {
                // 隐藏提示列表
                case StatusController.STATUS_HIDE:
                    listView.setVisibility(GONE);
                    break;

                // 展示默认提示列表
                case StatusController.STATUS_DEFAULT:
                    showDefaultItems();
                    break;

                // 展示搜索结果
                case StatusController.STATUS_SEARCH:
                    // 获取搜索关键字（通过关键字回调进行过滤）
                    String keyword = editText.getText().toString();
                    // The formatter narrows the whole edit text to the part to search for; with no
                    // formatter set, the full text is used.
                    searchTask.setKeyword(formatKeyword(keyword));
                    // Called on every matching text change, so each keystroke pushes the pending
                    // request back and only the last one within the delay is sent.
                    searchTask.scheduleSearch();
                    break;
            }
        }
    };

    // 数据结果回调对象
    private ResultCallback<T> resultCallback = new ResultCallback<T>() {
        @Override
        public void onResult(List<T> results) {
            // A null or empty reply still clears the old results and shows the list, so stale
            // matches never stay on screen.
            if (results != null && results.size() > 0) {
                searchResults.clear();
                searchResults.addAll(results);
            } else {
                searchResults.clear();
            }
            listView.setVisibility(VISIBLE);
            adapter.notifyDataSetChanged();
        }
    };

    // 点击事件
    private OnClickListener itemClickHandler = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // 从视图的 tag 对象中获取被点击的 item 数据
            Object tagData = view.getTag(R.id.hash_tag_sugg_item_data_key);
            // The tag is read under R.id.hash_tag_sugg_item_data_key, which this class never sets,
            // so the renderer's bindView must store a UGCSearchEntity there or clicks do nothing.
            if (tagData != null && tagData instanceof UGCSearchEntity) {
                UGCSearchEntity itemData = (UGCSearchEntity) tagData;
                // 只获取 keyword
                String keyword = itemData.getKeyword();
                // 判断当前编辑字符串是否超过最大字符数量
                String tmpStr = editText.getText().toString();
                // The text comes from toString and is never null here. With maxEditChars still 0,
                // no length passes, so clicks are ignored until a limit is set.
                if (tmpStr == null || tmpStr.length() < maxEditChars) {
                    // 获取格式化关键字
                    String editKeyword = formatKeyword(tmpStr);
                    // 查找格式化关键字在 tmpStr 中的位置
                    String editStr = null;
                    if (tmpStr != null && editKeyword != null) {
                        // Replaces from the last occurrence of the formatted keyword onward, e.g.
                        // text "hi #ab" with formatter result "#ab" gives index 3 and "hi " +
                        // keyword + " ". With no formatter the keyword is the whole text, the
                        // index is 0 and the result is just keyword + " ".
                        int lastIndex = tmpStr.lastIndexOf(editKeyword);
                        if (lastIndex >= 0) { // 如果查到字符串
                            editStr = tmpStr.substring(0, lastIndex) + keyword + " ";
                        }
                    }
                    // Used when the formatter returns null or its result is not found; the keyword
                    // is then appended with spaces on both sides.
                    if (editStr == null) {
                        editStr = tmpStr + " " + keyword + " ";
                    }
                    // 重新设置编辑文本块
                    editText.setText(editStr);
                    // setText puts the cursor at the start, so it is moved to the end. The setText
                    // call above also re-runs keywordWatcher, so the matchers may change the
                    // status again.
                    editText.setSelection(editText.getText().length());
                    // 消息通知
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(itemData);
                    }
                }
            }
        }
    };

    public SuggestionEditView(Context context) {
        super(context);
        initialize();
    }

    public SuggestionEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public SuggestionEditView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }
    public void setMaxEditChars(int maxEditChars) {
        this.maxEditChars = maxEditChars;
        // editText already exists once any constructor returns, so this path always runs after
        // construction and replaces any earlier filters.
        if(editText != null ) {
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxEditChars)});
        }
    }
    //用于获取EditText
    public EditText getEditText(){
        return editText;
    }

    /** 设置提示条目需要展示的 View，用户需要自行处理 View 的显示逻辑 */
    public void setSuggestItem(ItemRenderer<T> itemRenderer) {
        this.itemRenderer = itemRenderer;
    }

    /** 设置提示条目的监听对象，返回列表元素类型对象 */
    public void setSuggestItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setCancelClickListener(CancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }
    /** 设置数据请求对象，提供默认和搜索数据 */
    public void setDataRequester(DataRequester<T> dataRequester) {
        this.dataRequester = dataRequester;
    }

    /** 设置编辑文本范围内获取关键字的逻辑 */
    public void setKeywordPicker(KeywordFormatter keywordPicker) {
        this.keywordFormatter = keywordPicker;
    }

    /** 添加匹配器与状态的映射关系
     *  当匹配器满足时，状态控制器将修改为当前状态 */
    public void addMatcher(KeywordMatcher matcher, int status) {
        // Adding a matcher that is already a key only overwrites its status, as HashMap keys are
        // unique.
        matcherStatusMap.put(matcher, status);
    }

    /** 给编辑框控件添加 TextWatcher 监听对象 */
    public void addTextWatcher(TextWatcher textWatcher) {
        editText.addTextChangedListener(textWatcher);
    }

    /** 设置头部视图 */
    public void setHeaderView(View headerView) {
        this.headerView = headerView;
    }

    /** 设置尾部视图 */
    public void setFooterView(View footerView) {
        this.footerView = footerView;
    }

    /** 设置相应的显示状态 */
    public void setStatus(int status) {
        this.statusController.setStatus(status);
    }

    /**
     * 初始化入口方法
     */
    private void initialize() {
        // State must come first: initViews hands the adapter to the ListView and attaches
        // keywordWatcher, which reads matcherStatusMap.
        initState();
        initViews();
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        setOrientation(LinearLayout.VERTICAL);

        int horizontalPadding = DeviceUtils.dipToPx(16, getContext());
        int verticalPadding = DeviceUtils.dipToPx(12, getContext());
        setPadding(horizontalPadding, verticalPadding, horizontalPadding, 0);

        // 输入框
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View editLayout = inflater.inflate(R.layout.hash_tag_sugg_top_layout, this, false);
        editText = editLayout.findViewById(R.id.search_hash_tag);

        // Field initializers leave maxEditChars at 0 when the constructor reaches this point, so
        // the length filter normally comes from setMaxEditChars instead.
        if(maxEditChars != 0) {
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxEditChars)});
        }
        editText.addTextChangedListener(keywordWatcher);

        inputStatusIcon = editLayout.findViewById(R.id.input_status);
        inputCountText = editLayout.findViewById(R.id.ipunt_count);

        TextView cancelText = editLayout.findViewById(R.id.search_cancel);

        cancelText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cancelListener != null){
                    cancelListener.onCancel();
                }
            }
        });


        // 列表框
        listView = new ListView(getContext()) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Caps the height in every mode while keeping the mode, e.g. AT_MOST 800 with a
                // cap of 300 becomes AT_MOST 300; sizes at or under the cap pass unchanged.
                if (suggestListHeight <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                int mode = MeasureSpec.getMode(heightMeasureSpec);
                int size = MeasureSpec.getSize(heightMeasureSpec);

                if (mode == MeasureSpec.EXACTLY && size > suggestListHeight) {
                    size = suggestListHeight;
                }
                if (mode == MeasureSpec.UNSPECIFIED && size > suggestListHeight) {
                    size = suggestListHeight;
                }
                if (mode == MeasureSpec.AT_MOST && size > suggestListHeight) {
                    size = suggestListHeight;
                }

                // Rebuilds the spec with the original mode, so EXACTLY still forces the capped
                // size and AT_MOST still lets a short list be smaller.
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(size, mode);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };
        listView.setDividerHeight(0);
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // Set before any status change, since the status listener calls notifyDataSetChanged on
        // this adapter.
        listView.setAdapter(adapter);
        listView.setVerticalScrollBarEnabled(false);
        listView.setBackgroundColor(getResources().getColor(R.color.transparent));

        addView(editLayout);
        addView(listView);
    }

    /**
     * 初始化状态
     */
    private void initState() {
        defaultItems = new ArrayList<>();
        searchResults = new ArrayList<>();
        statusController = new StatusController();
        statusController.addListener(statusListener);

        adapter = new SuggestionAdapter();

        searchTask = new SearchTask();

        matcherStatusMap = new HashMap<>();
    }

    /**
     * 获取要显示的数据
     */
    private List<T> getData() {
        List<T> data;
        switch (statusController.getStatus()) {
            case StatusController.STATUS_SEARCH:
                data = searchResults;
                break;
            default:
                data = defaultItems;
                break;
        }
        return data;
    }

    /**
     * 从目标字符串中获取关键字
     */
    private String formatKeyword(String arg) {
        return keywordFormatter != null ? keywordFormatter.format(arg) : arg;
    }

    /**
     * 显示默认条目数据
     */
    private void showDefaultItems() {
        // Non-empty cached defaults are shown at once with no request. An empty reply leaves the
        // cache empty, so the next switch to STATUS_DEFAULT asks again.
        if (defaultItems.size() > 0) {
            listView.setVisibility(VISIBLE);
            adapter.notifyDataSetChanged();
        } else if (defaultItems.size() <= 0 && dataRequester != null) {
            // An empty keyword marks the default-data request. The list is only made visible once
            // a non-empty reply arrives.
            dataRequester.requestData("", new ResultCallback<T>() {
                @Override
                public void onResult(List<T> results) {
                    if (results != null && results.size() > 0) {
                        defaultItems.clear();
                        defaultItems.addAll(results);
                        listView.setVisibility(VISIBLE);
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * 状态监听对象
     */
    static public interface StatusListener {
        void onStatusChanged(int status);
    }

    /**
     * 状态控制器
     */
    static public class StatusController {
        static public final int STATUS_HIDE = 0;  // 不显示
        static public final int STATUS_DEFAULT = 1;  // 显示默认内容
        static public final int STATUS_SEARCH = 2;  // 显示搜索内容

        private int status = STATUS_HIDE;
        private List<StatusListener> listeners = new ArrayList<>();

        StatusController() {

        }

        /** 通过此方法设置状态值 */
        void setStatus(int status) {
            // Listeners are notified even when the value is unchanged, so re-entering
            // STATUS_SEARCH schedules a fresh search each time.
            if (status >= STATUS_HIDE && status <= STATUS_SEARCH) {  // 状态值必须在指定范围内
                this.status = status;
                notifyListeners();
            }
        }

        /** 添加状态监听对象 */
        void addListener(StatusListener listener) {
            // Skips null and repeated listeners, so each listener is called at most once per
            // change.
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        /** 通知状态监听对象状态变化 */
        private void notifyListeners() {
            if (listeners.size() > 0) {
                for (StatusListener listener : listeners) {
                    listener.onStatusChanged(status);
                }
            }
        }

        public int getStatus() {
            return this.status;
        }
    }

    /**
     * 提示列表适配器
     */
    private class SuggestionAdapter extends BaseAdapter {

        // 条目数量
        @Override
        public int getCount() {
            // Follows the current status: STATUS_SEARCH counts searchResults, and both other
            // statuses count defaultItems.
            return getData().size();
        }

        // 条目视图
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (itemRenderer == null) {
                return null;
            }

            View view;
            ItemHolder itemHolder = null;
            PlainHolder plainHolder = null;
            CustomHolder customHolder = null;

            // getViewType must return 0, 1 or 2, within VIEW_TYPE_COUNT, or ListView's recycler
            // rejects it and no holder is made.
            T itemData = getData().get(position);
            int viewType = itemRenderer.getViewType(itemData);

            // Creates a new view only when ListView has none to recycle; the holder class is
            // chosen by view type, so a recycled view's tag matches its type.
            if(convertView == null) {
                view = itemRenderer.createView(parent, viewType);
                switch (viewType) {
                    case ItemRenderer.VIEW_TYPE_CLICKABLE:
                        itemHolder = new ItemHolder();
                        itemHolder.view = view;
                        // Only clickable items get the shared click handler; plain and custom
                        // views never receive it.
                        view.setOnClickListener(itemClickHandler);
                        view.setTag(itemHolder);
                        break;
                    case ItemRenderer.VIEW_TYPE_PLAIN:
                        plainHolder = new PlainHolder();
                        plainHolder.view = view;
                        view.setTag(plainHolder);
                        break;
                    case ItemRenderer.VIEW_TYPE_CUSTOM:
                        customHolder = new CustomHolder();
                        customHolder.view = view;
                        view.setTag(customHolder);
                    default:
                }
            } else {
                // ListView only passes back a view made for the same getItemViewType, so casting
                // the tag to the matching holder holds.
                view = convertView;
                switch (viewType) {
                    case ItemRenderer.VIEW_TYPE_CLICKABLE:
                        itemHolder = (ItemHolder) view.getTag();
                        break;
                    case ItemRenderer.VIEW_TYPE_PLAIN:
                        plainHolder = (PlainHolder) view.getTag();
                        break;
                    case ItemRenderer.VIEW_TYPE_CUSTOM:
                        customHolder = (CustomHolder) view.getTag();
                    default:
                }
            }

            // Binding happens for new and recycled views alike, so bindView must fully reset any
            // content left from a reused row.
            switch (viewType) {
                case ItemRenderer.VIEW_TYPE_CLICKABLE:
                    itemRenderer.bindView(itemData, itemHolder.view, position);
                    break;
                case ItemRenderer.VIEW_TYPE_PLAIN:
                    itemRenderer.bindView(itemData, plainHolder.view, position);
                    break;
                case ItemRenderer.VIEW_TYPE_CUSTOM:
                    itemRenderer.bindView(itemData, customHolder.view, position);
                    break;
                default:
            }

            return view;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return getData().get(position);
        }

        @Override
        public int getViewTypeCount() {
            // Must equal the number of distinct values getViewType can return so recycling keeps
            // separate pools.
            return ItemRenderer.VIEW_TYPE_COUNT;
        }

        @Override
        public int getItemViewType(int position) {
            // Same rule as getView: the renderer decides the type from the item, so the two must
            // agree for every position.
            T itemData = getData().get(position);
            return itemRenderer.getViewType(itemData);
        }

        class ItemHolder {
            View view;
        }

        class PlainHolder {
            View view;
        }

        class CustomHolder {
            View view;
        }
    }

    /**
     * 搜索任务
     */
    private class SearchTask {
        /**
         * Written just before each schedule and read when the runnable fires, so a newer keyword
         * replaces an older one that has not yet run.
         */
        public String keyword = null;

        private Handler handler = null;
        private Runnable searchRunnable = new Runnable() {
            @Override
            public void run() {
                if (dataRequester != null) {
                    dataRequester.requestData(keyword, resultCallback);
                }
            }
        };

        public SearchTask() {
            // 绑定主线程 Looper
            handler = new Handler(Looper.getMainLooper());
        }

        public void setKeyword(String keyword) {
            this.keyword = keyword;
        }

        // 500毫秒后进行关键字 keyword 的搜索
        public void scheduleSearch() {
            // Removing the pending runnable before reposting gives a 500 ms debounce: typing
            // "a","b","c" within that window sends one request, for the text after "c".
            handler.removeCallbacks(searchRunnable);
            handler.postDelayed(searchRunnable, 500);
        }
    }

    /**
     * 条目渲染接口
     */
    static public interface ItemRenderer<T> {
        /**
         * These values double as the adapter's view types, so they must stay 0-based and
         * consecutive below VIEW_TYPE_COUNT.
         */
        public static final int VIEW_TYPE_CLICKABLE = 0;  // 具有点击行为条目
        public static final int VIEW_TYPE_PLAIN = 1;  // 展示作用没有点击行为
        public static final int VIEW_TYPE_CUSTOM = 2;  // 自定义条目
        public static final int VIEW_TYPE_COUNT = 3;  // 视图种类个数

        /**
         * Called for the same item by both getItemViewType and getView, so it should return the
         * same type each time.
         */
        public int getViewType(T item);
        public View createView(ViewGroup parent, int viewType);
        public void bindView(T item, View convertView, int position);
    }

    /**
     * 数据请求接口
     */
    static public interface DataRequester<T> {
        /**
         * Called with "" for default items and with the formatted keyword for searches; the reply
         * may come later through the callback.
         */
        void requestData(String keyword, ResultCallback<T> callback);
    }

    /**
     * 数据结果回调接口
     */
    static public interface ResultCallback<T> {
        void onResult(List<T> results);
    }

    /**
     * 条目点击监听对象
     */
    static public interface ItemClickListener {
        /**
         * @param item - 列表数据元素对象
         */
        void onItemClick(UGCSearchEntity item);
    }

    static public interface CancelListener{
        void onCancel();
    }

    /**
     * 关键字匹配接口
     */
    static public interface KeywordMatcher {
        /**
         * Receives the whole edit text, not the formatted keyword.
         */
        boolean matches(String keyword);
    }

    /**
     * 关键字获取接口
     */
    static public interface KeywordFormatter
    {
        /**
         * Gets the full edit text and returns the part used both as the search keyword and as the
         * text replaced on item click.
         */
        String format(String arg);
    }
}
