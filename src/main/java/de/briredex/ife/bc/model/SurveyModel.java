/*
 * Holds a survey's questions, a current-question index and per-language text tables. getTextForKey
 * picks the table for the current GUI language, falls back to en-US and then en-EN, and returns
 * null when no table or key matches.
 */
package de.briredex.ife.bc.model;

import de.briredex.ife.bc.FE;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SurveyModel
{
	public String Id;

	public boolean skippableByDefault;

	public HashMap<String, HashMap<String, String>> textHashMap = new HashMap<String, HashMap<String, String>>();

	public List<QuestionModel> questions = new ArrayList<QuestionModel>();

	public int currentQuestion = 0;

	public String getTextForKey(String key)
	{
		if(textHashMap.isEmpty())
			return null;

		HashMap<String, String> localizedTextHashMap = textHashMap.get(FE.Lang().guiLanguage);
		if(localizedTextHashMap == null)
			localizedTextHashMap = textHashMap.get("en-US");
		if(localizedTextHashMap == null)
			localizedTextHashMap = textHashMap.get("en-EN");
		if(localizedTextHashMap != null)
			return localizedTextHashMap.get(key);
		else
			return null;
	}
}
