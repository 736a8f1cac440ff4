package valrorel.eft.tenderretail;

import valrorel.eft.common.log.EPSLogger;

/**
 * TenderRetailMessage generates the TenderRetail message strings.<br>
 */
public class TenderRetailMessage implements InternalConstants
{
	private static final EPSLogger logger = EPSLogger.getEPSLogger(TenderRetailMessage.class);

	/**
	 * Layout: characters 0-1 are the transaction type, character 2 is the subtype, then fields are
	 * appended in order. No terminator is stored; encode() adds CR LF.
	 */
	protected StringBuffer message;

	public final static int JUSTIFICATION_LEFT = 1;

	public final static int JUSTIFICATION_RIGHT = 2;

	
	private static final char SPACE = ' ';

	public TenderRetailMessage()
	{
		// Sets capacity only; the buffer starts empty. setTransactionType must run before
		// setSubtype, because replacing at offset 2 of an empty buffer throws.
		message = new StringBuffer(3); // 2 transaction id + 1 SubType
	}

	/**
	 * 
	 * Store the given message constructing a TenderRetailMessage object. The transactionType and subtype fields of this
	 * request message is set to the passed Strings.
	 * 
	 * @param transactionType String that is to be set as a transaction type for the request message.
	 * @param subtype String that is to be set as a sub type for the request message.
	 */
	public TenderRetailMessage(String transactionType, String subtype)
	{
		this();
		setTransactionType(transactionType);
		setSubtype(subtype);

	}

	/**
	 * Store the given message constructing a TenderRetailMessage object.
	 * 
	 * @param msgString contains a message string.
	 */
	public TenderRetailMessage(String msgString)
	{
		message = new StringBuffer(msgString);
	}



	/**
	 * Sets the transaction type in the TenderRetail message.
	 * 
	 * @param transactionType field in the message.
	 */
	public void setTransactionType(String transactionType)
	{
		// On an empty buffer this inserts, since replace clamps the end to the current length. The
		// type must be exactly 2 characters or every later offset shifts.
		message.replace(0, 2, transactionType);
	}

	/**
	 * Gets the transaction type in the TenderRetail message.
	 * 
	 * @return String that represents the transaction type field in the message.
	 */
	public String getTransactionType()
	{
		return message.substring(0, 2);
	}

	/**
	 * Sets the subtype in the TenderRetail message.
	 * 
	 * @param subtype field in the message.
	 */
	public void setSubtype(String subtype)
	{
		// The subtype must be exactly 1 character to keep the appended fields at their offsets.
		message.replace(2, 3, subtype);
	}

	/**
	 * Gets the subtype in the TenderRetail message.
	 * 
	 * @return String that represents the subtype field in the message.
	 */
	public String getSubtype()
	{
		return message.substring(2, 3);
	}


	public boolean isCreditOrDebitCardTransaction()
	{
		String transactionType = getTransactionType();
		return "00".equals(transactionType) ||
				"40".equals(transactionType) ||
				"R0".equals(transactionType) ||
				"01".equals(transactionType) ||
				"41".equals(transactionType) ||
				"R1".equals(transactionType);
	}

	/**
	 * Codes 23, 83, A3, B3 and D3 also count as Givex transactions, so both checks can be true.
	 */
	public boolean isSVSCardTransaction()
	{
		String transactionType = getTransactionType();
		return   "63".equals(transactionType) ||
				"23".equals(transactionType) ||
				"43".equals(transactionType) ||
				"83".equals(transactionType) ||
				"A3".equals(transactionType) ||
				"B3".equals(transactionType) ||
				"D3".equals(transactionType) ||
				"E3".equals(transactionType) ||
				"M3".equals(transactionType) ||
				"N3".equals(transactionType);
	}

