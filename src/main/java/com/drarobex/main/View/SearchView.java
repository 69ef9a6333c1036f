/*
 * Lets the user type a query, fetches a suggestion list for each change, and submits a query by
 * opening a link. Typing and regaining focus both go through performSearch, which cancels the
 * previous request. Its main-thread handler refills the shared suggestions list, builds the list
 * container once, and attaches it to the parent RelativeLayout below the search group.
 * hideSuggestionView detaches that container without discarding it, so later results reattach the
 * same one. inMainFragment selects the list background, padding and height, and the static
 * submitSearch is the single path that opens a query.
 */
package com.drarobex.main.View;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.abjlvcha.main.R;
import com.drarobex.main.adapter.SearchItemAdapter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.ApiUrls;
import unnamed.AppBootstrap;
import unnamed.AppUtils;
import unnamed.RequestTask;
import unnamed.StringDecoder;

/**
 * Search view
 */
public class SearchView extends RelativeLayout {

    public ViewGroup searchGroup;
    public EditText searchEdit;
    public ViewGroup suggestionContainer;
    public RecyclerView suggestionList;
    /**
     * Shared by reference with the adapter built in performSearch, so clearing and refilling it
     * changes what the list shows.
     */
    public List suggestions = new CopyOnWriteArrayList();
    /**
     * Only the latest suggestion request is kept. performSearch cancels the previous one and
     * leaves this null when the text is blank.
     */
    public RequestTask searchRequest;
    // If is in main fragment it may need a different style.
    public boolean inMainFragment;
    public String[] hotWords = {
            StringDecoder.decode("", ""), StringDecoder.decode("", ""),
            StringDecoder.decode("", ""), StringDecoder.decode("", ""),
            StringDecoder.decode("", ""), StringDecoder.decode("", ""),
            StringDecoder.decode("", ""), StringDecoder.decode("", ""),
            StringDecoder.decode("", ""), StringDecoder.decode("", ""),
            StringDecoder.decode("", ""), StringDecoder.decode("", ""),
            StringDecoder.decode("", ""), StringDecoder.decode("", ""),
            StringDecoder.decode("", ""), StringDecoder.decode("", ""),
            StringDecoder.decode("", ""), StringDecoder.decode("", ""),
            StringDecoder.decode("", ""), StringDecoder.decode("", ""),
            StringDecoder.decode("", ""), StringDecoder.decode("", ""),
            StringDecoder.decode("", ""), StringDecoder.decode("", "")
    };

    /**
     * This would be the gate to all search result(include search view from cycle fragment and main fragment).
     */
    public static void submitSearch(Activity activity, String keyword){
        // Blank input is ignored. A keyword that AppUtils flags by suffix is opened as is through
        // openLinkWithTitle. Any other keyword is appended to a fixed prefix and passed to
        // openLinkAndFinish.
        if (AppUtils.isBlank(keyword))
            return;

        if (AppUtils.hasBlockedSuffix(keyword)){
            AppUtils.openLinkWithTitle(activity, keyword, null);
            return;
        }

        AppUtils.openLinkAndFinish(activity, StringDecoder.decode("", "") + keyword);
    }

    /**
     * Hide suggestion if there's one presents
     * @return true if there's a view, or false if view is already hidden
     */
    public final boolean hideSuggestionView(){
        // The list counts as shown when its container is attached to a parent. Detaching also
        // restores the plain search-group background that updateSuggestionAdapter swapped for the
        // extended one. The container is kept for reuse.
        if (suggestionContainer != null && suggestionContainer.getParent() != null){
            ViewGroup rootView = (ViewGroup) suggestionContainer.getParent();
            rootView.removeView(suggestionContainer);

            searchGroup.setBackgroundResource(R.drawable.circle_fragment_search_background);
            return true;
        }else{
            return false;
        }
    }

    public final void initView(Context context){
        // Inflated with attachToRoot true, so the layout's views become children of this view and
        // bindViews can find them here.
        LayoutInflater.from(context).inflate(R.layout.search_view_layout, this, true);
        bindViews(this);
    }

