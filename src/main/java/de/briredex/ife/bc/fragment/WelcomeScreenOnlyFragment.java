/*
 * Shows a themed welcome screen whose hint text can contain clickable links. While the view is
 * created it picks the UI language that matches the device locale and stores it in
 * FE.mSelectedLanguage, then starts ResourceLoader once per retained instance. Both the loader's
 * finish callback and onResume call updateView, which applies colours, images and linked text only
 * once loading is done and a view exists, so it doesn't matter which of the two comes first.
 * getTextWithLinks turns markup of the form "[link=url]text[/link]" into a SpannableString that
 * carries URLSpans.
 */
package de.briredex.ife.bc.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.loaders.ResourceLoader;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.ThemeManager;
import de.briredex.ife.bc.manager.UrlManager;
import de.briredex.ife.bc.model.LanguageModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WelcomeScreenOnlyFragment extends Fragment {

    /**
     * Loader id on the activity's loader manager. restartLoader drops any earlier loader with this
     * id and starts a new one.
     */
    private final static int ID_RESOURCE_LOADER = 7;

    /**
     * Set once the loader reports back. Because the instance is retained, the flag survives view
     * recreation and the loader is not restarted.
     */
    private boolean resourcesLoaded = false;

    private TextView textView;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this instance across configuration changes, so resourcesLoaded and the loader
        // state carry over to the recreated view.
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstance) {

        View view = inflater.inflate(R.layout.welcome_screen_only, container, false);

        textView = (TextView) view.findViewById(R.id.hint);

        List<LanguageModel> languages = UrlManager.I.Scm().uiLanguages;

        LanguageModel language = null;
        // Picks the first language whose guiLanguage equals the default Locale. Locale.equals
        // compares language, country and variant, so "de" does not match "de_DE".
        for (LanguageModel iter : languages) {
            if (iter.guiLanguage.equals(Locale.getDefault())) {
                language = iter;
                break;
            }

        }

        // Falls back to the first configured language when nothing matches. An empty uiLanguages
        // list makes get(0) throw IndexOutOfBoundsException.
        FE.mSelectedLanguage = (language == null) ? languages.get(0) : language;

        if (!resourcesLoaded) {
            getActivity().getSupportLoaderManager().restartLoader(ID_RESOURCE_LOADER, null,
                    new LoaderManager.LoaderCallbacks<Boolean>() {

                        @Override
                        public Loader<Boolean> onCreateLoader(int id, Bundle loaderArgs) {
                            return new ResourceLoader(getActivity());
                        }

                        @Override
                        public void onLoadFinished(Loader<Boolean> loader, Boolean loaded) {
                            L.d("response from server theme loading :" + loaded);
                            // The flag is set whatever the Boolean result is. The result is only
                            // logged, so the theme is applied even when loading reported false.
                            resourcesLoaded = true;
                            updateView();
                        }

                        @Override
                        public void onLoaderReset(Loader<Boolean> arg0) {
                        }
                    });
        }

        return view;
    }

    private void updateView() {
        // Guards against both orders of events: onResume runs before the loader finishes, or the
        // loader finishes while no view exists. Whichever comes second applies the theme.
        if (resourcesLoaded && getView() != null) {
            textView.setTextColor(ThemeManager.getColor(getResources(),
                    "color.welcome.only.text",
                    R.color.color_welcome_only_text));

            textView.setLinkTextColor(ThemeManager.getColor(getResources(),
                    "color.welcome.only.link.text",
                    R.color.color_welcome_only_link_text));

            // getView() is non-null here; it is checked above.
            ImageView bg = (ImageView) getView().findViewById(R.id.bg);
            ThemeManager.setImageViewDrawable(getResources(), bg,
                    "welcome_only", R.drawable.theme_welcome_only);

            ImageView logo = (ImageView) getView().findViewById(R.id.logo);
            ThemeManager.setImageViewDrawable(getResources(), logo,
                    "welcome_logo", R.drawable.theme_welcome_logo);

            textView.setText(getTextWithLinks());
            // LinkMovementMethod makes the URLSpans from getTextWithLinks respond to taps. Without
            // it the links are coloured but inert.
            textView.setMovementMethod(LinkMovementMethod.getInstance());

        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateView();
    }


    public SpannableString getTextWithLinks() {
        final String DELIMITER = "[";
        final String TEXT_LINK_START = "[link=";
        final String TEXT_LINK_END = "[/link";

        final String NO_LINK = "";


        String content = Helper.getLanguageResourceIfAny(getActivity().getApplicationContext(),
                R.string.welcome_screen_only_text, "welcome.screen.only.text");

        ArrayList<String[]> stringParts = new ArrayList<String[]>();

        int linkStartIdx = 0;
        int linkEndIdx = 0;
        int lastStringEndIdx = 0;
        boolean boundingLinks = false;
        String lastLink = NO_LINK;
        for (int i = 0; i < content.length(); i++) {

            // A '[' opens a tag only when the five characters after it are "link=" or "/link". Any
            // other '[' stays in the text as a plain character.
            if (content.charAt(i) == DELIMITER.charAt(0)) {
                if ((content.length() > i + 1)
                        && (content.length() > i + TEXT_LINK_START.length())
                        && (content.subSequence(i + 1, i + TEXT_LINK_START.length()).equals(
                        TEXT_LINK_START.substring(1))
                        || content.subSequence(i + 1, i + TEXT_LINK_START.length()).equals(
                                TEXT_LINK_END.substring(1)))) {
                    linkStartIdx = i;
                    boundingLinks = true;

                    // Closes the text run that began after the previous ']' and tags it with the
                    // url from the last opening tag. At index 0 there is no ']' to skip, so the
                    // substring starts at 0.
                    String pair[] = {content.substring(lastStringEndIdx == 0 ? lastStringEndIdx
                            : lastStringEndIdx + 1, linkStartIdx), lastLink};

                    L.i("StringChopper - string parts: " + "( " + pair[0] + " , " + pair[1]
                            + " ) ");

                    // Empty runs, such as those between "]" and an immediately following "[", are
                    // dropped so they create no zero-length spans.
                    if (!pair[0].isEmpty()) {
                        stringParts.add(pair); // store (string, last link)
                    }

                    lastLink = NO_LINK;
                }

            } else if (content.charAt(i) == ']' && boundingLinks) { // end linking

                linkEndIdx = i;
                // text between the brackets
                String str = content.substring(
                        linkStartIdx == 0 ? linkStartIdx : linkStartIdx + 1, linkEndIdx);

                L.i("StringChopper - between brackets: " + str);

                // "/link" is tested first because "link=" cannot occur in a closing tag. A closing
                // tag resets the url so that later text is plain.
                if (str.contains(TEXT_LINK_END.substring(1))) {
                    lastLink = NO_LINK;
                } else if (str.contains(TEXT_LINK_START.substring(1))){
                    int idx = str.indexOf("=");
                    if (idx >= 0) {
                        // Everything after the first '=' becomes the url, trimmed of surrounding
                        // spaces.
                        lastLink = str.substring(idx + 1).trim();
                        L.i("StringChopper - last link added: " + lastLink.trim());
                    }
                }

                boundingLinks = false;
                lastStringEndIdx = i;
            } 
            else if (i == content.length() - 1) { // EOF
                // add last string remains
                String pair[] = {content.substring(lastStringEndIdx == 0 ? lastStringEndIdx
                        : lastStringEndIdx + 1, i + 1), lastLink};
                // The last run is added here only when the final character is not a '[' and not a
                // ']' that closes a tag. A text that ends in "[/link]" has nothing left over at
                // that point.
                if (!pair[0].isEmpty()) {
                    stringParts.add(pair);
                }
            }
        }

        // put everything together in one dataString
        StringBuilder stringBuilder = new StringBuilder();
        for (String[] pair : stringParts) {
            stringBuilder.append(pair[0]);
        }

        L.i("StringChopper - full sentence: " + stringBuilder.toString());

        // create the SpannableString
        SpannableString spannableText = new SpannableString(stringBuilder.toString());
        // Running offset into the joined text. It advances by each part's length, so spans line up
        // with the text built above.
        int startIdx = 0;
        for (String[] pair : stringParts) {
            if (!pair[1].isEmpty()) {
                // attach the link url to this part
                L.i("StringChopper - Setting url(" + pair[1]
                        + ") to string(" + pair[0]);
                URLSpan urlSpan = new URLSpan(pair[1]);
                spannableText.setSpan(urlSpan, startIdx,
                        startIdx + pair[0].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            startIdx += pair[0].length();
        }

        return spannableText;
    }
}