	public boolean isGivexCardTransaction()
	{
		String transactionType = getTransactionType();
		
		return   "23".equals(transactionType) ||
				"83".equals(transactionType) ||
				"73".equals(transactionType) ||
				"A3".equals(transactionType) ||
				"B3".equals(transactionType) ||
				"C3".equals(transactionType) ||
				"D3".equals(transactionType) ||
				"X3".equals(transactionType) ||
				"Y3".equals(transactionType);
	}
	
	/**
	 * Append a field to the message. Note that no padding occurs unless the field content is shorter than the defined
	 * field length.
	 * 
	 * @param length Length for the field.
	 * @param justification Type of padding for the field. Can be either RIGHT or LEFT.
	 * @param fieldContent String that is appended to the message.
	 */
	public void appendField(int length, int justification, String fieldContent)
	{
		// Null becomes an all-space field. Longer content keeps its first length characters:
		// "123456" in a 4-wide field becomes "1234".
		StringBuffer field = new StringBuffer(fieldContent != null ? fieldContent : "");


		if (field.length() > length)
		{
			field.setLength(length);
			logger.warn("Field length exceeds the length of " + length + ", characters and will be truncated.");
		}
		pad(field, length, SPACE, justification);
		message.append(field);
	}

	/**
	 * Replace a field to the message. Note that no padding occurs unless the field content is shorter than the defined
	 * field length.
	 * 
	 * @param pos Start position of the field to be replaced.
	 * @param length Length for the field.
	 * @param justification Type of padding for the field. Can be either RIGHT or LEFT.
	 * @param newFieldContent String that will replace the message content at position pos.
	 */
	public void replaceField(int pos, int length, int justification, String newFieldContent)
	{
		StringBuffer field = new StringBuffer(newFieldContent != null ? newFieldContent : "");

		if (field.length() > length)
		{
			field.setLength(length);
			logger.warn("Field length exceeds the length of " + length + " characters and will be truncated to: \"" + field
					+ "\".");
		}
		pad(field, length, SPACE, justification);
		// Exactly length characters are overwritten, so the message length is unchanged when
		// pos+length lies within it.
		message.replace(pos, pos + length, field.toString());
	}

	/**
	 * Compute the length of this message.
	 * 
	 * @return the length of <code>this</code> message buffer, including the termination sequence.
	 */
	public int length()
	{
		// Counts the 2 CR LF characters that encode() adds.
		return message.length() + "\r\n".length();
	}

	/**
	 * Return the message followed by the termination sequence.
	 * 
	 * @return the message followed by CR LF.
	 */
	public String encode()
	{
		return toString() + "\r\n";
	}
	
	/**
	 * Return a String representation of this message.
	 * 
	 * @return the message content without the termination sequence.
	 */
	@Override
	public String toString()
	{
		return message.toString();
	}

	/**
	 * Pad the input buffer to the given specified length, specifying right or left justification.
	 * 
	 * @param s the buffer to justify
	 * @param n the length of the buffer to return
	 * @param c the character to use to justify (e.g. "space" char )
	 * @param justification - either JUSTIFICATION_RIGHT or JUSTIFICATION_LEFT.
	 * @return the justified buffer.
	 */
	private StringBuffer pad(StringBuffer s, int n, char c, int justification)
	{

		int sLength = s.length();

		// Nothing changes when n <= 0 or the buffer is already n long. An unknown justification
		// also leaves it short. Example with n=5: "ab" becomes "ab   " left-justified and "   ab"
		// right-justified.
		if (n > 0 && n > sLength)
		{
			// Runs n+1 times, but each case adds exactly n - sLength characters: LEFT for i from
			// sLength+1 to n, RIGHT for i below n - sLength.
			for (int i = 0; i <= n; i++)
			{
				switch (justification)
				{
					case JUSTIFICATION_LEFT:
						if (i > sLength)
						{
							s.append(c);
						}
						break;

					case JUSTIFICATION_RIGHT:
						if (i < (n - sLength))
						{
							s.insert(0, c);
						}
						break;

					default:
				}
			}
		}

		return s;
	}

}
