package valrorel.eft.tenderretail;

import static valrorel.eft.tenderretail.TenderRetailMessage.JUSTIFICATION_LEFT;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.common.properties.Text;

/**
 * This is a class that describes API used by clients to get network messages.
 * 
 */
public abstract class MessageFactory implements InternalConstants {

    /**
     * The logger is keyed to TenderRetailClient, so entries from this factory appear under that
     * class's name, not under MessageFactory.
     */
    protected static final EPSLogger logger = EPSLogger
            .getEPSLogger(TenderRetailClient.class);

    /**
     * Create a credit card purchase request.
     * 
     * @param cardNumber
     * @param expiryDate
     * @param amount
     * @param currency
     * @param transactionNumber
     * @param terminalId
     * @return
     */
    public static TenderRetailMessage getCreditCardPurchaseMessage(
            String cardNumber, String expiryDate, String amount,
            String currency, String transactionNumber, String terminalId,
            String operatorID) {
        // @formatter:off
        return getRequest(true, "00", "1", cardNumber, expiryDate, amount,
                currency, transactionNumber, terminalId, null, operatorID);
        // @formatter:on
    }

    /**
     * Create a credit SAF Clear message
     * 
     * @param terminalID
     * @return
     */
    public static TenderRetailMessage getCreditSAFClearMessage(
            String terminalID) {
        // @formatter:off
        return getRequest(true, "SC", "1",
                null, null, null, null, null,
                terminalID,
                null, null);
        // @formatter:on
    }

    /**
     * Create a debit card purchase request.
     * 
     * @param cardNumber
     * @param expiryDate
     * @param amount
     * @param currency
     * @param transactionNumber
     * @param terminalId
     * @return
     */
    public static TenderRetailMessage getDebitCardPurchaseMessage(
            String cardNumber, String expiryDate, String amount,
            String currency, String transactionNumber, String terminalId,
            String operatorID) {
        // @formatter:off
        return getRequest(true, "01", "1", cardNumber, expiryDate, amount,
                currency, transactionNumber, terminalId, null, operatorID);
        // @formatter:on
    }

    /**
     * Creates a Device Status message
     * 
     * @param PinPadStatus
     * @param hostStatus
     * @param stopProcessing
     * @param versionFlag
     * @param lastTransactionStatus
     * @param pinPadActionFlag
     * @param pinPadAction1
     * @param pinPadAction2
     * @param pinPadAction3
     * @param pinPadAction4
     * @param terminalID
     * @return
     */
    public static TenderRetailMessage getDeviceStatusMessage(
            String PinPadStatus,
            String hostStatus,
            String stopProcessing,
            String versionFlag,
            String lastTransactionStatus,
            String pinPadActionFlag,
            String pinPadAction1,
            String pinPadAction2,
            String pinPadAction3,
            String pinPadAction4,
            String terminalID) {
        // @formatter:off
        return getDeviceStatus(true, "XO", "1", PinPadStatus, hostStatus,
                stopProcessing, versionFlag, lastTransactionStatus,
                pinPadActionFlag, pinPadAction1, pinPadAction2, pinPadAction3,
                pinPadAction4, terminalID);
        // @formatter:on
    }

    /**
     * Creates a display message request.
     * 
     * @param line1
     * @param line2
     * @param terminalID
     * @return
     */
    public static TenderRetailMessage getDisplayMessage(
            String line1,
            String line2,
            String terminalID) {
        // @formatter:off
        return getDisplayMessageRequest(true, "SM", "1", line1, line2, terminalID);
        // @formatter:on
    }

    /**
     * Creates a generic purchase request message
     * 
     * @param cardNumber
     * @param expiryDate
     * @param amount
     * @param currency
     * @param transactionNumber
     * @param terminalId
     * @return
     */
    public static TenderRetailMessage getGenericPurchaseMessage(
            String cardNumber,
            String expiryDate,
            String amount,
            String currency,
            String transactionNumber,
            String terminalId,
            String operatorID) {
        // @formatter:off
        return getRequest(true, "0G", "1",
                cardNumber, expiryDate, amount,
                currency, transactionNumber,
                terminalId,
                null, operatorID);
        // @formatter:on
    }

    /**
     * Creates a gift card activation message
     * 
     * @param giftCard
     * @param userID
     * @param password
     * @param operatorPassword
     * @param amount
     * @param transactionNumber
     * @param terminalID
     * @param operatorID
     * @param entryMode
     * @return
     */
    public static TenderRetailMessage getGivexGiftCardActivate(
            String giftCard,
            String userID,
            String password,
            String operatorPassword,
            String amount,
            String transactionNumber,
            String terminalID,
            String operatorID,
            String entryMode) {
        // @formatter:off
        return getGivexGiftCardRequest(true, "23", "4",
                giftCard, userID, password, operatorPassword,
                null, amount, 
                transactionNumber, terminalID, 
                null, 
                null, null, operatorID, null, null, null, null, entryMode);
        // @formatter:on
    }

    /**
     * Creates a gift card adjustment request.
     * 
     * @param giftCard
     * @param userID
     * @param password
     * @param operatorPassword
     * @param amount
     * @param transactionNumber
     * @param terminalID
     * @param operatorID
     * @return
     */
    public static TenderRetailMessage getGivexGiftCardAdjustmentMessage(
            String giftCard,
            String userID,
            String password,
            String operatorPassword,
            String amount,
            String transactionNumber,
            String terminalID,
            String operatorID) {
        // @formatter:off
        return getGivexGiftCardRequest(true, "C3", "4",
                giftCard, userID, password, operatorPassword, 
                null, amount, 
                transactionNumber, terminalID, 
                null, 
                null, null, operatorID, null, null, null, null, null);
        // @formatter:on
    }

    /**
     * Creates a gift card balance inquiry request.
     * 
     * @param giftCard
     * @param userID
     * @param password
     * @param transactionNumber
     * @param terminalID
     * @param operatorID
     * @param entryMode
     * @return
     */
    public static TenderRetailMessage getGivexGiftCardBalanceInquiry(
            String giftCard,
            String userID,
            String password,
            String transactionNumber,
            String terminalID,
            String operatorID,
            String entryMode) {
        // @formatter:off
        return getGivexGiftCardRequest(true, "D3", "4",
                giftCard, userID, password, null, 
                null, null, 
                transactionNumber, terminalID, 
                null, 
                null, null, operatorID, null, null, null, null, entryMode);
        // @formatter:on
    }

    /**
     * Creates a gift card cancel message.
     * 
     * @param giftCard
     * @param userID
     * @param password
     * @param operatorPassword
     * @param amount
     * @param transactionNumber
     * @param terminalID
     * @param operatorID
     * @param authorizationNumber
     * @param entryMode
     * @return
     */
    public static TenderRetailMessage getGivexGiftCardCancelMessage(
            String giftCard,
            String userID,
            String password,
            String operatorPassword,
            String amount,
            String transactionNumber,
            String terminalID,
            String operatorID,
            String authorizationNumber,
            String entryMode) {
        // @formatter:off
        return getGivexGiftCardRequest(true, "B3", "4",
                giftCard, userID, password, operatorPassword, 
                null, amount, 
                transactionNumber, terminalID, 
                null, 
                null, authorizationNumber, operatorID, null, null, null, null, entryMode);
        // @formatter:on
    }

    /**
     * Creates a gift card redemption cashback message.
     * 
     * @param giftCard
     * @param userID
     * @param password
     * @param operatorPassword
     * @param amount
     * @param transactionNumber
     * @param terminalID
     * @param operatorID
     * @param securityNumber
     * @param entryMode
     * @return
     */
    public static TenderRetailMessage getGivexGiftCardCashBackRedemptionMessage(
            String giftCard,
            String userID,
            String password,
            String operatorPassword,
            String amount,
            String transactionNumber,
            String terminalID,
            String operatorID,
            String securityNumber,
            String entryMode) {
        // @formatter:off
        return getGivexGiftCardRequest(true, "83", "4",
                giftCard, userID, password, operatorPassword, 
                null, amount, 
                transactionNumber, terminalID, 
                null, 
                null, null, operatorID, null, securityNumber, null, null, entryMode);
        // @formatter:on
    }

    /**
     * Close the gift card transaction batch.
     * 
     * @param userID
     * @param transactionNumber
     * @param terminalID
     * @return
     */
    public static TenderRetailMessage getGivexGiftCardClosedBatch(
            String userID,
            String transactionNumber,
            String terminalID) {
        // @formatter:off
        return getGivexGiftCardRequest(true, "X3", "4",
                null, userID, null, null, 
                null, null, 
                transactionNumber, terminalID, 
                null, 
                null, null, null, null, null, null, null, null);
        // @formatter:on
    }

    /**
     * Create a gift card forced redemption message.
     * 
     * @param giftCard
     * @param userID
     * @param password
     * @param operatorPassword
     * @param amount
     * @param transactionNumber
     * @param terminalID
     * @param operatorID
     * @param securityNumber
     * @param entryMode
     * @return
     */
    public static TenderRetailMessage getGivexGiftCardForcedRedemptionMessage(
            String giftCard,
            String userID,
            String password,
            String operatorPassword,
            String amount,
            String transactionNumber,
            String terminalID,
            String operatorID,
            String securityNumber,
            String entryMode) {
        // @formatter:off
        return getGivexGiftCardRequest(true, "73", "4",
                giftCard, userID, password, operatorPassword, 
                null, amount, 
                transactionNumber, terminalID, 
                null, 
                null, null, operatorID, null, securityNumber, null, null, entryMode);
        // @formatter:on
    }

