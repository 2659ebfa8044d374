/*
 * Lets the user choose the app's UI language, either with two fixed buttons (layout lang_two) or
 * with a scrolling wheel plus a confirm button (layout lang_many). getInstance stores the layout
 * id and type string in the arguments, and onCreateView reads them to decide which views to bind
 * and fill from UrlManager.I.Scm().uiLanguages. Wheel callbacks keep the static selectedItem in
 * sync, and LangAdapter reads it to size its labels. onResume applies theme colours and drawables
 * and replays the live ticker and public announcement state. onClick commits the chosen language
 * through FE and reports to the host activity, which onActivityCreated casts to both App and
 * OnLanguageSelectListener.
 */
package de.briredex.ife.bc.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.activity.App;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.interfaces.OnEventsChangeListener;
import de.briredex.ife.bc.library.wheelview.OnWheelChangedListener;
import de.briredex.ife.bc.library.wheelview.OnWheelClickedListener;
import de.briredex.ife.bc.library.wheelview.OnWheelScrollListener;
import de.briredex.ife.bc.library.wheelview.WheelView;
import de.briredex.ife.bc.library.wheelview.WheelViewAdapter;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.ThemeManager;
import de.briredex.ife.bc.manager.UrlManager;
import de.briredex.ife.bc.model.LanguageModel;

import java.util.List;

/**
 * Also registers with App for live ticker and public announcement events through
 * OnEventsChangeListener.
 */
public class AppLanguageSelectionFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, OnWheelChangedListener, OnWheelScrollListener, OnWheelClickedListener, OnEventsChangeListener {

    /**
     * Index into uiLanguages of the wheel's selected language, shared by all instances and by the
     * static LangAdapter; onDestroy resets it to 0.
     */
    public static int selectedItem = 0;
    private OnLanguageSelectListener listener;
    private WheelView lang;
    private TextView text;
    private Button button;
    private LangAdapter adapter;
    /**
     * True between onScrollingStarted and onScrollingFinished, so onChanged skips updates while
     * the wheel is dragged and the text is set once when it stops.
     */
    private boolean scrolling = false;
    /**
     * Found lazily in the activity's layout by setupPAView and cleared in onDestroyView, so it is
     * looked up again and its listeners reattached for each new view.
     */
    private View paView;
    private Button button_one;
    private Button button_two;
    private TextView text_one;
    private TextView text_two;
    /**
     * Argument keys under which getInstance stores the FragmentType's type string and layout id.
     */
    private final static String TYPE = "AppLanguageSelectionFragment.type";
    private final static String LAYOUT = "AppLanguageSelectionFragment.layout";

    public void setOnLanguageSelectListener(OnLanguageSelectListener listener) {
        this.listener = listener;
    }

    public AppLanguageSelectionFragment() {
    }


    /**
     * Keeping the choice in the arguments rather than in fields lets the framework restore it when
     * it recreates the fragment.
     */
    public static AppLanguageSelectionFragment getInstance(FragmentType type) {
        AppLanguageSelectionFragment f = new AppLanguageSelectionFragment();
        Bundle args = new Bundle();
        args.putInt(LAYOUT, type.getLayout());
        args.putString(TYPE, type.getType());
        f.setArguments(args);
        return f;
    }

    /**
     * An instance built with the bare constructor has no arguments, so getArguments() returns null
     * and this call throws NullPointerException.
     */
    private int getLayout() {
        return getArguments().getInt(LAYOUT);
    }

