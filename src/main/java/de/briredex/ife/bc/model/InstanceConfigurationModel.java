package de.briredex.ife.bc.model;

/**
 * Helper class to hold instance configuration data. 
 * The configuration data are advanced settings like AppName and language IDs
 *
 */
public class InstanceConfigurationModel {
	/**
	 * The application name
	 */
	public String Name;
	/**
	 * The languages
	 */
	public String Languages;
	/**
	 * Whether login is offered for this instance.
	 */
	public boolean LoginAvailable;
	/**
	 * A pattern string from the instance configuration.
	 */
	public String Pattern;
}