    /**
     * Create a gift card increment message.
     * 
     * @param giftCard
     * @param userID
     * @param password
     * @param operatorPassword
     * @param amount
     * @param transactionNumber
     * @param terminalID
     * @param operatorID
     * @param securityNumber
     * @param entryMode
     * @return
     */
    public static TenderRetailMessage getGivexGiftCardIncrement(
            String giftCard,
            String userID,
            String password,
            String operatorPassword,
            String amount,
            String transactionNumber,
            String terminalID,
            String operatorID,
            String securityNumber,
            String entryMode) {
        // @formatter:off
        return getGivexGiftCardRequest(true, "Y3", "4",
                giftCard, userID, password, operatorPassword, 
                null, amount, 
                transactionNumber, terminalID, 
                null, 
                null, null, operatorID, null, securityNumber, null, null, entryMode);
        // @formatter:on
    }

    /**
     * Create a gift card reversal message.
     * 
     * @param userID
     * @param password
     * @param operatorPassword
     * @param amount
     * @param transactionNumber
     * @param terminalID
     * @param operatorID
     * @param entryMode
     * @return
     */
    public static TenderRetailMessage getGivexGiftCardReversalMessage(
            String userID,
            String password,
            String operatorPassword,
            String amount,
            String transactionNumber,
            String terminalID,
            String operatorID,
            String entryMode) {
        // @formatter:off
        return getGivexGiftCardRequest(true, "A3", "4",
                null, userID, password, operatorPassword, 
                null, amount, 
                transactionNumber, terminalID, 
                null, 
                null, null, operatorID, null, null, null, null, entryMode);
        // @formatter:on
    }

    /**
     * Create a PIN pad initialization message.
     * 
     * @param terminalID
     * @return
     */
    public static TenderRetailMessage getPINPadInitializationMessage(
            String terminalID) {
        // @formatter:off
        return getRequest(true, "TI", "1",
                null, null, null, null, null,
                terminalID, 
                null, null);
        // @formatter:on
    }

    /**
     * Create a purchase correction message.
     * 
     * @param cardType
     * @param cardNumber
     * @param expiryDate
     * @param amount
     * @param currency
     * @param transactionNumber
     * @param terminalId
     * @param authorizationId
     * @param operatorID
     * @return
     */
    public static TenderRetailMessage getPurchaseCorrectionMessage(
            String cardType,
            String cardNumber,
            String expiryDate,
            String amount,
            String currency,
            String transactionNumber,
            String terminalId,
            String authorizationId,
            String operatorID) {
        // @formatter:off
        return getExRequest(true,
                "3" + cardType, "8",
                cardNumber, expiryDate, amount,
                transactionNumber,
                terminalId, authorizationId, 
                null, null, null, 
                null, null, null, null, null, 
                null, null, null, null, operatorID, 
                null, null, null, null, 
                null, null, null, null, null, 
                currency, null, null, null, 
                null, null, null, null, null, 
                null, null, null, null, null, 
                null, null, null, null, null, 
                null, null, null, null, null, 
                null, null, null, null, null, 
                null, null);
        // @formatter:on
    }

    /**
     * Create a receipt display message.
     * 
     * @param terminalId
     * @param clearDisplay
     * @param items
     * @param totalInformation1
     * @param totalInformation2
     * @param totalInformation3
     * @return
     */
    public static TenderRetailMessage getReceiptDisplayMessage(
            String terminalId,
            boolean clearDisplay,
            ArrayList<String> items,
            String totalInformation1,
            String totalInformation2,
            String totalInformation3) {
        // @formatter:off
        return getReceiptDisplayMessageRequest(true, "RD", "1",
                terminalId, clearDisplay, items, 
                totalInformation1, totalInformation2, totalInformation3);
        // @formatter:on
    }

    /**
     * Create a refund correction message.
     * 
     * @param cardType
     * @param cardNumber
     * @param expiryDate
     * @param amount
     * @param currency
     * @param transactionNumber
     * @param terminalId
     * @param authorizationId
     * @param operatorID
     * @return
     */
    public static TenderRetailMessage getRefundCorrectionMessage(
            String cardType,
            String cardNumber,
            String expiryDate,
            String amount,
            String currency,
            String transactionNumber,
            String terminalId,
            String authorizationId,
            String operatorID) {
        // @formatter:off
        return getExRequest(true,
                "5" + cardType, "8",
                cardNumber, expiryDate, amount,
                transactionNumber,
                terminalId, authorizationId, 
                null, null, null, 
                null, null, null, null, null, 
                null, null, null, null, operatorID, 
                null, null, null, null, 
                null, null, null, null, null, 
                currency, null, null, null, 
                null, null, null, null, null, 
                null, null, null, null, null, 
                null, null, null, null, null, 
                null, null, null, null, null, 
                null, null, null, null, null, 
                null, null);
        // @formatter:on
    }

    /**
     * Create a refund message.
     * 
     * @param CardType
     * @param cardNumber
     * @param expiryDate
     * @param amount
     * @param currency
     * @param transactionNumber
     * @param terminalId
     * @param authorizationId
     * @param operatorID
     * @return
     */
    public static TenderRetailMessage getRefundMessage(
            String CardType,
            String cardNumber,
            String expiryDate,
            String amount,
            String currency,
            String transactionNumber,
            String terminalId,
            String authorizationId,
            String operatorID) {
        // @formatter:off
        return getExRequest(true,
                "4" + CardType, "8",
                cardNumber, expiryDate, amount,
                transactionNumber,
                terminalId, authorizationId, 
                null, null, null, 
                null, null, null, null, null, 
                null, null, null, null, operatorID, 
                null, null, null, null, 
                null, null, null, null, null, 
                currency, null, null, null, 
                null, null, null, null, null, 
                null, null, null, null, null, 
                null, null, null, null, null, 
                null, null, null, null, null, 
                null, null, null, null, null, 
                null, null);
        // @formatter:on
    }

    /**
     * Create a reversal message.
     * 
     * @param cardType
     * @param terminalId
     * @param operatorID
     * @return
     */
    public static TenderRetailMessage getReversalMessage(
            String cardType,
            String terminalId,
            String operatorID) {
        // @formatter:off
        return getExRequest(true,
                "R" + cardType, "8",
                null, null, null, 
                null, 
                terminalId, null, 
                null, null, null, 
                null, null, null, null, null, 
                null, null, null, null, operatorID, 
                null, null, null, null, 
                null, null, null, null, null, 
                null, null, null, null, 
                null, null, null, null, null, 
                null, null, null, null, null, 
                null, null, null, null, null, 
                null, null, null, null, null, 
                null, null, null, null, null, 
                null, null);
        // @formatter:on
    }

    /**
     * Create a settle transactions message.
     * 
     * @param terminalID
     * @return
     */
    public static TenderRetailMessage getSettleTransactionMessage(
            String terminalID) {
        // @formatter:off
        return getRequest(true, "TS", "1",
                null, null, null, null, null,
                terminalID, 
                null, null);
        // @formatter:on
    }

    /**
     * Create a SigCap request message.
     * 
     * @param signatureTimeout
     * @param amount
     * @param terminalId
     * @param formTitle
     * @param text
     * @return
     */
    public static TenderRetailMessage getSigCap(
            String signatureTimeout,
            String amount,
            String terminalId,
            String formTitle,
            String text) {
        // @formatter:off
        return getSigCapRequest(true, "SG", "1",
                "50", signatureTimeout,
                amount, terminalId, "E", formTitle, text);
        // @formatter:on
    }

    /**
     * Create a SVS gift card request message for card activation.
     * 
     * @param cardNumber
     * @param pin
     * @param amount
     * @param stan
     * @param terminalId
     * @param currency
     * @param operatorID
     * @param invoiceNumber
     * @return
     */
    public static TenderRetailMessage getSVSGiftCardActivate(
            String cardNumber,
            String pin,
            String amount,
            String stan,
            String terminalId,
            String currency,
            String operatorID,
            String invoiceNumber) {
        // @formatter:off
        return getSVSGiftCardRequest(true, "23", "4",
                cardNumber, pin, null, amount, stan, terminalId, currency, 
                null, null, operatorID, invoiceNumber);
        // @formatter:on
    }

    /**
     * Create a SVS gift card request message for balance inquiry.
     * 
     * @param cardNumber
     * @param pin
     * @param stan
     * @param terminalId
     * @param currency
     * @param operatorID
     * @param invoiceNumber
     * @return
     */
    public static TenderRetailMessage getSVSGiftCardBalanceInquiry(
            String cardNumber,
            String pin,
            String stan,
            String terminalId,
            String currency,
            String operatorID,
            String invoiceNumber) {
        // @formatter:off
        return getSVSGiftCardRequest(true, "D3", "4",
                cardNumber, pin, null, null, stan, terminalId, currency, 
                null, null, operatorID, invoiceNumber);
        // @formatter:on
    }

    /**
     * Create a SVS gift card request message for balance transfer.
     * 
     * @param cardNumber
     * @param pin
     * @param amount
     * @param stan
     * @param terminalId
     * @param currency
     * @param operatorID
     * @param invoiceNumber
     * @return
     */
    public static TenderRetailMessage getSVSGiftCardBalanceTransfer(
            String cardNumber,
            String pin,
            String amount,
            String stan,
            String terminalId,
            String currency,
            String operatorID,
            String invoiceNumber) {
        // @formatter:off
        return getSVSGiftCardRequest(true, "E3", "4",
                cardNumber, pin, null, amount, stan, terminalId, currency, 
                null, null, operatorID, invoiceNumber);
        // @formatter:on
    }

