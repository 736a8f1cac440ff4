package valrorel.eft.tenderretail;

import java.awt.Point;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import valrorel.eft.common.EFTLinkCurrency;
import valrorel.eft.common.Utils;
import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.common.properties.Text;
import valrorel.eft.interfaces.DeviceRequest;
import valrorel.eft.interfaces.DeviceResponse;
import valrorel.eft.interfaces.EPSHost;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.interfaces.EPSResult;
import valrorel.eft.interfaces.EPSWallet;
import valrorel.eft.opi.messages.OPIParser;
import valrorel.eft.tenderretail.giftcard.GiftCard;

/**
 * Client for the Tender Retail payment interface, handling card, wallet and gift card transactions.<br> 
 *
 */

public class TenderRetailClient implements InternalConstants {

    /* Class for logging */
    protected static final EPSLogger logger = EPSLogger.getEPSLogger(TenderRetailClient.class);

    /** Merchant copy identifier */
    private static final String MERCHANT_COPY = "Merchant Copy";

    /** Default receipt signature trigger text */
    private static final String DEFAULT_RECEIPT_SIGNATURE_TRIGGER_TEXT = "X_________________________";

    /**
     * Static, so shared by all instances. It is matched against each receipt line, ignoring case,
     * when electronic signature is on.
     */
    protected static String receiptSignatureTriggerText = DEFAULT_RECEIPT_SIGNATURE_TRIGGER_TEXT;

    /** Sequence number! */
    protected int seq = 0;

    protected TenderRetailConnection connection;

    protected EPSHost epsHost;

    /** EFTLink EPS configuration properties */
    private boolean combineReceipt = false;
    private String combineReceiptStrings;
    private String combineReceiptLines;
    private String excludeCombineReceiptStrings;
    private boolean voidFlag = false;
    /**
     * Set by checkPrintBuffer when a signature is confirmed or taken as valid, and by
     * validSignature(). Once true, merchant copies print without asking.
     */
    protected boolean validSignature = false;
    private boolean swipeFallback;
    protected final String terminalId;

    protected EPSProperties configProperties;
    /**
     * When true, only the response's own signature flag can make a signature required.
     */
    protected boolean isCNP = false;

    /**
     * Initialize the Credit Card interface with the property configuration for the Credit Card device.
     *
     * @param argConnection The connection between EPS and the payment device
     * @param argEpsHost The EPS object which represents the EPS host that's using TenderRetailClient
     */
    public TenderRetailClient(TenderRetailConnection argConnection, EPSHost argEpsHost, EPSProperties configProperties) {
        isCNP = false;
        connection = argConnection;
        epsHost = argEpsHost;
        this.configProperties = configProperties;

        // These settings are read once here. electronic.signature and the void header and footer
        // are read again on each use.
        combineReceipt = Boolean.parseBoolean(configProperties.getProperty("combine.receipts",
                Boolean.toString(false)));
        combineReceiptLines = configProperties.getProperty("combine.receipts.suppress.lines", "");
        combineReceiptStrings = configProperties.getProperty("combine.receipts.suppress.strings", "");
        excludeCombineReceiptStrings = configProperties.getProperty(
                "exclude.combine.receipts.Strings", "");
        swipeFallback = Boolean.parseBoolean(configProperties.getProperty("swipe.fallback",
                Boolean.toString(false)));

        terminalId = configProperties.getProperty("terminal.id", "");
    }

    /**
     * Swipe Card to get applicable payment indicators.
     *
     * @param request The EPSRequest object which includes all data needed for the transaction to be processed.
     *
     * @return a {@link valrorel.eft.interfaces.EPSResult} which represents the results of the payment.
     * @see EPSRequest
     * @see EPSResult
     */
    public EPSResult cardSwipe(final EPSRequest request) {
        EPSResult retValue = null;
        TenderRetailMessage Message = null;

        String dlPostSwipe1 = Text.translate("TXT_SW_DISPLAY_LINE_1_POST_SWIPE");
        String dlPostSwipe2 = Text.translate("TXT_SW_DISPLAY_LINE_2_POST_SWIPE");

        Message = MessageFactory.getSwipeCard(dlPostSwipe1, dlPostSwipe2, null, null, "1", "0", terminalId, null, null, null, null);

        if (Message == null) {
            logger.error("Creation of swipe card message failed!");
            // Error code 8 is used wherever a request message could not be built.
            retValue = new EPSResult(8);
        } else {
            logger.info("Card Swipe");

            final TenderRetailResponse response = this.connection.sendAndReceive(Message, TenderRetailConnection.TIMEOUT_DEFAULT);

            retValue = response.convertToEPSResult(request);
        }
        return retValue;
    }

