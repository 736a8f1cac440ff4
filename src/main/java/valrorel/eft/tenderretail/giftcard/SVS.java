/*
 * Sends SVS gift card activate, balance, issuance, purchase or cash-out, reload or refund, and
 * reversal messages through the shared TenderRetailConnection. Each transaction method follows the
 * same path: it reads the card, amount, operator and invoice values from the EPSRequest, and asks
 * for a PIN through getPin when isPinRequired finds the message type code in the configured list.
 * It then builds the message with MessageFactory and sends it with the default timeout, retrying
 * with manual entry when allowed. Last, it converts the response to an EPSResult, passes it to
 * checkPrintBuffer and checks for initialization. Result code 6 means PIN or manual entry gave
 * nothing back, and 8 means the factory returned no message.
 */
package valrorel.eft.tenderretail.giftcard;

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
 * <p><i>Sends SVS gift card transactions.</i></p>
 */
public class SVS extends GiftCard {

	/**
	 * Each public method sends one SVS message through the shared connection and waits with
	 * TenderRetailConnection.TIMEOUT_DEFAULT.
	 */
	public SVS(TenderRetailConnection argConnection, EPSHost argEpsHost, EPSProperties configProperties) {
		// The methods below use the inherited connection, epsHost, configProperties, terminalId
		// and logger fields.
		super(argConnection, argEpsHost, configProperties);
	}

	// Message type 23: SVS gift card activate

	@Override
	public EPSResult giftCardActivate(EPSRequest request) {

		logger.debug("Attempting svs gift card activate");

		EPSResult retValue = null;
		TenderRetailMessage msgRequest = null;

		String cardNumber = getCardNumber(request);
		String pin = null;

		String amount = String.valueOf(request.getValue());
		String operatorID = request.getOperatorId();
		// The invoice number sent to the host is the request's transaction number as text.
		String invoiceNumber = String.valueOf(request.getTransactionNumber());

		// "23" is this message's type code, matched against svs.pin.entry.types. Its default list
		// of "83,A3,D3" omits it, so activation only prompts for a PIN when the property lists 23.
		if (isPinRequired("23")) {

			pin = getPin();

			if (pin == null) {

				logger.info("invalid pin entered aborting transaction");

				// Returning here means nothing is sent to the host for this transaction.
				retValue = new EPSResult(6);

				return retValue;
			}
		}

		msgRequest = MessageFactory.getSVSGiftCardActivate(cardNumber, pin, amount, getStan(request), terminalId,
                getCurrencyCode(request), operatorID, invoiceNumber);

		if (msgRequest == null) {

			logger.error("Creation of svs activate message failed!");

			// Code 8 is returned without sending anything when the factory cannot build the
			// message.
			retValue = new EPSResult(8);

		} else {

			logger.info("Gift Card Activate");

			TenderRetailResponse response = connection.sendAndReceive(msgRequest, TenderRetailConnection.TIMEOUT_DEFAULT);

			response.convertToEPSResult(request);

			// When fallback is allowed, enableManualEntry resends the same message, and its
			// response replaces the first one. A null response from it ends the transaction with
			// code 6.
			if (allowSwipeFallback(response)) {

				response = enableManualEntry(request, msgRequest);

				if (response == null) {
					return new EPSResult(6);
				}
			}

			// The "generic" conversion produces the result that is returned, and that result is
			// also handed to checkPrintBuffer.
			retValue = response.convertToEPSResult(request, "generic");

			checkPrintBuffer(response, retValue);

			// Check for initialization
			performCheckForInitialization(response);
		}

		return retValue;
	}

	// Message type D3: SVS gift card balance inquiry

	@Override
	public EPSResult giftCardBalance(EPSRequest request) {

		logger.debug("Starting balance enquiry");

		EPSResult retValue = null;
		TenderRetailMessage msgRequest = null;

		String cardNumber = getCardNumber(request);
		String pin = null;

		// A balance inquiry carries no amount, so only the STAN is computed up front here.
		String stan = getStan(request);

		String operatorID = request.getOperatorId();
		String invoiceNumber = String.valueOf(request.getTransactionNumber());

		// "D3" is in the default PIN type list, so a balance inquiry prompts whenever
		// svs.pin.entry is true and the list property is absent.
		if (isPinRequired("D3")) {

			pin = getPin();

			if (pin == null) {
				logger.info("invalid pin entered aborting transaction");

				retValue = new EPSResult(6);

				return retValue;
			}
		}

		msgRequest = MessageFactory.getSVSGiftCardBalanceInquiry(cardNumber, pin, stan, terminalId,
										getCurrencyCode(request), operatorID, invoiceNumber);

		if (msgRequest == null) {
			logger.error("Creation of SVS balance inquiry message failed!");

			retValue = new EPSResult(8);

		} else {

			logger.info("Gift Card Balance");

			TenderRetailResponse response = connection.sendAndReceive(msgRequest, TenderRetailConnection.TIMEOUT_DEFAULT);

			response.convertToEPSResult(request);

			if (allowSwipeFallback(response)) {

				response = enableManualEntry(request, msgRequest);

				if (response == null) {
					return new EPSResult(6);
				}
			}

			retValue = response.convertToEPSResult(request, "generic");

			checkPrintBuffer(response, retValue);

			// Check for initialization
			performCheckForInitialization(response);
		}

		return retValue;
	}


