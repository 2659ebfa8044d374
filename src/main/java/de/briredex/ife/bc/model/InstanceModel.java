package de.briredex.ife.bc.model;

import de.briredex.ife.bc.logger.L;

/**
 * Every single response json element from the InstanceModels is represented by this class.
 * @see RootModel
 *
 */
public class InstanceModel extends RootModel{ 
	
	/**
	 * The name of the instance
	 */
	public String Name;
	/**
	 * Flights text as received in the JSON element.
	 */
	public String Flights;
	
	/**
	 * Writes the fields to the debug log and returns Object's default text, not the fields.
	 */
	@Override
	public String toString()
	{
		L.d("InstanceModel:");
		L.d("Name: "+this.Name);
		L.d("Flights: "+this.Flights);
		return super.toString();
	}
}
