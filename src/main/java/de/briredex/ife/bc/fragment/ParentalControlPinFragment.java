/*
 * Builds a screen for a PIN of at most four digits, in a mode that either sets a new PIN or enters
 * an existing one, chosen by the "isSet" argument from one of the two factories. onCreateView sets
 * up themed texts, an input that takes only digits and a button whose clicks go to the host
 * SettingFragments activity, which can read the public input field. The soft keyboard follows the
 * input's focus: onResume installs a focus listener and requests focus, onPause clears focus, and
 * onDetach empties the input. In set mode, FE.userPin is prefilled once when
 * FE.isRestrictionRemovedWithPin is set.
 */
package de.briredex.ife.bc.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.activity.SettingFragments;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.manager.ThemeManager;

public class ParentalControlPinFragment extends Fragment
{
    /**
     * Assigned in onActivityCreated, which runs before onResume, where the focus listener that
     * uses it is added.
     */
    InputMethodManager imm;

    /**
     * Creates the set mode, with "isSet" true.
     */
    public static ParentalControlPinFragment newSetInstance()
    {
        ParentalControlPinFragment fragment = new ParentalControlPinFragment();
        Bundle args = new Bundle();
        args.putBoolean("isSet", true);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Creates the enter mode, with "isSet" false.
     */
    public static ParentalControlPinFragment newEnterInstance()
    {
        ParentalControlPinFragment fragment = new ParentalControlPinFragment();
        Bundle args = new Bundle();
        args.putBoolean("isSet", false);
        fragment.setArguments(args);
        return fragment;
    }

    public boolean isSetInstance()
    {
        // Needs arguments: a fragment not built by either factory has null arguments and this call
        // throws.
        return getArguments().getBoolean("isSet", false);
    }

    // UI
    TextView hint;
    TextView description;
    TextView buttonHint;
    /**
     * Public so that the host activity can read the typed PIN.
     */
    public EditText input;
    Button button;

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The keyboard change is posted to the input's queue, so it runs after the focus change
        // has finished instead of inside the callback.
        input.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, final boolean hasFocus)
            {
                input.post(new Runnable()
                {
                    public void run()
                    {
                        if (hasFocus)
                        {
                            imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                        }
                        else
                        {
                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                        }
                    }
                });

            }
        });

        // No focus is requested during forced video playback, so the keyboard is not raised then.
        if (!FE.ForcedVideoPlaybackInProgress)
        {
            input.requestFocus();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Clearing focus runs the listener's hide branch, so the keyboard closes when the screen
        // pauses.
        input.clearFocus();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        if (container == null)
        {
            return null;
        }

        final View view = inflater.inflate(R.layout.parental_control_pin_fragment, container, false);

        hint = (TextView) view.findViewById(R.id.hint);
        hint.setText(Helper.getLanguageResource(getActivity(), R.string.parental_pin_hint, "parental.pin.hint"));

        description = (TextView) view.findViewById(R.id.description);
        description.setText(Helper.getLanguageResource(getActivity(), R.string.parental_pin_description, "parental.pin.description"));

        buttonHint = (TextView) view.findViewById(R.id.button_hint);
        buttonHint.setText(Helper.getLanguageResource(getActivity(), R.string.parental_pin_button_hint, "parental.pin.button.hint"));

        input = (EditText) view.findViewById(R.id.input);
        ThemeManager.setBackground(getResources(), input, "input.9", R.drawable.theme_input);

        final int color = ThemeManager.getColor(getResources(), "color.base.dark.text", R.color.color_base_dark_text);
        hint.setTextColor(color);
        description.setTextColor(color);
        buttonHint.setTextColor(color);

        input.setTextColor(ThemeManager.getColor(getResources(), "color.input.text", R.color.color_input_text));
        // These padding values are raw pixels, not dp.
        input.setPadding(10, 0, 10, 0);

        InputFilter filter = new InputFilter()
        {
            // If any inserted character is not a digit, the whole inserted chunk is dropped
            // (returning ""); returning null keeps the input unchanged. Example: pasting "12a4"
            // inserts nothing, while typing "7" is kept.
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int destStart, int destEnd)
            {
                for (int i = start; i < end; i++)
                {
                    if (!Character.isDigit(source.charAt(i)))
                    {
                        return "";
                    }
                }

                return null;
            }
        };

        // The filters run in array order, digits first and then LengthFilter(4), so pasting
        // "12345" leaves "1234".
        input.setFilters(new InputFilter[]
        {
            filter, new InputFilter.LengthFilter(4)
        });

        button = (Button) view.findViewById(R.id.button);
        ThemeManager.setBackground(getResources(), button, "button.9", R.drawable.theme_button);

        if (isSetInstance())
        {
            // The flag is reset right after prefilling, so a later set screen starts empty.
            if (FE.isRestrictionRemovedWithPin)
            {
                input.setText(FE.userPin);
                FE.isRestrictionRemovedWithPin = false;
            }
            button.setText(Helper.getLanguageResource(getActivity(), R.string.parental_pin_button_set, "parental.pin.button.set"));
        }
        else
        {
            button.setText(Helper.getLanguageResource(getActivity(), R.string.parental_pin_button_enter, "parental.pin.button.enter"));
        }

        button.setOnClickListener((SettingFragments) getActivity());

        return view;
    }

    @Override
    public void onDetach()
    {
        // The typed PIN is cleared when the fragment leaves its activity.
        input.setText("");
        super.onDetach();
    }

}