    /**
     * Create a SVS gift card request message for cash out.
     * 
     * @param cardNumber
     * @param pin
     * @param amount
     * @param stan
     * @param terminalId
     * @param currency
     * @param operatorID
     * @param invoiceNumber
     * @return
     */
    public static TenderRetailMessage getSVSGiftCardCashOut(
            String cardNumber,
            String pin,
            String amount,
            String stan,
            String terminalId,
            String currency,
            String operatorID,
            String invoiceNumber) {
        // @formatter:off
        return getSVSGiftCardRequest(true, "A3", "4",
                cardNumber, pin, null, amount, stan, terminalId, currency, 
                null, null, operatorID, invoiceNumber);
        // @formatter:on
    }

    /**
     * Create a SVS gift card request message for card issuance.
     * 
     * @param cardNumber
     * @param pin
     * @param amount
     * @param stan
     * @param terminalId
     * @param currency
     * @param operatorID
     * @param invoiceNumber
     * @return
     */
    public static TenderRetailMessage getSVSGiftCardIssuance(
            String cardNumber,
            String pin,
            String amount,
            String stan,
            String terminalId,
            String currency,
            String operatorID,
            String invoiceNumber) {
        // @formatter:off
        return getSVSGiftCardRequest(true, "M3", "4",
                cardNumber, pin, null, amount, stan, terminalId, currency, 
                null, null, operatorID, invoiceNumber);
        // @formatter:on
    }

    /**
     * Create a SVS gift card request message for virtual card issuance.
     * 
     * @param cardNumber
     * @param pin
     * @param amount
     * @param stan
     * @param terminalId
     * @param currency
     * @param operatorID
     * @param invoiceNumber
     * @return
     */
    public static TenderRetailMessage getSVSGiftCardIssuanceVirtual(
            String cardNumber,
            String pin,
            String amount,
            String stan,
            String terminalId,
            String currency,
            String operatorID,
            String invoiceNumber) {
        // @formatter:off
        return getSVSGiftCardRequest(true, "N3", "4",
                cardNumber, pin, null, amount, stan, terminalId, currency, 
                null, null, operatorID, invoiceNumber);
        // @formatter:on
    }

    /**
     * Create a SVS gift card request message for pre-authorization completion.
     * 
     * @param cardNumber
     * @param pin
     * @param SCC
     * @param amount
     * @param stan
     * @param terminalId
     * @param currency
     * @param cardNumber2
     * @param authNumber
     * @param operatorID
     * @param invoiceNumber
     * @return
     */
    public static TenderRetailMessage getSVSGiftCardPreAuthCompletion(
            String cardNumber,
            String pin,
            String SCC,
            String amount,
            String stan,
            String terminalId,
            String currency,
            String cardNumber2,
            String authNumber,
            String operatorID,
            String invoiceNumber) {
        // @formatter:off
        return getSVSGiftCardRequest(true, "63", "4",
                cardNumber, pin, SCC, amount, stan, terminalId, currency, 
                cardNumber2, authNumber, operatorID, invoiceNumber);
        // @formatter:on
    }

    /**
     * Create a SVS gift card request message for purchase correction.
     * 
     * @param cardNumber
     * @param pin
     * @param amount
     * @param stan
     * @param terminalId
     * @param currency
     * @param operatorID
     * @param invoiceNumber
     * @return
     */
    public static TenderRetailMessage getSVSGiftCardPurchaseCorrectionMessage(
            String cardNumber,
            String pin,
            String amount,
            String stan,
            String terminalId,
            String currency,
            String operatorID,
            String invoiceNumber) {
        // @formatter:off
        return getSVSGiftCardRequest(true, "B3", "4",
                cardNumber, pin, null, amount, stan, terminalId, currency, 
                null, null, operatorID, invoiceNumber);
        // @formatter:on
    }

    /**
     * Create a SVS gift card request message for purchase.
     * 
     * @param cardNumber
     * @param pin
     * @param amount
     * @param stan
     * @param terminalId
     * @param currency
     * @param operatorID
     * @param invoiceNumber
     * @return
     */
    public static TenderRetailMessage getSVSGiftCardPurchaseMessage(
            String cardNumber,
            String pin,
            String amount,
            String stan,
            String terminalId,
            String currency,
            String operatorID,
            String invoiceNumber) {
        // @formatter:off
        return getSVSGiftCardRequest(true, "83", "4",
                cardNumber, pin, null, amount, stan, terminalId, currency, 
                null, null, operatorID, invoiceNumber);
        // @formatter:on
    }

    /**
     * Create a SVS gift card request message for refund.
     * 
     * @param cardNumber
     * @param pin
     * @param amount
     * @param stan
     * @param terminalId
     * @param currency
     * @param operatorID
     * @param invoiceNumber
     * @return
     */
    public static TenderRetailMessage getSVSGiftCardRefundMessage(
            String cardNumber,
            String pin,
            String amount,
            String stan,
            String terminalId,
            String currency,
            String operatorID,
            String invoiceNumber) {
        // @formatter:off
        return getSVSGiftCardRequest(true, "43", "4",
                cardNumber, pin, null, amount, stan, terminalId, currency, 
                null, null, operatorID, invoiceNumber);
        // @formatter:on
    }

    /**
     * Create a SVS gift card request message for the reload.
     * 
     * @param cardNumber
     * @param pin
     * @param amount
     * @param stan
     * @param terminalId
     * @param currency
     * @param operatorID
     * @param invoiceNumber
     * @return
     */
    public static TenderRetailMessage getSVSGiftCardReload(
            String cardNumber,
            String pin,
            String amount,
            String stan,
            String terminalId,
            String currency,
            String operatorID,
            String invoiceNumber) {
        // @formatter:off
        return getSVSGiftCardRequest(true, "Y3", "4",
                cardNumber, pin, null, amount, stan, terminalId, currency, 
                null, null, operatorID, invoiceNumber);
        // @formatter:on
    }

    /**
     * Create a SVS gift card request message for SignOff.
     * 
     * @param stan
     * @param terminalId
     * @return
     */
    public static TenderRetailMessage getSVSGiftCardSignOff(
            String stan,
            String terminalId) {
        // @formatter:off
        return getSVSGiftCardRequest(true, "P3", "4",
                null, null, null, null, stan, terminalId, null, null, null, null,
                null);
        // @formatter:on
    }

    /**
     * Create a SVS gift card request message for SignOn.
     * 
     * @param stan
     * @param terminalId
     * @return
     */
    public static TenderRetailMessage getSVSGiftCardSignOn(
            String stan,
            String terminalId) {
        // @formatter:off
        return getSVSGiftCardRequest(true, "O3", "4",
                null, null, null, null, stan, terminalId, null, null, null, null,
                null);
        // @formatter:on
    }

    /**
     * Builds an SW swipe-card request with subtype 1. The two post-swipe display lines lead the
     * message and the four pre-swipe lines follow the terminal ID, in the same order as the
     * arguments here.
     */
    public static TenderRetailMessage getSwipeCard(
            String dlPostSwipe1,
            String dlPostSwipe2,
            String keyedOnPinPad,
            String expiryDatePrompt,
            String entryMethod,
            String timeoutType,
            String terminalId,
            String dlPreSwipe1,
            String dlPreSwipe2,
            String dlPreSwipe3,
            String dlPreSwipe4) {
        // @formatter:off
        return getSwipeCardRequest(true,
                "SW", "1",
                dlPostSwipe1, dlPostSwipe2,
                keyedOnPinPad,
                expiryDatePrompt,
                entryMethod,
                timeoutType,
                terminalId,
                dlPreSwipe1, dlPreSwipe2, dlPreSwipe3, dlPreSwipe4);
        // @formatter:on
    }

    /**
     * Builds a GT tokenize request with subtype 1, carrying only card number, expiry date, card
     * type and terminal ID. Card number and expiry are starred out in the log copy but sent as
     * given.
     */
    public static TenderRetailMessage getTokenizeCard(
            String cardNumber,
            String expiryDate,
            String cardType,
            String terminalID) {
        // @formatter:off
        return getTokenizeCardRequestMessage(true,
                "GT", "1",
                cardNumber, expiryDate,
                cardType,
                terminalID);
        // @formatter:on
    }

    /**
     * Builds a 0U purchase on the extended subtype 8 layout. The type code carries no card type,
     * unlike the refund and correction builders. Subtype 8 with 0U is one of the combinations
     * prepareAuthorizedSAFMessage turns into F0. Arguments to getExRequest are positional:
     * operatorID must stay the 19th data argument and currency the 29th.
     */
    public static TenderRetailMessage getUnknownCardPurchaseMessage(
            String cardNumber,
            String expiryDate,
            String amount,
            String currency,
            String transactionNumber,
            String terminalId,
            String operatorID) {
        // @formatter:off
        return getExRequest(true,
                "0U", "8",
                cardNumber, expiryDate, amount,
                transactionNumber,
                terminalId, null,
                null, null, null, 
                null, null, null, null, null, 
                null, null, null, null, operatorID, 
                null, null, null, null, 
                null, null, null, null,
                null,
                currency, null, null, null, 
                null, null, null, null, null, 
                null, null, null, null, null, 
                null, null, null, null, null, 
                null, null, null, null, null, 
                null, null, null, null, null, 
                null, null);
        // @formatter:on
    }