	/**
	 * Message type M3: SVS gift card issuance.
	 */

	public EPSResult giftCardIssuance(EPSRequest request) {

		logger.debug("Attempting card issuance ");

		EPSResult retValue = null;
		TenderRetailMessage msgRequest = null;

		String cardNumber = getCardNumber(request);
		String pin = null;

		String amount = String.valueOf(request.getValue());
		String operatorID = request.getOperatorId();
		String invoiceNumber = String.valueOf(request.getTransactionNumber());

		// "M3" is not in the default type list, so issuance needs it listed explicitly before a
		// PIN is requested.
		if (isPinRequired("M3")) {
			pin = getPin();

			if (pin == null) {
				logger.info("invalid pin entered aborting transaction");

				retValue = new EPSResult(6);

				return retValue;
			}
		}

		msgRequest = MessageFactory.getSVSGiftCardIssuance(cardNumber, pin, amount, getStan(request), terminalId,
                                getCurrencyCode(request), operatorID, invoiceNumber);

		if (msgRequest == null) {
			logger.error("Creation of SVS issuance message failed!");

			retValue = new EPSResult(8);

		} else {

			logger.info("Gift Card Issuance");

			TenderRetailResponse response = connection.sendAndReceive(msgRequest, TenderRetailConnection.TIMEOUT_DEFAULT);

			response.convertToEPSResult(request);

			if (allowSwipeFallback(response)) {

				response = enableManualEntry(request, msgRequest);

				if (response == null) {
					return new EPSResult(6);
				}
			}

			retValue = response.convertToEPSResult(request, "generic");

			checkPrintBuffer(response, retValue);

			performCheckForInitialization(response);
		}

		return retValue;
	}

    @Override
	public EPSResult giftCardPayment(EPSRequest request) {

		logger.debug("Starting authorization");

		EPSResult retValue = null;
		TenderRetailMessage paymentMessage = null;

		String cardNumber = getCardNumber(request);
		String pin = null;

		String amount = String.valueOf(request.getValue());
		String operatorID = request.getOperatorId();
		String invoiceNumber = String.valueOf(request.getTransactionNumber());

		// Qualifier 1 builds a purchase (type 83) and qualifier 3 builds a cash-out (type A3). Any
		// other qualifier leaves paymentMessage null, which yields code 8 below without any send.
		if (request.getActionQualifier() == 1) {

			logger.info("Creating payment message");

			if (isPinRequired("83")) {

				pin = getPin();

				if (pin == null) {
					logger.info("invalid pin entered aborting transaction");

					retValue = new EPSResult(6);

					return retValue;
				}
			}

			paymentMessage = MessageFactory.getSVSGiftCardPurchaseMessage(cardNumber, pin, amount, getStan(request),
                                                terminalId, getCurrencyCode(request), operatorID, invoiceNumber);

		} else if (request.getActionQualifier() == 3) {

			logger.info("Creating cashout message");

			if (isPinRequired("A3")) {

				pin = getPin();

				if (pin == null) {

					logger.info("invalid pin entered aborting transaction");

					retValue = new EPSResult(6);

					return retValue;
				}
			}

			// A cash-out always sends the fixed amount "0.00", whatever value the request holds.
			paymentMessage = MessageFactory.getSVSGiftCardCashOut(cardNumber, pin, "0.00", getStan(request),
                                                terminalId, getCurrencyCode(request), operatorID, invoiceNumber);
		}

		if (paymentMessage == null) {
			logger.error("Creation of payment message failed!");

			retValue = new EPSResult(8);

		} else {

			logger.info("Gift Card Payment");

			TenderRetailResponse response = connection.sendAndReceive(paymentMessage, TenderRetailConnection.TIMEOUT_DEFAULT);

			response.convertToEPSResult(request);

			if (allowSwipeFallback(response)) {

				response = enableManualEntry(request, paymentMessage);

				if (response == null) {
					return new EPSResult(6);
				}
			}

			retValue = response.convertToEPSResult(request, "generic");

			checkPrintBuffer(response, retValue);

			performCheckForInitialization(response);
		}

		return retValue;
	}

