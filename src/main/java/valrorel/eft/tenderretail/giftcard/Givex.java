package valrorel.eft.tenderretail.giftcard;

import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

import valrorel.eft.common.Utils;
import valrorel.eft.common.encryption.Encryptor;
import valrorel.eft.common.properties.Text;
import valrorel.eft.interfaces.DeviceRequest;
import valrorel.eft.interfaces.DeviceResponse;
import valrorel.eft.interfaces.EPSHost;
import valrorel.eft.interfaces.EPSOriginalTransaction;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.interfaces.EPSResult;
import valrorel.eft.tenderretail.IPropertyDefault;
import valrorel.eft.tenderretail.MessageFactory;
import valrorel.eft.tenderretail.TenderRetailConnection;
import valrorel.eft.tenderretail.TenderRetailMessage;
import valrorel.eft.tenderretail.TenderRetailResponse;

/**
 * Givex gift card operations over a TenderRetail connection. Credentials are decrypted once in the
 * constructor and reused in every message.
 */
public class Givex extends GiftCard {

    private boolean allowPartialTender;
    private String userId = null;
    private String password = null;
    private Encryptor encryptor;
    private final String KEY_STORE = "tenderretail.keystore";

    public Givex (TenderRetailConnection connection, EPSHost epsHost, EPSProperties configProperties) {

        super(connection, epsHost, configProperties);

        // Defaults to false when the property is missing; any value other than "true" (ignoring
        // case) also gives false.
        allowPartialTender = Boolean.parseBoolean(configProperties.getProperty("givex.allow.partial.tender", Boolean.toString(false)));
        // When the encryptor cannot be created, userId and password stay null and every message is
        // built with null credentials.
        try {
            encryptor = new Encryptor(KEY_STORE, configProperties);
            
            userId = decrypt(getUserId(), getUserIdIv());
            password = decrypt(getPassword(), getPasswordIv());

        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            logger.error("encryptor error");
        }
    }

    @Override
    public EPSResult giftCardActivate (EPSRequest request) {
        logger.debug("Attempting card activation ");

        EPSResult retValue = null;
        TenderRetailMessage msgRequest = null;

        String cardNumber = getCardNumber(request);
        String operatorPassword = null;  // not supplied
        String amount = String.valueOf(request.getValue());
        String transactionId = String.valueOf(request.getTransactionNumber());
        String operatorID = request.getOperatorId();
        String entryMethod = getEntryMethod(request);

        //Create the Message
        msgRequest = MessageFactory.getGivexGiftCardActivate(cardNumber, userId, password, operatorPassword, amount,
                transactionId, terminalId, operatorID, entryMethod);
        // The factory returns null when the message cannot be built. Code 8 is returned without
        // contacting the terminal.
        if (msgRequest == null) {
            logger.error("Creation of givex issuance message failed!");
            retValue = new EPSResult (8);
        } else {
            logger.info("Gift Card Activate");
            // Send the message and receive the response
            TenderRetailResponse response = connection.sendAndReceive(msgRequest, TenderRetailConnection.TIMEOUT_DEFAULT);

            // TODO refactor this statement
            response.convertToEPSResult(request);
            // check if we should attempt manual retry
            if (allowSwipeFallback(response)) {
                // A null response from the manual retry returns code 6 at once, skipping receipt
                // printing and the initialization check.
                response = enableManualEntry(request, msgRequest);
                if (response == null) {
                    return new EPSResult (6);
                }
            }

            // The final result always comes from the latest response, which is the manual-entry
            // response when fallback happened.
            retValue = response.convertToEPSResult(request, "generic");

            //check if we need to print the receipt buffer
            checkPrintBuffer (response, retValue);

            // Runs only after a response was received. The early returns for message creation
            // failure and abort skip it.
            performCheckForInitialization(response);
        }

        return retValue;
    } // end of giftCardActivate

