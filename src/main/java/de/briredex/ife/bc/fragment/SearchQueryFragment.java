/*
 * Turns typing into delayed search requests. Once the trimmed text has at least three characters
 * and differs, ignoring case, from FE.searchQuery, a request is posted to run 1.5 s later, and
 * each further keystroke cancels and reposts it. The request goes to an OnSearchQueryListener that
 * onPause clears, so the host has to set it again after each resume. The typed term is kept in
 * searchTerm and restored into the input on resume, and the instance is retained across activity
 * recreation. This fragment also shows and hides a public-announcement overlay, and the soft
 * keyboard stays hidden while an announcement is in progress.
 */
package de.briredex.ife.bc.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.activity.App;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.interfaces.OnEventsChangeListener;
import de.briredex.ife.bc.logger.L;

public class SearchQueryFragment extends Fragment implements OnEventsChangeListener
{
    /**
     * The last trimmed input; it outlives the view because the instance is retained, and onResume
     * writes it back.
     */
    protected String searchTerm;
    private EditText queryInput;
    private TextWatcher mTextWatcher;
    private InputMethodManager imm;
    /**
     * Delay in milliseconds between the last qualifying keystroke and the search.
     */
    private static final long SEARCH_CALLBACK_DELAY = 1500;
    /**
     * The pending search, kept so that the next keystroke can cancel it.
     */
    private Runnable searchCallback;
    private OnSearchQueryListener listener;

    public interface OnSearchQueryListener
    {
        void onSearch(String term);
    }

    public void setOnSearchQueryListener(final OnSearchQueryListener listener)
    {
        this.listener = listener;
    }

    public SearchQueryFragment()
    {
        // Retained, so searchTerm and the listener field survive activity recreation.
        this.setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        L.d("onResume called");
        // The listener is installed on each resume and removed in onPause. During a public
        // announcement, gaining focus still hides the keyboard.
        queryInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, final boolean hasFocus)
            {
                queryInput.post(new Runnable()
                {
                    public void run()
                    {
                        if (hasFocus && !FE.PublicAnnouncementInProgress)
                        {
                            imm.showSoftInput(queryInput, InputMethodManager.SHOW_IMPLICIT);
                            L.d("focus gained");
                        }
                        else
                        {
                            imm.hideSoftInputFromWindow(queryInput.getWindowToken(), 0);
                            L.d("focus lost");
                        }
                    }
                });
            }
        });

        // Focus, and so the keyboard, is requested only when there are no results and no forced
        // video playback is running.
        if (FE.searchResult.size() == 0 && !FE.ForcedVideoPlaybackInProgress)
        {
            queryInput.requestFocus();
        }

        if (searchTerm != null)
        {
            // setText calls onTextChanged, so restoring a term can schedule a search again unless
            // it matches FE.searchQuery.
            queryInput.setText(searchTerm);
            // Puts the caret at the end of the restored text.
            queryInput.setSelection(queryInput.getText().length());
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        queryInput.setOnFocusChangeListener(null);
        // With the listener null, a pending search that fires after the pause only moves the
        // caret.
        listener = null;
        L.d("onPause called");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        L.d("onCreateView called");
        final View view = inflater.inflate(R.layout.search_query_fragment, container, false);

        queryInput = (EditText) view.findViewById(R.id.search_term);
        queryInput.setHint(Helper.getLanguageResource(getActivity(), R.string.search_input_hint, "search.input.hint"));

        mTextWatcher = new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s)
            {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Updated on every change, even when the text is shorter than three characters.
                searchTerm = queryInput.getText().toString().trim();
                // Example: with FE.searchQuery "cat", typing "cats" posts a search, and deleting
                // back to "ca" (length 2) removes the pending one.
                if (searchTerm != null && !searchTerm.equalsIgnoreCase(FE.searchQuery) && searchTerm.length() >= 3)
                {
                    if (searchCallback != null)
                    {
                        // Cancelling before reposting means only the last keystroke within 1.5 s
                        // leads to a search.
                        queryInput.removeCallbacks(searchCallback);
                    }
                    L.i("onTextChanged. Posting a searchCallback");
                    searchCallback = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // searchTerm is read when the callback runs, not when it is posted, so
                            // the latest text is sent.
                            L.i("onTextChanged. Running a searchCallback, terms: " + searchTerm);
                            if (listener != null)
                            {
                                listener.onSearch(searchTerm);
                            }
                            queryInput.setSelection(queryInput.getText().length());
                        }
                    };
                    queryInput.postDelayed(searchCallback, SEARCH_CALLBACK_DELAY);
                }
                else
                {
                    // Text that is too short or equal to the current query drops any pending
                    // search.
                    if (searchCallback != null)
                    {
                        queryInput.removeCallbacks(searchCallback);
                    }
                }
            }
        };
        queryInput.addTextChangedListener(mTextWatcher);

        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // The watcher is removed together with the view; a retained instance gets a new watcher
        // when onCreateView runs again.
        queryInput.removeTextChangedListener(mTextWatcher);
    }

    public void clearFocus()
    {
        L.d("clearFocus called");
        if (queryInput != null)
        {
            // Clearing focus is posted to run on a later turn of the message loop. While the
            // fragment is resumed, the focus listener then hides the keyboard.
            queryInput.post(new Runnable()
            {
                @Override
                public void run()
                {
                    queryInput.clearFocus();
                }
            });

            L.d("queryInput should lose focus now");
        }
    }

    /**
     * The announcement overlay from the activity layout, found once on first use.
     */
    private View paView;

    @Override
    public void onPAChanged(final boolean visible)
    {
        // Runs first so that paView is non-null and its text is current.
        setupPAView();

        // Returns early when the visibility already matches the request. Example: visible=true
        // with the view already VISIBLE changes nothing.
        if (paView.getVisibility() == View.VISIBLE && visible)
        {
            return;
        }

        if (paView.getVisibility() == View.GONE && !visible)
        {
            return;
        }

        // Otherwise the overlay is toggled, and the keyboard is hidden on both the show and the
        // hide change.
        paView.setVisibility(visible ? View.VISIBLE : View.GONE);

        ((TextView) paView.findViewById(R.id.pa_text)).setText(Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.public_announcement_text, "public.announcement.text"));

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(paView.getWindowToken(), 0);
    }

    private void setupPAView()
    {
        if (paView == null)
        {
            paView = getActivity().findViewById(R.id.public_announcement);
            // The touch listener returns false and consumes nothing, so the click listener below
            // still gets clicks; because it has a click listener, the view is clickable and takes
            // taps over its area.
            paView.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(final View v, final MotionEvent event)
                {
                    return false;
                }
            });
            paView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    L.d("PA handle click event");
                }
            });
        }

        ((TextView) paView.findViewById(R.id.pa_text)).setText(Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.public_announcement_text, "public.announcement.text"));
    }

    @Override
    public void onLiveTickerReceived(final boolean visible)
    {
        // The host activity must be an App, which shows or hides the live ticker.
        if (visible)
        {
            ((App) getActivity()).showLiveTicker();
        }
        else
        {
            ((App) getActivity()).hideLiveTicker();
        }
    }
}
