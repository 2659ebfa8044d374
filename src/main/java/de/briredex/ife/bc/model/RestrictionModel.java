/*
 * Three string fields that start empty rather than null.
 */
package de.briredex.ife.bc.model;

public class RestrictionModel {
	public String titleResourceId = "";
	public String rateList = "";
	public String code = "";
}
