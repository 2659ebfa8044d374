/*
 * Holds the type, label, act, enable value and current index of a navigation filter.
 */
package de.briredex.ife.bc.model;

import de.briredex.ife.bc.enums.EnumNavigationFilterType;

public class NavigationFilterModel {
	public EnumNavigationFilterType Type;
	public String Lable;
	public String Act;
	public int EnableOn;
	public int currentFilterIndex = 0;
}