    @Override
    public EPSResult giftCardBalance (EPSRequest request) {
        logger.debug("Starting balance enquiry");

        EPSResult retValue = null;
        TenderRetailMessage msgRequest = null;

        String cardNumber = getCardNumber(request);
        String transactionId = String.valueOf(request.getTransactionNumber());
        String operatorID = request.getOperatorId();
        String entryMethod = getEntryMethod(request);

        //Create the message
        msgRequest = MessageFactory.getGivexGiftCardBalanceInquiry (cardNumber, userId, password, transactionId,
                terminalId, operatorID, entryMethod);
        // Balance inquiry never prompts for a PIN.
        if (msgRequest == null) {
            logger.error("Creation of givex balance inquiry message failed!");
            retValue = new EPSResult (8);
        } else {
            logger.info("Gift Card Balance");
            // Send the message and receive the response
            TenderRetailResponse response = connection.sendAndReceive(msgRequest, TenderRetailConnection.TIMEOUT_DEFAULT);

            // TODO refactor this statement
            response.convertToEPSResult(request);
            // check if we should attempt manual retry
            if (allowSwipeFallback(response)) {
                response = enableManualEntry(request, msgRequest);
                if (response == null) {
                    return new EPSResult (6);
                }
            }

            retValue = response.convertToEPSResult(request, "generic");

            //check if we need to print the receipt buffer
            checkPrintBuffer (response, retValue);

            performCheckForInitialization(response);
        }

        return retValue;
    }

    /**
     * Send a payment and interpret the response.
     * With partial tender allowed a forced redemption is sent, otherwise a
     * cash back redemption. Action qualifier 3 performs a cash out instead.
     * 
     * @param request
     *              The EPSRequest from CubeEPS.
     * @return
     *              The result converted from the terminal response, or a failure result
     *              if the message could not be created or the operator aborted.
     */
    @Override
    public EPSResult giftCardPayment (EPSRequest request) {
        logger.debug("Starting authorization");
        EPSResult retValue = null;

        TenderRetailMessage paymentMessage = null;

        String cardNumber = getCardNumber(request);
        String operatorPassword = null; // not supplied
        String amount = String.valueOf(request.getValue());
        String transactionId = String.valueOf(request.getTransactionNumber());
        String operatorID = request.getOperatorId();
        String pin = null;
        String entryMethod = getEntryMethod(request);

		// Case 1 has no break and falls through to default, so qualifier 1 and every qualifier
		// other than 3 send the same redemption message.
		switch (request.getActionQualifier()) {
            case 1:
                logger.info("Creating payment message");
            default:
                // Partial tender selects a forced redemption with PIN type "73", otherwise a cash
                // back redemption with PIN type "83". The PIN type is checked against the
                // configured list in isPinRequired.
                if (allowPartialTender) {
                	if (isPinRequired("73")) {
                	    pin = getPin();
		                // Returns before any message is built, so nothing is sent when PIN entry
		                // fails.
		                if (pin == null) {
		                    logger.info("invalid pin entered aborting transaction");
		                    return retValue = new EPSResult(6);
		                }
                	}
					paymentMessage = MessageFactory.getGivexGiftCardForcedRedemptionMessage(cardNumber, userId, 
						password, operatorPassword, amount, transactionId, 
						terminalId, operatorID, pin, entryMethod);
                } else {
                	if (isPinRequired("83")) {
		                pin = getPin();
		                if (pin == null) {
		                    logger.info("invalid pin entered aborting transaction");
		                    return retValue = new EPSResult(6);
		                }
                	}
					paymentMessage = MessageFactory.getGivexGiftCardCashBackRedemptionMessage (cardNumber, userId, 
						password, operatorPassword, amount, transactionId, 
						terminalId, operatorID, pin, entryMethod);
                }
                if (paymentMessage == null) {
                    logger.error("Creation of payment message failed!");
                    retValue = new EPSResult (8);
                } else {
                    logger.info("Gift Card Payment");
                    // Send the message and receive the response
                    TenderRetailResponse response = connection.sendAndReceive(paymentMessage, TenderRetailConnection.TIMEOUT_DEFAULT);

                    // TODO refactor this statement
                    response.convertToEPSResult(request);
                    // check if we should attempt manual retry
                    if (allowSwipeFallback(response)) {
                        response = enableManualEntry(request, paymentMessage);
                        if (response == null) {
                            return new EPSResult (6);
                        }
                    }

                    retValue = response.convertToEPSResult(request, "generic");

                    //check if we need to print the receipt buffer
                    checkPrintBuffer (response, retValue);

                    performCheckForInitialization(response);
                }
                break;
            // Qualifier 3 never builds a payment message here; giftCardCashOut prompts for its own
            // PIN.
            case 3:
                logger.info("Creating cashout message");
				retValue = giftCardCashOut (request);
                break;
        }

        return retValue;
    } // end of giftCardPayment

