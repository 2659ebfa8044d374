/*
 * Keeps a semicolon-separated language string as given, its split form, and a parallel array of
 * display names for those languages. setLanguages stores the raw string, splits it and then fills
 * the display-name array, so Countries() lines up with Languages() only after setLanguages has
 * run.
 */
package de.briredex.ife.bc.model;

import de.briredex.ife.bc.helper.StringHelper;
import de.briredex.ife.bc.logger.L;

import java.util.Locale;

public class RootModel extends BaseModel {
	protected String[] mCountries;

	protected String mUnformated;

	protected String[] mLanguages; 

	public RootModel() {
	};

	public void setLanguages(String languages) {
		mUnformated = languages;
		mLanguages = StringHelper.splitBySemicolon(mUnformated);
		setupCountries();
	}

	public String[] Languages() {
		return mLanguages;
	}

	public String[] Countries() {
		return mCountries;
	}

	protected void setupCountries() {
		// Slot i of the result belongs to language i and gets the matching locale's name in its
		// own language, so "de-DE" gives "Deutsch (Deutschland)"; a language that matches no
		// available locale leaves null in its slot.
		if (mLanguages.length > 0) {
			String[] countries_tmp = new String[mLanguages.length];
			Locale[] availLocales = Locale.getAvailableLocales();
			for (Locale item : availLocales) {
				for (int i = 0; i < mLanguages.length; i++) {
					// Locale.toString() uses an underscore instead of a dash
					String androidLanguage = mLanguages[i].replace("-", "_");
					if (item.toString().equalsIgnoreCase(androidLanguage)) {
						countries_tmp[i] = item.getDisplayName(item);
						L.d(mLanguages[i] + " | " + item.toString() + " | " + item.getDisplayName(item));
					}
				}
			}
			L.d("info.Countries.length " + countries_tmp.length);
			mCountries = countries_tmp;
		} else {
			mCountries = null;
		}
	}

	@Override
	public String toString() {
		L.d("RootModelOutput:");
		L.d("mUnformated: " + mUnformated); 
		int i = 0;
		for (String t : mLanguages != null ? mLanguages : new String[0]) {
			L.d("Language " + i + ": " + t);
			i += 1;
		}
		i = 0;
		// mCountries is null if no languages were set.
		for (String t : mCountries != null ? mCountries : new String[0]) {
			L.d("Country " + i + ": " + t);
			i += 1;
		}
		return super.toString();
	}
}
