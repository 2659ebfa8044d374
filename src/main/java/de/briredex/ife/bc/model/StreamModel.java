package de.briredex.ife.bc.model;

/**
 *	Name        | Language | StreamType				    //
 *  RTN_AVM_MAP | en-US    | rtn
 *	RTN_AVM_MAP | de-DE    | rtn
 *
 */

public class StreamModel
{
	/**
	 * Field names match the incoming data keys, as in the table above.
	 */
	public String Name ;
    public String Language ;
    public String StreamType ;
}
