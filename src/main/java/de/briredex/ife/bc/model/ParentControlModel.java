/*
 * Pairs a module type, UNKNOWN until assigned, with a restriction list that starts empty, so
 * callers can add to it without a null check.
 */
package de.briredex.ife.bc.model;

import de.briredex.ife.bc.enums.EnumParentControlModuleType;

import java.util.ArrayList;
import java.util.List;

public class ParentControlModel {

	public EnumParentControlModuleType type = EnumParentControlModuleType.UNKNOWN;

	public List<RestrictionModel> restrictions = new ArrayList<RestrictionModel>();

}
