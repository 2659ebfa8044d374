/*
 * Shows the UI languages from UrlManager.I.Scm().uiLanguages on a wheel, starting at the language
 * whose guiLanguage matches FE.mSelectedLanguage. Tapping a row that is not centered scrolls it to
 * the center. The Done button reads the centered row; if that language differs from FE.Lang(), it
 * is applied through FE.setLang and the App activity is restarted in a fresh task. The fragment
 * then always goes back. The change and scroll callbacks are registered but do nothing.
 */
package de.briredex.ife.bc.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.activity.App;
import de.briredex.ife.bc.helper.Helper;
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

public class LanguageSettingsFragment extends Fragment implements OnWheelChangedListener, OnWheelScrollListener, OnWheelClickedListener, OnClickListener {

    TextView hint;
    Button button;
    WheelView wheel;

    public LanguageSettingsFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container no view is built, so the wheel and button fields stay unset.
        if (container == null) {
            return null;
        }
        View v = inflater.inflate(R.layout.wheel_select_fragment, container, false);
        hint = (TextView) v.findViewById(R.id.hint);
        hint.setText(Helper.getLanguageResource(getActivity(), R.string.settings_lang_description, "settings.lang.description"));
        hint.setTextColor(ThemeManager.getColor(getResources(), "color.base.dark.text", R.color.color_base_dark_text));

        button = (Button) v.findViewById(R.id.button);
        ThemeManager.setBackground(getResources(), button, "button.9", R.drawable.theme_button);
        button.setTextColor(ThemeManager.getColor(getResources(), "color.button.text", R.color.color_button_text));
        button.setOnClickListener(this);
        button.setText(Helper.getLanguageResource(getActivity(), R.string.settings_button_done, "settings.button.done"));

        wheel = (WheelView) v.findViewById(R.id.wheel);
        wheel.setVisibleItems(5);
        wheel.setBackgroundResource(R.drawable.wheel_bg);
        // The adapter is given the uiLanguages list itself, not a copy.
        wheel.setViewAdapter(new WheelAdapter(getActivity(), UrlManager.I.Scm().uiLanguages));

        // The loop does not break: if several languages match, the last match wins; if none match,
        // the wheel keeps its default position.
        for (int i = 0; i < UrlManager.I.Scm().uiLanguages.size(); i++) {
            LanguageModel lm = UrlManager.I.Scm().uiLanguages.get(i);
            // Matches on the guiLanguage field, while onClick compares against FE.Lang() with
            // equals on the whole model.
            if (FE.mSelectedLanguage.guiLanguage.equals(lm.guiLanguage)) {
                wheel.setCurrentItem(i);
            }
        }

        wheel.addClickingListener(this);
        wheel.addChangingListener(this);
        wheel.addScrollingListener(this);
        wheel.setCenterDrawable(ThemeManager.getDrawable(getResources(), "wheel_center_item_bg.9", R.drawable.theme_wheel_center_item_bg));
        wheel.setTopShadow(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xAAAAAA, 0xAAAAAA, 0xAAAAAA}));
        wheel.setBottomShadow(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xAAAAAA, 0xAAAAAA, 0xAAAAAA}));
        return v;
    }

    /**
     * Generic over a list of any elements: LanguageModel entries show their title, anything else
     * its toString.
     */
    private static class WheelAdapter extends BaseAdapter implements WheelViewAdapter {

        private final LayoutInflater li;

        private List<?> data;

        WheelAdapter(Context context,List<?> data) {
            this.data=data;
            li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return data.size();
        }

        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public View getItem(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = li.inflate(R.layout.lang_list_item, null);
            }

            TextView t = (TextView) convertView.findViewById(R.id.lang_item_text);

            // An exact class check: a subclass of LanguageModel would be shown through toString.
            if(data.get(position).getClass().equals(LanguageModel.class)) {
                LanguageModel l = (LanguageModel) data.get(position);
                if (l != null) {
                    t.setText(l.title);
                }
            } else {
                t.setText(data.get(position).toString());
            }

            return convertView;
        }

        @Override
        public View getEmptyItem(View convertView, ViewGroup parent) {
            return null;
        }

        public int getItemsCount() {
            return data.size();
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Builds the same row as the wheel's getItem, for the plain BaseAdapter contract.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = li.inflate(R.layout.lang_list_item, null);
            }

            TextView t = (TextView) convertView.findViewById(R.id.lang_item_text);

            if(data.get(position).getClass().equals(LanguageModel.class)) {
                LanguageModel l = (LanguageModel) data.get(position);
                if (l != null) {
                    t.setText(l.title);
                }
            } else {
                t.setText(data.get(position).toString());
            }

            return convertView;
        }

    }

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
    }

    @Override
    public void onItemClicked(WheelView wheel, int itemIndex) {
        // Clicking a row away from the center scrolls it there with animation; clicking the
        // centered row does nothing.
        if (itemIndex != wheel.getCurrentItem()) {
            wheel.setCurrentItem(itemIndex, true);
        }
    }

    @Override
    public void onClick(View v) {
        // The centered row is the chosen language, whether it got there by scrolling or by a
        // click.
        int position = wheel.getCurrentItem();

        // The language is applied only when it differs from the current one.
        if(!FE.Lang().equals(UrlManager.I.Scm().uiLanguages.get(position))) {
            FE.setLang(getActivity(), UrlManager.I.Scm().uiLanguages.get(position), true);
            Intent intent = new Intent(this.getActivity(), App.class);
            intent.setAction(FE.ACTION_LANGUAGE_CHANGED);
            // NEW_TASK with CLEAR_TASK drops the existing back stack, so App starts fresh in the
            // new language.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            getActivity().startActivity(intent);
            L.d("language changed and broadcast send");
        }
        // Runs whether or not the language changed, so Done always leaves this screen.
        getActivity().onBackPressed();
    }

    @Override
    public void onScrollingFinished(WheelView wheel) {

    }

    @Override
    public void onScrollingStarted(WheelView wheel) {

    }

}