    /**
     * @param view The container view
     */
    public final void bindViews(ViewGroup view){
        // Wires focus, tap, button, typing and editor actions. Several listeners cast getContext()
        // to Activity, so this view must be created with an activity context.
        searchGroup = view.findViewById(R.id.search_group);
        searchEdit = view.findViewById(R.id.circle_fragment_search_edit);

        searchEdit.setOnFocusChangeListener((v, hasFocus)->{
            // Keyboard pops only when it is gain focus.
            if (hasFocus){
                // Show the keyboard.
                ((Activity)SearchView.this.getContext()).getWindow()
                        .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

                // When user input, suggestion is hidden, but when user pop the keyboard again,
                // suggestion should appear.
                if (suggestionContainer == null || suggestionContainer.getParent() == null){
                    // Re-runs the current text when focus returns, so a hidden list is fetched and
                    // shown again. A null Editable skips this.
                    Editable editable = ((EditText)v).getText();

                    if (editable != null)
                        performSearch(editable.toString());
                }
            }
        });

        // When search group is clicked, request focus and pop keyboard.
        setOnClickListener((v)->{
            // A tap anywhere on this view focuses the edit box and asks explicitly for the soft
            // keyboard, with no flags.
            searchEdit.requestFocus();

            InputMethodManager inputMethodManager = (InputMethodManager)
                    SearchView.this.getContext().getSystemService(StringDecoder.decode("", ""));

            inputMethodManager.showSoftInput(searchEdit,0);
        });

        View searchBtn = view.findViewById(R.id.circle_search_button);
        searchBtn.setOnClickListener((v)->{
            // The button submits the current text. Blank text is dropped by submitSearch.
            Editable editable = searchEdit.getText();
            if (editable != null){
                String link = editable.toString();

                submitSearch((Activity)getContext(), link);
            }
        });

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit starts a new suggestion request, cancelling the previous one.
                // Clearing the text hides the list instead.
                if (s != null)
                    performSearch(s.toString());
                else
                    performSearch(null);
            }
        };

        TextView.OnEditorActionListener actionListener = (v, actionId, event)->{
            // Done and Next submit the text. Returning false leaves the event unconsumed, so the
            // editor's default handling of the action still runs.
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT){
                String query = v.getText().toString();
                submitSearch((Activity) SearchView.this.getContext(), query);
            }
            return false;
        };

        searchEdit.setOnEditorActionListener(actionListener);
        searchEdit.addTextChangedListener(watcher);
    }

    /**
     * Update adapter
     * @param keyword Search keyword
     */
    public final void updateSuggestionAdapter(String keyword){
        // Assumes suggestionList already exists with a SearchItemAdapter, which holds once
        // performSearch has built the container. The adapter already shares the suggestions list,
        // so only the keyword is passed before a full refresh.
        SearchItemAdapter adapter = (SearchItemAdapter) suggestionList.getAdapter();
        adapter.setKeyword(keyword);
        adapter.notifyDataSetChanged();

        searchGroup.setBackgroundResource(R.drawable.circle_fragment_search_background_ext);
    }

    /**
     * remove suggestions
     * @return true if there is suggestion view
     */
    public boolean dismissSuggestions(){
        // Clears focus from the activity's focused view only when a list was actually removed.
        if (hideSuggestionView()){
            Activity activity = (Activity) getContext();
            View view = activity.getCurrentFocus();
            if (view != null){
                view.clearFocus();
            }
            return true;
        }

        return false;
    }

    public void requestInputFocus(){
        // Focus is requested only while the list is showing, so the focus listener's keyboard
        // request does not fire when no suggestions are up.
        if (suggestionContainer != null && suggestionContainer.getParent() != null){
            searchEdit.requestFocus();
        }
    }

    /**
     * @param keyword Search keyword
     */
    public final void performSearch(String keyword){

        // Each call first cancels the request in flight, so only the latest keyword is requested.
        // A blank keyword then returns with searchRequest left null.
        if (searchRequest != null){
            searchRequest.cancel();
            searchRequest = null;
        }

        if (AppUtils.isBlank(keyword)){
            // If search text is empty, hide suggestion
            hideSuggestionView();
            return;
        }

        // The handler is attached before the request is sent. The request is an unencrypted GET to
        // the suggestion URL with the keyword URI-encoded.
        searchRequest = new RequestTask();
        searchRequest.withHttpEvent((request, eventId, params)->{
            switch (eventId){
                // request completed
                case 5:
                    // params is the response body as a string. The UI work is moved to the main
                    // thread.
                    String xml = (String)params;
                    AppBootstrap.runOnMainThread(()->{
                        try{
                            // Drops the result if a blank keyword has since cleared searchRequest.
                            // The keyword used below is the one captured by this call.
                            if (searchRequest == null)
                                return;

                            suggestions.clear();
                            // Row zero is the typed keyword joined with the search_ext string,
                            // followed by the entries parsed from the response. For example,
                            // keyword "cat" with three parsed entries gives four rows.
                            suggestions.add(keyword + getContext().getString(R.string.search_ext));
                            suggestions.addAll(AppBootstrap.parseXmlAttributes(xml));

                            // Empty, need construct
                            if (suggestionContainer==null){
                                // Built on the first result only and reused afterwards, so
                                // inMainFragment must be set before then for the background and
                                // padding choices to apply.
                                suggestionContainer = new FrameLayout(getContext());
                                suggestionContainer.setOnClickListener(new ContainerClickListener(SearchView.this));

                                suggestionList = new RecyclerView(getContext());
                                suggestionList.setLayoutManager(new SuggestionLayoutManager(SearchView.this, getContext()));

                                if (inMainFragment)
                                    suggestionList.setBackgroundResource(R.drawable.main_fragment_search_list_background);
                                else
                                    suggestionList.setBackgroundResource(R.drawable.circle_fragment_search_list_background);

                                suggestionList.setAdapter(
                                        new SearchItemAdapter(getContext(), suggestions, keyword));

                                FrameLayout.LayoutParams listParams = new FrameLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                                suggestionContainer.addView(suggestionList, listParams);

                                // Side padding defaults to the activity offset and is replaced by
                                // the main offset in the main fragment.
                                int padding = getContext().getResources()
                                        .getDimensionPixelSize(R.dimen.activity_left_and_right_offset);
                                if (inMainFragment)
                                    padding = getContext().getResources()
                                        .getDimensionPixelSize(R.dimen.main_left_and_right_offset);

                                suggestionContainer.setPadding(padding, 0, padding, 0);
                            }

                            // Attaches only when detached. removeView keeps the view's layout
                            // params, so the height computed on the first attach is reused on
                            // later ones.
                            if (suggestionContainer.getParent() == null){
                                LayoutParams layoutParams = (LayoutParams) suggestionContainer.getLayoutParams();
                                // In the main fragment the height is the grandparent's height less
                                // 82 dp. Otherwise it is the parent's full height. The container
                                // is placed below the view with id circle_fragment_search_group
                                // and pulled up by 1 dp. The parent must be a RelativeLayout for
                                // the cast and the rule to work.
                                if (layoutParams == null){
                                    if (inMainFragment){
                                        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                                                ((ViewGroup)getParent().getParent()).getHeight() - AppUtils.dpToPxForApp(82));
                                    }
                                    else{
                                        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                                                ((ViewGroup)getParent()).getHeight());
                                    }
                                    layoutParams.addRule(RelativeLayout.BELOW, R.id.circle_fragment_search_group);
                                    layoutParams.topMargin = AppUtils.dpToPxForApp(-1);
                                }
                                ((RelativeLayout)getParent()).addView(suggestionContainer, layoutParams);
                            }

                            // Runs whether the container was just built or reused, refreshing the
                            // rows and switching the group to the extended background.
                            updateSuggestionAdapter(keyword);

                        }catch (Exception e){
                            // Exceptions are printed and dropped. By then the suggestions list may
                            // already have been cleared and refilled.
                            e.printStackTrace();
                        }
                    });
                    break;
            }
        });

        // cache未启用
        searchRequest.setEncrypted(false).get(ApiUrls.searchSuggestionUrl + Uri.encode(keyword));
    }

    /**
     * Read only when the container is first built and first attached, so later changes do not
     * restyle an existing container.
     */
    public void setInMainFragment(boolean inMainFragment){
        this.inMainFragment = inMainFragment;
    }

    public SearchView(Context context) {
        super(context);
        initView(context);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }
}
