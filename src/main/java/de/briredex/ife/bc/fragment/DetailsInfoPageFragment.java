package de.briredex.ife.bc.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.activity.AbstractBase;
import de.briredex.ife.bc.activity.Details;
import de.briredex.ife.bc.activity.HTMLAppActivity;
import de.briredex.ife.bc.activity.Navigation;
import de.briredex.ife.bc.enums.EnumAtomType;
import de.briredex.ife.bc.enums.EnumInfoPageTemplate;
import de.briredex.ife.bc.helper.FileHelper;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.helper.StringHelper;
import de.briredex.ife.bc.helper.UIUtils;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.ThemeManager;
import de.briredex.ife.bc.manager.UrlManager;
import de.briredex.ife.bc.model.DataModel;
import de.briredex.ife.bc.model.FaqItemModel;
import de.briredex.ife.bc.model.FaqLinkModel;
import de.briredex.ife.bc.model.content.InfoPageContentModel;
import de.briredex.ife.bc.model.content.NavigationModel;
import de.briredex.ife.bc.network.AudioCollectionItemRequest;
import de.briredex.ife.bc.network.ContentItemRequest;
import de.briredex.ife.bc.network.LinkedRequest;
import de.briredex.ife.bc.network.ProductRequest;
import de.briredex.ife.bc.network.content.InfoPageContentRequest;

public class DetailsInfoPageFragment extends BaseFragment {

	private final static String TAG = DetailsInfoPageFragment.class.getSimpleName();

	protected static final int SINGLE_ITEM_CATALOG_LOADER_ID = 2643;
	private static final int layout = R.layout.info_page;
	private final String mime = "text/html";
	private final String encoding = "utf-8";
	/**
	 * Holds the last fetched page model. It is stored even when the response arrives while the
	 * fragment is detached, so a later onActivityCreated renders it without a new request.
	 */
	private InfoPageContentModel data;

	private WebView webView;