	/**
	 * Sends an SVS gift card reload, or a refund when the request is a refund.
	 */

	@Override
	public EPSResult giftCardReload(EPSRequest request) {

		logger.debug("Attempting gift card reload");

		EPSResult retValue = null;
		TenderRetailMessage msgRequest = null;

		String cardNumber = getCardNumber(request);
		String pin = null;

		String amount = String.valueOf(request.getValue());
		String operatorID = request.getOperatorId();
		String invoiceNumber = String.valueOf(request.getTransactionNumber());

		// Qualifier 2 selects a refund (type 43). Every other qualifier, including 1 and 3, sends
		// a reload (type Y3).
		if (request.getActionQualifier() == 2) {

			if (isPinRequired("43")) {

				pin = getPin();

				if (pin == null) {
					logger.info("invalid pin entered aborting transaction");

					retValue = new EPSResult(6);

					return retValue;
				}
			}

			msgRequest = MessageFactory.getSVSGiftCardRefundMessage(cardNumber, pin, amount, getStan(request),
										terminalId, getCurrencyCode(request), operatorID, invoiceNumber);
		} else {

			if (isPinRequired("Y3")) {

				pin = getPin();

				if (pin == null) {
					logger.info("invalid pin entered aborting transaction");

					retValue = new EPSResult(6);

					return retValue;
				}
			}

			msgRequest = MessageFactory.getSVSGiftCardReload(cardNumber, pin, amount, getStan(request), terminalId,
											getCurrencyCode(request), operatorID, invoiceNumber);
		}

		if (msgRequest == null) {
			logger.error("Creation of SVS reload message failed!");

			retValue = new EPSResult(8);

		} else {

			logger.info("Gift Card Reload");


			TenderRetailResponse response = connection.sendAndReceive(msgRequest, TenderRetailConnection.TIMEOUT_DEFAULT);

			response.convertToEPSResult(request);

			if (allowSwipeFallback(response)) {

				response = enableManualEntry(request, msgRequest);

				if (response == null) {
					return new EPSResult(6);
				}
			}

			retValue = response.convertToEPSResult(request, "generic");

			checkPrintBuffer(response, retValue);

			performCheckForInitialization(response);
		}

		return retValue;
	}

	@Override
	public EPSResult giftCardReversal(EPSRequest request) {

		logger.debug("Starting reversal");

		EPSResult retValue = null;
		TenderRetailMessage reversalMessage = null;

                // The void flag is set before any other step and stays set on every return path of
                // this method, including the PIN and message-creation failures.
                setVoidFlag(true);

		String cardNumber = getCardNumber(request);
		String pin = null;

		String amount = String.valueOf(request.getValue());
		String stan = null;
		String currencyCode = getCurrencyCode(request);

		String operatorID = request.getOperatorId();
		String invoiceNumber = String.valueOf(request.getTransactionNumber());

		EPSOriginalTransaction origTrans = request.getOriginalTransaction();

		// Unlike the other methods, the STAN comes from the original transaction's acquirer
		// reference rather than getStan. The request must carry an original transaction, because a
		// null one throws NullPointerException here.
		stan = origTrans.getAcquirerTransactionReference();

		if (isPinRequired("B3")) {
			pin = getPin();

			if (pin == null) {
				logger.info("invalid pin entered aborting transaction");

				retValue = new EPSResult(6);

				return retValue;
			}
		}

		// A reversal is sent as a purchase correction, with PIN type code "B3".
		reversalMessage = MessageFactory.getSVSGiftCardPurchaseCorrectionMessage(cardNumber, pin, amount, stan,
                                terminalId, currencyCode, operatorID, invoiceNumber);

		// This line is logged before the null check, so it also appears when creation failed.
		logger.info("Created reversal message:");

		if (reversalMessage == null) {
			logger.error("Creation of reversal message failed!");

			retValue = new EPSResult(8);

		} else {

			logger.info("Gift Card Reversal");

			TenderRetailResponse response = connection.sendAndReceive(reversalMessage, TenderRetailConnection.TIMEOUT_DEFAULT);

			response.convertToEPSResult(request);

			if (allowSwipeFallback(response)) {

				response = enableManualEntry(request, reversalMessage );

				if (response == null) {
					return new EPSResult(6);
				}
			}

			retValue = response.convertToEPSResult(request, "generic");

			checkPrintBuffer(response, retValue);

			performCheckForInitialization(response);
		}

		return retValue;
	}

