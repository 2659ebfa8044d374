package com.cytavex.hss;

import com.cytavex.hss.data.HSSError;

/**
 * Internal error description, convertible to an SDK error.
 */
final class ErrorInfo
{
	public int code;
	public int subCode;
	public String message;

	/**
	 * Constructor.
	 *
	 * @param code
	 * @param subCode
	 * @param message
	 */
	public ErrorInfo(int code, int subCode, String message)
	{
		this.code = code;
		this.subCode = subCode;
		this.message = message;
	}

	/**
	 * Convert to SDK error.
	 *
	 * @param errorInfo
	 * @return
	 */
	public static HSSError toError(ErrorInfo errorInfo)
	{
		// A null input maps to SDK code 8 with no subcode or message, the same as an unknown code.
		if (errorInfo == null)
		{
			return new HSSError(8, 0, null);
		}

		// Codes 1 to 3 pass through unchanged; 0 becomes 6, and 4 and unknown codes become 8,
		// keeping subCode and message.
		switch (errorInfo.code)
		{
			case 0:
				return new HSSError(6, errorInfo.subCode, errorInfo.message);

			case 1:
				return new HSSError(1, errorInfo.subCode, errorInfo.message);

			case 2:
				return new HSSError(2, errorInfo.subCode, errorInfo.message);

			case 3:
				return new HSSError(3, errorInfo.subCode, errorInfo.message);

			case 4:
				return new HSSError(8, errorInfo.subCode, errorInfo.message);

			case 5:
				// For code 5 the subcode chooses the SDK code and is then dropped, together with
				// the message.
				switch (errorInfo.subCode)
				{
					case 1:
						return new HSSError(5, 0, null);

					case 2:
						return new HSSError(4, 0, null);

					default:
						return new HSSError(6, 0, null);
				}

			default: // undefined code, try to preserve the codes
				return new HSSError(8, errorInfo.subCode, errorInfo.message);
		}
	}

}
