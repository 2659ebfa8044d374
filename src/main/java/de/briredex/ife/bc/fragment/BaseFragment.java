/*
 * Abstract base for content fragments. It logs each lifecycle callback and resolves its
 * `DataModel` from the `FE` cache through `dataModelId`. `onActivityCreated` builds the action bar
 * title from intent extras and the model's title. `imageFormat` and `loadBackgroundImage` choose
 * the cover image variant and load it into a Volley `NetworkImageView`, with a themed default as
 * fallback. A static, synchronized registry maps content type names to `DataModelType` objects,
 * and many empty hooks (volume, feature on/off switches, dialogs, back press) give subclasses
 * points to override.
 */
package de.briredex.ife.bc.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.NetworkImageView;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.R;
import de.briredex.ife.bc.enums.EnumAtomType;
import de.briredex.ife.bc.helper.Helper;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.manager.ImageManager;
import de.briredex.ife.bc.manager.ThemeManager;
import de.briredex.ife.bc.manager.UrlManager;
import de.briredex.ife.bc.model.DataModel;
import de.briredex.ife.bc.model.DataModelType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class BaseFragment
	extends Fragment
{

	/**
	 * Appended after the title text when `setPageTitle` sets the action bar title.
	 */
	protected final static String EM_SPACE = "  ";

	/**
	 * Set through `setDataModelId`. `getDataModel` looks the id up in the cache on every call
	 * instead of holding the model.
	 */
	protected String dataModelId;

	/**
	 * Writes into the shared static map; registering a second time under the same key replaces the
	 * earlier entry.
	 */
	public static final void addContentType(String typeKey, DataModelType typeClazz)
	{
		contentTypeMap.put(typeKey, typeClazz);
	}

	public static final DataModelType getDataModelTypeByTypeName(String typeName)
	{
		// The fallback is whatever is registered under the UNKNOWN type name, or null if nothing
		// is. An empty or null name logs a warning and returns the fallback; an unregistered name
		// returns it without logging.
		DataModelType resultType = contentTypeMap.get(EnumAtomType.UNKNOWN.getType());
		if (TextUtils.isEmpty(typeName))
		{
			L.w("getDataModelTypeByTypeName for typeName[" + typeName
				+ "] is not allowed!!!");
		}
		else
		{
			if (contentTypeMap.containsKey(typeName))
			{
				resultType = contentTypeMap.get(typeName);
			}
		}
		return resultType;
	}

	/**
	 * Returns the runtime class of the registered `DataModelType` object. If neither the name nor
	 * the UNKNOWN type is registered, the lookup yields null and `getClass` throws
	 * `NullPointerException`.
	 */
	public static final Class<?> getClassByDataModelTypeName(String typeName)
	{
		if (contentTypeMap.containsKey(typeName))
		{
			return contentTypeMap.get(typeName).getClass();
		}
		else
		{
			return contentTypeMap.get(EnumAtomType.UNKNOWN.getType()).getClass();
		}
	}

	public final void setDataModelId(String id)
	{
		L.i("Datamodel with id " + id + " is set");
		dataModelId = id;
	}

	public final DataModel getDataModel()
	{
		return FE.getDataModelFromCache(dataModelId);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		L.i("LIVECICLE", "BaseFragment(" + this.getClass().getSimpleName()
			+ ").onActivityCreated");
		setPageTitle();

	}

	protected void setPageTitle()
	{
		// Main navigation pages, a missing model and a blank title all leave the action bar title
		// unchanged.
		if ((getDataModel() != null) && !getDataModel().isMainNavigation())
		{
			if ((getDataModel().getTitle() != null)
				&& !getDataModel().getTitle().trim().equals(""))
			{
				String text = "";
				boolean omitParentTitle = getActivity().getIntent().getBooleanExtra(
					"de.briredex.ife.keys.extra.omit.parent.title", false);

				boolean showReceivedTitle = getActivity().getIntent().getBooleanExtra(
					"de.briredex.ife.keys.extra.should.show.received.title", false);

				String receivedTitle = getActivity().getIntent().getStringExtra(
					"de.briredex.ife.keys.extra.received.title");

				// In this branch the received title is used only when the show flag is set and the
				// title is non-empty; otherwise the model's title is used. For example, omit set
				// and show unset gives the model's title.
				if (omitParentTitle || showReceivedTitle)
				{
					if (showReceivedTitle && !TextUtils.isEmpty(receivedTitle)
						&& !receivedTitle.equals(""))
					{
						text = receivedTitle;
					}
					else
					{
						text = getDataModel().getTitle();
					}
				}
				else
				// catalog page or other
				{
					// Builds "parent | second" from the parental catalog name and either the
					// current catalog name extra or the model title, skipping a second part equal
					// to the text so far. For example, parent "Movies" with extra "Drama" gives
					// "Movies | Drama"; with extra "Movies" it falls through to the model title,
					// giving "Movies | Titanic".
					if (!TextUtils.isEmpty(FE.parentalNavigationCatalogName()))
					{
						text = FE.parentalNavigationCatalogName();
					}

					if (getActivity().getIntent().hasExtra(
						"de.briredex.ife.keys.extra.current.catalog.name")
						&& !TextUtils.isEmpty(getActivity().getIntent().getStringExtra(
							"de.briredex.ife.keys.extra.current.catalog.name"))
						&& !getActivity().getIntent().getStringExtra(
							"de.briredex.ife.keys.extra.current.catalog.name").equals(text))
					{
						if (text.length() > 0)
						{
							text += " | ";
						}
						text += getActivity().getIntent()
							.getStringExtra("de.briredex.ife.keys.extra.current.catalog.name");
					}
					// otherwise append the data model's own title
					else
					{
						if (!TextUtils.isEmpty(getDataModel().getTitle())
							&& !getDataModel().getTitle().equals(text))
						{
							if (text.length() > 0)
							{
								text += " | ";
							}
							text += getDataModel().getTitle();
						}
					}
				}
				// When `Helper.isHoneycomb()` is false, the computed text is never shown.
				// `Html.fromHtml` renders any markup or entities in the title instead of showing
				// them literally.
				if (Helper.isHoneycomb())
				{
					getActivity().getActionBar().setDisplayShowTitleEnabled(true);
					getActivity().getActionBar().setTitle(Html.fromHtml(text + EM_SPACE));
				}
			}
		}

	}

	protected String imageFormat()
	{
		String format = null;
		// Returns null unless the model exists, is loaded and is a content item.
		if ((getDataModel() != null) && getDataModel().isLoaded()
			&& getDataModel().isContentItem())
		{

			// Application-style types share the "Application" prefix. Every other type is prefixed
			// with its model type, so a type printing as Movie on a phone gives MovieCover266x266.
			if (EnumAtomType.DOCUMENT_READER.equalTo(getDataModel().getModelType())
				|| EnumAtomType.SURVEY.equalTo(getDataModel().getModelType())
				|| EnumAtomType.HTMLAPP.equalTo(getDataModel().getModelType())
				|| EnumAtomType.NEWS_FEED.equalTo(getDataModel().getModelType())
				|| EnumAtomType.ORDER_HISTORY.equalTo(getDataModel().getModelType())
				|| EnumAtomType.CHAT_ROOM.equalTo(getDataModel().getModelType())
				|| EnumAtomType.MYCHAT_ROOM.equalTo(getDataModel().getModelType()))
			{
				format = FE.isTablet() ? "ApplicationCover1280x250" : "ApplicationCover266x266";
			}
			else
			{
				format = getDataModel().getModelType()
					+ (FE.isTablet() ? "Cover1280x250" : "Cover266x266");
			}

		}
		return format;
	}

	protected void loadBackgroundImage(NetworkImageView view)
	{

		String IMAGE_BACKGROUND = FE.isTablet() ? "default_tablet_details_top"
			: "default_phone_details";

		ImageManager.getInstance().putDefaultImageForKey(
			IMAGE_BACKGROUND,
			ThemeManager.getBitmap(IMAGE_BACKGROUND));

		String preferredCoverSrc = null;
		try
		{
			// Looks for the link with rel "enclosure" whose title is the image format. Any
			// exception, including a missing model, is logged and leaves the source null, which
			// selects the default image.
			preferredCoverSrc = getDataModel().getHrefByRelAndTitle(
				"enclosure",
				imageFormat());
		} catch (Exception e)
		{
			L.w("image form background " + imageFormat() + " not found");
		}

		// error = just default image
		view.setErrorImageResId(FE.isTablet() ? R.drawable.theme_default_tablet_details_top
			: R.drawable.theme_default_phone_details);

		// With a cover found, the default serves only as the error URL. Without one, the default
		// is loaded directly.
		if (!TextUtils.isEmpty(preferredCoverSrc))
		{
			view.setErrorImageUrl("http://" + IMAGE_BACKGROUND);
			view.setImageUrl(
				UrlManager.I.getImageUrl(preferredCoverSrc),
				ImageManager.getInstance().getImageLoader());

		}
		else
		{

			// no cover available: the default background image is used
			view.setImageUrl(
				"http://" + IMAGE_BACKGROUND,
				ImageManager.getInstance().getImageLoader());
		}
		L.i("Get image url: http://"
			+ (FE.isTablet() ? "default_tablet_subnavigation_matrix" : "default_phone_details"));
	}

	@Override
	public void onAttach(Activity activity)
	{
		L.i("LIVECICLE", "BaseFragment(" + this.getClass().getSimpleName()
			+ ").onAttach(Activity " + activity.getClass().getSimpleName() + ")");
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		L.i("LIVECICLE", "BaseFragment(" + this.getClass().getSimpleName()
			+ ").onCreate");
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState)
	{
		L.i("LIVECICLE", "BaseFragment(" + this.getClass().getSimpleName()
			+ ").onCreateView");
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroy()
	{
		L.i("LIVECICLE", "BaseFragment(" + this.getClass().getSimpleName()
			+ ").onDestroy");
		super.onDestroy();
	}

	@Override
	public void onDestroyView()
	{
		L.i("LIVECICLE", "BaseFragment(" + this.getClass().getSimpleName()
			+ ").onDestroyView");
		super.onDestroyView();
	}

	@Override
	public void onDetach()
	{
		L.i("LIVECICLE", "BaseFragment(" + this.getClass().getSimpleName()
			+ ").onDetach");
		super.onDetach();
	}

	@Override
	public void onPause()
	{
		L.i("LIVECICLE", "BaseFragment(" + this.getClass().getSimpleName()
			+ ").onPause");
		super.onPause();
	}

	@Override
	public void onResume()
	{
		L.i("LIVECICLE", "BaseFragment(" + this.getClass().getSimpleName()
			+ ").onResume");
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		L.i("LIVECICLE", "BaseFragment(" + this.getClass().getSimpleName()
			+ ").onSaveInstanceState");
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart()
	{
		L.i("LIVECICLE", "BaseFragment(" + this.getClass().getSimpleName()
			+ ").onStart");
		super.onStart();
	}

	@Override
	public void onStop()
	{
		L.i("LIVECICLE", "BaseFragment(" + this.getClass().getSimpleName()
			+ ").onStop");
		super.onStop();
	}

	/**
	 * the name that identifies a particular content type
	 */
	public static String getContentTypeName()
	{
		// Static methods are hidden rather than overridden, so calling this through `BaseFragment`
		// returns "unknown" regardless of the fragment's actual class.
		return "unknown";
	}

	/**
	 * From here on, the hooks do nothing in this class; subclasses override the ones they need for
	 * volume, feature on/off switches and dialog button events.
	 */
	public void onVolumeDisabled() {}

	public void onVolumeEnabled() {}

	/**
	 * By default no volume key press is claimed by the fragment.
	 */
	public boolean shouldOverrideVolumeKeyPressed() {
		return false;
	}

	public void onVolumeChanged() {}

	public void MAP_ON() {}

	public void MAP_OFF() {}

	public void GAMES_ON() {}

	public void GAMES_OFF() {}

	public void SHOP_ON() {}

	public void SHOP_OFF() {}

	public void CHAT_ON() {}

	public void CHAT_OFF() {}

	public void AVOD_ON() {}

	public void AVOD_OFF() {}

	public void EJOURNAL_ON() {}

	public void EJOURNAL_OFF() {}

	public void NEWS_ON() {}

	public void NEWS_OFF() {}

	public void PA_ON() {}

	public void PA_OFF() {}

	public void onDialogPositiveClick(DialogFragment dialog) {}

	public void onDialogNegativeClick(DialogFragment dialog) {}

	/**
	 * The base returns true; subclasses override it to return another value.
	 */
	public boolean onBackPressed() {
		return true;
	}

	/**
	 * The map is static and shared across all fragments. Single `get` and `put` calls are
	 * synchronized, but the lookups above call `containsKey` and `get` as two separate steps.
	 */
	public static final Map<String, DataModelType> contentTypeMap =
		Collections.synchronizedMap(new HashMap<String, DataModelType>());

}
