/*
 * Holds the child entries of one navigation node and serves either the full list or a filtered
 * copy of it through childs(). setFiltred(true) rebuilds the filtered copy by passing it through
 * each filter of the CatalogSettings in turn. Each filter reads the field it names from every
 * child by reflection. setFiltred(false) drops the copy and sets every filter back to its first
 * option. Option lists for the classification and language filters are built from the children on
 * first request and cached; building the language list also fills the display-name-to-code map
 * that the language filter reads. setCatalogSettings picks the catalog type from the settings'
 * type strings for the current device class.
 */
package de.briredex.ife.bc.model;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.enums.EnumCatalogTypes;
import de.briredex.ife.bc.enums.EnumNavigationFilterType;
import de.briredex.ife.bc.logger.L;
import de.briredex.ife.bc.model.content.InfoPageContentModel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class NavigationModel extends BaseModel {
	/**
	 * Option 0, "OFF", means the alphabetical filter is inactive; indices 1 to 26 are the letters,
	 * and the last index, 27, is "#", which matches values that start with a digit.
	 */
	public static final String[] SYMBOLS = new String[] { "OFF", "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k",
			"l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z", "#" };

	/**
	 * Orders by contentType ignoring case; items without a contentType come first.
	 */
	public static Comparator<Object> COMPARE_BY_TYPE = new Comparator<Object>() {

		@Override
		public int compare(Object lhs, Object rhs) {
			// Both arguments are cast, so this comparator may only sort NavigationModel elements;
			// when both types are present they are compared ignoring case, so "Movie" and "movie"
			// tie.
			if (((NavigationModel) lhs).contentType != null) {
				if (((NavigationModel) rhs).contentType != null) {
					return ((NavigationModel) lhs).contentType.compareToIgnoreCase(((NavigationModel) rhs).contentType);
				}
			}
			// Reached when at least one type is null: both null gives 0 - 0 = 0, a null left side
			// gives 0 - 1 = -1, and a null right side gives 1 - 0 = 1.
			return (((NavigationModel) lhs).contentType == null ? 0 : 1) - (((NavigationModel) rhs).contentType == null ? 0 : 1);
		}

	};

	public String contentType;
	/**
	 * Entries are iterated as NavigationModel when filtering or building option lists, so every
	 * child must be one for those calls.
	 */
	private List<Object> mChilds = new ArrayList<Object>();
	/**
	 * Only filled while mIsFiltred is true; emptied when filtering is switched off.
	 */
	private List<Object> mFiltred = new ArrayList<Object>();
	public boolean isLoaded = false;
	private EnumCatalogTypes mType = EnumCatalogTypes.SUB_NAVIGATION;
	public boolean isCatalog = false;

	public Object content;
	/**
	 * Both stay -1 when the no-argument constructor is used; the other constructor stores index
	 * here and level in mInParent.
	 */
	private int mIndex = -1;
	private int mInParent = -1;

	private CatalogSettings mCatalogSettings;

	private boolean mIsFiltred = false;

	private boolean mDetailsLoaded = false;

	/**
	 * Cached option lists built from the children, null until first requested.
	 */
	private String[] genresList;
	private String[] tagsList;
	private String[] audioLanguagesList;
	/**
	 * The key is the display name of the language and the value is its language code
	 */
	private Map<String, String> langReverse = new HashMap<String, String>();

	public NavigationModel(final int index, final int level) {
		mIndex = index;
		mInParent = level;
		L.d("created NavigationModel with level: " + index + " and parent index: " + level);
	}

	public NavigationModel() {

	}

	public int NavigationIndex() {
		return mIndex;
	}

	public int PositionInParent() {
		return mInParent;
	}

	/**
	 * Returns the live list rather than a copy, so changes made by the caller change this model's
	 * state.
	 */
	public List<Object> childs() {
		return mIsFiltred ? mFiltred : mChilds;
	}

	public void setFiltred(boolean isFiltred) {
		mIsFiltred = isFiltred;
		if (mIsFiltred) {
			if (mFiltred.size() > 0) {
				mFiltred.clear();
			}
			/**
			 * First we copy the complete child list and then apply the filters. In that way for every filter application
			 * we will get the child list smaller and smaller
			 */
			mFiltred.addAll(mChilds);

			// Filters run in list order, each one narrowing what the previous one left; a filter
			// whose currentFilterIndex is 0 leaves the list as it is.
			if (catalogSettings() != null && catalogSettings().filters != null) {
				for (NavigationFilterModel f : catalogSettings().filters) {
					applyFilters(f);
				}
			}

			// backup solution - if no filter reduced the list, the list of filtered children
			// is identical with the original child list size
			if (mFiltred.size() == mChilds.size()) {
				// If the filters removed nothing, filtering is switched off again, which also
				// resets every filter's index to 0, and childs() returns the full list.
				setFiltred(false);
			}
		} else {
			if (catalogSettings() != null && catalogSettings().filters != null) {
				for (NavigationFilterModel f : catalogSettings().filters) {
					// Index 0 is the "OFF" entry of every option list, so this turns each filter
					// off.
					f.currentFilterIndex = 0;
				}
			}
			mFiltred.clear();
		}
	}

	/**
	 * Keeps only the entries of mFiltred that match the option chosen by f.currentFilterIndex:
	 * matches are collected in temp and then replace the list contents.
	 */
	private void applyFilters(NavigationFilterModel f) {
		if (f.currentFilterIndex == 0) {
			return;
		}
		List<NavigationModel> temp = new ArrayList<NavigationModel>();
		for (NavigationModel p : (List<NavigationModel>) (List<?>) mFiltred) {
			String filterVal = null;
			try {
				// Reads the String field of BaseModel whose name is f.Act from the child; if the
				// field is missing or cannot be read, the error is logged, filterVal stays null
				// and the child is dropped.
				filterVal = (String) BaseModel.class.getDeclaredField(f.Act).get(p);
			} catch (IllegalArgumentException e1) {
				L.e("IllegalArgumentException: " + e1.getMessage());
			} catch (IllegalAccessException e1) {
				L.e("IllegalAccessException: " + e1.getMessage());
			} catch (NoSuchFieldException e1) {
				L.e("NoSuchFieldException: " + e1.getMessage());
			}

			L.d("f.Act value: " + filterVal);
			// Children whose field value is null are left out of the result as well.
			if (filterVal == null) {
				continue;
			}
			if (f.Type == EnumNavigationFilterType.ABCFILTER) {
				if (f.currentFilterIndex < SYMBOLS.length - 1) {
					// Example: index 3 selects "c", so both "casablanca" and "Casablanca" pass.
					if (filterVal.startsWith(SYMBOLS[f.currentFilterIndex])
							|| filterVal.startsWith(SYMBOLS[f.currentFilterIndex].toUpperCase())) {
						temp.add(p);
					}
				} else if (f.currentFilterIndex == SYMBOLS.length - 1) {
					// A value that starts with a digit passes here; an empty value is dropped.
					if (filterVal.length() > 0 && Character.isDigit(filterVal.charAt(0))) {
						temp.add(p);
					}
				}
			} else if (f.Type == EnumNavigationFilterType.CLASSIFICATIONFILTER) {
				// Substring match of the chosen option as written or upper-cased, so the option
				// "Drama" keeps a child whose Genres is "Action;Drama".
				if (filterVal.indexOf(getListByClassificationAct(f.Act)[f.currentFilterIndex]) > -1
						|| filterVal.indexOf(getListByClassificationAct(f.Act)[f.currentFilterIndex].toUpperCase()) > -1) {
					temp.add(p);
				}
			} else if (f.Type == EnumNavigationFilterType.LANGUAGEFILTER) {
				// getLanguagesList() runs before langReverse.get, so the map is filled before it
				// is read. The display name at the index is mapped back to its code, and that code
				// or its upper-case form is searched for: "German" maps back to "de", which
				// matches "en;de".
				if (filterVal.indexOf(langReverse.get(getLanguagesList()[f.currentFilterIndex])) > -1
						|| filterVal
								.indexOf(langReverse.get(getLanguagesList()[f.currentFilterIndex]).toUpperCase()) > -1) {
					temp.add(p);
				}
			}
		}
		// Replaces the contents in place instead of reassigning, so a list reference obtained
		// earlier from childs() sees the result.
		mFiltred.clear();
		mFiltred.addAll(temp);
	}

	/**
	 * Returns status of applied filters to this navigation model
	 * 
	 * @return True if the filter is on and false otherwise
	 */
	public boolean isFiltred() {
		return mIsFiltred;
	}

	@Override
	public String toString() {
		// Logs this node, its settings, its type and, recursively, every child node for their
		// logging side effects; the returned text comes from the superclass only.
		L.d("NavigationModelOutput: ");
		if (mCatalogSettings != null) {
			L.d("CategorySettings: ");
			mCatalogSettings.toString();
		}
		if (mType.getType() != null) {
			L.d("CatalogType: " + mType.getType());
		}
		for (Object v : mChilds) {
			if (v instanceof NavigationModel) {
				((NavigationModel) v).toString();
			}
		}

		if (content != null && content instanceof InfoPageContentModel) {
			((InfoPageContentModel) content).toString();
		}

		return super.toString();
	}

	public EnumCatalogTypes type() {
		return mType;
	}

	public CatalogSettings catalogSettings() {
		return mCatalogSettings;
	}

	public void setCatalogSettings(CatalogSettings c) {
		mCatalogSettings = c;

		// search for types
		if (mCatalogSettings != null && mCatalogSettings.types() != null && mCatalogSettings.types().length > 0) {
			// Picks the first type string with the device prefix, "ipad" on tablets and "iphone"
			// otherwise, that resolves to an EnumCatalogTypes value. A prefixed string that does
			// not resolve sets SUB_NAVIGATION and the search goes on; if no string has the prefix,
			// mType keeps its earlier value.
			for (int i = 0; i < mCatalogSettings.types().length; i++) {

				if (mCatalogSettings.types()[i].startsWith((FE.isTablet()) ? "ipad" : "iphone")) {
					EnumCatalogTypes myTypeCandidate = EnumCatalogTypes.getEnumByType(mCatalogSettings.types()[i]);
					if (myTypeCandidate != null) {
						mType = myTypeCandidate;
						return;
					} else {
						mType = EnumCatalogTypes.SUB_NAVIGATION;
					}
				}

			}
		}
	}

	public boolean isDetailsLoaded() {
		return mDetailsLoaded;
	}

	public void setDetailsLoaded(boolean isDetailsLoaded) {
		mDetailsLoaded = isDetailsLoaded;
	}

	/**
	 * Provides the filter options for the "Genres" and "Tags" classifications of all
	 * items in the category; any other classification gets the default options.
	 */
	public String[] getListByClassificationAct(String Act) {
		if (Act.equalsIgnoreCase("Genres")) {
			// Built from the full child list, not the filtered one, and cached in genresList, so
			// later calls return the same array even if the children change.
			if (genresList == null) {
				List<String> t = new ArrayList<String>();
				t.add("OFF");
				String[] elements = null;
				for (NavigationModel p : (List<NavigationModel>) (List<?>) mChilds) {
					if (p.Genres != null && p.Genres.length() > 0) {
						// Parts are kept in first-seen order after "OFF": children with
						// "Action;Drama" and "Drama;Comedy" give OFF, Action, Drama, Comedy.
						elements = p.Genres.split(";");
						for (String ele : elements) {
							if (t.indexOf(ele) == -1) {
								t.add(ele.trim());
							}
						}
					}
				}
				String[] retval = new String[t.size()];
				retval = t.toArray(retval);
				genresList = retval;
			}
			return genresList;
		} else if (Act.equalsIgnoreCase("Tags")) {
			// Built the same way as the genres list, from each child's Tags, and cached in
			// tagsList.
			if (tagsList == null) {
				List<String> t = new ArrayList<String>();
				t.add("OFF");
				String[] elements = null;
				for (NavigationModel p : (List<NavigationModel>) (List<?>) mChilds) {
					if (p.Tags != null && p.Tags.length() > 0) {
						elements = p.Tags.split(";");
						for (String ele : elements) {
							if (t.indexOf(ele) == -1) {
								t.add(ele.trim());
							}
						}
					}
				}
				String[] retval = new String[t.size()];
				retval = t.toArray(retval);
				tagsList = retval;
			}
			return tagsList;
		}
		// Any other Act gets SYMBOLS, the alphabetical options.
		return getDefaultFilterOptionsList();
	}

	/**
	 * Default filter list of option is alphabetical
	 * 
	 * @return Default filter list of options
	 */
	public String[] getDefaultFilterOptionsList() {
		return SYMBOLS;
	}

	/**
	 * Provides the audio languages filter options list of all items in the category
	 */
	public String[] getLanguagesList() {
		// Each ";"-separated code is turned into a Locale and listed by its English language name;
		// a name seen before is skipped, so of two codes with the same name, only the first is
		// kept in langReverse.
		if (audioLanguagesList == null) {
			List<String> t = new ArrayList<String>();
			t.add("OFF");
			String[] elements = null;
			for (NavigationModel p : (List<NavigationModel>) (List<?>) mChilds) {
				if (p.AudioLanguages != null && p.AudioLanguages.length() > 0) {
					elements = p.AudioLanguages.split(";");
					for (String ele : elements) {
						Locale loc = new Locale(ele);
						// Example: "fr" gives "French", stored in langReverse as "French" to "fr".
						String langName = loc.getDisplayLanguage(Locale.US).trim();
						if (t.indexOf(langName) == -1) {
							langReverse.put(langName, ele);
							t.add(langName);
						}
					}
				}
			}
			String[] retval = new String[t.size()];
			retval = t.toArray(retval);
			audioLanguagesList = retval;
		}
		return audioLanguagesList;
	}
}
