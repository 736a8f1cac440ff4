/*
 * Sends wallet (QR code) payments, refunds, reversals and last-transaction reversals over a Tender
 * Retail connection and turns each reply into an EPSResult. The constructor stores the terminal ID
 * and host from configuration in static fields, so all instances share the values from the most
 * recent construction. Each transaction method gathers fields from the EPSRequest and its wallet,
 * and maps the wallet's entry mode and type to numeric codes through getEntryMethod and
 * getPaymentType. It then checks the mandatory data, asks MessageFactory for a message, sends it
 * with the default timeout and converts the response with the "generic" variant before passing it
 * to checkPrintBuffer. Missing mandatory data yields result code 6 without contacting the host.
 */
package valrorel.eft.tenderretail;

import java.text.SimpleDateFormat;
import java.util.Date;

import valrorel.eft.common.properties.Text;
import valrorel.eft.interfaces.EPSHost;
import valrorel.eft.interfaces.EPSOriginalTransaction;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.interfaces.EPSResult;
import valrorel.eft.interfaces.EPSWallet;

public class WalletPayment extends TenderRetailClient {
    /**
     * Static, so every instance sees the same value. The constructor sets it, defaulting to
     * "citcon". Reversal only builds a message when it equals "ALIPAY", ignoring case.
     */
    private static String host;
    /**
     * Static like host. An empty value, which is the configured default, makes payment, refund and
     * reversal fail their mandatory check with code 6.
     */
    private static String terminalID;

    public static String getHost() {
        return host;
    }

    public static String getTerminalID() {
        return terminalID;
    }

