package valrorel.eft.tenderretail;

import java.util.Locale;

import valrorel.eft.common.properties.Text;
import valrorel.eft.interfaces.DeviceRequest;
import valrorel.eft.interfaces.DeviceResponse;
import valrorel.eft.interfaces.EPSHost;
import valrorel.eft.interfaces.EPSOriginalTransaction;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.interfaces.EPSResult;

/**
 * Represents the Credit/Debit payment callback for the TenderRetail EFT.
 * <p>This class will be used to implement the EFT.payment, EFT.refund and EFT.reversal operations
 * for the TenderRetail EFT. The main purpose of this class is to prepare the messages required
 * and convert the transaction requests into message requests and message responses into EFT Results.</p> 
 */
public class CreditDebitPayment extends TenderRetailClient implements IPropertyDefault
{
	/* Constants representing valid card types to be used */
	private static final int CARD_CREDIT = 1;
	/**
	 * Only these two values reach a card-specific purchase message; 0 and any other value fall to
	 * the generic one.
	 */
	private static final int CARD_DEBIT = 2;

	/**
	 * These four settings are assigned only in the constructor.
	 */
	private boolean useLegacyMsgRequests;		// XML item "use.legacy.msg.requests"
	private boolean terminalCapType;			// XML item "terminal.cap.cardtype"
	private boolean useTokens;					// XML item "use.tokens"
	private String cnpRequestType;				// XML item "cnp.request.type"

	public CreditDebitPayment(TenderRetailConnection argConnection, EPSHost argEpsHost, EPSProperties configProperties)
	{
		super(argConnection, argEpsHost, configProperties);
		// Boolean.parseBoolean yields true only for "true" in any letter case. A present but
		// misspelled value therefore turns a feature off, even where its default is true, as with
		// use.tokens.
		useLegacyMsgRequests 	= Boolean.parseBoolean(configProperties.getProperty("use.legacy.msg.requests", Boolean.toString(DEFAULT_USE_LEGACY_MSG_REQUESTS)));
		terminalCapType 		= Boolean.parseBoolean(configProperties.getProperty("terminal.cap.cardtype", Boolean.toString(DEFAULT_TERMINAL_CAP_CARDTYPE)));
		useTokens 				= Boolean.parseBoolean(configProperties.getProperty("use.tokens", Boolean.toString(DEFAULT_USE_TOKENS)));
		// No length check is made here. payment() rejects a customer-not-present request when this
		// value is not exactly two characters.
		cnpRequestType			= configProperties.getProperty("cnp.request.type", DEFAULT_CNP_REQUEST_TYPE);
	}