    /**
     * Create a card not present purchase request.
     * 
     * @param cnpRequestType
     * @param cardNumber
     * @param expiryDate
     * @param amount
     * @param currency
     * @param transactionNumber
     * @param terminalId
     * @param operatorID
     * @return
     */
    public static TenderRetailMessage getCardNotPresentPurchaseMessage(
            String cnpRequestType,
            String cardNumber,
            String expiryDate,
            String amount,
            String currency,
            String transactionNumber,
            String terminalId,
            String operatorID) {
        // @formatter:off
        return getExRequest(
                true, 
                cnpRequestType,"8",
                cardNumber, expiryDate,
                amount, 
                transactionNumber,
                terminalId,
                null, 
                null,null,null,
                null,null,null,null,null,
                null,null,null,null, operatorID,
                null,null,null,null,
                null,null,null,null,null, 
                currency,null,null,null,
                null,null,null,null,null, 
                null,null,null,null,null, 
                null,null,null,null,null, 
                null,null,null,null,null, 
                null,null,null,null,null, 
                null,null);
        // @formatter:on
    }

    /**
     * Wallet purchase (0P) on the extended layout. This is the only wallet request that sends
     * transaction date and time, and it leaves merchantReferenceNumber null; the refund and
     * correction builders do the reverse. tipAmount is null from every wallet factory.
     */
    public static TenderRetailMessage getWalletPaymentRedemptionMessage(
            String barcode,
            String amount,
            String transactionNumber,
            String terminalID,
            String transactionDate,
            String transactionTime,
            String merchantDefinedData,
            String memo,
            String entryMode,
            String paymentType) {
        // @formatter:off
        return getWalletPaymentExRequest(true,
                "0P", "8",
                barcode,
                amount,
                transactionNumber,
                terminalID, 
                null, 
                transactionDate, transactionTime, merchantDefinedData, null, memo, entryMode, paymentType);
        // @formatter:on
    }

    /**
     * Wallet refund uses 4P, the same leading 4 that getRefundMessage puts before a card type.
     */
    public static TenderRetailMessage getWalletPaymentRefundMessage(
            String barcode,
            String amount,
            String transactionNumber,
            String terminalID,
            String merchantDefinedData,
            String merchantReferenceNumber,
            String memo,
            String entryMode,
            String paymentType) {
        // @formatter:off
        return getWalletPaymentExRequest(true,
                "4P", "8",
                barcode,
                amount,
                transactionNumber,
                terminalID, 
                null, 
                null, null, merchantDefinedData, merchantReferenceNumber, memo, entryMode, paymentType);
        // @formatter:on
    }

    /**
     * Wallet purchase correction uses 3P, the same leading 3 as getPurchaseCorrectionMessage.
     */
    public static TenderRetailMessage getWalletRedemptionCorrectionMessage(
            String barcode,
            String amount,
            String transactionNumber,
            String terminalID,
            String merchantDefinedData,
            String merchantReferenceNumber,
            String memo,
            String entryMode,
            String paymentType) {
        // @formatter:off
        return getWalletPaymentExRequest(true,
                "3P", "8",
                barcode,
                amount,
                transactionNumber,
                terminalID, 
                null, 
                null, null, merchantDefinedData, merchantReferenceNumber, memo, entryMode, paymentType);
        // @formatter:on
    }

    /**
     * Wallet refund correction uses 5P, the same leading 5 as getRefundCorrectionMessage.
     */
    public static TenderRetailMessage getWalletRefundCorrectionMessage(
            String barcode,
            String amount,
            String transactionNumber,
            String terminalID,
            String merchantDefinedData,
            String merchantReferenceNumber,
            String memo,
            String entryMode,
            String paymentType) {
        // @formatter:off
        return getWalletPaymentExRequest(true,
                "5P", "8",
                barcode,
                amount,
                transactionNumber,
                terminalID, 
                null, 
                null, null, merchantDefinedData, merchantReferenceNumber, memo, entryMode, paymentType);
        // @formatter:on
    }

    /**
     * Wallet reversal (RP) sends only the terminal ID. Barcode, amount and every other field go as
     * null, as in the card reversal from getReversalMessage.
     */
    public static TenderRetailMessage getWalletReversalMessage(String terminalID) {
        // @formatter:off
        return getWalletPaymentExRequest(true,
                "RP", "8",
                null,
                null,
                null,
                terminalID, 
                null, 
                null, null, null, null, null, null, null);
        // @formatter:on
    }

    /**
     * This method prepares Store and Forward messages from the previously declined online messages. The declined online messages that can be treated to Store and Forward purchase are:
     * <ul>
     * <li>Merchant - Credit - Purchase</li>
     * <li>Merchant - Unknown - Purchase</li>
     * </ul>
     * 
     * @param message
     * @param authorizationId
     * @param cardNumber
     * @param expDate
     * 
     * @return true if everything was done successfully or false otherwise.
     */
    public static boolean prepareAuthorizedSAFMessage(
            TenderRetailMessage message,
            String authorizationId,
            String cardNumber,
            String expDate) {
        // Get the message transaction type for testing
        String transactionType = message.getTransactionType();

        // Test if message subtype is 1 (merchant) or 8 (ESM request)
        if (!"1".equals(message.getSubtype()) && !"8".equals(message.getSubtype()))
            return false;

        // Set the authorization ID
        if (!MessageFactory.setAuthorizationID(message, authorizationId))
            return false;

        // Set the card number
        if (!MessageFactory.setCRN(message, cardNumber))
            return false;

        // Set the expiration date
        if (!MessageFactory.setExpDate(message, expDate))
            return false;

        // Test if it's one of the transactions to treat
        if (!"00".equals(transactionType) &&
                !"EU".equals(transactionType) &&
                !"0U".equals(transactionType)) {
            // Only 00, EU and 0U become F0. The setters above must run while the original type is
            // still set, because none of them accepts F0. They also refuse any subtype but 1 or 8,
            // which is why the first check matches theirs.
            return false;
        }

        // Set transaction type to F0 (Store and Forward Purchase)
        message.setTransactionType("F0");

        // We are done here
        return true;
    }

    /**
     * This method sets the message amount field to the given value in cents.
     * 
     * @param message TRM message to modify.
     * @param amount Amount in cents
     * 
     * @return true is the message was updated, false otherwise
     */
    public static boolean setAmount(TenderRetailMessage message, long amount) {
        // Test if message subtype is 1 to test if we have merchant
        if (!message.getSubtype().equals("1"))
            return false;

        // Get the transaction type to test if we are dealing with a card
        String transactionType = message.getTransactionType();

        // Test transaction type
        if (!transactionType.equals("00") && !transactionType.equals("40")
                && !transactionType.equals("R0"))
            return false;

        // Replace the amount field
        message.replaceField(47, 10, JUSTIFICATION_LEFT, getAmount(amount));

        // Everything done successfully
        return true;
    }

    /**
     * This method sets the Card Number field from the merchant's message to the given transaction.
     * 
     * @param message TRM message to modify.
     * @param cardNumber Credit Reference Number as a string of digits.
     * 
     * @return true is the message was updated, false otherwise
     */
    public static boolean setCRN(TenderRetailMessage message, String cardNumber) {

        // Test if message subtype is 1 to test if we have merchant
        // Test if message subtype is 8 to test if we are dealing with ESM requests
        // Test if message subtype is 4 to test if we are dealing with gift Card requests
        if (!"1".equals(message.getSubtype()) &&
                !"8".equals(message.getSubtype()) &&
                !"4".equals(message.getSubtype()))
            return false;

        // Get the transaction type to test if we are dealing with a card
        String transactionType = message.getTransactionType();

        // Test transaction type
        if (!"00".equals(transactionType) &&
                !"40".equals(transactionType) &&
                !"R0".equals(transactionType) &&
                !"0U".equals(transactionType) &&
                !"EU".equals(transactionType) &&
                !"4U".equals(transactionType) &&
                !"RU".equals(transactionType) &&
                !"3U".equals(transactionType)
                && !"M3".equals(transactionType)
                && !"83".equals(transactionType)
                && !"A3".equals(transactionType)
                && !"D3".equals(transactionType)
                && !"Y3".equals(transactionType)
                && !"43".equals(transactionType)
                && !"B3".equals(transactionType)
                && !"23".equals(transactionType)
                   && !"73".equals(transactionType)
                   && !"83".equals(transactionType)
                   && !"A3".equals(transactionType)
                   && !"C3".equals(transactionType)
                   && !"X3".equals(transactionType)
                   && !"Y3".equals(transactionType))
            return false;

        // Replace the CRN field
        message.replaceField(3, 40, JUSTIFICATION_LEFT, cardNumber);

        // Everything done successfully
        return true;
    }

    /**
     * This method converts an amount in cents into a string format representing the amount.
     * 
     * @param amount Amount to convert into string
     * 
     * @return Amount converted as a string
     */
    private static String getAmount(long amount) {
        // Declare numberFormat
        DecimalFormat numberFormat = ((DecimalFormat) DecimalFormat.getInstance(Locale.US));
        // Locale.US makes the decimal separator a dot whatever the default locale is. The pattern
        // gives no grouping, at least one integer digit and exactly two decimals. For example 1234
        // cents gives "12.34", 5 gives "0.05" and -250 gives "-2.50". From 1,000,000,000 cents the
        // text is 11 characters, one more than the 10-character amount field that setAmount
        // replaces.
        numberFormat.applyPattern("######0.00");

        // Declare amountAsDecimal
        double amountAsDecimal = amount / 100.0;

        // Declare amountAsString
        String amountAsString = numberFormat.format(amountAsDecimal);

        // Everything done successfully
        return amountAsString;
    }

