package de.briredex.ife.bc.model;

import de.briredex.ife.bc.logger.L;

/**
 * 
 * General JSON response:
 * 
 * {"RedemptionDate":"2018-02-08T17:21","CommandStatus":"Error","ItemID":"1",
 * "MessagePath":"Siebel/LuftikusItemIsRedeemed",
 * "Message":"Unable to perform the action. Tablet is not documented as Lufti-Pad.",
 * "ClientID":null,"ErrorCode":null,"ErrorData":null,"VoucherCode":null,"Seat Nr":"24A"}
 * 
 */
public class VoucherResponseModel
{
	/**
	 * Client ID is always the serial number of the device from which POST was
	 * called.
	 */
	public String ClientID;

	/**
	 * Three possible values are: 1. Success 2. Error 3. Pending
	 */
	public String CommandStatus;

	/**
	 * null here means null in response/post body of json. this can have
	 * different values but we are sure for now that this parameter is not used
	 * at all.
	 */
	public String ErrorCode;

	/**
	 * null here means null in response/post body of json. this can have
	 * different values but we are sure for now that this parameter is not used
	 * at all.
	 */
	public String ErrorData;

	/**
	 * Voucher code that user used to redeem
	 */
	public String VoucherCode;

	/**
	 * Id of the item that was triggered to be shown on redeemable screen.
	 * Example.: Luftiwine 1 is "1"
	 */
	public String ItemID;

	/**
	 * Message path gives info on what action was performed by user.
	 * "Siebel/LuftikusItemIsRedeemed" | Unsuccessful Redeem
	 * "Siebel/LuftikusItemSubmit" | Successful Redeem
	 */
	public String MessagePath;

	/**
	 * The message from AGT, used to distiguish between errors and success
	 */
	public String Message;

	/**
	 * Date and time of redemption
	 */
	public String RedemptionDate;

	/**
	 * Seat number of client
	 */
	public String SeatNr;

	/**
	 * Writes the fields to the debug log only for MessagePath values containing IsRedeemed or
	 * Submit; the returned string is the default object string.
	 */
	@Override
	public String toString()
	{
		L.d("/************************/");
		L.d("VoucherResponseModel:");

		if (this.MessagePath != null)
		{
			L.d("MessagePath:" + this.MessagePath);

			if (this.MessagePath.contains("IsRedeemed"))
			{
				L.d("ItemID:" + this.ItemID);
				L.d("CommandStatus:" + this.CommandStatus);
				L.d("VoucherCode:" + this.VoucherCode);
				L.d("RedemptionDate:" + this.RedemptionDate);
				L.d("Message:" + this.Message);
			}
			else if (this.MessagePath.contains("Submit"))
			{
				L.d("ItemID:" + this.ItemID);
				L.d("CommandStatus:" + this.CommandStatus);
				L.d("VoucherCode:" + this.VoucherCode);
				L.d("RedemptionDate:" + this.RedemptionDate);
				L.d("Message:" + this.Message);
			}
		}
		L.d("/************************/");
		return super.toString();
	}

	/**
	 * Success needs CommandStatus "Success" and a null Message; a null CommandStatus fails here.
	 */
	public boolean isSuccess()
	{
		return (CommandStatus.equals("Success") && Message == null) ? true : false;
	}
}