	@Override
	public EPSResult payment(EPSRequest request)
	{
		int cardType = 0;
		String cardNumber = null;
		String expiryDate = null;
		EPSResult retValue = null;
		TenderRetailMessage Message = null;

		// Without a request or terminal ID, nothing is sent and the caller gets EPSResult(8).
		if ((null == request) || (null==terminalId)) 
		{
			logger.error("request and terminal error");
			retValue = new EPSResult(8);
		}
		else
		{
			String operatorID = request.getOperatorId();
			
			// For CNP, the card details are keyed
			if (request.isCustomerNotPresent()) 
			{
				isCNP = true;
				
				// validate that cnpRequestType is a two-letter code
				if (cnpRequestType.length() != 2)
				{
					// Only the length is checked; case is normalised afterwards with
					// Locale.ENGLISH, so "eu" is sent as "EU" whatever the default locale.
					logger.error("cnp.request.type value length incorrect!.");
					return new EPSResult(8);
				}
				else Message = MessageFactory.getCardNotPresentPurchaseMessage(cnpRequestType.toUpperCase(Locale.ENGLISH), "key", expiryDate, String.valueOf(request.getValue()), getCurrencyCode(request), String.valueOf(request.getTransactionNumber()), terminalId, operatorID);
			}
			else if (!useLegacyMsgRequests)		// Modern approach with unknown card msg mode enabled
				Message = MessageFactory.getUnknownCardPurchaseMessage(cardNumber, expiryDate, String.valueOf(request.getValue()), getCurrencyCode(request), String.valueOf(request.getTransactionNumber()), terminalId, operatorID);
			else								// Old way of prompting for card type or fixed terminal card type known
			{
				// A card with a PAN decides the type: type 9 maps to debit, and every other type
				// maps to credit. Without a PAN, the operator is asked only when
				// terminal.cap.cardtype is false; otherwise cardType stays 0 and the generic
				// message is used.
				if ((request.getCard() != null) && (null != request.getCard().getPan()))
				{
					// Determine if CREDIT or DEBIT cards
					cardType = (request.getCard().getType() == 9) ? CARD_DEBIT : CARD_CREDIT;
				}
				else if (!terminalCapType)	// Card number is unknown and this terminal does not do advanced card type pre-swipe awareness detection
					cardType = askOperatorForCardType();		// Ask operator for CREDIT or DEBIT
				
				// Use card number and expiry date if supplied
				if ((request.getCard() != null) && (null != request.getCard().getPan()))
				{
					// Without a PAN, both values stay null and the purchase message is built with
					// them as they are.
					cardNumber = request.getCard().getPan();
					expiryDate = request.getCard().getExpiryMMYY();
				}
				else if (request.isCustomerNotPresent()) cardNumber = "key";

				switch (cardType)
				{
					case CARD_CREDIT:
						Message = MessageFactory.getCreditCardPurchaseMessage(cardNumber, expiryDate, String.valueOf(request.getValue()), getCurrencyCode(request), String.valueOf(request.getTransactionNumber()), terminalId, operatorID);
						break;

					case CARD_DEBIT:
						Message = MessageFactory.getDebitCardPurchaseMessage(cardNumber, expiryDate, String.valueOf(request.getValue()), getCurrencyCode(request), String.valueOf(request.getTransactionNumber()), terminalId, operatorID);
						break;

					default:	// Unknown, fall back to the generic purchase message
						Message = MessageFactory.getGenericPurchaseMessage(cardNumber, expiryDate, String.valueOf(request.getValue()), getCurrencyCode(request), String.valueOf(request.getTransactionNumber()), terminalId, operatorID);
						break;
				}
			}
			
			if (null == Message)
			{
				logger.error("Creation of payment message failed!");
				retValue = new EPSResult(8);
			}
			else 	/* message successfully created */
			{
				logger.info("Credit/Debit Payment");
				TenderRetailResponse response = connection.sendAndReceive(Message, TenderRetailConnection.TIMEOUT_DEFAULT);
				// The result of this call is not kept. The result returned to the caller comes
				// from the two-argument call below, after any manual-entry retry.
				response.convertToEPSResult(request);	// get resulting transaction action details

				// check if swipe fallback is allowed
				if (allowSwipeFallback(response))
				{
					response = enableManualEntry(request, Message);	// Send manual entry request
					// A failed manual-entry retry returns at once, so neither the print buffer nor
					// the pinpad initialization check runs.
					if (null == response) return new EPSResult(6);
				}

				// Check if this payment requires authorization via a phone call
				retValue = response.convertToEPSResult(request, "generic");
				if (response.isAuthorizableByPhone())
				{
					// The token replaces the PAN only when use.tokens is set and the response
					// carries a TOK value. A token longer than 40 characters has its last four
					// characters split off as the expiry, so 44 characters give a 40-character
					// number and a 4-character expiry. A shorter token is used whole, and
					// expiryDate keeps whatever value it already had.
					String token = response.result.getCard().getToken();
					if (useTokens && response.isPopulated("TOK", token))
					{
						// Handle special transactions with tokens
						if (token.length() > 40)
						{
							cardNumber = token.substring(0, token.length() - 4);
							expiryDate = token.substring(token.length() - 4);
						}
						else cardNumber = token;
					} else {
						// Legacy behavior
						cardNumber = response.result.getCard().getPan();
						expiryDate = response.result.getCard().getExpiryMMYY();
					}
					EPSResult telephonicResult = performTelephonicAuthorization(request, Message, cardNumber, expiryDate);
					// Error code 6 is what performTelephonicAuthorization returns when no
					// authorization code was obtained. The first result then stands, and only the
					// first response's print buffer is handled.
					if (telephonicResult.getErrorCode() != 6)
						retValue = telephonicResult;
					else checkPrintBuffer(response, retValue);
				} else if (isSignatureRequired(response)) {
					validSignature(request,  retValue, response);	// check if card requires a signature
				}
				else checkPrintBuffer(response, retValue);
				performCheckForInitialization(response);	// check if the pinpad needs to be reinitialised
			}
		}
		return retValue;
	}
	