    /**
     * Builds the XO device status layout. It holds eight one-character flags, a two-character
     * third PIN pad action, one more flag, then a 55-character empty slot. That slot puts the
     * terminal ID 66 characters in, as in every subtype 1 and 8 layout in this class.
     */
    private static TenderRetailMessage getDeviceStatus(
            boolean logit,
            String transactionType,
            String subtype,
            String PinPadStatus,
            String hostStatus,
            String stopProcessing,
            String versionFlag,
            String lastTransactionStatus,
            String pinPadActionFlag,
            String pinPadAction1,
            String pinPadAction2,
            String pinPadAction3,
            String pinPadAction4,
            String terminalID) {
        // With logit set, the method calls itself once with logit false to build a separate copy
        // for the log line. The inner call cannot recurse again. No field is masked here, so every
        // flag is logged as sent.
        if (logit) {
            // @formatter:off
            logger.info("Creating message: " +
                    getDeviceStatus(false, transactionType, subtype,
                            PinPadStatus, hostStatus,
                            stopProcessing, versionFlag,
                            lastTransactionStatus,
                            pinPadActionFlag, pinPadAction1,
                            pinPadAction2, pinPadAction3,
                            pinPadAction4, terminalID).toString());
            // @formatter:on
        }

        // Fields are appended in call order after type and subtype, so the order of the
        // appendField calls is the message layout. Moving one call shifts every field after it.
        TenderRetailMessage message = new TenderRetailMessage(transactionType,
                subtype);
        message.appendField(1, JUSTIFICATION_LEFT, PinPadStatus);
        message.appendField(1, JUSTIFICATION_LEFT, hostStatus);
        message.appendField(1, JUSTIFICATION_LEFT, stopProcessing);
        message.appendField(1, JUSTIFICATION_LEFT, versionFlag);
        message.appendField(1, JUSTIFICATION_LEFT, lastTransactionStatus);
        message.appendField(1, JUSTIFICATION_LEFT, pinPadActionFlag);
        message.appendField(1, JUSTIFICATION_LEFT, pinPadAction1);
        message.appendField(1, JUSTIFICATION_LEFT, pinPadAction2);
        // This action slot is two characters wide, unlike the one-character flags around it.
        message.appendField(2, JUSTIFICATION_LEFT, pinPadAction3);
        message.appendField(1, JUSTIFICATION_LEFT, pinPadAction4);
        // Empty filler: 8 flags + 2 + 1 + 55 = 66 characters before the terminal ID, the same
        // position as in the other subtype 1 requests.
        message.appendField(55, JUSTIFICATION_LEFT, null);
        message.appendField(12, JUSTIFICATION_LEFT, terminalID);

        return message;
    }

    /**
     * Builds the SM two-line display request, with a 16-character slot per line.
     */
    private static TenderRetailMessage getDisplayMessageRequest(
            boolean logit,
            String transactionType,
            String subtype,
            String line1,
            String line2,
            String terminalID) {
        // The log copy comes from one self call with logit false; both lines are logged as given.
        if (logit) {
            // @formatter:off
            logger.info("Creating message: " + 
                    getDisplayMessageRequest(false, transactionType, subtype, 
                            line1, line2, terminalID).toString());
            // @formatter:on
        }

        TenderRetailMessage message = new TenderRetailMessage(transactionType,
                subtype);
        message.appendField(16, JUSTIFICATION_LEFT, line1);
        message.appendField(16, JUSTIFICATION_LEFT, line2);
        // 16 + 16 + 34 = 66, so the terminal ID lands where the other subtype 1 layouts put it.
        message.appendField(34, JUSTIFICATION_LEFT, null);
        message.appendField(12, JUSTIFICATION_LEFT, terminalID);

        return message;
    }

    /**
     * Builds the extended subtype 8 layout shared by card purchase, refund, correction, reversal
     * and card-not-present requests. All 59 data parameters are Strings passed by position, so a
     * misplaced null moves a value into another fixed slot and still compiles. The widths add up
     * to 690 characters. The first six fields match getRequest, so setCRN, setExpDate and
     * setAuthorizationID address the same fields in both layouts.
     */
    private static TenderRetailMessage getExRequest(
            boolean logit,
            String transactionType,
            String subtype,
            String cardNumber,
            String expiryDate,
            String amount,
            String transactionNumber,
            String terminalId,
            String authorizationID,
            String installmentIndicator,
            String cvv2Indicator,
            String cvv2Value,
            String zipCode,
            String billAddress,
            String billName,
            String taxAmount,
            String tipAmount,
            String cardProgram,
            String TransDate,
            String secondaryAmount,
            String promoCode,
            String operatorID,
            String override,
            String transTime,
            String originalSequenceNumber,
            String orderNumber,
            String totalAuthAmount,
            String originalAuthAmount,
            String adjustedAmount,
            String foodAmount,
            String merchantDefinedData,
            String currency,
            String currencyMinorUnit,
            String currencyExchangeRate,
            String secureAuthData,
            String dupLevelChecking,
            String eCommerceGoodsIndicator,
            String chargeDescCode,
            String duration,
            String specialProgramCode,
            String shipZipCode,
            String taxFlag,
            String encryptedPin,
            String mac,
            String ppSerialNumber,
            String accountType,
            String transmissionNumber,
            String initializationRequired,
            String customerName,
            String echoLotteryStatus,
            String bluePayAgreementNumber,
            String bluePayUserField,
            String installmentNumber,
            String merchantReferenceNumber,
            String voidRecordValidationMCM,
            String userData,
            String emvNonTechnicalFallback,
            String motoflag,
            String pinIndicator,
            String originalTerminalID,
            String giftCardProdType,
            String totalAmountGiftCard) {
        // The log copy stars out card number, expiry, ZIP codes, bill address and name, PIN block,
        // MAC, customer name and user data with one '*' per character, or an empty string for
        // null. The log therefore shows their lengths but not their content. Other fields are
        // logged as passed.
        if (logit) {
            // @formatter:off
            logger.info("Creating message: " + 
                    getExRequest(false, transactionType, subtype, 
                            getMaskedString(cardNumber), getMaskedString(expiryDate), amount, 
                            transactionNumber, terminalId, authorizationID,
                            installmentIndicator, cvv2Indicator, cvv2Value,
                            getMaskedString(zipCode), getMaskedString(billAddress), getMaskedString(billName),
                            taxAmount, tipAmount, cardProgram, TransDate, secondaryAmount, promoCode,
                            operatorID, override,
                            transTime, originalSequenceNumber,
                            orderNumber, totalAuthAmount,
                            originalAuthAmount, adjustedAmount,
                            foodAmount, merchantDefinedData,
                            currency, currencyMinorUnit, currencyExchangeRate,
                            secureAuthData, dupLevelChecking, eCommerceGoodsIndicator,
                            chargeDescCode, duration, specialProgramCode,
                            getMaskedString(shipZipCode), taxFlag, getMaskedString(encryptedPin), getMaskedString(mac), ppSerialNumber,
                            accountType, transmissionNumber, initializationRequired,
                            getMaskedString(customerName), echoLotteryStatus, bluePayAgreementNumber,
                            bluePayUserField, installmentNumber,
                            merchantReferenceNumber, voidRecordValidationMCM,
                            getMaskedString(userData), emvNonTechnicalFallback,
                            motoflag, pinIndicator, originalTerminalID, giftCardProdType,
                            totalAmountGiftCard).toString());
            // @formatter:on
        }

        TenderRetailMessage message = new TenderRetailMessage(transactionType,
                subtype);
        // replaceField counts the card number from offset 3; setCRN replaces 40 characters there.
        message.appendField(40, JUSTIFICATION_LEFT, cardNumber);
        // Expiry starts at 3 + 40 = 43, the offset setExpDate uses.
        message.appendField(4, JUSTIFICATION_LEFT, expiryDate);
        // Amount starts at 43 + 4 = 47, the offset setAmount uses for subtype 1 messages.
        message.appendField(10, JUSTIFICATION_LEFT, amount);
        message.appendField(12, JUSTIFICATION_LEFT, transactionNumber);
        // Terminal ID starts at 47 + 10 + 12 = 69, after 66 characters of preceding fields.
        message.appendField(12, JUSTIFICATION_LEFT, terminalId);
        // Authorization ID starts at 69 + 12 = 81, the offset setAuthorizationID replaces. Refunds
        // and corrections fill it from their authorizationId argument.
        message.appendField(10, JUSTIFICATION_LEFT, authorizationID);
        message.appendField(1, JUSTIFICATION_LEFT, installmentIndicator);
        message.appendField(1, JUSTIFICATION_LEFT, cvv2Indicator);
        message.appendField(4, JUSTIFICATION_LEFT, cvv2Value);
        message.appendField(9, JUSTIFICATION_LEFT, zipCode);
        message.appendField(35, JUSTIFICATION_LEFT, billAddress);
        message.appendField(16, JUSTIFICATION_LEFT, billName);
        message.appendField(10, JUSTIFICATION_LEFT, taxAmount);
        message.appendField(10, JUSTIFICATION_LEFT, tipAmount);
        message.appendField(1, JUSTIFICATION_LEFT, cardProgram);
        message.appendField(6, JUSTIFICATION_LEFT, TransDate);
        message.appendField(10, JUSTIFICATION_LEFT, secondaryAmount);
        message.appendField(10, JUSTIFICATION_LEFT, promoCode);
        // Operator ID begins 201 characters after the start of the card number, the same position
        // getRequest gives it.
        message.appendField(16, JUSTIFICATION_LEFT, operatorID);
        message.appendField(1, JUSTIFICATION_LEFT, override);
        message.appendField(6, JUSTIFICATION_LEFT, transTime);
        message.appendField(13, JUSTIFICATION_LEFT, originalSequenceNumber);
        message.appendField(25, JUSTIFICATION_LEFT, orderNumber);
        message.appendField(8, JUSTIFICATION_LEFT, totalAuthAmount);
        message.appendField(8, JUSTIFICATION_LEFT, originalAuthAmount);
        message.appendField(8, JUSTIFICATION_LEFT, adjustedAmount);
        message.appendField(10, JUSTIFICATION_LEFT, foodAmount);
        message.appendField(30, JUSTIFICATION_LEFT, merchantDefinedData);
        // Currency is the 29th data parameter, and every factory caller puts its currency argument
        // in this slot.
        message.appendField(3, JUSTIFICATION_LEFT, currency);
        message.appendField(2, JUSTIFICATION_LEFT, currencyMinorUnit);
        message.appendField(13, JUSTIFICATION_LEFT, currencyExchangeRate);
        message.appendField(40, JUSTIFICATION_LEFT, secureAuthData);
        message.appendField(1, JUSTIFICATION_LEFT, dupLevelChecking);
        message.appendField(1, JUSTIFICATION_LEFT, eCommerceGoodsIndicator);
        message.appendField(6, JUSTIFICATION_LEFT, chargeDescCode);
        message.appendField(2, JUSTIFICATION_LEFT, duration);
        message.appendField(1, JUSTIFICATION_LEFT, specialProgramCode);
        message.appendField(9, JUSTIFICATION_LEFT, shipZipCode);
        message.appendField(1, JUSTIFICATION_LEFT, taxFlag);
        message.appendField(16, JUSTIFICATION_LEFT, encryptedPin);
        message.appendField(8, JUSTIFICATION_LEFT, mac);
        message.appendField(20, JUSTIFICATION_LEFT, ppSerialNumber);
        message.appendField(1, JUSTIFICATION_LEFT, accountType);
        message.appendField(2, JUSTIFICATION_LEFT, transmissionNumber);
        // Set initialization required field
        message.appendField(1, JUSTIFICATION_LEFT, initializationRequired);
        message.appendField(30, JUSTIFICATION_LEFT, customerName);
        message.appendField(3, JUSTIFICATION_LEFT, echoLotteryStatus);
        message.appendField(16, JUSTIFICATION_LEFT, bluePayAgreementNumber);
        message.appendField(64, JUSTIFICATION_LEFT, bluePayUserField);
        message.appendField(2, JUSTIFICATION_LEFT, installmentNumber);
        message.appendField(33, JUSTIFICATION_LEFT, merchantReferenceNumber);
        message.appendField(1, JUSTIFICATION_LEFT, voidRecordValidationMCM);
        message.appendField(60, JUSTIFICATION_LEFT, userData);
        message.appendField(1, JUSTIFICATION_LEFT, emvNonTechnicalFallback);
        message.appendField(1, JUSTIFICATION_LEFT, motoflag);
        message.appendField(1, JUSTIFICATION_LEFT, pinIndicator);
        message.appendField(12, JUSTIFICATION_LEFT, originalTerminalID);
        message.appendField(1, JUSTIFICATION_LEFT, giftCardProdType);
        message.appendField(12, JUSTIFICATION_LEFT, totalAmountGiftCard);

        return message;
    }

