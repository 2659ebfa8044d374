/*
 * Models one filter as a list of choices plus the index of the selected choice. Index 0 is always
 * "OFF", which means no filter is active. Choices are stored in lower case. For the ABC type, the
 * choices are the letters a to z followed by "#". valueNotAllowed applies the current choice to a
 * data model's FilterValueObject, which is found by id.
 */
package de.briredex.ife.bc.model;

import de.briredex.ife.bc.FE;
import de.briredex.ife.bc.enums.EnumFilterType;

import java.util.ArrayList;
import java.util.List;

public class FilterModel {
	public static final String NOTHING_SELECTED = "OFF";
	
	private Integer enableOn = 0;
	
	private EnumFilterType filterType;
	private String act;
	
	private String label;
	
	private List<String> values = new ArrayList<String>();
	
	private int selectedValue;
	
	public FilterModel() {
		values.add(NOTHING_SELECTED);
		selectedValue = 0;
	}
	
	public void addValue(String string) {
		// Blank strings are skipped, and the stored value is trimmed and lower-cased. Nothing is
		// added once the type is already ABC, so a value added before setFilterType(ABC) is kept.
		if(string!=null && string.trim().length()>0 && !values.contains(string.toLowerCase()) && filterType != EnumFilterType.ABC)
			values.add(string.trim().toLowerCase());
	}
	
	public String getAct() {
		return act;
	}
	
	public Integer getEnableOn() {
		return enableOn;
	}
	
	public EnumFilterType getFilterType() {
		return filterType;
	}
	
	public String getKeyAtPosition(int position) {
		return values.get(position);
	}
	
	public String getLabel() {
		return label;
	}
	
	public List<String> getPossibleValues() {
		// Returns the live list itself, so callers can change the choices directly.
		return values;
	}
	
	public int getSelectedValue() {
		return selectedValue;
	}
	
	public int getValuesCount() {
		return values.size();
	}
	
	public boolean isSelected() {
		// The default index 0 points at "OFF", so a new filter reports false.
		return !values.get(selectedValue).equalsIgnoreCase(NOTHING_SELECTED);
	}
	
	public void setAct(String act) {
		this.act = act;
	}
	
	public void setEnableOn(Integer enableOn) {
		this.enableOn = enableOn;
	}
	
	public void setFilterType(EnumFilterType filterType) {
		this.filterType = filterType;
		if(getFilterType().equals(EnumFilterType.ABC)) {
			// These 27 entries come after "OFF", so "a" is at index 1 and "#" is at index 27.
			for(String s:new String[]{"a","b","c","d","e","f","g","h","i","j","k","l","m","n","o","p","q","r","s","t","u","v","w","x","y","z","#"}) {
				values.add(s);
			}
		}
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	public void setSelectedValue(int selectedValue) {
		this.selectedValue = selectedValue;
	}
	
	public boolean valueNotAllowed(String id) {
		// Returns true, meaning the item is filtered out, when the id has no FilterValueObject or
		// when the filter type has no case below.
		FilterValueObject fvo = FE.getFilterValueObjectForDataModel(id);
		if(fvo != null) {
			switch(getFilterType()) {
				case GENRE: return !fvo.hasGenre(values.get(getSelectedValue()));
				case TAG: return !fvo.hasTag(values.get(getSelectedValue()));
				case LANGUAGE: return !fvo.hasAudioLanguage(values.get(getSelectedValue()));
				// For ABC, the act "subtitle" compares against the subtitle, and any other act
				// compares against the title. A null act throws here.
				case ABC: return (getAct().equalsIgnoreCase("subtitle") ? !fvo.matchSubTitle(values.get(getSelectedValue())) : !fvo.matchTitle(values.get(getSelectedValue())));
			}
		}
		
		return true;
	}

	public void resetSelection() {
		setSelectedValue(0);
	}

	public void addValues(List<String> values) {
		if(values != null) {
			// Unlike addValue, this does not trim, does not check the ABC type and does not skip
			// blanks. A null element throws.
			for(String s : values)
				if(!this.values.contains(s.toLowerCase()))
					this.values.add(s.toLowerCase());
		}
	}

}