    /**
     * Offer subsequent enable keyed entry with swipe failure
     *
     * @param request The EPSRequest object which includes all data needed for the transaction to be processed.
     * @param priorMessage This is the message that resulted in the swipe error
     *
     * @return the {@link TenderRetailResponse} of the last attempt, or null if the operator cancelled.
     * @see EPSRequest
     */
    public TenderRetailResponse enableManualEntry(final EPSRequest request, TenderRetailMessage priorMessage) {
        // Loops while the response is a swipe error that allows fallback (see allowSwipeFallback).
        // Selections follow the option order starting at 1, as the cases assume. 1 (retry) and any
        // other value resend priorMessage unchanged.
        TenderRetailResponse response = null;

        do {
            int opt = askOperatorWhatToDo("TXT_FAILEDSWIPE", new String[] { "TXT_RETRY", "TXT_KEYEDENTRY", "TXT_CANCEL" });
            switch (opt) {
            case 2: // keyed entry

                // This changes priorMessage itself, so keyed entry stays selected for every later
                // retry in this loop.
                MessageFactory.setCRN(priorMessage, "key");

                break;

            case 3: // cancel

                return null;

            default:
            }
            logger.info("Enable Manual Entry");

            response = this.connection.sendAndReceive(priorMessage, TenderRetailConnection.TIMEOUT_DEFAULT);
            // The returned result is not used here; allowSwipeFallback reads response.result
            // instead.
            response.convertToEPSResult(request);
        } while (allowSwipeFallback(response));

        return response;
    }

    /**
     * Returns a CreditDebitPayment instance for processing credit or debit cards.
     * @param argConnection The connection between EPS and the payment devices
     * @param argEpsHost The EPS object which represents the EPS host that's using TenderRetailClient
     * @return a {@link CreditDebitPayment} which processes credit and debit transactions
     * 
     * @see CreditDebitPayment
     */
    public CreditDebitPayment getCreditDebitPayment(TenderRetailConnection argConnection, EPSHost argEpsHost) {
        // A new instance is created per call and shares this client's configuration; it uses the
        // connection passed in.
        return new CreditDebitPayment(argConnection, argEpsHost, configProperties);
    }

    /**
     * Returns a GiftCard instance for processing Gift Card transactions.
     * @param argConnection The connection between EPS and the payment devices
     * @param argEpsHost The EPS object which represents the EPS host that's using TenderRetailClient
     * @return a {@link GiftCard} which processes Gift Card transactions
     * 
     * @see GiftCard
     */
    public GiftCard getGiftCard(TenderRetailConnection argConnection, EPSHost argEpsHost) {
        return new GiftCard(argConnection, argEpsHost, configProperties);
    }

    /**
     * Requests a token for the card.
     *
     * @param request The EPSRequest object which includes all data needed for the transaction to be processed.
     *
     * @return a {@link valrorel.eft.interfaces.EPSResult} which represents the results of the tokenization.
     * @see EPSRequest
     * @see EPSResult
     */
    public EPSResult getToken(final EPSRequest request) {
        EPSResult retValue = null;
        TenderRetailMessage Message = null;

        String cardNumber = null;
        String expiryDate = null;
        int cardType = 0;
        if (request.getCard() != null) {
            cardType = request.getCard().getType();
        }

        // Card number and expiry are always null here. Only the card type is sent, and it is 0
        // when the request has no card.
        Message = MessageFactory.getTokenizeCard(cardNumber, expiryDate, String.valueOf(cardType), terminalId);

        if (Message == null) {
            logger.error("Creation of swipe card message failed!");
            retValue = new EPSResult(8);
        } else {
            logger.info("Get Token");

            final TenderRetailResponse response = this.connection.sendAndReceive(Message, TenderRetailConnection.TIMEOUT_DEFAULT);
            retValue = response.convertToEPSResult(request);
        }
        return retValue;
    }

    /**
     * Returns a WalletPayment instance for processing wallet transactions.
     * @param argConnection The connection between EPS and the payment devices
     * @param argEpsHost The EPS object which represents the EPS host that's using TenderRetailClient
     * @return a {@link WalletPayment}
     * 
     * @see WalletPayment
     */
    public WalletPayment getWalletPayment(TenderRetailConnection argConnection, EPSHost argEpsHost) {
        return new WalletPayment(argConnection, argEpsHost, configProperties);
    }

    /**
     * Activates a gift card.
     *
     * @param request The EPSRequest object which includes all data needed for the transaction to be processed.
     *
     * @return a {@link valrorel.eft.interfaces.EPSResult} which represents the results of the gift card activation.
     * @see EPSRequest
     * @see EPSResult
     */
    public EPSResult giftCardActivate(final EPSRequest request) {
        logger.info("Attempting card activation ");

        GiftCard giftCard = getGiftCard(this.connection, this.epsHost);

        return giftCard.giftCardActivate(request);
    }

    /**
     * Gets the balance on a gift card.
     *
     * @param request The EPSRequest object which includes all data needed for the transaction to be processed.
     *
     * @return a {@link valrorel.eft.interfaces.EPSResult} which represents the results of the balance enquiry.
     * @see EPSRequest
     * @see EPSResult
     */
    public EPSResult giftCardBalance(final EPSRequest request) {
        logger.info("Starting balance enquiry");

        GiftCard giftCard = getGiftCard(this.connection, this.epsHost);

        return giftCard.giftCardBalance(request);
    }

    /**
     * Processes a gift card transaction using the data in the request.
     *
     * @param request The EPSRequest object which includes all data needed for the transaction to be processed.
     *
     * @return a {@link valrorel.eft.interfaces.EPSResult} which represents the results of the payment.
     * @see EPSRequest
     * @see EPSResult
     */
    public EPSResult giftCardPayment(final EPSRequest request) {
        logger.info("Starting authorization");

        GiftCard giftCard = getGiftCard(this.connection, this.epsHost);

        return giftCard.giftCardPayment(request);
    }