    /**
     * Builds the subtype 4 Givex layout, 266 characters in all. Amount starts 80 characters in,
     * terminal ID at 110, second card at 127, authorization number at 167 and operator ID at 179.
     * These are the same positions as in getSVSGiftCardRequest. The builders share the type codes
     * 23, D3, A3, B3, 83 and Y3 under subtype 4, yet A3 is a Givex reversal but an SVS cash out.
     * Type and subtype alone therefore do not tell the two layouts apart.
     */
    private static TenderRetailMessage getGivexGiftCardRequest(
            boolean logit,
            String transactionType,
            String subtype,
            String giftCard,
            String userID,
            String password,
            String operatorPassword,
            String unit,
            String amount,
            String transactionNumber,
            String terminalID,
            String reportType,
            String giftCard2,
            String authorizationNumber,
            String operatorID,
            String promoCode,
            String securityNumber,
            String bonusPoints,
            String customerNumber,
            String entryMode) {
        // Card number, user ID, password, operator password and the PIN (security number) are
        // starred out in the log copy; the other fields appear as passed.
        if (logit) {
            // @formatter:off
            logger.info("Creating message: " + 
                    getGivexGiftCardRequest(false, transactionType, subtype, getMaskedString(giftCard), 
                            getMaskedString(userID), getMaskedString(password), getMaskedString(operatorPassword), unit, amount,
                            transactionNumber, terminalID,
                            reportType, giftCard2,
                            authorizationNumber, operatorID,
                            promoCode, getMaskedString(securityNumber),
                            bonusPoints, customerNumber,
                            entryMode).toString());
            // @formatter:on
        }

        TenderRetailMessage message = new TenderRetailMessage(transactionType,
                subtype);

        message.appendField(40, JUSTIFICATION_LEFT, giftCard);
        message.appendField(10, JUSTIFICATION_LEFT, userID);
        message.appendField(10, JUSTIFICATION_LEFT, password);
        message.appendField(10, JUSTIFICATION_LEFT, operatorPassword);
        message.appendField(10, JUSTIFICATION_LEFT, unit);
        // The amount slot is 13 characters here, against 10 in the card layouts.
        message.appendField(13, JUSTIFICATION_LEFT, amount);
        // The transaction number slot is 17 wide here, against 12 in the card layouts.
        message.appendField(17, JUSTIFICATION_LEFT, transactionNumber);
        message.appendField(12, JUSTIFICATION_LEFT, terminalID);
        // This empty 3-character slot sits where the SVS layout puts its currency.
        message.appendField(3, JUSTIFICATION_LEFT, null);
        message.appendField(2, JUSTIFICATION_LEFT, reportType);
        message.appendField(40, JUSTIFICATION_LEFT, giftCard2);
        message.appendField(12, JUSTIFICATION_LEFT, authorizationNumber);
        message.appendField(16, JUSTIFICATION_LEFT, operatorID);
        message.appendField(10, JUSTIFICATION_LEFT, promoCode);
        message.appendField(16, JUSTIFICATION_LEFT, securityNumber);
        message.appendField(10, JUSTIFICATION_LEFT, bonusPoints);
        message.appendField(30, JUSTIFICATION_LEFT, customerNumber);
        message.appendField(1, JUSTIFICATION_LEFT, entryMode);
        // Trailing 4-character filler closes the layout at 266 characters.
        message.appendField(4, JUSTIFICATION_LEFT, null);

        return message;
    }

    /*
     * This method returns a string with a * for every characters in the given string.
     * 
     * @param value String to convert into string with asterix.
     * 
     * @return A String containing a * character for every characters in the original value.
     */
    private static String getMaskedString(String value) {
        // Define the size of value
        int length = (value != null) ? value.length() : 0;

        // Declare the string
        StringBuilder str = new StringBuilder();

        // Test if length contains any value
        if (length != 0) {
            // Go through every characters
            for (int i = 1; i <= length; i++) {
                // Add a * to the string
                str.append("*");
            }
        }

        // Everything done successfully
        return str.toString();
    }

    /**
     * Builds the RD receipt display request. items must not be null, since the for-each loop
     * throws NullPointerException on a null list. An empty list is accepted and yields only the
     * header and the three total lines.
     */
    private static TenderRetailMessage getReceiptDisplayMessageRequest(
            boolean logit,
            String transactionType,
            String subtype,
            String terminalID,
            boolean clearDisplay,
            ArrayList<String> items,
            String totalInformation1,
            String totalInformation2,
            String totalInformation3) {
        // The log copy comes from one self call with logit false, so Text.translate runs in both
        // calls.
        if (logit) {
            // @formatter:off
            logger.info("Creating message: " + 
                    getReceiptDisplayMessageRequest(false, transactionType, subtype, terminalID,
                            clearDisplay, items,
                            totalInformation1, totalInformation2, totalInformation3).toString());
            // @formatter:on
        }

        // Sixteen spaces, exactly the 16-character width appended for this slot.
        String reserved = "                ";
        // Eight characters, matching its 8-character slot.
        String formName = "TRANINFO";
        String formTitle = Text.translate("TXT_LINE_DISPLAY_HEADER");
        // Sent as an empty 40-character status slot.
        String status = null;

        TenderRetailMessage message = new TenderRetailMessage(transactionType,
                subtype);
        // The header adds up to 1 + 1 + 16 + 8 + 40 = 66 characters before the terminal ID,
        // matching the other subtype 1 layouts.
        message.appendField(1, JUSTIFICATION_LEFT, "E");
        message.appendField(1, JUSTIFICATION_LEFT, clearDisplay ? "1" : "0");
        message.appendField(16, JUSTIFICATION_LEFT, reserved);
        message.appendField(8, JUSTIFICATION_LEFT, formName);
        message.appendField(40, JUSTIFICATION_LEFT, formTitle);
        message.appendField(12, JUSTIFICATION_LEFT, terminalID);
        message.appendField(40, JUSTIFICATION_LEFT, status);

        // Add all the receipt items to the message
        for (String i : items) {
            // Each item is a "0" tag plus a 40-character line, so n items add 41 × n characters;
            // three items add 123.
            message.appendField(1, JUSTIFICATION_LEFT, "0");
            message.appendField(40, JUSTIFICATION_LEFT, i);
        }

        // The three totals always follow, tagged 1, 2 and 3, even when their text is null.
        message.appendField(1, JUSTIFICATION_LEFT, "1");
        message.appendField(40, JUSTIFICATION_LEFT, totalInformation1);
        message.appendField(1, JUSTIFICATION_LEFT, "2");
        message.appendField(40, JUSTIFICATION_LEFT, totalInformation2);
        message.appendField(1, JUSTIFICATION_LEFT, "3");
        message.appendField(40, JUSTIFICATION_LEFT, totalInformation3);

        return message;
    }

