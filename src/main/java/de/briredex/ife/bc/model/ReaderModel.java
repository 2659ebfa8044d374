/*
 * Adds a file reference and an external-link option to the base model fields.
 */
package de.briredex.ife.bc.model;

public class ReaderModel extends BaseModel {
	public String file;
	public boolean isExternal = false;
	public String externalLink;
}