	/** 
	 * Invoked when the operator performs a refund.
	 * 
	 * @param refund is the EPSRequest containing the details of the refund.
	 * @return an EPSResult stating the outcome of the refund.
	 */
	@Override
	public EPSResult refund(EPSRequest refund)
	{
		int cardType = 0;
		String cardNumber = null;
		String expiryDate = null;
	    EPSResult retValue = null;
		TenderRetailMessage refundMessage = null;
		String originalAuthCode = null;
		
		if ((null == refund) || (null==terminalId)) 
		{
			logger.error("request and terminal error");
			retValue = new EPSResult(8);
		}
		else
		{
			String operatorID = refund.getOperatorId();

			EPSOriginalTransaction origTrans = refund.getOriginalTransaction();
			// originalAuthCode stays null when the refund carries no original transaction.
			if (origTrans != null) originalAuthCode = origTrans.getAuthorisationCode();
			
			// For CNP, the card number is keyed
			if (refund.isCustomerNotPresent()) cardNumber = "key";
			else if (refund.getCard() != null)		// Make sure we have the card number for the refund
			{
				String token = refund.getCard().getToken();
				// Unlike payment(), the raw card type is passed to getTransType, not mapped to
				// CARD_CREDIT or CARD_DEBIT.
				cardType = refund.getCard().getType();				// Refunds can be done to both CREDIT and DEBIT cards
				
				if (useTokens && (token != null)) {
					// Handle special transactions with tokens
					if (token.length() > 40)
					{
						// This is the same split as in payment(): a token over 40 characters gives
						// up its last four as the expiry; otherwise expiryDate stays null.
						cardNumber = token.substring(0, token.length() - 4);
						expiryDate = token.substring(token.length() - 4);
					}
					else cardNumber = token;
				} else {		// Legacy behavior
					cardNumber = refund.getCard().getPan();
					expiryDate = refund.getCard().getExpiryMMYY();				
				}
			}
			else 
			{
				// Fail gracefully
				logger.warn("no card information in EPSRequest:");
			}
			
			// This is reached even without card information; then cardNumber and expiryDate are
			// null and cardType is 0. Only a null message from the factory stops the send.
			refundMessage = MessageFactory.getRefundMessage(getTransType(cardType), cardNumber, expiryDate, String.valueOf(refund.getValue()), getCurrencyCode(refund), String.valueOf(refund.getTransactionNumber()), terminalId, originalAuthCode, operatorID);
			if (null==refundMessage)
			{
				logger.error("Creation of refund message failed!");
				retValue = new EPSResult(8);			}
			else 	/* message successfully created */
			{
				logger.info("Credit/Debit Refund");
				TenderRetailResponse response = connection.sendAndReceive(refundMessage, TenderRetailConnection.TIMEOUT_DEFAULT);
				response.convertToEPSResult(refund);	// get resulting transaction action details

				// check if swipe fallback is allowed
				if (allowSwipeFallback(response))
				{
					response = enableManualEntry(refund, refundMessage);	// Send manual entry request
					// This returns without print buffer or initialization handling.
					if (null == response) return new EPSResult(6);
				}

				retValue = response.convertToEPSResult(refund, "generic");
				// Refunds have no telephonic authorization branch; only the signature check and
				// print buffer apply.
				if (isSignatureRequired(response))
					validSignature(refund, retValue, response);	// check if card requires a signature
				else checkPrintBuffer(response, retValue);
				performCheckForInitialization(response);	// check if the pinpad needs to be reinitialised
			}
		}
		return retValue;
	}
	