    @Override
    public EPSResult giftCardReload (EPSRequest request) {
        logger.debug("Attempting gift card reload");

        EPSResult retValue = null;
        TenderRetailMessage msgRequest = null;

        String cardNumber = getCardNumber(request);
        String operatorPassword = null;  // not supplied
        String amount = String.valueOf(request.getValue());
        String transactionId = String.valueOf(request.getTransactionNumber());
        String operatorID = request.getOperatorId();
        String pin = null;
        String entryMethod = getEntryMethod(request);

        // With the default type list "73,83", reload never prompts unless "Y3" is added to
        // givex.pin.entry.types.
        if (isPinRequired("Y3")) {
	        pin = getPin();
	        if (pin == null) {
	            logger.info("invalid pin entered aborting transaction");
	            return retValue = new EPSResult(6);
	        }
        }


        msgRequest = MessageFactory.getGivexGiftCardIncrement(cardNumber, userId, 
			password, operatorPassword, amount, transactionId, 
			terminalId, operatorID, pin, entryMethod);
		if (msgRequest == null) {
		    logger.error("Creation of givex reload message failed!");
		    retValue = new EPSResult (8);
		} else {
		    logger.info("Gift Card Reload");
		    // Send the message and receive the response
		    TenderRetailResponse response = connection.sendAndReceive(msgRequest, TenderRetailConnection.TIMEOUT_DEFAULT);

		    // TODO refactor this statement
		    response.convertToEPSResult(request);
		    // check if we should attempt manual retry
		    if (allowSwipeFallback(response)) {
		        response = enableManualEntry(request, msgRequest);
		        if (response == null) {
		            return new EPSResult (6);
		        }
		    }
		    retValue = response.convertToEPSResult(request, "generic");
		    //check if we need to print the receipt buffer
		    checkPrintBuffer (response, retValue);

		    performCheckForInitialization(response);
		}
        return retValue;
    }

    /**
     * Send a cancel message, using the authorisation code of the original
     * transaction when one is available.
     * @param request
     *              The EPSRequest from CubeEPS
     * @return
     *              The result converted from the terminal response
     */

    @Override
    public EPSResult giftCardReversal (EPSRequest request) {
        logger.debug("Starting reversal");

        EPSResult retValue = null;
        TenderRetailMessage reversalMessage = null;

        // Set before any message is built, so it stays set even when message creation fails. This
        // method never clears it.
        setVoidFlag(true);

        String cardNumber = getCardNumber(request);
        String operatorPassword = null; // not supplied
        String amount = String.valueOf(request.getValue());
        String transactionId = String.valueOf(request.getTransactionNumber());
        String operatorID = request.getOperatorId();
        String originalAuthCode = null;
        String entryMethod = getEntryMethod(request);

        // Without an original transaction the cancel is still sent, with a null authorisation
        // code.
        EPSOriginalTransaction origTrans = request.getOriginalTransaction();
        if (origTrans != null) {
            originalAuthCode = origTrans.getAuthorisationCode();
        }
        //Create the message
        reversalMessage = MessageFactory.getGivexGiftCardCancelMessage (cardNumber, userId, 
        	password, operatorPassword, amount, transactionId, 
        	terminalId, operatorID, originalAuthCode, entryMethod);

        logger.info("Created reversal message:");

        if (reversalMessage == null){
            logger.error("Creation of reversal message failed!");
            retValue = new EPSResult (8);
        } else {
            logger.info("Gift Card Reversal");
            // Send the message and receive the response
            TenderRetailResponse response = connection.sendAndReceive(reversalMessage, TenderRetailConnection.TIMEOUT_DEFAULT);

            // TODO refactor this statement
            response.convertToEPSResult(request);
            // check if we should attempt manual retry
            if (allowSwipeFallback(response)) {
                response = enableManualEntry(request, reversalMessage);
                if (response == null) {
                    return new EPSResult (6);
                }
            }

            retValue = response.convertToEPSResult(request, "generic");

            //check if we need to print the receipt buffer
            checkPrintBuffer (response, retValue);

            performCheckForInitialization(response);
        }
        return retValue;
    } // end of giftCardReversal