    /**
     * Reloads a gift card.
     *
     * @param request The EPSRequest object which includes all data needed for the transaction to be processed.
     *
     * @return a {@link valrorel.eft.interfaces.EPSResult} which represents the results of the gift card reload.
     * @see EPSRequest
     * @see EPSResult
     */
    public EPSResult giftCardReload(final EPSRequest request) {
        logger.info("Attempting gift card reload");

        GiftCard giftCard = getGiftCard(this.connection, this.epsHost);

        return giftCard.giftCardReload(request);
    }

    /**
     * Reversal a gift card.
     *
     * @param request The EPSRequest object which includes all data needed for the transaction to be processed.
     *
     * @return a {@link valrorel.eft.interfaces.EPSResult} which represents the results of the gift card reversal.
     * @see EPSRequest
     * @see EPSResult
     */
    public EPSResult giftCardReversal(final EPSRequest request) {
        logger.info("Starting reversal");

        GiftCard giftCard = getGiftCard(this.connection, this.epsHost);

        return giftCard.giftCardReversal(request);
    }

    /**
     * Returns if transaction is a void or not (determined by the void flag, which is set when a reversal occurs).
     * 
     * @return true if transaction is a void, otherwise false
     */
    public boolean isVoid() {
        return voidFlag;
    }

    /**
     * Processes a wallet payment or a credit/debit payment, depending on the action qualifier of the request.
     * 
     * @param request The EPSRequest object which includes all data needed for the transaction to be processed
     * @return a {@link EPSResult} which represents the result of the payment
     * @see EPSRequest
     * @see EPSResult
     */
    public EPSResult payment(final EPSRequest request) {

        EPSResult result = null;
        logger.info("Starting authorization");

        // Action qualifier 5 routes to the wallet payment and every other value goes to
        // credit/debit. Refund and reversal route instead on whether the request has a wallet
        // type.
        if (request.getActionQualifier() == 5) {
            WalletPayment walletPayment = getWalletPayment(this.connection, this.epsHost);
            result = walletPayment.payment(request);
        } else {
            CreditDebitPayment creditDebit = getCreditDebitPayment(this.connection, this.epsHost);
            result = creditDebit.payment(request);
        }

        return result;

    }

    /**
     * Initiates a daily reconciliation with the device: clears the SAF queue and then settles.
     * 
     * @param reconciliationType The reconciliation type
     * @return a {@link EPSResult} which represents the result of the reconciliation
     */
    public EPSResult reconciliation(int reconciliationType) {
        // Two steps in fixed order: clear the SAF queue, then settle. Settlement only runs if
        // clearing succeeded or failed with receipt result code 110.
        logger.debug("Starting reconciliation of type " + reconciliationType);
        TenderRetailMessage settlementMessage = null;
        boolean continueDayendProcedure = true;
        EPSResult result = null;

        TenderRetailResponse response = null;

        //CLEARING SAF (CARDS) QUEUE
        logger.info("Clearing SAF queue...");

        settlementMessage = MessageFactory.getCreditSAFClearMessage(terminalId);

        response = this.connection.sendAndReceive(settlementMessage, TenderRetailConnection.TIMEOUT_DEFAULT);
        result = response.convertToEPSResult(null, "clearSAF");

        if (result.getErrorCode() == 0) {
            logger.info("... done (clearing SAF queue).");
        } else {
            Integer detailedResultCode = response.getReceiptResultCode();

            // Code 110 is tolerated: it is only logged and the day-end continues to settlement.
            if (detailedResultCode != null && detailedResultCode == RECEIPT_STRING_RESULT_VALUE_SC_NO_RECORDS_IN_SAF_FILE) {
                logger.warn("Error occured while clearing the SAF queue: " + detailedResultCode);
            } else {
                logger.warn("Clearing of SAF queue request failed");

                continueDayendProcedure = false;
            }
        }

        logger.info("... " + (continueDayendProcedure ? "done" : "failed") + " (clearing SAF queue).");

        Vector totalResults = response.getEftDocuments();

        if (continueDayendProcedure) {
            //SETTLE
            settlementMessage = MessageFactory.getSettleTransactionMessage(terminalId);

            if (settlementMessage == null) {
                logger.error("Creation of reconciliation message failed!");
                result = new EPSResult(8);
            } else {

                response = this.connection.sendAndReceive(settlementMessage, TenderRetailConnection.TIMEOUT_DEFAULT);
                result = response.convertToEPSResult(null, "settle");

                Vector eftDocuments = response.getEftDocuments();

                // append the first SAF clearing document to the settlement documents
                if (totalResults != null && !totalResults.isEmpty() && eftDocuments != null) {
                    // Only the first SAF clearing document is added, at the end of the settlement
                    // documents. A SAF clearing answer without a receipt adds none.
                    String[] receipt = (String[]) totalResults.get(0);
                    eftDocuments.add(receipt);

                }

            }
        } else {
            // The clearing result is returned with error code 2, and no settlement is attempted.
            result.setErrorCode(2);
        }
        // Receives the settlement response when settlement was sent. Otherwise it receives the SAF
        // clearing response, including when the settlement message could not be built.
        checkPrintBuffer(response, result);
        return result;
    }