	/**
	 * Prompts on the host device with a type 6 request and the translated TXT_PIN text, and
	 * returns the operator's input unchanged, which may be null. A minimum or maximum length is
	 * only set on the request when it is positive, so 0 leaves that limit unset.
	 */
	private String AskOperatorForPin(int minLength, int maxLength) {

		String pin = null;

		DeviceRequest getPinRequest = new DeviceRequest(6, Text.translate("TXT_PIN"));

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
	 * Returns an accepted PIN, the placeholder "PIN" when entry happens on the PED, or null.
	 * Callers treat null as code 6.
	 */
	private String getPin() {

		String pin = null;

		// These defaults stand for any property that fails to parse.
		int pinMaxLength = IPropertyDefault.DEFAULT_SVS_PIN_MAXIMUM_LENGTH;
		int pinMinLength = IPropertyDefault.DEFAULT_SVS_PIN_MINIMUM_LENGTH;
		int pinRetrys = IPropertyDefault.DEFAULT_SVS_PIN_RETRYS;

		try {

			// Parsing runs in order, and the first NumberFormatException skips the rest. For
			// example, a non-numeric minimum keeps the parsed maximum but leaves the minimum and
			// retry count at their defaults. A missing property also throws NumberFormatException,
			// because Integer.parseInt(null) does.
			pinMaxLength = Integer.parseInt(configProperties.getProperty("svs.pin.maximum.length"));
			pinMinLength = Integer.parseInt(configProperties.getProperty("svs.pin.minimum.length"));
			pinRetrys = Integer.parseInt(configProperties.getProperty("svs.pin.retrys"));

		} catch (NumberFormatException e) {

			logger.error("Unexpected svs pin value's from property file");
		}

		boolean pinEntryOnPED = Boolean.parseBoolean(configProperties.getProperty("svs.pin.entry.on.ped",
                                        Boolean.toString(false)));

		if (!pinEntryOnPED) {

			// With a retry count of 0 or less the loop never runs and pin stays null.
			for(int i = 1; i <= pinRetrys; i++) {

				String retValue = AskOperatorForPin(pinMinLength, pinMaxLength);

				// The length bounds are inclusive. With a minimum of 4 and a maximum of 6, "12345"
				// is accepted and "123" is rejected.
				if ( (retValue != null) && (retValue.length() <= pinMaxLength && retValue.length() >= pinMinLength) ) {

					pin = retValue;
					break;
				}

				// The proceed/cancel prompt appears on every attempt but the last. After the last
				// attempt only the invalid-PIN text is shown.
				if (i < pinRetrys) {

					int userChoice = askOperatorWhatToDo("TXT_PIN_INVALID", new String[] { "TXT_PROCEED", "TXT_CANCEL"});
					// A choice of 2 stops retrying at once, leaving pin null.
					if (userChoice == 2) {
						break;
					}
				}

				// With 3 retries, attempts 1 and 2 show the proceed/cancel prompt, and a failed
				// attempt 3 shows this text before the method returns null.
				if (i >= pinRetrys) epsHost.display(Text.translate("TXT_PIN_INVALID"));
			}

		} else {
			pin = "PIN"; // PIN is entered on the PED, so only a placeholder value is returned here
		}

		return pin;
	}

	/**
	 * Both properties are read again on each call, so configuration changes apply to the next
	 * transaction. svs.pin.entry defaults to false, so no PIN is ever requested unless it is
	 * enabled.
	 */
	private boolean isPinRequired(String type) {

		logger.debug("Checking if we require a pin");
		boolean retValue = false;
                boolean pinEntry = Boolean.parseBoolean(configProperties.getProperty(
                        "svs.pin.entry", Boolean.toString(false)));
		String pinEntryTypes = configProperties.getProperty("svs.pin.entry.types", "83,A3,D3");

		if (pinEntry) {

			// Entries are trimmed but compared case-sensitively. For example, "83, a3" matches
			// "83" but not "A3".
			String[] types = pinEntryTypes.split(",");

			for (String t : types) {

				if (t.trim().equals(type)) {

					logger.debug("pin is required");
					retValue = true;
					break;
				}
			}
		}

		return retValue;
	}
}
