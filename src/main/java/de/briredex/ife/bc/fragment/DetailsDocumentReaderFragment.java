/*
 * Shows a document's detail screen and opens the document in a viewer. onCreateView builds and
 * colors the layout from the base data model's title and subtitle. onActivityCreated fetches a
 * DocumentReaderContentModel through the application request queue, or reuses one already held,
 * and fills in the description. The model field is shared between the network callback and
 * onClick. onClick uses it to choose between opening the model's Parameter directly and opening an
 * attached-file link from the base data model. applyContent needs the views to exist, which the
 * lifecycle order of onCreateView before onActivityCreated provides.
 */
package de.briredex.ife.bc.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.manager.ThemeManager;
import de.briredex.ife.bc.manager.UrlManager;
import de.briredex.ife.bc.model.content.DocumentReaderContentModel;
import de.briredex.ife.bc.network.content.DocumentReaderContentRequest;

public class DetailsDocumentReaderFragment extends BaseFragment implements View.OnClickListener {

	private Button button;
	private TextView title;
	private TextView subtitle;
	private NetworkImageView image_bg;
	/**
	 * Content fetched for dataModelId; it stays null until the request succeeds, and onClick
	 * treats null the same as a non-external document.
	 */
	private DocumentReaderContentModel model;
	private TextView description;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The request is sent only when no model is held; when the view is rebuilt while the
		// fragment keeps its model, that model is applied to the new views without refetching.
		if (model == null) {
			FE.getApplicationQueue().add(
					new DocumentReaderContentRequest(dataModelId,
							new Response.Listener<DocumentReaderContentModel>() {
								@Override
								public void onResponse(
										DocumentReaderContentModel contentModel) {
									model = contentModel;
									applyContent();
								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
								}
							}));
		} else {
			applyContent();
		}
	}

	private void applyContent() {
		// A null or empty description leaves whatever text the layout already shows.
		if(!TextUtils.isEmpty( model.Description)){
			description.setText(model.Description);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View v = inflater.inflate(R.layout.reader, container, false);
		ThemeManager.setBackground(getResources(), v.findViewById(R.id.detail_ribbon), "detail_ribbon", R.drawable.theme_detail_ribbon);
		

		this.button = (Button) v.findViewById(R.id.document_button);
		this.image_bg = (NetworkImageView) v.findViewById(R.id.document_bg);
		this.description = (TextView) v.findViewById(R.id.document_description);

		this.button.setText(Helper.getLanguageResource(getActivity()
				.getApplicationContext(),
				R.string.document_reader_button_open_text, "document.reader.button.open.text"));

		ThemeManager.setBackground(getResources(), this.button, "button.9",
				R.drawable.theme_button);
		this.button.setTextColor(ThemeManager.getColor(getResources(),
				"color.button.text", R.color.color_button_text));
		this.button.setOnClickListener(this);

		// Title and subtitle views are looked up only when the data model has that value, so these
		// fields can stay null; the coloring below checks for that.
		if (getDataModel().getTitle() != null) {
			this.title = (TextView) v.findViewById(R.id.document_title);
			this.title.setText(getDataModel().getTitle());
			ThemeManager.setThemeSizeToTextView(this.title,
					"detail.title.text.size");

		}

		if (getDataModel().getSubTitle() != null) {
			this.subtitle = (TextView) v.findViewById(R.id.document_subtitle);
			this.subtitle.setText(getDataModel().getSubTitle());
			ThemeManager.setThemeSizeToTextView(this.subtitle,
					"detail.subtitle.text.size");
		}
		int c = ThemeManager.getColor(getResources(),
				"color.base.dark.text", R.color.color_base_dark_text);

		if (this.title != null) {
			this.title.setTextColor(c);
		}
		if (this.subtitle != null) {
			this.subtitle.setTextColor(c);
		}
		this.description.setTextColor(c);
		
		loadBackgroundImage(image_bg);

		return v;
	}

	@Override
	public void onClick(View v) {
		int i = v.getId();
		if (i == R.id.document_button) {
			if (getDataModel() != null) {
				// External documents open the model's Parameter as a URI; without a loaded model,
				// or when it is not external, the enclosure link titled AttachedFile is used
				// instead.
				if (model != null && model.isExternal) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(model.Parameter));
					startActivity(browserIntent);
				}else{
					String href = getDataModel().getHrefByRelAndTitle("enclosure", "AttachedFile");
					if (href != null && href.length() > 0) {
	
							if (!href.startsWith("http://")
									&& !href.startsWith("https://")) {
	                            href =  UrlManager.I.getImageUrl(href);
							}
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(href));
							startActivity(browserIntent);
	
					} else {
						// A null or empty href shows a localized error toast instead of launching
						// a viewer.
						Toast.makeText(
								getActivity().getApplicationContext(),
								Helper.getLanguageResource(getActivity().getApplicationContext(), R.string.document_reader_error_text, "document.reader.error.text"),
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

}