    /**
     * Initiates a refund using the data specified in the request.
     * 
     * @param request The EPSRequest object which includes all data needed for the transaction to be processed
     * @return a {@link EPSResult} which represents the result of the refund
     * @see EPSRequest
     * @see EPSResult
     */
    public EPSResult refund(final EPSRequest request) {
        EPSResult result = null;
        logger.info("Starting refund");

        EPSWallet wallet = request.getWallet();

        if (wallet != null && wallet.getWalletType() != null) {
            WalletPayment walletPayment = getWalletPayment(this.connection, this.epsHost);
            result = walletPayment.refund(request);
        } else {
            CreditDebitPayment creditDebit = getCreditDebitPayment(this.connection, this.epsHost);
            result = creditDebit.refund(request);
        }
        return result;
    }

    /**
     * Reprints the last EFT receipt through the EPS host.
     * 
     * @return a {@link EPSResult} which represents the result of reprinting the last customer receipt.
     */
    public EPSResult reprintLastReceipt(String header, String footer) {
        logger.debug("Starting reprint");

        // Starts as success; only the error code changes, to 2, when printing fails.
        EPSResult retValue = new EPSResult(true);

        final boolean rc = this.epsHost.reprintLastEftReceipt(header, footer);
        if (!rc)
        //failed to print the receipt
        {
            retValue.setErrorCode(2);
        }

        return retValue;
    }

    /**
     * Initiates a reversal using the data specified in the request.
     * 
     * @param request The EPSRequest object which includes all data needed for the transaction to be processed
     * @return a {@link EPSResult} which represents the result of the reversal
     * @see EPSRequest
     * @see EPSResult
     */
    public EPSResult reversal(final EPSRequest request) {
        EPSResult result = null;

        logger.info("Starting reversal");

        EPSWallet wallet = request.getWallet();

        if (wallet != null && wallet.getWalletType() != null) {
            WalletPayment walletPayment = getWalletPayment(this.connection, this.epsHost);
            result = walletPayment.reversal(request);
        } else {
            CreditDebitPayment creditDebit = getCreditDebitPayment(this.connection, this.epsHost);

            result = creditDebit.reversal(request);
        }

        return result;
    }

    /**
     * Sets the void flag.
     * 
     * @param argVoidFlag - set if the transaction is a void, otherwise unset
     */
    public void setVoidFlag(boolean argVoidFlag) {
        this.voidFlag = argVoidFlag;
    }

    /**
     * Returns if swipe fallback is allowed.
     * 
     * @param response - the response containing the error if any
     * @return true - if swipe fallback is allowed, otherwise false
     */
    protected boolean allowSwipeFallback(final TenderRetailResponse response) {
        boolean allowSwipeFallback = false;
        // Fallback needs both the swipe.fallback setting and error code 75 or 105; response.result
        // must not be null.
        if (this.swipeFallback == true && (response.result.getErrorCode() == ERROR_PINPAD_SWIPE_ERROR || response.result.getErrorCode() == ERROR_CARD_ENTRY_TIMEOUT)) {
            allowSwipeFallback = true;
        }

        return allowSwipeFallback;

    }

    /**
     * Presents options to the operator and returns the selected item.
     * 
     * @param text - the text describing the operator task
     * @param options - list of options the operator can select
     * @return Selected item
     */
    protected int askOperatorWhatToDo(final String text, final String[] options) {
        logger.debug("Asking operator what to do.");

        String[] opt = new String[options.length];

        for (int i = 0; i < opt.length; i++) {
            opt[i] = Text.translate(options[i]);
        }

        return this.epsHost.getOperatorSelection(Text.translate(text), opt);
    }