	/**
	 * Reverse the previous EPS.
	 * 
	 * @param request is the EPSRequest which is to be reversed.
	 * @return a (returned) EPSResult from the reversal.
	 */
	@Override
	public EPSResult reversal(EPSRequest request) 
	{
		int cardType = 0;
		String cardNumber = null;
		String expiryDate = null;
		EPSResult retValue = null;
		TenderRetailMessage reversalMessage = null;
		// The void flag is set before any message is built or sent.
		setVoidFlag(true);	// mark as a VOID
		
		String originalAuthCode = null;
		String operatorID = request.getOperatorId();
		int originalAction = 0;
		// Without an original transaction, originalAction stays 0 and the auth code stays null,
		// which sends the reversal down the refund-correction path.
		EPSOriginalTransaction originalTransaction = request.getOriginalTransaction();
		if (originalTransaction != null) 
		{
			originalAuthCode = originalTransaction.getAuthorisationCode();
			originalAction = originalTransaction.getAction();
		}
		
		// Take the card details from the EPSCard if present
		if (request.getCard() != null)
		{
			String token = request.getCard().getToken();
			// The card's own type is passed on unmapped, as in refund().
			cardType = request.getCard().getType();					// Void requires communication to the original card type
			
			if (useTokens && (token != null)) {
				// Handle special transactions with tokens
				if (token.length() > 40)
				{
					cardNumber = token.substring(0, token.length() - 4);
					expiryDate = token.substring(token.length() - 4);
				}
				else cardNumber = token;
			} else {
				// Legacy behavior
				cardNumber = request.getCard().getPan();
				expiryDate = request.getCard().getExpiryMMYY();
			}
		}
		else logger.warn("no card information in EPSRequest:");
				
		// check the transaction type to be reversed (purchase or refund)
		if (1 == originalAction)  
		{	// run a purchase correction to reverse the operation done
			// Only action 1 is reversed as a purchase; every other value, including 0, is reversed
			// as a refund.
			reversalMessage = MessageFactory.getPurchaseCorrectionMessage(getTransType(cardType), cardNumber, expiryDate, String.valueOf(request.getValue()), getCurrencyCode(request), String.valueOf(request.getTransactionNumber()), terminalId, originalAuthCode, operatorID);
		}
		else	// reverse a refund
		{
			reversalMessage = MessageFactory.getRefundCorrectionMessage(getTransType(cardType), cardNumber, expiryDate, String.valueOf(request.getValue()), getCurrencyCode(request), String.valueOf(request.getTransactionNumber()), terminalId, originalAuthCode, operatorID);				
		}
		
		logger.info("Created reversal message:");
		logger.info(reversalMessage);

		if (null==reversalMessage)
		{
			logger.error("Creation of reversal message failed!");
			retValue = new EPSResult(8);			}
		else 	/* message successfully created */
		{
			logger.info("Credit/Debit Reversal");
			TenderRetailResponse response = connection.sendAndReceive(reversalMessage, TenderRetailConnection.TIMEOUT_DEFAULT);
			response.convertToEPSResult(request);	// get resulting transaction action details

			// check if swipe fallback is allowed
			if (allowSwipeFallback(response))
			{
				response = enableManualEntry(request, reversalMessage);	// Send manual entry request
				if (null == response) return new EPSResult(6);
			}

			retValue = response.convertToEPSResult(request, "generic");
			// Reversals skip the signature check; only the print buffer is handled.
			checkPrintBuffer(response, retValue);
			performCheckForInitialization(response);	// check if the pinpad needs to be reinitialised
		}
		return retValue;
	}

	/**
	 * Checks the response message if it needs a pinpad initialization.
	 * If required, displays a dialog to the operator and repeats the initialization on operator request.
	 * 
	 * @param response is a TenderRetailResponse message to be checked.
	 */
	@Override
	protected void performCheckForInitialization(TenderRetailResponse response)
	{
		logger.debug("Checking M&M software whether the connected PINpad has to be (re-)iniitalized.");
	
		if ((response != null) && (response.isInitializationRequired()))	// initialization is required
		{
			// Only an answer of 1 triggers initializePinPad(); any other answer leaves the pinpad
			// as it is.
			int answer = epsHost.getOperatorConfirmation(Text.translate("TXT_TERMINAL_REINITIALIZED"));
			if (answer == 1) initializePinPad();
		}
	}	

	/**
	 * Get an authorization code from the operator.
	 * @return the authorization code entered.
	 */
	private String AskOperatorForAuth(boolean isAlphanumeric, int minLength, int maxLength)
	{
		String authCode = null;

		DeviceRequest getAuthRequest = new DeviceRequest(6, Text.translate("TXT_TERMINAL_MANUAL_AUTH"));
		if (isAlphanumeric) getAuthRequest.setAction(5);
		// Limits of zero or below are left unset on the request.
		if (minLength > 0) 
		{
			logger.debug("enforcing minimum auth code length:" + minLength);
			getAuthRequest.setMinLength(minLength);
		}
		if (maxLength > 0)
		{
			logger.debug("enforcing maximum auth code length:" + maxLength);
			getAuthRequest.setMaxLength(maxLength);
		}
		
		DeviceResponse getAuthResponse = epsHost.deviceAccess(getAuthRequest);		
		// The device limits are not relied on alone: getAuthCode() checks type and length again on
		// the returned value.
		authCode = getAuthResponse.getOperatorInput();
		
		return authCode;
	}
	
	/**
	 * Ask the operator whether we deal with a CREDIT card or a DEBIT card.
	 * @return Card type constant, e.g. CARD_CREDIT or CARD_DEBIT.
	 */
	private int askOperatorForCardType()
	{
		logger.debug("Asking operator for card type.");
		// The switch in payment() reads 1 as CARD_CREDIT and 2 as CARD_DEBIT; any other returned
		// value leads to the generic purchase message.
		return epsHost.getOperatorSelection(Text.translate("TXT_CHOOSE_CARD_TYPE"),
				new String[] {
				  Text.translate("TXT_CREDIT_CARD"),
				  Text.translate("TXT_DEBIT_CARD")
				});
	}
	