    /**
     * Builds the basic subtype 1 layout used by credit, debit and generic purchase, SAF clear, PIN
     * pad initialization and settlement. Its first six fields match getExRequest. Currency and the
     * empty slots between authorization ID and operator ID take 3 + 10 + 20 + 30 + 30 + 10 + 10 = 113
     * characters. Operator ID therefore starts 40 + 4 + 10 + 12 + 12 + 10 + 113 = 201 characters
     * after the card number start, the same as there. The widths total 221.
     */
    private static TenderRetailMessage getRequest(
            boolean logit,
            String transactionType,
            String subtype,
            String cardNumber,
            String expiryDate,
            String amount,
            String currency,
            String transactionNumber,
            String terminalId,
            String authorizationID,
            String operatorID) {

        // Only card number and expiry are starred out in the log copy.
        if (logit) {
            // @formatter:off
            logger.info("Creating message: " + 
                    getRequest(false, 
                            transactionType, subtype, getMaskedString(cardNumber), getMaskedString(expiryDate), amount, currency,
                            transactionNumber, terminalId, authorizationID,
                            operatorID).toString());
            // @formatter:on
        }

        TenderRetailMessage message = new TenderRetailMessage(transactionType,
                subtype);
        message.appendField(40, JUSTIFICATION_LEFT, cardNumber);
        message.appendField(4, JUSTIFICATION_LEFT, expiryDate);
        message.appendField(10, JUSTIFICATION_LEFT, amount);
        message.appendField(12, JUSTIFICATION_LEFT, transactionNumber);
        message.appendField(12, JUSTIFICATION_LEFT, terminalId);
        message.appendField(10, JUSTIFICATION_LEFT, authorizationID);
        // Currency and the empty slots after it supply the 113 characters that line operator ID
        // up with getExRequest.
        message.appendField(3, JUSTIFICATION_LEFT, currency);
        message.appendField(10, JUSTIFICATION_LEFT, null);
        message.appendField(20, JUSTIFICATION_LEFT, null);
        message.appendField(30, JUSTIFICATION_LEFT, null);
        message.appendField(30, JUSTIFICATION_LEFT, null);
        message.appendField(10, JUSTIFICATION_LEFT, null);
        message.appendField(10, JUSTIFICATION_LEFT, null);
        message.appendField(16, JUSTIFICATION_LEFT, operatorID);
        message.appendField(1, JUSTIFICATION_LEFT, null);
        message.appendField(3, JUSTIFICATION_LEFT, null);

        return message;
    }

    /**
     * Builds the SG signature capture request. getSigCap always passes "50" as signatureFormat and
     * "E" as lang. The fields before the terminal ID take 3 + 4 + 37 + 10 + 12 = 66 characters;
     * formTitle gets 50 and text 500.
     */
    private static TenderRetailMessage getSigCapRequest(
            boolean logit,
            String transactionType,
            String subtype,
            String signatureFormat,
            String timeOut,
            String amount,
            String terminalId,
            String lang,
            String formTitle,
            String text) {
        if (logit) {
            // @formatter:off
            logger.info("Creating message: " + 
                    getSigCapRequest(false, transactionType, subtype, 
                            signatureFormat, timeOut,
                            amount, terminalId,
                            lang,
                            formTitle, text).toString());
            // @formatter:on
        }

        TenderRetailMessage message = new TenderRetailMessage(transactionType,
                subtype);
        message.appendField(3, JUSTIFICATION_LEFT, signatureFormat);
        message.appendField(4, JUSTIFICATION_LEFT, timeOut);
        message.appendField(37, JUSTIFICATION_LEFT, null);
        message.appendField(10, JUSTIFICATION_LEFT, amount);
        // Empty 12-character slot just before the terminal ID.
        message.appendField(12, JUSTIFICATION_LEFT, null);
        message.appendField(12, JUSTIFICATION_LEFT, terminalId);
        message.appendField(1, JUSTIFICATION_LEFT, lang);
        message.appendField(50, JUSTIFICATION_LEFT, formTitle);
        message.appendField(500, JUSTIFICATION_LEFT, text);

        return message;
    }

    /**
     * Builds the subtype 4 SVS layout, 252 characters in all. Amount, terminal ID, second card,
     * authorization number and operator ID sit at the same positions as in the Givex layout.
     */
    private static TenderRetailMessage getSVSGiftCardRequest(
            boolean logit,
            String transactionType,
            String subtype,
            String cardNumber,
            String pin,
            String SCC,
            String amount,
            String stan,
            String terminalID,
            String currency,
            String cardNumber2,
            String AuthNumber,
            String operatorID,
            String invoiceNumber) {
        // Card number, PIN, SCC and second card number are starred out; stan, authorization and
        // invoice numbers appear as passed.
        if (logit) {
            // @formatter:off
            logger.info("Creating message: " + 
                    getSVSGiftCardRequest(false, transactionType, subtype, 
                            getMaskedString(cardNumber), getMaskedString(pin), getMaskedString(SCC),
                            amount, stan, terminalID,
                            currency, getMaskedString(cardNumber2), AuthNumber,
                            operatorID, invoiceNumber).toString());
            // @formatter:on
        }

        TenderRetailMessage message = new TenderRetailMessage(transactionType,
                subtype);
        // The card number slot is 44 wide here, against 40 in every other layout in this class.
        // The 4- and 2-character empty slots after it bring amount back to 80 characters in, as in
        // the Givex layout.
        message.appendField(44, JUSTIFICATION_LEFT, cardNumber);
        message.appendField(4, JUSTIFICATION_LEFT, null);
        message.appendField(2, JUSTIFICATION_LEFT, null);
        message.appendField(10, JUSTIFICATION_LEFT, pin);
        message.appendField(4, JUSTIFICATION_LEFT, SCC);
        message.appendField(6, JUSTIFICATION_LEFT, null);
        message.appendField(10, JUSTIFICATION_LEFT, null);
        message.appendField(13, JUSTIFICATION_LEFT, amount);
        message.appendField(6, JUSTIFICATION_LEFT, stan);
        message.appendField(11, JUSTIFICATION_LEFT, null);
        message.appendField(12, JUSTIFICATION_LEFT, terminalID);
        // Currency sits where the Givex layout has an empty 3-character slot.
        message.appendField(3, JUSTIFICATION_LEFT, currency);
        message.appendField(2, JUSTIFICATION_LEFT, null);
        message.appendField(40, JUSTIFICATION_LEFT, cardNumber2);
        message.appendField(12, JUSTIFICATION_LEFT, AuthNumber);
        message.appendField(16, JUSTIFICATION_LEFT, operatorID);
        message.appendField(10, JUSTIFICATION_LEFT, invoiceNumber);
        message.appendField(16, JUSTIFICATION_LEFT, null);
        message.appendField(20, JUSTIFICATION_LEFT, null);
        message.appendField(1, JUSTIFICATION_LEFT, null);
        message.appendField(10, JUSTIFICATION_LEFT, null);

        return message;
    }

    /**
     * Builds the swipe layout: 16 + 16 + 1 + 1 + 1 + 1 + 30 = 66 characters before the terminal
     * ID, then four 16-character pre-swipe lines adding 64 after it.
     */
    private static TenderRetailMessage getSwipeCardRequest(
            boolean logit,
            String transactionType,
            String subtype,
            String dlPostSwipe1,
            String dlPostSwipe2,
            String keyedOnPinPad,
            String expiryDatePrompt,
            String entryMethod,
            String timeoutType,
            String terminalId,
            String dlPreSwipe1,
            String dlPreSwipe2,
            String dlPreSwipe3,
            String dlPreSwipe4) {

        // The log copy comes from one self call with logit false, and no field is masked.
        if (logit) {
            // @formatter:off
            logger.info("Creating message: " + 
                    getSwipeCardRequest(false,
                            transactionType, subtype, 
                            dlPostSwipe1, dlPostSwipe2, 
                            keyedOnPinPad, 
                            expiryDatePrompt,
                            entryMethod,
                            timeoutType, 
                            terminalId,
                            dlPreSwipe1, dlPreSwipe2, dlPreSwipe3, dlPreSwipe4).toString());
            // @formatter:on
        }

        TenderRetailMessage message = new TenderRetailMessage(transactionType,
                subtype);
        message.appendField(16, JUSTIFICATION_LEFT, dlPostSwipe1);
        message.appendField(16, JUSTIFICATION_LEFT, dlPostSwipe2);
        message.appendField(1, JUSTIFICATION_LEFT, keyedOnPinPad);
        message.appendField(1, JUSTIFICATION_LEFT, expiryDatePrompt);
        message.appendField(1, JUSTIFICATION_LEFT, entryMethod);
        message.appendField(1, JUSTIFICATION_LEFT, timeoutType);
        message.appendField(30, JUSTIFICATION_LEFT, null);
        message.appendField(12, JUSTIFICATION_LEFT, terminalId);
        message.appendField(16, JUSTIFICATION_LEFT, dlPreSwipe1);
        message.appendField(16, JUSTIFICATION_LEFT, dlPreSwipe2);
        message.appendField(16, JUSTIFICATION_LEFT, dlPreSwipe3);
        message.appendField(16, JUSTIFICATION_LEFT, dlPreSwipe4);

        return message;
    }