	/**
	 * Installs InfoPageClient before any content is loaded, so every link in the generated HTML
	 * goes through its URL handling.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(layout, container, false);
		webView = (WebView) view.findViewById(R.id.webview);
		webView.setBackgroundColor(getResources().getColor(R.color.window_bg));
		webView.setWebViewClient(new InfoPageClient());
		return view;
	}

	/**
	 * Renders at once when a model is already held; otherwise it requests the model by dataModelId
	 * and renders on response. On a request error nothing is rendered and the WebView stays empty.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (data == null) {
			FE.getApplicationQueue().add(new InfoPageContentRequest(dataModelId,
					new Response.Listener<InfoPageContentModel>() {

						@Override
						public void onResponse(InfoPageContentModel response) {

							data = response;
							if (!isAdded()) {
								return;
							}
							setupHtmlPage(data);
						}
					},

					new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							// TODO: we have error loading data
						}
					}));
		} else {
			setupHtmlPage(data);
		}
	}

	/**
	 * Builds the final HTML and loads it. Sections not chosen for the template type stay empty
	 * strings, so their placeholders vanish from the page. When data is null the template is
	 * loaded with its placeholders untouched.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void setupHtmlPage(final InfoPageContentModel data) {

		// The RTL template is chosen when FE reports a right-to-left layout; both templates go
		// through the same placeholder replacements.
		String page = FileHelper.I
				.readTemplateFile(getActivity(), FE.isRTL() ? R.raw.template_rtl : R.raw.template);

		// without data the plain template is shown
		String htmlPage = page;

		if (data != null) {

			String textTemplate = page;
			String content = "";
			String coreLinks = "";
			String images = "";
			String faq = "";

			// A missing Template value falls back to rendering every section, the same as an
			// unrecognised one, and the log then shows null.
			if (data.Template == null) {
				L.e("Unknown content template: " + data.Template);
				content = getContent(data);
				coreLinks = getLinks(data);
				images = getImage(data);
				faq = getFaqHtml(data);
			} else if (data.Template.equalsIgnoreCase(EnumInfoPageTemplate.TEXT.getType())) {

				content = getContent(data);
				coreLinks = getLinks(data);

			} else if (data.Template.equalsIgnoreCase(EnumInfoPageTemplate.TEXTIMAGE.getType())) {
				content = getContent(data);
				images = getImage(data);
				coreLinks = getLinks(data);

			} else if (data.Template.equalsIgnoreCase(EnumInfoPageTemplate.TEXTLINKS.getType())) {
				content = getContent(data);
				coreLinks = getLinks(data);

			} else if (data.Template.equalsIgnoreCase(EnumInfoPageTemplate.TEXTIMAGELINKS.getType())) {
				content = getContent(data);
				coreLinks = getLinks(data);
				images = getImage(data);

			} else if (data.Template.equalsIgnoreCase(EnumInfoPageTemplate.FAQ.getType())) {
				// FAQ pages blank the headline placeholders here, so the later headline
				// replacement in getCommonPage finds nothing and only the FAQ title heading from
				// getFaqHtml remains.
				textTemplate = textTemplate.replace("{{headline}}", "").replace("{{subheadline}}", "");
				faq = getFaqHtml(data);
				coreLinks = getLinks(data);
			} else {

				// Unknown template
				L.e("Unknown content template: " + data.Template);
				content = getContent(data);
				coreLinks = getLinks(data);
				images = getImage(data);
				faq = getFaqHtml(data);
			}

			// Sections are substituted as finished HTML strings; String.replace swaps every
			// occurrence of a placeholder, not only the first.
			textTemplate = textTemplate.replace("{{content}}", content);
			textTemplate = textTemplate.replace("{{faq}}", faq);
			textTemplate = textTemplate.replace("{{imgurl}}", images);
			textTemplate = textTemplate.replace("{{links}}", coreLinks);

			// :TODO: only delegate color and background settings
			if (FE.themeValues().containsKey("color.infopage.text")) {
				// A theme value for the text color takes precedence over the app resource.
				textTemplate = textTemplate.replace("{{textcolor}}", FE.themeValues().get("color.infopage.text"));
			} else {
				// The fallback derives a CSS color from the resource string. A color resource read
				// as a string has the form #AARRGGBB, so substring(3) drops the # and the alpha
				// pair: #ff336699 becomes 336699, and the result is #336699.
				textTemplate = textTemplate.replace(
						"{{textcolor}}",
						"#"
								+ getResources().getString(R.color.color_infopage_text)
										.substring(3));
			}

			// Uses the same alpha-stripping conversion on the window background color, which
			// onCreateView also applies to the WebView itself, so page and view match.
			textTemplate = textTemplate.replace("{{backgroundColor}}", "#"
					+ getResources().getString(R.color.window_bg).substring(3));

			// Theme link color, headlines and font sizes are applied last, after all sections are
			// in place.
			htmlPage = getCommonPage(data, textTemplate);
			L.d(htmlPage);
		}

		// reload web view
		webView.getSettings().setJavaScriptEnabled(true);

		// Remote WebView debugging is switched on only for builds whose manifest marks them
		// debuggable, and only on KitKat and later, where the static setter exists.
		if (UIUtils.hasKitKat()) {
			WebView.setWebContentsDebuggingEnabled((getActivity()
					.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		}

		webView.loadDataWithBaseURL(null, htmlPage, mime, encoding, null);
	}

	/************************
	 * Common
	 ***********************/