	/**
	 * Get an authorization code from the operator.
	 * @return an authorization code given by the operator, NULL if no valid value can be read
	 */
	private String getAuthCode()
	{
		String authCode = null;
		
		// Parse these input values from the properties file
		int authCodeMinLength = DEFAULT_MANUAL_AUTH_MIN_LENGTH;
		int authCodeMaxLength = DEFAULT_MANUAL_AUTH_MAX_LENGTH;
		int authCodeRetrys	  = DEFAULT_MANUAL_AUTH_RETRYS;

		// Each setting is parsed in turn and assigned only on success. A missing or bad value
		// keeps its default and also leaves the settings after it at their defaults. For example,
		// a valid minimum of 4 with a bad maximum gives 4 to 6 characters with 3 tries.
		try
		{
			authCodeMinLength = Integer.parseInt(configProperties.getProperty("manual.auth.minimum.length"));
			authCodeMaxLength = Integer.parseInt(configProperties.getProperty("manual.auth.maximum.length"));
			authCodeRetrys = Integer.parseInt(configProperties.getProperty("manual.auth.retrys"));
		} catch (NumberFormatException e) {
			logger.error("Unexpected manual.auth configuration from property file");
		}
		
		boolean authCodeIsAlphanumeric = Boolean.parseBoolean(configProperties.getProperty("manual.auth.input.type.alphanumeric", Boolean.toString(DEFAULT_MANUAL_AUTH_INPUT_TYPE_ALPHANUMERIC)));
		
		// With zero or fewer tries the loop never runs, and null is returned.
		for (int i = 1; i <= authCodeRetrys; i++)
		{
			boolean passedValidation = false;
			String retValue = AskOperatorForAuth(authCodeIsAlphanumeric, authCodeMinLength, authCodeMaxLength);
			if (authCodeIsAlphanumeric) 
				passedValidation = isAlphanumeric(retValue);
			else passedValidation = isNumeric(retValue);
			// A value counts only if it is non-null, passes the numeric or alphanumeric test and
			// lies within the length window. With the default 6 to 6, "12345" is rejected.
			if ((retValue != null) && passedValidation) 
				if ((retValue.length() <= authCodeMaxLength) && (retValue.length() >= authCodeMinLength))
				{
					authCode = retValue;
					break;
				}
			
			// The operator may stop between tries; TXT_CANCEL is listed second to match the == 2
			// test. After the last try no question is asked, only the invalid-code message is
			// shown.
			if ((i < authCodeRetrys) && (askOperatorWhatToDo("TXT_TERMINAL_MANUAL_AUTH_INVALID", new String[]{"TXT_PROCEED", "TXT_CANCEL"}) == 2))
				break;
			
			if (i >=authCodeRetrys) epsHost.display(Text.translate("TXT_TERMINAL_MANUAL_AUTH_INVALID"));
		}
		
		return authCode;
	}
	
	/**
	 * Performs a telephonic authorization by resending the prior message with the authorization code.
	 * 
	 * @param request is the original EPSRequest.
	 * @param priorMessage is the TenderRetailMessage sent just before.
	 * @param cardNumber is the telephonic transaction's card number.
	 * @param expDate is the telephonic transaction's card number's expiration date.
	 * @return an EPSResult representing the results of the telephonic transaction.
	 */
	private EPSResult performTelephonicAuthorization(EPSRequest request, TenderRetailMessage priorMessage, String cardNumber, String expDate)
	{
		logger.debug("Trying to authorize by phone");
		EPSResult retValue = null;
		String authCode = getAuthCode();	// get an authorization code from the operator
		if (null==authCode)
		{
			retValue = new EPSResult(6);
			logger.warn(Text.translate("TXT_TERMINAL_MANUAL_AUTH_INVALID"));
		}
		else
		{
			// The return value is not used; priorMessage itself is what is sent again below.
			MessageFactory.prepareAuthorizedSAFMessage(priorMessage, authCode, cardNumber, expDate);		// prepare the authorized store-and-forward message

			logger.info("Perform Telephonic Authorization");
			TenderRetailResponse response = connection.sendAndReceive(priorMessage, TenderRetailConnection.TIMEOUT_DEFAULT);
			response.convertToEPSResult(request);	// get resulting transaction action details
			retValue = response.convertToEPSResult(request, "generic");						
			// Customer-not-present payments skip the signature check.
			if (!request.isCustomerNotPresent() && isSignatureRequired(response))
				validSignature(request, retValue, response);	// check if card requires a signature
			else checkPrintBuffer(response, retValue);	// take care of the print buffer			
		}
				
		return retValue;
	}
}