    /**
     * Builds the GT layout: 2 + 40 + 4 + 1 + 19 = 66 characters before the terminal ID.
     */
    private static TenderRetailMessage getTokenizeCardRequestMessage(
            boolean logit,
            String transactionType,
            String subtype,
            String cardNumber,
            String expiryData,
            String cardType,
            String terminalID) {
        // Card number and expiry are starred out in the log copy.
        if (logit) {
            // @formatter:off
            logger.info("Creating message: " + 
                    getTokenizeCardRequestMessage(false,
                            transactionType, subtype, 
                            getMaskedString(cardNumber), getMaskedString(expiryData), cardType, 
                            terminalID).toString());
            // @formatter:on
        }

        TenderRetailMessage message = new TenderRetailMessage(transactionType,
                subtype);
        // This leading empty slot starts the card number two characters later than in the purchase
        // layouts.
        message.appendField(2, JUSTIFICATION_LEFT, null);
        message.appendField(40, JUSTIFICATION_LEFT, cardNumber);
        message.appendField(4, JUSTIFICATION_LEFT, expiryData);
        message.appendField(1, JUSTIFICATION_LEFT, cardType);
        message.appendField(19, JUSTIFICATION_LEFT, null);
        message.appendField(12, JUSTIFICATION_LEFT, terminalID);

        return message;
    }

    /**
     * 
     * @param logit Used to log the message or not. True to log the message and false otherwise.
     * @param transactionType Transaction type of the message
     * @param subtype Subtype of the message
     * @param barcode Barcode number captured
     * @param amount Amount captured for the transaction
     * @param transactionNumber Transaction number for this transaction
     * @param terminalID Terminal ID for this transaction
     * @param tipAmount Tip amount for this transaction
     * @param transactionDate Date of the transaction
     * @param transactionTime Time of the transaction
     * @param merchantDefinedData Merchant defined data for this transaction
     * @param merchantReferenceNumber Merchant reference number for this transaction
     * @param memo Text sent by the merchant to the customer
     * @param entryMode Entry mode of the transaction
     * @param paymentType Type of payment used for this transaction
     * @return
     */
    private static TenderRetailMessage getWalletPaymentExRequest(
            boolean logit,
            String transactionType,
            String subtype,
            String barcode,
            String amount,
            String transactionNumber,
            String terminalID,
            String tipAmount,
            String transactionDate,
            String transactionTime,
            String merchantDefinedData,
            String merchantReferenceNumber,
            String memo,
            String entryMode,
            String paymentType) {

        // The log copy comes from one self call with logit false, and no field is masked.
        if (logit) {
            // @formatter:off
            logger.info("Creating message: " + 
                    getWalletPaymentExRequest(false, 
                            transactionType, subtype, 
                            barcode, amount, 
                            transactionNumber, terminalID, 
                            tipAmount, 
                            transactionDate, transactionTime,
                            merchantDefinedData, merchantReferenceNumber,
                            memo, entryMode,
                            paymentType).toString());
            // @formatter:on
        }

        // Uses the same 59 widths in the same order as getExRequest, then entryMode (1) and
        // paymentType (2), 693 characters in all. Barcode takes the card number slot and tipAmount
        // the tip slot. Transaction date and time take the TransDate and transTime slots, and memo
        // takes the 60-character userData slot.
        TenderRetailMessage message = new TenderRetailMessage(transactionType,
                subtype);
        message.appendField(40, JUSTIFICATION_LEFT, barcode);
        // The expiry slot is empty for every wallet request.
        message.appendField(4, JUSTIFICATION_LEFT, null);
        message.appendField(10, JUSTIFICATION_LEFT, amount);
        message.appendField(12, JUSTIFICATION_LEFT, transactionNumber);
        message.appendField(12, JUSTIFICATION_LEFT, terminalID);
        message.appendField(10, JUSTIFICATION_LEFT, null);
        message.appendField(1, JUSTIFICATION_LEFT, null);
        message.appendField(1, JUSTIFICATION_LEFT, null);
        message.appendField(4, JUSTIFICATION_LEFT, null);
        message.appendField(9, JUSTIFICATION_LEFT, null);
        message.appendField(35, JUSTIFICATION_LEFT, null);
        message.appendField(16, JUSTIFICATION_LEFT, null);
        message.appendField(10, JUSTIFICATION_LEFT, null);
        message.appendField(10, JUSTIFICATION_LEFT, tipAmount);
        message.appendField(1, JUSTIFICATION_LEFT, null);
        message.appendField(6, JUSTIFICATION_LEFT, transactionDate);
        message.appendField(10, JUSTIFICATION_LEFT, null);
        message.appendField(10, JUSTIFICATION_LEFT, null);
        message.appendField(16, JUSTIFICATION_LEFT, null);
        message.appendField(1, JUSTIFICATION_LEFT, null);
        message.appendField(6, JUSTIFICATION_LEFT, transactionTime);
        message.appendField(13, JUSTIFICATION_LEFT, null);
        message.appendField(25, JUSTIFICATION_LEFT, null);
        message.appendField(8, JUSTIFICATION_LEFT, null);
        message.appendField(8, JUSTIFICATION_LEFT, null);
        message.appendField(8, JUSTIFICATION_LEFT, null);
        message.appendField(10, JUSTIFICATION_LEFT, null);
        message.appendField(30, JUSTIFICATION_LEFT, merchantDefinedData);
        message.appendField(3, JUSTIFICATION_LEFT, null);
        message.appendField(2, JUSTIFICATION_LEFT, null);
        message.appendField(13, JUSTIFICATION_LEFT, null);
        message.appendField(40, JUSTIFICATION_LEFT, null); // Secure Auth Data
        message.appendField(1, JUSTIFICATION_LEFT, null);
        message.appendField(1, JUSTIFICATION_LEFT, null);
        message.appendField(6, JUSTIFICATION_LEFT, null);
        message.appendField(2, JUSTIFICATION_LEFT, null);
        message.appendField(1, JUSTIFICATION_LEFT, null);
        message.appendField(9, JUSTIFICATION_LEFT, null);
        message.appendField(1, JUSTIFICATION_LEFT, null);
        message.appendField(16, JUSTIFICATION_LEFT, null);
        message.appendField(8, JUSTIFICATION_LEFT, null);
        message.appendField(20, JUSTIFICATION_LEFT, null);
        message.appendField(1, JUSTIFICATION_LEFT, null);
        message.appendField(2, JUSTIFICATION_LEFT, null);
        message.appendField(1, JUSTIFICATION_LEFT, null);
        message.appendField(30, JUSTIFICATION_LEFT, null);
        message.appendField(3, JUSTIFICATION_LEFT, null);
        message.appendField(16, JUSTIFICATION_LEFT, null);
        message.appendField(64, JUSTIFICATION_LEFT, null);
        message.appendField(2, JUSTIFICATION_LEFT, null);
        message.appendField(33, JUSTIFICATION_LEFT, merchantReferenceNumber);
        message.appendField(1, JUSTIFICATION_LEFT, null);
        message.appendField(60, JUSTIFICATION_LEFT, memo);
        message.appendField(1, JUSTIFICATION_LEFT, null);
        message.appendField(1, JUSTIFICATION_LEFT, null);
        message.appendField(1, JUSTIFICATION_LEFT, null);
        message.appendField(12, JUSTIFICATION_LEFT, null);
        message.appendField(1, JUSTIFICATION_LEFT, null);
        message.appendField(12, JUSTIFICATION_LEFT, null);
        // These two fields exist only in the wallet layout, past the 690 characters it shares with
        // getExRequest.
        message.appendField(1, JUSTIFICATION_LEFT, entryMode);
        message.appendField(2, JUSTIFICATION_LEFT, paymentType);

        return message;
    }

    /**
     * This method sets the message authorization ID field to the given ID from the merchant's request message.
     * 
     * @param message TRM message to modify.
     * @param authorizationID Authorization ID
     * 
     * @return true is the message was updated, false otherwise
     */
    private static boolean setAuthorizationID(TenderRetailMessage message, String authorizationID) {
        // Test if message subtype is 1 to test if we have merchant or subtype 8 for ESM
        if (!"1".equals(message.getSubtype()) && !"8".equals(message.getSubtype()))
            return false;

        // Get the transaction type to test if we are dealing with a card or ESM
        String transactionType = message.getTransactionType();

        // Test transaction type
        if (!"00".equals(transactionType) &&
                !"0U".equals(transactionType) &&
                !"EU".equals(transactionType) &&
                !"40".equals(transactionType) &&
                !"R0".equals(transactionType))
            return false;

        // Replace the authorization ID field
        message.replaceField(81, 10, JUSTIFICATION_LEFT, authorizationID);

        // Everything done successfully
        return true;
    }

    /**
     * This method sets the Expiry date field from the merchant's message to the given transaction.
     * 
     * @param message TRM message to modify.
     * @param expDate Expiry date.
     * 
     * @return true is the message was updated, false otherwise
     */
    private static boolean setExpDate(TenderRetailMessage message, String expDate) {
        // Test if message subtype is 1 to test if we have merchant or subtype 8 for ESM
        if (!"1".equals(message.getSubtype()) &&
                !"8".equals(message.getSubtype()))
            return false;

        // Get the transaction type to test if we are dealing with a card
        String transactionType = message.getTransactionType();

        // Test transaction type
        if (!"00".equals(transactionType) &&
                !"0U".equals(transactionType) &&
                !"EU".equals(transactionType) &&
                !"40".equals(transactionType) &&
                !"R0".equals(transactionType))
            return false;

        // Replace the expiry date field
        message.replaceField(43, 4, JUSTIFICATION_LEFT, expDate);

        // Everything done successfully
        return true;
    }
}