    /**
     * Formats the current clock as a two-digit month, day and year with no separators. If
     * formatting throws, it logs the error and returns null.
     */
    private static String getDate() {
        String date = null;
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("MMddyy");
            date = formatter.format(new Date(System.currentTimeMillis()));
        } catch (Exception exc) {
            logger.error("Unexpected error in getDate()");
        }
        return date;
    }

    /**
     * Formats the current clock as 24-hour hours, minutes and seconds, so 2:07:09 pm gives
     * "140709". If formatting throws, it logs the error and returns null.
     */
    private static String getTime() {
        String time = null;
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("HHmmss");
            time = formatter.format(new Date(System.currentTimeMillis()));
        } catch (Exception exc) {
            logger.error("Unexpected error in getTime()");
        }
        return time;
    }
    
    /**
     * Overwrites the static terminalID and host, so creating a second instance with different
     * properties also changes them for the first.
     */
    public WalletPayment(TenderRetailConnection connection, EPSHost epsHost, EPSProperties configProperties) {
        super(connection, epsHost, configProperties);

        // Read the wallet configuration properties
        terminalID = configProperties.getProperty("wallet.terminal.id", "");

        host = configProperties.getProperty("wallet.host", "citcon");    
    }

    /**
     * Payment needs a configured terminal ID and a wallet account ID to use as the barcode. Amount
     * and transaction number are sent as the decimal strings of the request values, date and time
     * are read from the local clock at call time, and memo is left null.
     */
    @Override
    public EPSResult payment(EPSRequest request) {
        logger.info("Wallet Payment");
        EPSResult retValue = null;
        EPSWallet wallet = request.getWallet();
        TenderRetailMessage Message = null;
        // A null wallet leaves barcode null, which fails the mandatory check below.
        String barcode = wallet != null ? wallet.getWalletAccountId() : null;
        String amount = String.valueOf(request.getValue());
        String transactionName = "Payment";
        String transactionNumber = String.valueOf(request.getTransactionNumber());
        String transactionDate = getDate();
        String transactionTime = getTime();
        String memo = null;
        String entryMode = getEntryMethod(wallet);
        String paymentType = getPaymentType(wallet);
        // Test for mandatory values
        if ((terminalID == null || terminalID.isEmpty()) || (barcode == null) || (paymentType == null)) {
            logger.error("Mandatory data missing so aborting request");
            retValue = new EPSResult(6);
            retValue.setOperatorMessage(Text.translate("TXT_ISSUE_WITH_REQUEST"));
        } else {
            // Obtain the Tender Retail Message
            Message = MessageFactory.getWalletPaymentRedemptionMessage(barcode, amount, transactionNumber, terminalID, transactionDate, transactionTime, transactionName, memo, entryMode, paymentType);
            // Get Response Message and convert
            TenderRetailResponse response = connection.sendAndReceive(Message, TenderRetailConnection.TIMEOUT_DEFAULT);
            response.convertToEPSResult(request);
            // The caller receives the result built by the "generic" conversion.
            retValue = response.convertToEPSResult(request ,"generic");
            // checkPrintBuffer
            checkPrintBuffer(response,retValue);
        }
        return retValue;
    }

    /**
     * Refund identifies the original sale by a reference number. It starts as the original
     * transaction's acquirer reference and is replaced by the card token when the request carries
     * one. If neither is present, or the terminal ID is empty, the method returns code 6. Barcode
     * is not part of that check.
     */
    @Override
    public EPSResult refund(EPSRequest request) {
        logger.info("Wallet Refund");
        EPSResult retValue = null;
        EPSWallet wallet = request.getWallet();
        TenderRetailMessage Message = null;
        // Set Transaction Data
        String barcode = wallet != null ? wallet.getWalletAccountId() : null;
        String amount = String.valueOf(request.getValue());
        String transactionNumber = String.valueOf(request.getTransactionNumber());
        String memo = null;
        String referenceNumber = null;
        String transactionName = null;
        String entryMode = getEntryMethod(wallet);
        String paymentType = getPaymentType(wallet);
        EPSOriginalTransaction origTrans = request.getOriginalTransaction();
        if (origTrans != null) {            
            // The original customer reference becomes the transaction name. If it is absent or
            // empty, the name falls back to "Refund" below.
            transactionName = origTrans.getCustomerReference();
            referenceNumber = origTrans.getAcquirerTransactionReference();
            // Values from the original wallet replace the request wallet's, as the numeric codes
            // from getEntryMethod and getPaymentType.
            EPSWallet origWallet = origTrans.getWallet();
            if (origWallet != null) { 
                entryMode = getEntryMethod(origWallet);
                // Here the barcode comes from the original wallet's QR code, not from the account
                // ID used for the request wallet.
                barcode = origWallet.getQRCode();
                paymentType = getPaymentType(origWallet);
            }
        }
        // Default transaction name
        if (transactionName == null || transactionName.isEmpty()) {
            transactionName = "Refund";
        }
        // Card token overrides the reference number
        if (request.getCard() != null && request.getCard().getToken() != null) {
            // A token takes priority over the acquirer reference even when both are present.
            referenceNumber = request.getCard().getToken();
        }
        // Test for mandatory values
        if ((terminalID == null || terminalID.isEmpty()) || (referenceNumber == null)) {
            logger.error("Mandatory data missing so aborting request");
            retValue = new EPSResult(6);
            retValue.setOperatorMessage(Text.translate("TXT_ISSUE_WITH_REQUEST"));
        } else {
            // Obtain the Tender Retail Message
            Message = MessageFactory.getWalletPaymentRefundMessage(barcode, amount, transactionNumber, terminalID, transactionName, referenceNumber, memo, entryMode, paymentType); 
            // Get Response Message and convert
            TenderRetailResponse response = connection.sendAndReceive(Message, TenderRetailConnection.TIMEOUT_DEFAULT);
            response.convertToEPSResult(request);
            retValue = response.convertToEPSResult(request ,"generic");
            // checkPrintBuffer
            checkPrintBuffer(response,retValue);
        }
        return retValue;
    }

    /**
     * Reversal gathers its data the same way refund does, defaults the name to "Cancel" and also
     * reads the original transaction's action. Only an original action of 1 with the host set to
     * ALIPAY builds a correction message. Any other combination returns code 15 without sending
     * anything, including no original transaction (the action stays 0) or the default host.
     */
    @Override
    public EPSResult reversal(EPSRequest request) {
        logger.info("Wallet Reversal");
        EPSResult retValue = null;
        EPSWallet wallet = request.getWallet();
        TenderRetailMessage Message = null;
        // Set Transaction Data
        String barcode = wallet != null ? wallet.getWalletAccountId() : null;
        String amount = String.valueOf(request.getValue());
        String transactionNumber = String.valueOf(request.getTransactionNumber());
        String memo = null;
        String entryMode = getEntryMethod(wallet);
        String transactionName = null;
        String referenceNumber = null;
        String paymentType = getPaymentType(wallet);
        EPSOriginalTransaction origTrans = request.getOriginalTransaction();
        int origTransAction = 0;
        if (origTrans != null) {
            transactionName = origTrans.getCustomerReference();
            referenceNumber = origTrans.getAcquirerTransactionReference();
            origTransAction = origTrans.getAction();
            EPSWallet origWallet = origTrans.getWallet();
            if (origWallet != null) { 
                // As in refund, the original wallet's entry mode, QR code and type replace the
                // request wallet's values, as numeric codes.
                entryMode = getEntryMethod(origWallet);
                barcode = origWallet.getQRCode();
                paymentType = getPaymentType(origWallet);
            }
        }
        // Default transaction name
        if (transactionName == null || transactionName.isEmpty()) {
            transactionName = "Cancel";
        }
        // Card token overrides the reference number
        if (request.getCard() != null && request.getCard().getToken() != null) {
            referenceNumber = request.getCard().getToken();
        }
        // Test for mandatory values
        if ((terminalID == null || terminalID.isEmpty()) || (referenceNumber == null)) {
            logger.error("Mandatory data missing so aborting request");
            retValue = new EPSResult(6);
            retValue.setOperatorMessage(Text.translate("TXT_ISSUE_WITH_REQUEST"));
        } else {
            // Obtain the Tender Retail Message        
            if (1 == origTransAction && "ALIPAY".equalsIgnoreCase(host)) {
                Message = MessageFactory.getWalletRedemptionCorrectionMessage(barcode, amount, transactionNumber, terminalID, transactionName, referenceNumber, memo, entryMode, paymentType);
            } else {
                logger.error("Action " + origTransAction + " is not supported by this core: " + request);
                retValue = new EPSResult(15);
                retValue.setOperatorMessage(Text.translate("TXT_ISSUE_WITH_REQUEST"));
                // Returning here skips the send and print-buffer steps, since Message is still
                // null.
                return retValue;
            }  
            // Get Response Message and convert
            TenderRetailResponse response = connection.sendAndReceive(Message, TenderRetailConnection.TIMEOUT_DEFAULT);
            response.convertToEPSResult(request);
            retValue = response.convertToEPSResult(request ,"generic");
            // checkPrintBuffer
            checkPrintBuffer(response,retValue);
        }
        return retValue;
    }

    /**
     * Sends a reversal that carries only the terminal ID. There is no mandatory-data check, so the
     * request goes out even when the terminal ID is empty.
     */
    public EPSResult reverseLastTransaction(EPSRequest request) {
        logger.info("Wallet Reverse Last Transaction");
        EPSResult retValue = null;
        // Obtain the Tender Retail Message        
        TenderRetailMessage Message = MessageFactory.getWalletReversalMessage(terminalID);
        // Get Response Message and convert
        TenderRetailResponse response = connection.sendAndReceive(Message, TenderRetailConnection.TIMEOUT_DEFAULT);
        response.convertToEPSResult(request);
        retValue = response.convertToEPSResult(request ,"generic");
        // checkPrintBuffer
        checkPrintBuffer(response,retValue);
        return retValue;
    }

    /**
     * Both switch branches and the no-wallet branch assign the same barcode entry-mode constant,
     * so the result does not depend on the wallet; the branches differ only in what they log.
     */
    private String getEntryMethod(EPSWallet wallet) {
        // Get the Entry Method, always QR code
        String entryMethod = null;
        logger.debug("Obtaining card entry mode");
        if (wallet != null && (wallet.getWalletAccountEntryMode() != null)) {
            // Obtain the entry mode from the wallet object
            switch (wallet.getWalletAccountEntryMode()) {
                case SCAN: //QR Code
                    entryMethod = String.valueOf(CARD_INFO_ENTRY_MODE_BARCODE);
                    break;   
                default:
                    logger.debug("entry mode unknown so setting entry method to qr code");
                    entryMethod = String.valueOf(CARD_INFO_ENTRY_MODE_BARCODE);
                    break;
            }
        } else {
            logger.debug("no wallet entry mode information in EPSWallet. Setting entry method to qr code");
            entryMethod = String.valueOf(CARD_INFO_ENTRY_MODE_BARCODE);
        }
        return entryMethod;
    }
    /**
     * Returns "34" for ALIPAY, "35" for WECHAT_PAY, and "0" for any other type, a null type or a
     * null wallet.
     */
    private String getPaymentType(EPSWallet wallet) {
        int paymentType = 0;
        if (wallet != null && wallet.getWalletType() != null) {
            EPSWallet.WalletType walletType = wallet.getWalletType();

            switch (walletType) {
                case ALIPAY:
                    paymentType = PAYMENT_TYPE_ALIPAY;
                    logger.debug("entry Mode: " + paymentType + " set as alipay");
                    break;   
                case WECHAT_PAY:
                    paymentType = PAYMENT_TYPE_WECHAT;
                    logger.debug("entry Mode: " + paymentType + " set as wechat");
                    break;                
                default:
                    logger.debug("unknown payment type");
                break;
            }
        }        
        // The int code is turned into its decimal string, so this method returns a string even
        // when no wallet type matched.
        return String.valueOf(paymentType);
    }
}
