/*
 * Abstract base for the chat screens. The layout id and the action-bar title come from the
 * fragment arguments "layout" and "title". onCreateView inflates the layout and localizes and
 * themes whichever of the title, accept and cancel views the layout contains. The hosting activity
 * becomes the OnChatFragmentsEventListener, and this fragment is registered as the buttons' click
 * listener only between onResume and onPause. The settings-change callbacks are empty here.
 */
package de.briredex.ife.bc.fragment.chat;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.briredex.ife.bc.R;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.interfaces.OnChatFragmentsEventListener;
import de.briredex.ife.bc.interfaces.OnGlobalSettingsChangeListener;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.ThemeManager;

public abstract class BaseChatFragment extends Fragment implements View.OnClickListener,
        OnGlobalSettingsChangeListener {

    /**
     * Static, so every chat fragment shares one reference: the accept button of the most recently
     * created view. setAccept depends on this to reach the button without an instance.
     */
    protected static Button accept;
    protected Button cancel;
    protected TextView title;
    protected OnChatFragmentsEventListener listener;

    protected int getLayout() {
        // The arguments must contain "layout". Bundle.getInt returns 0 for a missing key, and 0 is
        // not a layout to inflate.
        return getArguments().getInt("layout");
    }

    protected String getTitle() {
        return getArguments().getString("title");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(getLayout(), container, false);

        title = (TextView) view.findViewById(R.id.title);
        accept = (Button) view.findViewById(R.id.accept);
        cancel = (Button) view.findViewById(R.id.cancel);

        // Each view is optional because layouts differ between subclasses. Missing views are
        // skipped here and in onPause and onResume.
        if (accept != null) {
            ThemeManager.setBackground(getResources(), accept, "button.9",
                    R.drawable.theme_button);

            accept.setTextColor(ThemeManager.getColor(getResources(),
                    "color.base.light.text", R.color.color_base_light_text));

            accept.setText(Helper.getLanguageResource(getActivity(),
                    R.string.disclaimer_accept, "disclaimer.accept"));
        }

        if (cancel != null) {
            ThemeManager.setBackground(getResources(), cancel,
                    "button_trailer.9", R.drawable.theme_button_trailer);
            
            cancel.setTextColor(ThemeManager.getColor(getResources(),
                    "color.base.dark.text", R.color.color_base_dark_text));

            cancel.setText(Helper.getLanguageResource(getActivity(),
                    R.string.disclaimer_cancel, "disclaimer.cancel"));
        }

        if(title != null) {
            title.setText(Helper.getLanguageResource(getActivity(),
                    R.string.disclaimer_title, "disclaimer.title"));

            title.setTextColor(ThemeManager.getColor(getResources(),
                    "color.base.dark.text", R.color.color_base_dark_text));
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // When the cast fails, the warning is logged and listener keeps its previous value.
            // Subclasses therefore check listener for null before each call.
            listener = (OnChatFragmentsEventListener) getActivity();

        } catch (ClassCastException e) {
            L.w(getClass().getSimpleName(), "activity["
                    + getActivity().getClass().getSimpleName()
                    + "] doesn't implement OnChatFragmentsEventListener interface");
        }

        if (!TextUtils.isEmpty(getTitle())) {
            getActivity().getActionBar().setDisplayShowTitleEnabled(true);
            // The title is parsed as HTML and gets two trailing spaces. It is shown only when the
            // "title" argument is non-empty.
            getActivity().getActionBar().setTitle(Html.fromHtml(getTitle() + "  "));
        }
    }

    /**
     * Precondition: a view with an accept button has already been created. Because the field is
     * static, this also reaches the button of another fragment's view.
     */
    public static void setAccept(boolean enabled) {
        accept.setEnabled(enabled);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (accept != null) {
            // Removing the listeners while paused stops clicks from reaching this fragment while
            // it is not in the foreground. onResume attaches them again.
            accept.setOnClickListener(null);
        }
        if (cancel != null) {
            cancel.setOnClickListener(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (accept != null) {
            accept.setOnClickListener(this);
        }
        if (cancel != null) {
            cancel.setOnClickListener(this);
        }
    }

    @Override
    public void OnShopChanged(boolean value) {
    }

    @Override
    public void OnChatChanged(boolean value) {
    }

    @Override
    public void OnNewsChanged(boolean value) {
    }

    @Override
    public void OnPAChanged(boolean value) {
    }

    @Override
    public void OnAVoDChanged(boolean value) {
    }

}
