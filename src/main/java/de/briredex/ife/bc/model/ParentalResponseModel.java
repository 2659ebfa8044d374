package de.briredex.ife.bc.model;

import de.briredex.ife.bc.logger.L;

import java.util.List;

/**
 * Result of a parental control call. toString writes every field, the pin included, to the debug
 * log.
 */
public class ParentalResponseModel {
	public String MessagePath;

	public String Message;

	public String pin;

	public String rateList;

	public String clientID;

	public boolean exists;

	public boolean commandStatus;

	public List<KeyValuePair> Properties;

	@Override
	public String toString() {
		L.d("ParentalControlLoader", "ParentalResponseModel:");
		L.d("ParentalControlLoader", "MessagePath: " + MessagePath);
		L.d("ParentalControlLoader", "pin: " + pin);
		L.d("ParentalControlLoader", "rateList: " + rateList);
		L.d("ParentalControlLoader", "clientID: " + clientID);
		L.d("ParentalControlLoader", "Exists: " + exists);
		L.d("ParentalControlLoader", "Message: " + Message);
		L.d("ParentalControlLoader", "CommandStatus: " + commandStatus);

		return super.toString();
	}

	/**
	 * Checks whether the call of parental control ended with success
	 * 
	 * @return true if status is success otherwise false
	 */
	public boolean isSuccess() {
		return commandStatus;
	}

	/**
	 * Checks if parental restriction already exists
	 * 
	 * @return true if the call succeeded and a parental restriction already
	 *         exists, otherwise false
	 */
	public boolean isParentalRestrictionExists() {
		// A restriction counts as existing only if the call succeeded, whatever exists says.
		return (isSuccess() && exists);
	}
}