    /** Prints the receipts of the response or combines them into the result text, and asks the operator to
     * confirm the signature on the merchant copy when required.
     */
    protected void checkPrintBuffer(final TenderRetailResponse response, final EPSResult result) {
        // Reads electronic.signature on every call rather than once at construction. Any exception
        // while handling receipts is only logged, and result may then hold text combined from the
        // receipts handled so far.
        logger.debug("Checking print buffer");

        // Check if signature required and possibly override system setting
        boolean ismerchantcopy = false;

        boolean electronicSig = Boolean.parseBoolean(configProperties.getProperty("electronic.signature",
                Boolean.toString(false)));

        try {
            //print print buffer
            Vector receipts = response.getReceipts();
            if (receipts != null && result != null) {
                for (int i = 0; i < receipts.size(); i++) {
                    // Reset for each receipt, so exclusions and void handling affect only the
                    // current receipt.
                    boolean doCombineReceipt = combineReceipt;
                    ismerchantcopy = false;

                    String[] currentReceipt = (String[]) receipts.get(i);

                    if (isVoid()) {
                        // Void lines are added before the signature and merchant copy scans, so
                        // those scans also see the header and footer. addVoidLines always adds
                        // three header and three footer lines, so a 10-line receipt becomes 16.
                        currentReceipt = addVoidLines(currentReceipt);
                    }

                    if (electronicSig) { //scanning receipt for e-signature trigger text.
                        for (int lineIndex = 0; lineIndex < currentReceipt.length; lineIndex++) {
                            // Matching ignores case on both sides. The matched line is replaced
                            // with the translated captured-signature text.
                            if (currentReceipt[lineIndex].toUpperCase().contains(receiptSignatureTriggerText.toUpperCase())) {
                                currentReceipt[lineIndex] = Text.translate("TXT_SIGNATURE_CAPTURED");

                                if (lineIndex + 1 < currentReceipt.length
                                        && currentReceipt[lineIndex + 1].toUpperCase().contains("SIGNATURE")) {
                                    // Detection of the caption on the next line ignores case, but
                                    // replace removes only the exact upper-case word.
                                    currentReceipt[lineIndex + 1] = currentReceipt[lineIndex + 1].replace("SIGNATURE", "");
                                }
                            }

                        }
                    }

                    // Voids are never combined, whatever the configuration.
                    if (doCombineReceipt && isVoid()) {
                        logger.info("disabling combine receipts for voids");
                        doCombineReceipt = false;
                    }

                    // The whole receipt is searched as one string, so "merchant copy" anywhere on
                    // any line, in any case, marks it. Merchant copies are always printed and skip
                    // the exclusion check.
                    if (Arrays.toString(currentReceipt).toUpperCase().contains(MERCHANT_COPY.toUpperCase())) {
                        logger.info("disabling combine receipts for Merchant Copy");
                        ismerchantcopy = true;
                    } else if (doCombineReceipt && excludeCombineReceiptStrings != null && excludeCombineReceiptStrings.length() > 0) {
                        // Comma-separated list in which empty entries are skipped. One match on
                        // any line turns combining off for this receipt only.
                        for (String lineString : excludeCombineReceiptStrings.split(",")) {
                            if (lineString != null && lineString.length() > 0) {
                                logger.info("filtering - " + lineString);
                                for (int lineIndex = 0; lineIndex < currentReceipt.length; lineIndex++) {
                                    if (currentReceipt[lineIndex].toUpperCase().contains(lineString.toUpperCase())) {
                                        logger.info("disabling combine receipts for " + currentReceipt[lineIndex]);
                                        doCombineReceipt = false;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    if (ismerchantcopy) {
                        if (electronicSig == false) {
                            // With paper signature the merchant copy is printed first so it can be
                            // signed, and then the operator confirms.
                            if (validSignature == false && isSignatureRequired(response)) {
                                epsHost.print(currentReceipt);
                                int answer = epsHost.getOperatorConfirmation(Text.translate("TXT_SIGNATURE_OK"));
                                // Any answer other than 1 leaves at once: the remaining receipts
                                // are neither printed nor combined, and validSignature stays
                                // false.
                                if (answer != 1) {
                                    return;
                                }

                                // Once confirmed, later merchant copies print without asking; the
                                // field is reset to false in validSignature().
                                validSignature = true;

                            } else {
                                epsHost.print(currentReceipt);
                            }
                        } else {
                            epsHost.print(currentReceipt);
                        }

                    } else {
                        if (!doCombineReceipt) {
                            epsHost.print(currentReceipt);
                        } else {
                            logger.info("suppressing receipt lines if required - " + combineReceiptLines);
                            if (combineReceiptLines != null && combineReceiptLines.length() > 0) {
                                // Entries are 1-based line numbers, e.g. "3" blanks
                                // currentReceipt[2]. Lines are blanked, not removed, so later
                                // entries still refer to the original positions. "0" or a number
                                // past the last line throws, and the catch below then ends the
                                // whole method.
                                for (String lineNumber : combineReceiptLines.split(",")) {
                                    if (lineNumber != null && lineNumber.length() > 0) {
                                        if (isNumeric(lineNumber)) {
                                            logger.info("suppressed receipt line " + lineNumber + "- "
                                                    + currentReceipt[Integer.valueOf(lineNumber) - 1]);
                                            currentReceipt[Integer.valueOf(lineNumber) - 1] = "";
                                        } else {
                                            logger.warn("Expected numerics: Unable to suppress line.");
                                        }
                                    }
                                }
                            }
                            logger.info("suppressing receipt text if required - " + combineReceiptStrings);

                            if (combineReceiptStrings != null && combineReceiptStrings.length() > 0) {
                                // Every line containing any entry, ignoring case, is blanked; the
                                // line count stays the same.
                                for (String lineString : combineReceiptStrings.split(",")) {
                                    if (lineString != null && lineString.length() > 0) {
                                        logger.info("filtering - " + lineString);
                                        for (int lineIndex = 0; lineIndex < currentReceipt.length; lineIndex++) {
                                            if (currentReceipt[lineIndex].toUpperCase().contains(lineString.toUpperCase())) {
                                                logger.info("suppressed receipt line - " + currentReceipt[lineIndex]);
                                                currentReceipt[lineIndex] = "";
                                            } else {
                                                logger.trace("line " + lineIndex + " '" + currentReceipt[lineIndex]
                                                        + "' does not contain '" + lineString + "'");
                                            }
                                        }
                                    }
                                }

                            }
                            //Combine Receipts
                            if (result.getText() != null && result.getText().length > 0) {
                                // The receipt is appended after text already in the result, so
                                // several receipts build up in order: 5 existing lines plus a
                                // 20-line receipt gives 25. A combined receipt is not printed
                                // here.
                                String[] tempReceipt = new String[result.getText().length + currentReceipt.length];
                                System.arraycopy(result.getText(), 0, tempReceipt, 0, result.getText().length);
                                System.arraycopy(currentReceipt, 0, tempReceipt, result.getText().length, currentReceipt.length);
                                currentReceipt = tempReceipt;
                            }
                            result.setText(currentReceipt);
                        }
                    }
                }
            }
            // This uses the merchant copy flag of the last receipt only. A required signature is
            // marked valid when that receipt was not a merchant copy, and also when there were no
            // receipts at all.
            if ((isSignatureRequired(response))) {
                if (!ismerchantcopy && !validSignature) {
                    validSignature = true;
                }
            }
        } catch (Exception e) {
            // eft docs was NULL or print failed
            logger.error("Error accessing the receipts. Impossible to print: " + e.getMessage());
        }
    }

    /**
     * Returns the currency code based on the EPSRequest.
     * 
     * @param request - the request
     * @return the currency code
     */
    protected String getCurrencyCode(final EPSRequest request) {
        logger.debug("getting currency code");

        String currencyCode;
        if (request.getCurrency() != null) {
            // With a request currency, its numeric code is sent as a string. Otherwise
            // currency.code from configuration is used, with no default given here.
            currencyCode = String.valueOf(EFTLinkCurrency.getInstance(request.getCurrency()).getNumericCode());
        } else {
            currencyCode = configProperties.getProperty("currency.code");
        }

        logger.debug("retrieved currency code: " + currencyCode);

        return currencyCode;
    }

    /**
     * Determine the correct trans type for EFTLink.
     *
     * @param cardType the type of card being processed
     *
     * @return transType the transType for EFTLink
     */
    protected String getTransType(final int cardType) {

        String transType = null;
        // Credit types map to "0" and debit types to "1". Anything else, including 0 when no card
        // is known, maps to "U".
        switch (cardType) {
        case RECEIPT_STRING_CARD_TYPE_VALUE_MASTERCARD:
        case RECEIPT_STRING_CARD_TYPE_VALUE_VISA:
        case RECEIPT_STRING_CARD_TYPE_VALUE_AMERICAN_EXPRESS:
        case RECEIPT_STRING_CARD_TYPE_VALUE_DISCOVER:
        case RECEIPT_STRING_CARD_TYPE_VALUE_DINERS:
        case RECEIPT_STRING_CARD_TYPE_VALUE_JCB:
        case RECEIPT_STRING_CARD_TYPE_VALUE_PRIVATE_LABEL:
        case RECEIPT_STRING_CARD_TYPE_VALUE_PRIVATIVE:
        case RECEIPT_STRING_CARD_TYPE_VALUE_VISA_CHASE_NET:
        case RECEIPT_STRING_CARD_TYPE_VALUE_UNIONPAY_CREDIT:
        case RECEIPT_STRING_CARD_TYPE_VALUE_UNIONPAY_QUASI:
            transType = "0"; // credit
            break;

        case RECEIPT_STRING_CARD_TYPE_VALUE_DEBIT:
        case RECEIPT_STRING_CARD_TYPE_VALUE_VISA_DEBIT:
        case RECEIPT_STRING_CARD_TYPE_VALUE_MAESTRO:
        case RECEIPT_STRING_CARD_TYPE_VALUE_MASTER_US_DEBIT:
        case RECEIPT_STRING_CARD_TYPE_VALUE_DISCOVER_DEBIT:
        case RECEIPT_STRING_CARD_TYPE_VALUE_DEBIT_NETWORK_ALLIANCE:
        case RECEIPT_STRING_CARD_TYPE_VALUE_VISA_US_COMMON_DEBIT:
        case RECEIPT_STRING_CARD_TYPE_VALUE_UNIONPAY_DEBIT:
            transType = "1"; // debit
            break;

        default:
            transType = "U"; // dual
            break;
        }

        return transType;

    }

    /**
     * Initialize Pin Pad.
     */
    protected void initializePinPad() {
        initializePinPad(terminalId);
    }

    /**
     * Initialize Pin Pad.
     *
     * @param terminalID the terminal to send it to
     */
    protected void initializePinPad(String terminalID) {
        logger.info("Starting PINPAD initialization.");
        EPSResult result = null;
        // epsHost may be null here; the display calls are skipped then, but the message is still
        // sent.
        if (this.epsHost != null) {
            this.epsHost.display(Text.translate("TXT_PLEASE_WAIT"));
        }
        TenderRetailMessage msg = MessageFactory.getPINPadInitializationMessage(terminalID);

        if (msg == null) {
            logger.error("Creation of PINPad initialization message failed!");
        } else {
            logger.info("Initialize PinPad");

            final TenderRetailResponse response = this.connection.sendAndReceive(msg, TenderRetailConnection.TIMEOUT_DEFAULT);
            result = response.convertToEPSResult(null, "initializePinPad");

            // display info
            if (result.getOperatorMessage() != null) {
                logger.info(result.getOperatorMessage());
                if (this.epsHost != null) {
                    this.epsHost.display(result.getOperatorMessage(), true);
                }
            } else {
                logger.error("DSP has no value");
            }
        }

    }

    /**
     * Tests if a given string is alphanumeric or not.
     * 
     * @param string Value to check
     * @return true if alphanumberic, otherwise false
     */
    protected boolean isAlphanumeric(final String string) {
        // ASCII letters and digits only; null and empty both give false.
        if (string != null && string.matches("[A-Za-z0-9]+")) {
            return true;
        }

        return false;
    }

    /**
     * Tests if a given string is numeric or not.
     * 
     * @param string Value to check
     * @return true if numberic, otherwise false
     */
    protected boolean isNumeric(final String string) {
        // ASCII digits only, with no sign. Null and empty give false, and leading zeros such as
        // "007" pass.
        if (string != null && string.matches("\\d+")) {
            return true;
        }

        return false;
    }

    /**
     * Determines if a signature is required based on the TenderRetailResponse.
     * 
     * @param response the TenderRetailResponse
     * @return true if a signature is required, otherwise false
     */
    protected boolean isSignatureRequired(final TenderRetailResponse response) {

        // The response's own signature flag wins. Otherwise SIG must be populated and a positive
        // integer, isCNP must be false, and the transaction must not be a void and must be
        // successful. SIG "1" requires a signature; "0" or "-1" does not.
        boolean isSignatureRequired = response.isSignatureRequired();
        if (!isSignatureRequired) {

            String signatureRequired = response.receiptProperties.getProperty("SIG");
            try {
                if (isCNP || isVoid() || response.result == null || !response.result.isSuccessful()) {
                    logger.debug("Signature not required for cnp/voids/failures/declines.");
                } else if (!response.isPopulated("SIG", signatureRequired)
                        || Integer.parseInt(signatureRequired) <= 0) {
                    logger.debug("Signature not required. SIG:" + signatureRequired);
                } else {
                    logger.debug("Signature required. SIG:" + signatureRequired);
                    return true;
                }

            } catch (NumberFormatException e) {
                // A non-numeric SIG is logged and treated as not required.
                logger.error("Unexpected value tenderretail response: SIG=" + signatureRequired);
            }

        }
        return isSignatureRequired;
    }

    /**
     * Initialize if check is initialization required.
     *
     * @param response the response from the pin pad
     */
    protected void performCheckForInitialization(final TenderRetailResponse response) {

        logger.debug("Checking M&M software whether the connected PINpad has to be (re-)iniitalized.");

        // A null response is ignored; re-initialization runs only when the operator answers 1.
        if (response != null) {
            if (response.isInitializationRequired()) {
                int answer = this.epsHost.getOperatorConfirmation(Text.translate("TXT_TERMINAL_REINITIALIZED"));
                if (answer == 1) {

                    initializePinPad();
                }

            }
        }

    }

    /** Lets the operator check the captured signature when electronic signature is enabled, prints the receipts,
     * and reverses the last transaction if the signature is not accepted.
     * 
     */
    protected boolean validSignature(final EPSRequest request, final EPSResult retValue, final TenderRetailResponse response) {
        // Returns false and reverses the transaction when the signature is missing, rejected or
        // cannot be shown. The flag is cleared first so a previous confirmation cannot carry over.
        validSignature = false;

        String operatorMessage = "Invalid Signature";
        boolean displaySignature = Boolean.parseBoolean(configProperties.getProperty("electronic.signature",
                Boolean.toString(false)));

        if (displaySignature) {

            String signature = null;
            if (response != null) {
                signature = response.getSignature();
            }

            // A signature already in the response is used; only when it is null or empty is a new
            // one captured from the device.
            if (Utils.isNullOrEmpty(signature)) {
                signature = getSignature(request);
            }

            if (signature != null) {
                DeviceRequest sigCheck = new DeviceRequest(3, "TXT_SIGNATURE_OK");
                Point[] sigPoints = null;
                try {
                    sigPoints = OPIParser.decodeSignature(signature.getBytes());

                    // If decoding gives no points, the operator is still asked, just without
                    // points set on the request.
                    if (sigPoints != null) {
                        sigCheck.setSignature(sigPoints);
                    }

                    DeviceResponse sigCheckResponse = this.epsHost.deviceAccess(sigCheck);

                    if (sigCheckResponse.getOperatorInputBoolean()) {
                        validSignature = true;

                        if (response != null) {
                            checkPrintBuffer(response, retValue);
                        }
                    } else {

                        operatorMessage = "Rejected by Operator";
                    }
                } catch (Exception e) {
                    logger.error(e.getMessage());
                }
            } else {

                logger.error("we didn't get a signature response when needed so reversing transaction");
            }
        } else {
            logger.info("signature suppress - electonic signature disabled");
            // Here the outcome rests on checkPrintBuffer having set validSignature; if it did not,
            // the transaction is reversed below.
            if (response != null) {
                checkPrintBuffer(response, retValue);
            }
        }
        if (!validSignature) {
            logger.debug("Signature rejected reversing Transaction");
            if (response != null) {
                // reverseLastTrans sets the void flag, which stays set on this client until
                // setVoidFlag(false) is called. Later receipts then get void lines and are never
                // combined, and isSignatureRequired treats them as voids.
                reverseLastTrans(request);
            }

            // Error code 6 with the card removed. The message is "Invalid Signature", or "Rejected
            // by Operator" when the operator declined.
            retValue.setErrorCode(6);
            retValue.setSuccessful(false);
            retValue.setOperatorMessage(operatorMessage);
            retValue.setCard(null);
        }

        return validSignature;
    }

    /** Captures a signature on the device and returns it, or null if none was captured.
     * 
     */
    protected String getSignature(final EPSRequest request) {

        TenderRetailMessage message = null;

        String signature = null;

        // Prepare capture signature message
        message = MessageFactory.getSigCap(getSignatureTimeout(), getAmount(request), terminalId,
                Text.translate("TXT_SIGNATURE_FORM_TITLE"), Text.translate("TXT_SIGNATURE_TEXT"));

        // Exceptions during capture are swallowed and null is returned, which validSignature
        // treats as a missing signature.
        if (message != null) {
            try {
                logger.info("Creation of signature message");
                final TenderRetailResponse sigResponse = this.connection.sendAndReceive(message, TenderRetailConnection.TIMEOUT_DEFAULT);

                signature = sigResponse.getSignature();
            } catch (Exception se) {
                logger.warn("Problem capturing signature!"); // continue!
            }

        } else {
            logger.error("Creation of signature message failed!");
        }
        return signature;
    }

    /**
     * Returns the amount of the request.
     *
     * @param request request object
     *
     * @return amount
     */
    protected String getAmount(EPSRequest request) {
        // A null request gives "0"; otherwise the value's string form is used, e.g. 12.50 gives
        // "12.50".
        BigDecimal amount = new BigDecimal(0);
        if (request != null) {
            amount = request.getValue();
        }
        return String.valueOf(amount);
    }

    /** Get the signature timeout time.
     * 
     */
    protected String getSignatureTimeout() {

        String signatureTimeout = configProperties.getProperty("electronic.signature.timeout", IPropertyDefault.DEFAULT_ELECTRONIC_SIGNATURE_TIMEOUT);

        // Accepts 1 to 9999 seconds written without leading zeros. "0", "030", "12345" or
        // non-digits fall back to 25.
        if (!isNumeric(signatureTimeout) || signatureTimeout.length() > 4 || signatureTimeout.startsWith("0")) {
            logger.warn("signature timeout is out of bounds. Setting signature timeout at 25 seconds");
            signatureTimeout = IPropertyDefault.DEFAULT_ELECTRONIC_SIGNATURE_TIMEOUT;
        }

        return signatureTimeout;
    }

    /**
     * Wraps the receipt with the configured void header and footer lines.
     *
     * @param currentReceipt the receipt lines
     * @return the receipt with void lines added
     */
    private String[] addVoidLines(String[] currentReceipt) {
        // A null receipt gives an empty array. Header and footer lists always hold three entries,
        // so the isEmpty checks never skip them.
        ArrayList<String> updatedReceipt = new ArrayList<String>(3);

        if (currentReceipt != null) {
            // Each header and footer line gets 80 spaces appended, so an unset void.header.1 still
            // yields a line of 80 spaces.
            int receiptLineLenght = 80;
            StringBuilder outputBuffer = new StringBuilder(receiptLineLenght);
            for (int i = 0; i < receiptLineLenght; i++) {
                outputBuffer.append(" ");
            }

            ArrayList<String> header = getVoidHeader(outputBuffer.toString());

            ArrayList<String> footer = getVoidFooter(outputBuffer.toString());

            logger.debug("orig receipt:\n" + currentReceipt);
            if (!header.isEmpty()) {
                logger.debug("adding header " + header);
                updatedReceipt.addAll(header);
            }
            if (currentReceipt.length == 0) {
                // unset
            } else {
                for (String e : currentReceipt) {
                    updatedReceipt.add(e);
                }
            }
            if (!footer.isEmpty()) {
                logger.debug("adding footer " + footer);
                updatedReceipt.addAll(footer);
            }

            logger.debug("modified receipt:\n" + updatedReceipt);
        }

        return updatedReceipt.toArray(new String[updatedReceipt.size()]);
    }

    /**
     * @param outputBuffer padding appended to each line
     * @return the configured void footer lines
     */
    private ArrayList<String> getVoidFooter(String outputBuffer) {
        ArrayList<String> footer = new ArrayList<String>(3);

        footer.add(configProperties.getProperty("void.footer.1", "") + outputBuffer);
        footer.add(configProperties.getProperty("void.footer.2", "") + outputBuffer);
        footer.add(configProperties.getProperty("void.footer.3", "") + outputBuffer);
        return footer;
    }

    /**
     * @param outputBuffer padding appended to each line
     * @return the configured void header lines
     */
    private ArrayList<String> getVoidHeader(String outputBuffer) {
        ArrayList<String> header = new ArrayList<String>(3);

        header.add(configProperties.getProperty("void.header.1", "") + outputBuffer);
        header.add(configProperties.getProperty("void.header.2", "") + outputBuffer);
        header.add(configProperties.getProperty("void.header.3", "") + outputBuffer);
        return header;
    }

    /**
     * Reverses the last transaction using only the card type and operator id. The void flag is set
     * before sending so the reversal receipts get void lines and are not combined.
     */
    private EPSResult reverseLastTrans(final EPSRequest request) {
        int cardType = 0;
        EPSResult retValue = null;
        TenderRetailMessage Message = null;

        setVoidFlag(true);
        String operatorID = request.getOperatorId();
        if (request.getCard() != null) {
            cardType = request.getCard().getType();
        } else {
            logger.warn("no card information in EPSRequest:");
        }
        Message = MessageFactory.getReversalMessage(getTransType(cardType), terminalId, operatorID);

        if (Message == null) {
            logger.error("Creation of reversal message failed!");
            retValue = new EPSResult(8);
        } else {
            logger.info("Reverse Last Transaction");

            final TenderRetailResponse reversalResponse = this.connection.sendAndReceive(Message, TenderRetailConnection.TIMEOUT_DEFAULT);
            retValue = reversalResponse.convertToEPSResult(request);

            checkPrintBuffer(reversalResponse, retValue);
        }

        return retValue;
    }

}