    public String getType() {
        return getArguments().getString(TYPE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Throws ClassCastException unless the host activity is an App that also implements
        // OnLanguageSelectListener.
        setOnLanguageSelectListener((OnLanguageSelectListener) getActivity());
        ((App) getActivity()).setOnEventsChangeListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance and its fields survive configuration changes, but onCreateView still
        // rebuilds the views, which is why every view field is reassigned there.
        setRetainInstance(true);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each ThemeManager call passes a theme key together with a bundled fallback resource id.
        ThemeManager.setImageViewDrawable(getResources(), (ImageView) getView().findViewById(R.id.bg), "bg", R.drawable.theme_bg);
        ThemeManager.setImageViewDrawable(getResources(), (ImageView) getView().findViewById(R.id.logo), "airline_logo", R.drawable.theme_airline_logo);

        // Only the views of the inflated layout were bound in onCreateView and the other layout's
        // fields stay null, so this branch must match that one.
        if(getLayout() == R.layout.lang_many) {

            ThemeManager.setBackground(getResources(), button, "button.9", R.drawable.theme_button);
            button.setTextColor(ThemeManager.getColor(getResources(), "color.button.text", R.color.color_button_text));

            // Sets text color for default text
            text.setTextColor(ThemeManager.getColor(getResources(), "color.bc.off.text", R.color.color_bc_off_text));

            lang.setCenterDrawable(ThemeManager.getDrawable(getResources(), "wheel_center_item_bg.9", R.drawable.theme_wheel_center_item_bg));

            // These colour ints have no alpha byte, so alpha is 0 and both gradients draw fully
            // transparent.
            lang.setTopShadow(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xAAAAAA, 0xAAAAAA, 0xAAAAAA }));
            lang.setBottomShadow(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xAAAAAA, 0xAAAAAA, 0xAAAAAA }));

        }

        else {

            // Sets text color for default text
            text_one.setTextColor(ThemeManager.getColor(getResources(), "color.bc.off.text", R.color.color_bc_off_text));
            text_two.setTextColor(ThemeManager.getColor(getResources(), "color.bc.off.text", R.color.color_bc_off_text));

            // Set button drawable
            ThemeManager.setBackground(getResources(), button_one, "button.9", R.drawable.theme_button);
            ThemeManager.setBackground(getResources(), button_two, "button.9", R.drawable.theme_button);

            // Sets text color in button
            button_one.setTextColor(ThemeManager.getColor(getResources(), "color.button.text", R.color.color_button_text));
            button_two.setTextColor(ThemeManager.getColor(getResources(), "color.button.text", R.color.color_button_text));

        }

        L.d(getClass().getSimpleName(), "PageLanguageSelection");
        // Replays the current global states so the ticker and the announcement are correct after
        // every resume, not only after the next event.
        onLiveTickerReceived(FE.LiveTickerInProgress);

        ((App) getActivity()).addTextMessageDialogs();

        ((App) getActivity()).handleForcedVideo();
        onPAChanged(FE.PublicAnnouncementInProgress);
    }

    /**
     * Touch handler returns false so the touch is not consumed and the click listener still
     * receives it; the announcement text is refreshed on every call.
     */
    private void setupPAView() {
        if (paView == null) {
            paView = getActivity().findViewById(R.id.public_announcement);
            paView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
            paView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    L.d("PA handle click event");
                }
            });
        }

        ((TextView) paView.findViewById(R.id.pa_text)).setText(Helper.getLanguageResource(getActivity().getApplicationContext(),
                R.string.public_announcement_text,"public.announcement.text"));
    }

    @Override
    public void onDestroy() {
        // Without this reset, the next instance's wheel would open on the previous selection.
        selectedItem = 0;
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayout(), container, false);
        if(getLayout() == R.layout.lang_two) {
            text_one = (TextView) view.findViewById(R.id.text_one);
            text_two = (TextView) view.findViewById(R.id.text_two);
            button_one = (Button) view.findViewById(R.id.lang_one_button);
            button_two = (Button) view.findViewById(R.id.lang_two_button);
            button_one.setOnClickListener(this);
            button_two.setOnClickListener(this);

            // Reads indices 0 and 1 directly, so uiLanguages needs at least two entries or get
            // throws IndexOutOfBoundsException.
            LanguageModel model = UrlManager.I.Scm().uiLanguages.get(0);
            if (model != null) {
                L.d("on change!! " + model);
                if (model.text != null && !model.text.equalsIgnoreCase("")) {
                    text_one.setText(model.text);
                }
                if(model.buttonText != null && !model.buttonText.equalsIgnoreCase("")) {
                    button_one.setText(model.title);
                }
            }

            model = UrlManager.I.Scm().uiLanguages.get(1);
            if (model != null) {
                L.d("on change!! " + model);
                if (model.text != null && !model.text.equalsIgnoreCase("")) {
                    text_two.setText(model.text);
                }
                if(model.buttonText != null && !model.buttonText.equalsIgnoreCase("")) {
                    button_two.setText(model.title);
                }
            }
        }
        else {
            lang = (WheelView) view.findViewById(R.id.lang);
            // The adapter keeps a reference to the uiLanguages list itself, so changes to that
            // list appear on the next redraw.
            adapter = new LangAdapter(getActivity().getApplicationContext(), UrlManager.I.Scm().uiLanguages);

            lang.setViewAdapter(adapter);
            button = (Button) view.findViewById(R.id.button);
            button.setOnClickListener(this);
            text = (TextView) view.findViewById(R.id.text);

            lang.addChangingListener(this);
            lang.addScrollingListener(this);
            // Restores the wheel to the remembered selectedItem, for example after the view is
            // recreated.
            lang.setCurrentItem(selectedItem);
            lang.addClickingListener(this);

            lang.setCenterDrawable(ThemeManager.getDrawable(getResources(), "wheel_center_item_bg.9", R.drawable.theme_wheel_center_item_bg));
            lang.setTopShadow(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xAAAAAA, 0xAAAAAA, 0xAAAAAA }));
            lang.setBottomShadow(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xAAAAAA, 0xAAAAAA, 0xAAAAAA }));

            // Fills the prompt text and button label from the currently selected language,
            // skipping null or empty values so the layout's defaults stay.
            LanguageModel model = UrlManager.I.Scm().uiLanguages.get(selectedItem);
            if (model != null) {
                L.d("on change!! " + model);
                if (model.text != null && !model.text.equalsIgnoreCase("")) {
                    text.setText(model.text);
                }
                if(model.buttonText != null && !model.buttonText.equalsIgnoreCase("")) {
                    button.setText(model.buttonText);
                }
            }
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // Clearing the reference makes setupPAView look the view up again in the new layout rather
        // than keep using one from the destroyed layout.
        paView = null;
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        L.d("selected item with index: " + position + " : " + id);
        // Color.argb(66, 44, 66, 44) is alpha 66 of 255, roughly 26 percent opaque.
        parent.getChildAt(position).findViewById(R.id.lang_item_selector).setBackgroundColor(Color.argb(66, 44, 66, 44));
    }

    /**
     * Feeds both list views and the WheelView from one list; it is static, so it reaches the outer
     * class only through the static selectedItem.
     */
    private static class LangAdapter extends BaseAdapter implements WheelViewAdapter {

        private final LayoutInflater li;
        private List<LanguageModel> languages;

        LangAdapter(Context context, List<LanguageModel> languages) {
            this.languages = languages;
            li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return languages.size();
        }

        @Override
        public LanguageModel getItem(int position) {
            return languages.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is passed in; otherwise it inflates lang_list_item
            // without a parent.
            if (convertView == null) {
                convertView = li.inflate(R.layout.lang_list_item, null);
            }

            // With selectedItem 3, item 3 gets 18sp, items 2 and 4 16sp, items 1 and 5 14sp, and
            // the rest 12sp; sizes are only recomputed when notifyDataSetChanged triggers a
            // redraw.
            LanguageModel locale = languages.get(position);
            if (locale != null) {
                TextView titleView = ((TextView) convertView.findViewById(R.id.lang_item_text));
                titleView.setText(locale.title);
                // text size shrinks with distance from the selected position
                if (position - 1 == selectedItem || position + 1 == selectedItem) {
                    titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                } else if (position - 2 == selectedItem || position + 2 == selectedItem) {
                    titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                } else if (position == selectedItem)
                    titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                else titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            }
            return convertView;
        }

        @Override
        public int getItemsCount() {
            return languages.size();
        }

        /**
         * The WheelView entry point, rendering items exactly as getView does, so a change to one
         * should be matched in the other.
         */
        @Override
        public View getItem(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = li.inflate(R.layout.lang_list_item, null);
            }

            LanguageModel locale = languages.get(position);
            if (locale != null) {
                TextView titleView = ((TextView) convertView.findViewById(R.id.lang_item_text));
                titleView.setText(locale.title);
                // text size shrinks with distance from the selected position
                if (position - 1 == selectedItem || position + 1 == selectedItem) {
                    titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                } else if (position - 2 == selectedItem || position + 2 == selectedItem) {
                    titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                } else if (position == selectedItem)
                    titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                else titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            }
            return convertView;
        }

        @Override
        public long getItemId(int position) {
            // The position itself serves as the id, so ids follow the order of uiLanguages.
            return position;
        }

        @Override
        public View getEmptyItem(View convertView, ViewGroup parent) {
            // A null return means the wheel gets no view for an empty slot.
            return null;
        }
    }

    /**
     * Handles changes made outside a drag, such as programmatic moves or an animated scroll from
     * onItemClicked. It updates the selection, refreshes label sizes and sets the prompt text, but
     * not the button label.
     */
    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        if (!scrolling) {
            selectedItem = newValue;
            LanguageModel model = UrlManager.I.Scm().uiLanguages.get(selectedItem);
            adapter.notifyDataSetChanged();
            L.d("on change!! " + model);
            text.setText(model.text);
        }
    }

    @Override
    public void onScrollingStarted(WheelView wheel) {
        scrolling = true;
    }

    /**
     * The wheel's settled current item becomes the selection; the prompt text is always
     * overwritten here, while the button label changes only when the model has non-empty
     * buttonText.
     */
    @Override
    public void onScrollingFinished(WheelView wheel) {
        scrolling = false;
        selectedItem = wheel.getCurrentItem();

        LanguageModel model = UrlManager.I.Scm().uiLanguages.get(selectedItem);
        adapter.notifyDataSetChanged();
        L.d("on change!! " + model);
        text.setText(model.text);
        if(model.buttonText!=null && !model.buttonText.equalsIgnoreCase("")) {
            button.setText(model.buttonText);
        }
    }

    /**
     * Tapping any item other than the centred one animates the wheel to it; tapping the current
     * item does nothing.
     */
    @Override
    public void onItemClicked(WheelView wheel, int itemIndex) {
        if (itemIndex != wheel.getCurrentItem()) {
            selectedItem = itemIndex;
            wheel.setCurrentItem(selectedItem, true);
        }
    }

    @Override
    public void onClick(View v) {
        // -1 remains only for a view id that matches none of the three buttons, and that case
        // counts as a cancel.
        int selectedLang = -1;
        if (v.getId() == R.id.button) {
            selectedLang = lang.getCurrentItem();
        }
        else if(v.getId() == R.id.lang_one_button) {
            selectedLang = 0;
        }
        else if(v.getId() == R.id.lang_two_button) {
            selectedLang = 1;
        }
        if (selectedLang == -1) {
            if (listener != null)
                listener.OnLanguageSelectionCanceled();
            return;
        }
        // The language is applied and the app state moved to LANGUAGE_FILE_DOWNLOAD before the
        // listener runs, so the listener already sees the new state.
        FE.setLang(getActivity(), UrlManager.I.Scm().uiLanguages.get(selectedLang), true);
        FE.IsLanguageSelected = true;
        FE.applicationState = App.AppState.LANGUAGE_FILE_DOWNLOAD;
        if (listener != null) {
            listener.OnLanguageSelected();
        }
    }

    /**
     * Public announcement listener
     */
    @Override
    public void onPAChanged(boolean receivedPA) {

        // Must run first, because the code below dereferences paView, which setupPAView fills in.
        setupPAView();

        // Leaves early when the visibility already matches the event, so repeated events do not
        // reset the view or hide the keyboard again; a view that is INVISIBLE passes both checks
        // and gets updated.
        if (paView.getVisibility() == View.VISIBLE && receivedPA) {
            return;
        }

        if (paView.getVisibility() == View.GONE && !receivedPA) {
            return;
        }

        paView.setVisibility(receivedPA ? View.VISIBLE : View.GONE);
        ((TextView) paView.findViewById(R.id.pa_text)).setText(Helper.getLanguageResource(getActivity().getApplicationContext(),
                        R.string.public_announcement_text,"public.announcement.text"));
        // Hides the soft keyboard for the window holding the announcement, on both show and hide.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(paView.getWindowToken(), 0);
    }

    /**
     * Shows or hides the live ticker
     */
    @Override
    public void onLiveTickerReceived(boolean liveTickerOn) {
        // Delegates to App, which owns the ticker view; onResume also calls this with
        // FE.LiveTickerInProgress.
        if (liveTickerOn) {
            ((App) getActivity()).showLiveTicker();
        } else {
            ((App) getActivity()).hideLiveTicker();
        }
    }

    /**
     * Pairs each mode's type string with the layout that onCreateView inflates and that the other
     * methods compare against.
     */
    public enum FragmentType {
        TWO_LANG("two", R.layout.lang_two), MANY_LANG("many", R.layout.lang_many);

        private String type;
        private int layout;

        FragmentType(String type, int layout) {
            this.type = type;
            this.layout = layout;
        }

        public String getType() {
            return type;
        }

        public int getLayout() {
            return layout;
        }
    }

    /**
     * Implemented by the host activity; OnLanguageSelected follows a committed choice, and
     * OnLanguageSelectionCanceled follows a click on an unrecognised view.
     */
    public interface OnLanguageSelectListener {
        void OnLanguageSelected();
        void OnLanguageSelectionCanceled();
    }
}