    private String AskOperatorForPin(int minLength, int maxLength) {
        String pin = null;
        DeviceRequest getPinRequest = new DeviceRequest(6, Text.translate("TXT_PIN"));
        // Zero or negative limits leave the device request without that limit.
        if (minLength > 0) {
            logger.debug("enforcing minimum pin length:" + minLength);
            getPinRequest.setMinLength(minLength);
        }

        if (maxLength > 0) {
            logger.debug("enforcing maximum pin length:" + maxLength);
            getPinRequest.setMaxLength(maxLength);
        }

        DeviceResponse getPinResponse = epsHost.deviceAccess(getPinRequest);
        pin = getPinResponse.getOperatorInput();
        return pin;

    }


    /**
     * Computes and returns the entry method based on what is in the request.  
     *
     * @param request
     * 	The EPSRequest coming in it contains the card data
     *
     * @return
     *  A string representation of the method in which the card was entered into the terminal
     *  Can be null if the parameter mode can not be obtained.
     */
    private String getEntryMethod(EPSRequest request) {
        String entryMethod = null;
        logger.debug("Obtaining card entry mode");
        // Returns null when there is no card, no PAN, or entry mode 0, so mode 0 never reaches the
        // mapping below.
        if (request.getCard() != null && request.getCard().getPan() != null && request.getCard().getEntryMode() != 0) {
            entryMethod = getEntryMethod(request.getCard().getEntryMode());
        }
        else {
            logger.debug("no card information in EPSRequest");
        }
        return entryMethod;
    }

    /**
     * Converts the cubeEPS card entry mode into a Givex card entry type.
     * Unknown modes map to "E".
     *
     * @param entryMode
     *  The EPSCard Integer representing card entry mode
     * @return
     *  A string representation of the method in which the card was entered into the terminal
     */
    private String getEntryMethod(int entryMode) {
        String entryMethod = null;
        logger.debug("Obtaining card entry mode");
        switch (entryMode) {
            case 1:
                entryMethod = "E";
                break;

            case 2:
                entryMethod = "M";
                break;

            case 3:
                entryMethod = "H";
                break;

            case 4:
                entryMethod = "W";
                break;

            case 6:
                entryMethod = "B";
                break;

            // Modes 5 and anything above 6 also land here and are sent as "E".
            default:
                logger.debug("entry mode unknown so passing null");
                entryMethod = "E";
                break;
        }
        return entryMethod;
    }

    private String getPin () {

        String pin = null;
        int pinMaxLength = 4;
        int pinMinLength = 4;
        int pinRetrys = IPropertyDefault.DEFAULT_GIVEX_PIN_RETRYS;
        try {
            // Properties are parsed in order, so when one is missing or not a number, the ones
            // after it keep their defaults. For example, a valid maximum of 6 with no minimum
            // leaves minimum 4 and retries 3.
            pinMaxLength = Integer.parseInt(configProperties.getProperty("givex.pin.maximum.length"));
            pinMinLength = Integer.parseInt(configProperties.getProperty("givex.pin.minimum.length"));
            pinRetrys = Integer.parseInt(configProperties.getProperty("givex.pin.retrys"));

        } catch (NumberFormatException e) {
            logger.error("Unexpected svs pin value's from property file");
        }
        
        // ask the operator for a pin up to a max number of times
        for (int i = 1; i <= pinRetrys; i++) {
            String retValue = AskOperatorForPin(pinMinLength, pinMaxLength);
            // if its not empty do some validation, just number length now
            if (retValue != null && retValue.length() <= pinMaxLength
                && retValue.length() >= pinMinLength) {
                pin = retValue;
                break;
            } else {
                if (i < pinRetrys && askOperatorWhatToDo("TXT_PIN_INVALID", 
                		new String[]{"TXT_PROCEED", "TXT_CANCEL"}) == 2) {
                    break;
                } else if (i >= pinRetrys) {
                    // After the last attempt the operator gets a message instead of the proceed or
                    // cancel choice.
                    epsHost.display(Text.translate("TXT_PIN_INVALID"));
                }
            }
        }
        return pin;
    }