	private void loadContentItem(String contentItemId, final String parentTitle) {

		// We need a model instance here for 'getModelType()'.
		final DataModel contentItemModel = FE.getModelInstanceByIdOrCreateNew(contentItemId);
		// The model type is derived from the type part of the id, because it decides below whether
		// the method exits early and which request class is used.
		contentItemModel.setDataModelType(getDataModelTypeByTypeName(StringHelper.getTypeFromId(contentItemId)));

		// Stops silently when no type could be derived or the fragment is no longer attached to an
		// activity.
		if ((contentItemModel == null) || (contentItemModel.getModelType() == null) || (getActivity() == null)) {
			return;
		}

		L.i(contentItemModel.getId() + "///" + contentItemModel.getModelType());

		// The response string is a cache key, and the loaded model is read back from FE's cache.
		// Navigation models continue to their linked list. Anything else opens a detail screen,
		// HTMLAppActivity for HTML app atoms and Details otherwise, with the key as the navigation
		// id extra and the parent title added only when one is given.
		Response.Listener<String> listener = new Response.Listener<String>() {

			@Override
			public void onResponse(String result) {

				if (!isAdded()) {
					return;
				}
				DataModel dataModel = FE.getDataModelFromCache(result);
				if (dataModel.isNavigation()) {
					NavigationModel nmodel = (NavigationModel) dataModel.contentObject();
					loadNavigationList(nmodel.NavigationListUrl, dataModel.getId());
				} else {
					Intent intent = new Intent();
					L.i("Content item[" + result + "] loaded.");
					DataModel item = FE.getDataModelFromCache(result);
					if (EnumAtomType.HTMLAPP.getType().equalsIgnoreCase(item.getModelType())) {
						intent.setClass(getActivity().getApplicationContext(), HTMLAppActivity.class);
					} else {
						intent.setClass(getActivity().getApplicationContext(), Details.class);
					}

					intent.putExtra(FE.KEY_EXTRA_NAVIGATION_ID, result);
					if (!TextUtils.isEmpty(parentTitle)) {
						intent.putExtra("de.briredex.ife.keys.extra.current.catalog.name", parentTitle);
					}
					getActivity().startActivity(intent);
				}
			}

		};

		// On failure the user sees a localized link-not-available message; this cast requires the
		// host activity to be an AbstractBase.
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

				L.w(TAG, "error while loading single content item");
				error.fillInStackTrace();
				if (!isAdded()) {
					return;
				}
				String messageId = Helper.getLanguageResource(getActivity(),
						R.string.infopage_ife_link_not_available_message, "infopage.ife.link.not.available.message");
				((AbstractBase) getActivity()).showShopTextMessageDialogFragment(messageId);

			}
		};

		// Products and bundles, and audio collections, have their own request subclasses; all
		// other types use the generic ContentItemRequest with the same two listeners.
		ContentItemRequest request = null;
		if (EnumAtomType.PRODUCT.getType().equalsIgnoreCase(contentItemModel.getModelType())
				|| EnumAtomType.BUNDLE.getType().equalsIgnoreCase(contentItemModel.getModelType())) {
			request = new ProductRequest(contentItemId, listener, errorListener);
		} else if (EnumAtomType.AUDIO_COLLECTION.getType().equalsIgnoreCase(contentItemModel.getModelType())) {
			request = new AudioCollectionItemRequest(contentItemId, listener, errorListener);
		} else {
			request = new ContentItemRequest(contentItemId, listener, errorListener);
		}

		FE.getApplicationQueue().add(request);

	}

	/**
	 * Fetches the list behind a navigation item. A catalog with exactly one child skips the list
	 * screen and loads that child through loadContentItem, passing the catalog title as parent
	 * name. With zero or several children, or any other model, the Navigation screen opens with
	 * the cache key. The two methods can recurse through each other when that single child is
	 * itself a navigation item. Errors are only logged.
	 */
	private void loadNavigationList(String listUrl, String parentId) {

		FE.getApplicationQueue().add(new LinkedRequest(listUrl, parentId,

				new Response.Listener<String>() {

					@Override
					public void onResponse(String result) {

						if (!isAdded()) {
							return;
						}
						DataModel model = FE.getDataModelFromCache(result);

						if ((model != null) && (model.isCatalog()) && (model.getChildrenList() != null)
								&& (model.getChildrenList().size() == 1)) {

							loadContentItem(model.getChildrenList().get(0), model.getTitle());

						} else {
							Intent intent = new Intent();
							intent.setClass(getActivity().getApplicationContext(), Navigation.class);
							intent.putExtra(FE.KEY_EXTRA_NAVIGATION_ID, result);
							L
									.w("singleItemCatalogLoaderCallbackImplementer  actually greater that 1 items gets "
											+ "FE.KEY_EXTRA_NAVIGATION_ID = de.briredex.ife.keys.extra.navigation.id Result  = "
											+ result);
							getActivity().startActivity(intent);
						}
					}

				},

				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {

						L.w(TAG, "error while loading linked list for content item");
						error.fillInStackTrace();
					}
				}));
	}

	/************************
	 * Options Menu
	 ***********************/

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		super.onCreateOptionsMenu(menu, inflater);

		// in this Fragment the menuItem 'Filter' should be invisible
		MenuItem menuItem = menu.findItem(R.id.ab_menu_filter);
		// Assumes the inherited menu contains the filter item; findItem returns null otherwise.
		menuItem.setVisible(false);
	}

	/************************
	 * Template
	 ***********************/

	private String getCommonPage(InfoPageContentModel data, String htmltext) {

		// replace with theme color
		String color = FE.themeValues().get("color.infopage.link");
		// An unset or empty theme link color falls back to the resource, using the same #AARRGGBB
		// to #RRGGBB conversion as the text color.
		if (TextUtils.isEmpty(color)) {
			color = "#"
					+ getResources().getString(R.color.color_infopage_link)
							.substring(3);
		}

		htmltext = htmltext.replace("{{color}}", color);
		// Headlines pass through formatHTML so their bracket markup becomes HTML; a null headline
		// yields an empty string.
		htmltext = htmltext
				.replace("{{headline}}", data.Headline != null ? formatHTML(data.Headline) : "")
				.replace("{{subheadline}}", data.Subheadline != null ? formatHTML(data.Subheadline) : "");

		String sizeOne = FE.themeValues().get("infopage.style.size.one");
		// Unlike the link color, only a null theme value triggers the resource fallback for each
		// of the six sizes; an empty theme string is inserted as is.
		if (sizeOne == null) {
			sizeOne = getResources().getString(R.integer.infopage_style_size_one);
		}

		String sizeTwo = FE.themeValues().get("infopage.style.size.two");
		if (sizeTwo == null) {
			sizeTwo = getResources().getString(R.integer.infopage_style_size_two);
		}

		String sizeThree = FE.themeValues().get("infopage.style.size.three");
		if (sizeThree == null) {
			sizeThree = getResources().getString(R.integer.infopage_style_size_three);
		}

		String sizeFour = FE.themeValues().get("infopage.style.size.four");
		if (sizeFour == null) {
			sizeFour = getResources().getString(R.integer.infopage_style_size_four);
		}

		String sizeFive = FE.themeValues().get("infopage.style.size.five");
		if (sizeFive == null) {
			sizeFive = getResources().getString(R.integer.infopage_style_size_five);
		}

		String sizeSix = FE.themeValues().get("infopage.style.size.six");
		if (sizeSix == null) {
			sizeSix = getResources().getString(R.integer.infopage_style_size_six);
		}

		htmltext = htmltext.replace("{{size.one}}", sizeOne);
		htmltext = htmltext.replace("{{size.two}}", sizeTwo);
		htmltext = htmltext.replace("{{size.three}}", sizeThree);
		htmltext = htmltext.replace("{{size.four}}", sizeFour);
		htmltext = htmltext.replace("{{size.five}}", sizeFive);
		htmltext = htmltext.replace("{{size.six}}", sizeSix);

		return htmltext;
	}

	/***********************************************
	 * Template
	 **********************************************/

	private String getImage(InfoPageContentModel data) {

		String images = "";

		// Returns an empty string when there is no image URL, so the {{imgurl}} placeholder
		// disappears; otherwise the URL is resolved through UrlManager and wrapped in a div with a
		// minimum height.
		if ((data.ImageUrl != null) && (!(data.ImageUrl.equalsIgnoreCase("")))) {

			images = "<div id=\"imgcontent\" style=\"min-height:50px;\"><img id=\"contentimage\" src=\""
					+ UrlManager.I.getImageUrl(data.ImageUrl) + "\"/></div>";

		}

		return images;

	}

	/***********************************************
	 * Template
	 **********************************************/

	private String getContent(InfoPageContentModel data) {

		String content = "";

		content = data.ContinuousText != null ? data.ContinuousText : "";

		// Null text gives an empty paragraph. The outer <p> pair balances formatHTML's blank-line
		// rule: a\n\nb becomes <p>a</p><p>b</p>.
		return "<p>" + formatHTML(content) + "</p>";

	}

	/***********************************************
	 * Template
	 **********************************************/

	private String getLinks(InfoPageContentModel data) {

		// The template takes three arguments from applyLinkToTemplate: the scheme prefix, the
		// target and the visible headline. The icon is the theme's infopage_link image when
		// ThemeManager has that bitmap, otherwise the bundled asset.
		String linkHtmlTemplate = "<li style=\"margin:0;padding-left:0;padding-top:5px;padding-bottom:5px\"><div><a href=\"%s%s\">"
				+ "<img border=\"0\" align=\"absmiddle\" src='"
				+ ((ThemeManager.getBitmap("infopage_link") != null) ? "file://" + FE.FRONTEND_THEME_PATH + "images/infopage_link.png"
						: "file:///android_asset//theme_infopage_link.png")
				+ "' class=\"linkimage\"/>"
				+ "%s</a></div></li>";

		String links = "";
		// data.Links must be non-null here; each link is formatted and appended in list order.
		for (int i = 0; i < data.Links.size(); i++) {
			FaqLinkModel linkmodel = data.Links.get(i);
			links += applyLinkToTemplate(linkHtmlTemplate, linkmodel);
		}

		// The list wrapper is added only when at least one link exists, so a page without links
		// contributes an empty string.
		if (links.length() > 0) {
			String ulListHtmlTemplate = "<p>\n"
					+ "<ul style=\"padding-left:15px;margin:0;\">\n%s\n</ul>" + "</p>\n";

			links = "<p>" + String.format(ulListHtmlTemplate, links) + "</p>";

		}

		return links;
	}

	/***********************************************
	 * Template
	 **********************************************/

	private String getFaqHtml(InfoPageContentModel data) {

		// The default icon is the bundled asset; a theme bitmap replaces it with the file under
		// the theme path, and all three FAQ templates share this choice.
		String themeInfopageUrl = "file:///android_asset/theme_infopage_link.png";

		if (ThemeManager.getBitmap("infopage_link") != null) {
			themeInfopageUrl = "file://" + FE.FRONTEND_THEME_PATH + "images/infopage_link.png";
		}

		// Each heading scrolls to the question whose paragraph id is q plus the same index. The
		// second item, for example, is formatted with %d = 1 in both templates, so its heading
		// targets the paragraph with id q1.
		String faqHeadingTemplate =
				"<li onClick=\"document.getElementById('q%d').scrollIntoView(true);\" style=\"margin:0;padding-left:0;padding-top:5px;padding-bottom:5px;\">"
						+ "<div><img border=\"0\" align=\"absmiddle\" " + "src='" + themeInfopageUrl
						+ "' class=\"linkimage\"/>" + "%s" + "</div>" + "</li>";

		String faqLinkTemplate =
				"&nbsp;&nbsp;<span style=\"white-space:nowrap;\">"
						+ "<a href='%s%s'>"
						+ "<img border=\"0\" align=\"absmiddle\" src='"
						+ themeInfopageUrl
						+ "' class=\"linkimage\"/>"
						+ "<span style=\"white-space:normal;\">"
						+ "%s"
						+ "</span>" + "</a>" + "</span>&nbsp;";

		// Each answer block ends with a localized move-up link that scrolls back to the element
		// with id content and returns false, so the # href does not navigate.
		String faqItemTemplate = "<hr/>\n"
				+ "<p id='q%d' class='question' style=\"font-weight:bold\">%s</p>\n" + "<p>%s %s\n" + "</p>\n"
				+ "<div style=\"text-align: right;\">"
				+ "<a href=\"#\" onClick=\"document.getElementById('content').scrollIntoView(true);return false;\" >"
				+ "<img border=\"0\" src='" + themeInfopageUrl + "' " + "  " + "align=\"absmiddle\" class=\"linkimage\"/>"
				+ Helper.getLanguageResource(getActivity().getApplicationContext(),
						R.string.infopage_move_up, "infopage.move.up")
				+ "</a>"
				+ "</div>";

		String faqs = "";
		String faqHeadings = "";

		// With no FAQ items both accumulated strings stay empty, and the result is only the
		// wrapper with the title, or an empty title when Faqs is null.
		if ((data != null) && (data.Faqs != null) && (data.Faqs.FaqItems != null)) {
			for (int faqIndex = 0; faqIndex < data.Faqs.FaqItems.size(); faqIndex++) {

				FaqItemModel faqItem = data.Faqs.FaqItems.get(faqIndex);
				faqHeadings += String.format(faqHeadingTemplate, faqIndex, faqItem.Question);

				String faqLinks = "";
				// Each item's Links list must be non-null; its links are joined into one inline
				// string placed after the answer.
				for (int index = 0; index < faqItem.Links.size(); index++) {
					FaqLinkModel linkModel = faqItem.Links.get(index);
					faqLinks += applyLinkToTemplate(faqLinkTemplate, linkModel);
				}
				faqs += String.format(faqItemTemplate, faqIndex, faqItem.Question, formatHTML(faqItem.Answer),
						faqLinks);
			}
		}

		String faqHtmlTemplate = "<div>\n" + "<h1>%s</h1>\n" + "<ul style=\"padding-left:15px;margin:0;\">\n"
				+ "%s\n" + "</ul>\n" + "\n" + "%s" + "</div>\n";

		return String.format(faqHtmlTemplate, data.Faqs != null ? data.Faqs.Title : "", faqHeadings, faqs);
	}

	private String applyLinkToTemplate(String linkHtmlTemplate, FaqLinkModel linkmodel) {
		return String.format(linkHtmlTemplate,
				linkmodel.Target == null || linkmodel.Target.length() == 0 || linkmodel.TargetType == null
						|| linkmodel.TargetType.length() == 0 ? "" : linkmodel.TargetType
						+ "://",
				linkmodel.Target == null || linkmodel.Target.length() == 0 ? "javascript:void(0);"
						: linkmodel.Target, linkmodel.Headline);
	}

	/***********************************************
	 * Generic format function
	 * 
	 * @param htmltext
	 **********************************************/

	private String formatHTML(String htmltext) {
		// Turns bracket markup from server text into HTML with case-insensitive regex
		// replacements. The double-newline rule must run before the single-newline rule, or a\n\nb
		// would become a<br/><br/>b instead of a</p><p>b. Every closing SIZE, STYLE, QUOTE and
		// COLOR tag becomes </span>. Only the four named STYLE values are converted; others stay
		// as text.
		htmltext = htmltext.replaceAll("(?i)\\[STRONG\\]", "<b>");

		htmltext = htmltext.replaceAll("(?i)\\[/STRONG\\]", "</b>");

		htmltext = htmltext.replaceAll("(?i)\\[EM\\]", "<i>");

		htmltext = htmltext.replaceAll("(?i)\\[/EM\\]", "</i>");

		htmltext = htmltext.replaceAll("(?i)\\[U\\]", "<u>");

		htmltext = htmltext.replaceAll("(?i)\\[/U\\]", "</u>");

		htmltext = htmltext.replaceAll("\n\n", "</p><p>");

		htmltext = htmltext.replaceAll("\n", "<br/>");

		htmltext = htmltext.replaceAll("(?i)\\[/SIZE\\]", "</span>");

		htmltext = htmltext.replaceAll("(?i)\\[SIZE=1\\]", "<span class=\"size1\">");

		htmltext = htmltext.replaceAll("(?i)\\[SIZE=2\\]", "<span class=\"size2\">");

		htmltext = htmltext.replaceAll("(?i)\\[SIZE=3\\]", "<span class=\"size3\">");

		htmltext = htmltext.replaceAll("(?i)\\[SIZE=4\\]", "<span class=\"size4\">");

		htmltext = htmltext.replaceAll("(?i)\\[SIZE=5\\]", "<span class=\"size5\">");

		htmltext = htmltext.replaceAll("(?i)\\[SIZE=6\\]", "<span class=\"size6\">");

		htmltext = htmltext.replaceAll("(?i)\\[/STYLE\\]", "</span>");

		htmltext = htmltext.replaceAll("(?i)\\[STYLE=Executive\\]", "<span class=\"executive\">");

		htmltext = htmltext.replaceAll("(?i)\\[STYLE=Stylish\\]", "<span class=\"stylish\">");

		htmltext = htmltext.replaceAll("(?i)\\[STYLE=Simple\\]", "<span class=\"simple\">");

		htmltext = htmltext.replaceAll("(?i)\\[STYLE=Modern\\]", "<span class=\"modern\">");

		htmltext = htmltext.replaceAll("(?i)\\[/QUOTE\\]", "</span>");

		htmltext = htmltext.replaceAll("(?i)\\[QUOTE\\]", "<span class=\"quote\">");

		htmltext = htmltext.replaceAll("(?i)\\[COLOR\\]", "<span>");

		htmltext = htmltext.replaceAll("(?i)\\[/COLOR\\]", "</span>");

		// The lazy group stops at the first closing bracket and is copied into the style attribute
		// as $2, so [COLOR=#ff0000] becomes <span style="color:#ff0000">.
		htmltext = htmltext.replaceAll("(?i)(\\[COLOR=)(.*?)(\\])", "<span style=\"color:$2\">");

		return htmltext;
	}

	/**
	 * Returns true for every non-empty URL other than javascript:void(0);, so the WebView itself
	 * never follows those links.
	 */
	private class InfoPageClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// Empty targets and the javascript placeholder written by applyLinkToTemplate are
			// handed back to the WebView by returning false.
			if ((url == null) || (url.length() == 0) || url.equalsIgnoreCase("javascript:void(0);")) {
				L.w(TAG, "link target not found");
				return false;
			}

			L.d(TAG, "link target url: " + url);
			String[] urlArray = url.split("://");
			if (urlArray[0].equalsIgnoreCase("url")) {

				// Only addresses that URLUtil accepts are sent to an external ACTION_VIEW intent;
				// others are just logged.
				if (url.length() > 6) {
					String urlString = url.substring(6);
					if (URLUtil.isValidUrl(urlString)) {
						Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
						getActivity().startActivity(browse);
					} else {
						L.d("Url is invalid");
					}

				} else {
					L.d("Url is too short");
				}
			} else if (urlArray.length > 1) {
				loadContentItem(urlArray[1], null);
			}
			return true;
		}
	}

}