	// Reads the card balance, then redeems the whole balance
	private EPSResult giftCardCashOut (EPSRequest request) {
        EPSResult retValue = null;
        TenderRetailMessage msgRequest = null;

        String cardNumber = getCardNumber(request);
        String transactionId = String.valueOf(request.getTransactionNumber());
        String operatorID = request.getOperatorId();
        String pin = null;
        String entryMethod = getEntryMethod(request);

        // Uses the same PIN type as the forced redemption in giftCardPayment, because the
        // redemption sent later is the same kind of message.
        if (isPinRequired("73")) {
	        pin = getPin();
	        if (pin == null) {
	            logger.info("invalid pin entered aborting transaction");
	            return retValue = new EPSResult(6);
	        }
        }
            

		//Create the message
		msgRequest = MessageFactory.getGivexGiftCardBalanceInquiry(cardNumber, userId, password, transactionId,
		        terminalId, operatorID, entryMethod);

		if (msgRequest == null) {
		    logger.error("Creation of givex balance inquiry message failed!");
		    retValue = new EPSResult (8);
		} else {
		    logger.info("Gift Card CashOut");
		    // Send the message and receive the response
		    TenderRetailResponse response = connection.sendAndReceive(msgRequest, TenderRetailConnection.TIMEOUT_DEFAULT);  // TODO add retry count

		    // TODO refactor this statement
		    response.convertToEPSResult(request);
		    // check if we should attempt manual retry
		    if (allowSwipeFallback(response)) {
		        response = enableManualEntry(request, msgRequest);
		        if (response == null) {
		            return new EPSResult (6);
		        }
		    }

			retValue = response.convertToEPSResult(request, "generic");

				// Any nonzero error from the inquiry stops here with code 6, so no redemption is
				// sent after a failed balance read.
				if (retValue.getErrorCode() != 0) {
					return new EPSResult(6);
				}

				// We need to pull out needed fields from the inquiry
				// if we are successful then there must be a balance not null
				String operatorPassword = null;
				String amount = null;
				// A successful inquiry without card or balance data cannot be turned into a
				// redemption amount, so code 12 is returned.
				if (retValue.getCard() == null || retValue.getBalance() == null) {
					return new EPSResult(12);
				} else {
					// Card, amount and entry mode come from the inquiry result rather than the
					// request, so the redemption targets the card and the full balance the host
					// reported, including after a manual-entry retry.
					cardNumber = retValue.getCard().getPan();
					amount = retValue.getBalance().toString();
					entryMethod = getEntryMethod(retValue.getCard().getEntryMode());

					msgRequest = MessageFactory.getGivexGiftCardForcedRedemptionMessage (cardNumber, userId, 
					    password, operatorPassword, amount, transactionId, 
					    terminalId, operatorID, pin, entryMethod);
					// This second send has no swipe fallback, and its result replaces the inquiry
					// result as the return value.
					response = connection.sendAndReceive(msgRequest, TenderRetailConnection.TIMEOUT_DEFAULT);  // TODO add retry count
					retValue = response.convertToEPSResult(request, "generic");

			    //check if we need to print the receipt buffer
			    checkPrintBuffer (response, retValue);

			    performCheckForInitialization(response);
		    }
		}
        return retValue;
    } // end of giftCardCashOut

    private boolean isPinRequired(String type) {
        logger.debug("Checking if we require a pin");
        boolean retValue = false;
        //pin requirement is configuration based
        boolean pinEntry = Boolean.parseBoolean(configProperties.getProperty("givex.pin.entry", Boolean.toString(false)));

        // Reload's type "Y3" is absent from this default list.
        String pinEntryTypes = configProperties.getProperty("givex.pin.entry.types", "73,83");

        // A PIN is required only when givex.pin.entry is true and the type appears in the
        // comma-separated list. Entries are trimmed, so "73, 83" also matches.
        if (pinEntry) {
        	for (String t : pinEntryTypes.split(",")) {
		        if (t.trim().equals(type)) {
		            logger.debug("pin is required");
		            retValue = true;
		            break;
		        }
		    }
        }
        return retValue;
    }

    // Givex credentials and their IVs from the properties file
    protected String getPasswordIv() {
        return configProperties.getProperty("givex.password.iv", "");
    }

    protected String getPassword() {
        return configProperties.getProperty("givex.password", "");
    }

    protected String getUserIdIv() {
        return configProperties.getProperty("givex.user.id.iv", "");
    }

    protected String getUserId() {
        return configProperties.getProperty("givex.user.id", "");
    }

    protected String decrypt(String encryptedText, String encryptedIV) {
        String decryptedData = null;

        // Returns null for an empty or missing value and for any decryption exception, so the
        // configured defaults of "" yield null credentials.
        if (!Utils.isNullOrEmpty(encryptedText)) {
            try {
                decryptedData = new String(encryptor.decrypt(encryptedText, encryptedIV));
            } catch (Exception e) {
                System.out.println("Error decrypting data.");
            }
        }

        return decryptedData;
    }

    
}
