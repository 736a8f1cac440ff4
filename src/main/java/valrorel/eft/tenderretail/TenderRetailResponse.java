/*
 * Turns the answer lines returned by the payment software into an EPSResult. A response object
 * keeps the raw lines. convertToEPSResult first looks for the ACK or NAK marker. It then lazily
 * parses the fixed-width answer field, the name:value receipt properties between the RCP and RCT
 * markers, and up to two printable receipts, and copies card, wallet, amount, timestamp and code
 * values into a result it builds only once. Signature data after the SGN marker is cut out using a
 * two-byte big-endian length prefix. Static helpers parse longs and compact digit-only time
 * strings.
 */
package valrorel.eft.tenderretail;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import valrorel.eft.common.Utils;
import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.interfaces.EPSCard;
import valrorel.eft.interfaces.EPSFileProperties;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.interfaces.EPSResult;
import valrorel.eft.interfaces.EPSWallet;

/**
 * Implementing InternalConstants lets the code use the marker and receipt-code constants without
 * qualification.
 */
public class TenderRetailResponse implements InternalConstants {

    private static final EPSLogger logger = EPSLogger.getEPSLogger(TenderRetailResponse.class);

    /**
     * The transaction type passed to convertToEPSResult is only written to the log, so it does not
     * change how the answer is parsed.
     */
    public static final String EFT_TRANSACTION_TYPE_GENERIC = "generic";

    public static final String EFT_TRANSACTION_TYPE_SETTLEMENT = "settle";

    public static final String EFT_TRANSACTION_TYPE_CLEAR_SAF_QUEUE = "clearSAF";

    public static final String EFT_TRANSACTION_TYPE_INITIALIZE_PINPAD = "initializePinPad";

    /**
     * Parses s as a long and returns def when s is null or unparsable, logging the failure. For
     * example, atol("12", -1) gives 12 and atol("1x", -1) gives -1.
     */
    public static long atol(String s, long def) {
        long retValue = def;
        try {
            if (s != null) {
                retValue = Long.parseLong(s);
            }
        } catch (Exception e) {
            logger.error("atol");
        }
        return retValue;
    }

    /**
     * Factory for answers whose signature length is read from the SGN line itself.
     */
    public static TenderRetailResponse decode(String[] answer, EPSProperties configProperties) {
        return new TenderRetailResponse(answer, configProperties);
    }

    /**
     * Factory for answers whose two signature length bytes were read separately and are supplied
     * as sig2Bytes.
     */
    public static TenderRetailResponse decode(String[] answer, EPSProperties configProperties, int[] sig2Bytes) {
        return new TenderRetailResponse(answer, configProperties, sig2Bytes);
    }

    /**
     * Walks timeFormat one character at a time, and each character consumes the next digits of
     * sTime. 'Y' consumes four digits and every other character consumes two. For example, format
     * "HMS" with "101151" sets 10:11:51. Fields not named in the format keep the current date and
     * time values. An unknown format character, or digits that run out or fail to parse, makes the
     * method return null.
     */
    public static GregorianCalendar makeGregorianByString(String sTime, String timeFormat) {
        // prepare retval
        GregorianCalendar cal = new GregorianCalendar();
        // set milliseconds to zero to prevent confusing results
        cal.set(GregorianCalendar.MILLISECOND, 0);

        // Offset into sTime of the next unread digit group; it advances by the width each field
        // actually consumed.
        int pos = 0;
        for (int i = 0; i < timeFormat.length(); i++) {
            char fmt = timeFormat.charAt(i);
            int field = -1;

            switch (fmt) {
            case 'y':
            case 'Y':
                field = GregorianCalendar.YEAR;
                break;
            case 'm':
                field = GregorianCalendar.MONTH;
                break;
            case 'd':
                field = GregorianCalendar.DAY_OF_MONTH;
                break;
            case 'H':
                field = GregorianCalendar.HOUR_OF_DAY;
                break;
            case 'M':
                field = GregorianCalendar.MINUTE;
                break;
            case 'S':
                field = GregorianCalendar.SECOND;
                break;
            default:
                return null;
            }

            // A returned width of 0 signals a parse failure, which aborts the whole conversion.
            int len = setGregorField(cal, field, sTime, fmt, pos);
            if (len == 0) {
                return null;
            }
            pos += len;
        }

        return cal;
    }

    /**
     * Reads the digit group at pos, adjusts it for the calendar, sets it on cal and returns the
     * width consumed, or 0 on failure. Failure means the group runs past the end of time, or atol
     * yields -1; a literal "-1" is therefore rejected too.
     */
    protected static int setGregorField(GregorianCalendar cal, int field, String time, char format, int pos) {
        int len = (format == 'Y') ? 4 : 2;
        if ((pos + len) > time.length()) {
            return 0;
        }

        // A non-numeric group makes atol return the -1 default, which the next check treats as
        // failure.
        int val = (int) atol(time.substring(pos, pos + len), -1L);
        if (val == -1) {
            return 0;
        }

        // Day "00" means the last day of the month already held by cal. With a format such as
        // "ymd", that is the parsed month; if the day comes first, it is the month of the current
        // date.
        if (format == 'd' && val == 0) {
            val = cal.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);
        }
        // Calendar months are zero-based, so "01" becomes 0.
        if (format == 'm') {
            val--;
        }
        // Lower-case 'y' holds a two-digit year counted from 2000, so "07" becomes 2007.
        // Upper-case 'Y' uses its four digits as they are.
        if (format == 'y') {
            val += 2000;
        }

        cal.set(field, val);
        return len;
    }

    protected InternalConstants core;

    /**
     * Supplies the card range lookup flag, the list of receipt fields copied into miscellaneous
     * data, and the operator-message suppression settings.
     */
    protected EPSProperties configProperties = null;

    // Inbound answer from TenderRetail
    protected String[] response;

    // Response properties from |SRS| format
    // |<ANSWER>|<RECEIPT>| ..........
    protected Properties responseProperties;

    // from TAG RCP
    public Properties receiptProperties;

    // Receipt from TenderRetail
    // from TAG RCT
    protected Vector eftDocuments;

    /**
     * Built on the first convertToEPSResult call and returned unchanged by every later call.
     */
    protected EPSResult result;

    protected boolean signatureRequired;

    /**
     * Signature characters after the two length characters, or null when no usable SGN data was
     * found.
     */
    private String signature;

    /**
     * The two signature length bytes, high byte first. When present, they take precedence over the
     * length characters inside the SGN data.
     */
    private int[] sig2Bytes;

    /**
     * Scans for a signature at construction. The other constructor passes the data after the SGN
     * marker through parseSignature(String).
     */
    protected TenderRetailResponse(String[] response, EPSProperties configProperties) {
        this.response = response;
        this.configProperties = configProperties;
        // response must be assigned before the scan, since parseSignature reads it.
        parseSignature();

    }

    /**
     * Uses the separately read length bytes. The SGN text here is the remainder of the first line
     * holding the marker.
     */
    protected TenderRetailResponse(String[] response, EPSProperties configProperties, int[] sig2Bytes) {
        this.response = response;
        this.configProperties = configProperties;
        this.sig2Bytes = sig2Bytes;
        // Returns the rest of the first line that contains the SGN marker, or null when no line
        // does.
        String signatureData = extract(RESPONSE_SGN);
        if (signatureData != null) {
            try {
                // parseSignature(String) compares with the SGN length of the receipt data.
                getReceiptData();
                // This runs only after receipt data loaded, so if getReceiptData throws, the
                // signature is neither flagged as required nor parsed.
                setSignatureRequired(true);
                parseSignature(signatureData);
            } catch (Exception e) {
                logger.error("Signature data not parsable: " + e.getMessage());
            }
        }
    }

    /**
     * Uses the generic transaction type, which only affects logging.
     */
    public EPSResult convertToEPSResult(EPSRequest eftRequest) {
        return convertToEPSResult(eftRequest, EFT_TRANSACTION_TYPE_GENERIC);
    }

    /**
     * Builds the result only on the first call; later calls return the cached result even when
     * given a different request. Error code 3 marks a missing response, 2 a NAK, and 10 any
     * exception while parsing. On an ACK, the code is set by fillEPSResult. Parsing happens in a
     * fixed order, because fillEPSResult reads responseProperties and receiptProperties. An
     * exception in any step, for example missing receipt data, yields code 10, and fields already
     * set on the result stay there.
     */
    public EPSResult convertToEPSResult(EPSRequest eftRequest, String eftTransactionType) {
        if (result == null) {
            logger.info("Converting data, creating EPSResult of type " + eftTransactionType);
            result = new EPSResult(true);

            if (response == null) {
                logger.error("Communication with TenderRetail software failed - no response");
                result.setErrorCode(3);
            } else {
                try {
                    // TEST server response
                    boolean isSuccessMessage = getMessageSuccess(new StringBuffer());
                    if (isSuccessMessage == false) {
                        logger.info("Transaction declined! Message answer NAK.");
                        result.setErrorCode(2);
                    } else {
                        logger.info("Transaction submission correct. Received ACK");
                        // The answer, receipt data and receipts are parsed and cached in the order
                        // fillEPSResult needs them.
                        getResponse();
                        getReceiptData();
                        getReceipts();
                        fillEPSResult(eftRequest);
                    }
                } catch (Exception exc) {
                    logger.error("TenderRetail response not parsable. Assuming transaction as aborted/ declined.");
                    result.setErrorCode(10);
                }
            }
            // No answer, a NAK or an unparsable answer may leave no receipt data, which the callers
            // read next.
            if (receiptProperties == null) receiptProperties = new Properties();
        }
        return result;
    }

    public Vector getEftDocuments() {
        return eftDocuments;
    }

    /**
     * Returns true when some line contains the ACK marker and false when only a NAK marker is
     * found. It throws when neither marker appears. message is cleared and then filled with the
     * rest of the line after whichever marker was found.
     */
    public boolean getMessageSuccess(StringBuffer message) throws Exception {
        logger.debug("Evaluating message success.");

        // ACK is looked for first, so a response containing both markers counts as a success.
        String serverMessage = extract(RESPONSE_ACK);
        boolean isSuccessMessage = (serverMessage != null);

        if (serverMessage == null) {
            serverMessage = extract(RESPONSE_NAK);
        }
        if (serverMessage == null) {
            throw new Exception("Could not understand message from server.");
        }
        message.setLength(0);
        message.append(serverMessage);

        return isSuccessMessage;
    }

    /**
     * Parses the text between the RCP and RCT markers once and caches it. It throws when that text
     * cannot be found. After convertToEPSResult has run, the field is at least an empty
     * Properties, so a later call returns that instead of throwing.
     */
    public Properties getReceiptData() throws Exception {
        if (receiptProperties == null) {
            // The block may span several lines; extract joins them with '\n', which
            // evaluateReceiptData then splits on.
            String receiptData = extract(RESPONSE_RCP, RESPONSE_RCT);
            if (receiptData == null) {
                throw new Exception("No recept data found!");
            }
            receiptProperties = evaluateReceiptData(receiptData);
            logger.debug("total receiptProperties found " + receiptProperties.size());
        }
        return receiptProperties;
    }

    /**
     * Reads the bracketed number from RES, so "RES:[0]" gives 0. A missing RES, a value without
     * brackets, or receipt data that was never loaded all give -1, so the result is never null.
     */
    public Integer getReceiptResultCode() {
        Integer resultCode = null;
        try {
            String value = receiptProperties.getProperty("RES");
            if (value != null) {
                resultCode = getIntFromReceiptProperty(value);
            } else {
                logger.error("Error converting the received error code.");
                resultCode = -1;
            }
        } catch (Exception e) { // NOSONAR
            logger.warn("Failed to access receipt data.");
            resultCode = -1;
        }
        return resultCode;
    }

    /**
     * Builds the receipt list once. Each element is a String[] of lines with trailing whitespace
     * and control characters removed. Receipts that come back empty are left out.
     */
    public Vector getReceipts() throws Exception {
        // all receipts are stored plain in text in eftDocuments[]
        if (eftDocuments == null) {
            logger.debug("Extracting receipts from received answer");
            eftDocuments = new Vector<>();
            // Receipt 1 follows the RCT marker and receipt 2 the ESC marker. The loop stops at the
            // first null, so a missing first receipt also skips the second.
            String formattedReceipt;
            // keep looping until getFormattedReceipt returns null, i.e. there are no more receipts to add
            for (int count = 1; (formattedReceipt = getFormattedReceipt(count)) != null; count++) {
                // cut all the newlines into a vector
                if ("".equals(formattedReceipt) == false) {
                    Vector formattedReceiptLines = new Vector<>();
                    // Delimiters are returned as tokens, so consecutive newlines can be told apart
                    // from text and kept as empty lines.
                    StringTokenizer tok = new StringTokenizer(formattedReceipt, "\n", true);
                    while (tok.hasMoreTokens()) {
                        String line = tok.nextToken();
                        // Line may not contain the trailing newline character
                        if (line.indexOf("\n") != -1) {
                            line = ""; // a delimiter token here means an empty line
                        } else {
                            try {
                                // After a text token, the newline that ends it is consumed here.
                                // The next token read is then either text or a newline that stands
                                // for an empty line.
                                tok.nextToken();
                            } catch (NoSuchElementException nsee) {
                                logger.error("Last line may not contain trailing newline character");
                            }
                        }

                        // remove trailing whitespace and control characters at the end of the line
                        int length = line.length() - 1;
                        // Only lines of two or more characters are trimmed, and the loop stops at
                        // index 0, so the first character is always kept. For example, "AB  \r"
                        // becomes "AB".
                        if (length > 0) {
                            while (length > 0 && line.charAt(length) <= ' ') {
                                length--;
                            }
                            line = line.substring(0, length + 1);
                        }
                        // add the current line to the list
                        formattedReceiptLines.add(line);
                    }
                    // the lines are passed on as an array
                    String[] receipt = new String[formattedReceiptLines.size()];
                    for (int i = 0; i < formattedReceiptLines.size(); i++) {
                        receipt[i] = (String) formattedReceiptLines.get(i);
                    }
                    eftDocuments.add(receipt);
                }
            }
        }
        return eftDocuments;
    }

    /**
     * STL is read as a plain integer, without brackets. The method returns null when STL is
     * missing, unparsable, or receipt data was never loaded.
     */
    public Integer getReceiptSettlementCode() {
        Integer settlementCode = null;
        try {
            String value = receiptProperties.getProperty("STL");
            if (value != null) {
                // Integer(String) throws NumberFormatException on a non-numeric value, and the
                // catch below turns that into null.
                settlementCode = new Integer(value);
            }
        } catch (Exception e) { // NOSONAR
            logger.warn("Failed to access receipt data.");
        }
        return settlementCode;
    }

    /**
     * Parses the text after the answer marker once and caches it. A missing marker leads
     * evaluateAnswer to throw.
     */
    public Properties getResponse() throws Exception {
        if (responseProperties == null) {
            String answer = extract(RESPONSE_ANSWER);
            responseProperties = evaluateAnswer(answer);
        }
        return responseProperties;
    }

    protected void parseSignature() {
        // Only the first line with the SGN marker is used, and every occurrence of the marker on
        // that line is removed. Without a response there is nothing to scan.
        if (response == null) {
            return;
        }
        for (String line : response) {
            if (line.contains(RESPONSE_SGN)) {
                setSignatureRequired(true); // means signature is required
                setSignature(line.replace(RESPONSE_SGN, "")); // set the signature data in the field
                break; // we found the signature so we can stop looping
            }
        }
    }

    /**
     * Reads the signature length from the first two characters as a big-endian short. It then
     * keeps exactly that many following characters. Data of two characters or fewer leaves the
     * signature unchanged.
     */
    private void setSignature(String signatureData) {
        logger.debug("parsing signature data");
        int beginIndex = 0;
        int signatureDataLength = 2; // the first two bytes of the signature data hold its length
        if (signatureData.length() > signatureDataLength) {
            // we are expecting Signature length from first two bytes of ".....&<len><sig>.... "
            // This path is taken for answers read as Cp1252, so the length bytes are restored
            // with the same charset, whatever the platform default is.
            ByteBuffer buffer = ByteBuffer.wrap(
                    signatureData.substring(beginIndex, signatureDataLength).getBytes(Charset.forName("Cp1252")));
            // getShort combines the two bytes as first*256+second; for example, bytes 1 and 44
            // give a length of 300.
            int signatureLength = buffer.getShort();
            logger.debug("Signature length: " + signatureLength);
            int endIndex = signatureDataLength + signatureLength;
            // When the data is shorter than the declared length, the signature keeps its previous
            // value and only an error is logged.
            if (signatureData.length() >= endIndex) {
                signature = signatureData.substring(signatureDataLength, endIndex);
            } else {
                logger.error("Signature length mismatch from response");
            }
        }
    }

    protected void setSignatureRequired(boolean requireSignature) {
        signatureRequired = requireSignature;
    }

    protected String getSignature() {
        return signature;
    }

    protected boolean isSignatureRequired() {
        return signatureRequired;
    }

    /**
     * Works out the signature length, compares it with the SGN receipt property, and keeps that
     * many characters after the two length characters. It returns the signature field, which stays
     * as before when the data is too short. receiptProperties must already be loaded; the
     * constructor calls getReceiptData first.
     */
    public String parseSignature(String signatureData) {
        logger.info("locating signature data in response");
        int beginIndex = 0;
        // we are expecting Signature length from first two bytes of signature data
        int signatureLength;
        int signatureDataLength = 2;
        if (signatureData.length() > signatureDataLength) {
            // Socket bytes win over the in-string length; for example, {1, 44} gives 1*256+44 =
            // 300.
            if (sig2Bytes != null) {
                logger.info("calculating Signature length from the first two bytes received on the socket");

                signatureLength = sig2Bytes[0] * 256 + sig2Bytes[1];
            } else {
                logger.info("calculating Signature using ByteBuffer");
                // if we cant get the first two bytes then we can use the old way as a back up
                ByteBuffer buffer = ByteBuffer
                        .wrap(signatureData.substring(beginIndex, signatureDataLength).getBytes(StandardCharsets.ISO_8859_1));
                logger.info("first two bytes: " + new String(buffer.array()));
                // ISO-8859-1 maps each character 0-255 to a single byte of the same value, so the
                // two characters turn back into the raw length bytes.
                signatureLength = buffer.getShort();

            }
            logger.info("Signature length calculated from first two bytes is: " + signatureLength);
            // The SGN property is a second copy of the length, used only as a cross-check.
            String sgn = receiptProperties.getProperty("SGN");

            // A mismatch is only logged; the two-byte length is still used. Only a non-empty value
            // that Utils.isNumeric accepts is compared.
            if (!Utils.isNullOrEmpty(sgn) && Utils.isNumeric(sgn) && signatureLength != Integer.parseInt(sgn)) {
                logger.warn("signature length from SGN field does not match first two bytes. SGN: " + sgn
                        + " 2 bytes: " + signatureLength);
            }
            // take the relevant section to use: "......&<len><sig>.... "
            int endIndex = signatureDataLength + signatureLength;
            // The data must hold at least two length characters plus signatureLength characters.
            if (signatureData.length() >= endIndex) {
                signature = signatureData.substring(signatureDataLength, endIndex);
            } else {
                logger.error("Signature length mismatch from response");
            }
        }

        return signature;
    }

    /**
     * True only when the bracketed REI value equals the pinpad-initialization reaction constant;
     * for example, "REI:0 [48]" yields 48. Any failure, including receipt data that was never
     * loaded, yields false.
     */
    public boolean isInitializationRequired() {
        logger.debug("Checking initialization requirement.");
        boolean isInitializationRequired = false;
        try {
            String reactionCode = receiptProperties.getProperty("REI");
            if (isPopulated("REI", reactionCode)) {
                if (getIntFromReceiptProperty(reactionCode) == RECEIPT_STRING_REACTION_VALUE_PINPAD_INITIALIZATION_REQUIRED) {
                    isInitializationRequired = true;
                }
            }
        } catch (Exception e) { // NOSONAR
            logger.warn("Failed to access receipt data.");
        }
        return isInitializationRequired;
    }

    /**
     * Returns true for a non-null, non-empty value and logs the property name otherwise. Some
     * callers use it only for that log line.
     */
    public boolean isPopulated(String property, String value) {
        boolean retValue = false;
        if (value == null || value.isEmpty()) {
            logger.debug("receipt string property " + property + " returned with no value.");
        } else {
            retValue = true;
        }
        return retValue;
    }

    /**
     * A non-null vector set here is returned by getReceipts without any re-extraction; null makes
     * getReceipts extract again.
     */
    public void setEftDocuments(Vector eftDocuments) {
        this.eftDocuments = eftDocuments;
    }

    /**
     * Wraps the raw lines in pipes, each line followed by a newline; a null response gives
     * "RESPONSE: ||".
     */
    @Override
    public String toString() {
        String retValue = "RESPONSE: |";
        if (response != null) {
            for (int i = 0; i < response.length; i++) {
                retValue += (response[i] + "\n");
            }
        }
        retValue += "|";
        return retValue;
    }

    /**
     * True only for a card type other than the debit constant whose RES code is one of the three
     * result constants checked below. RES comes from getReceiptResultCode, which gives -1 when it
     * cannot be read.
     */
    protected boolean isAuthorizableByPhone() {
        logger.debug("Checking whether transaction is authorizable by SAF.");
        boolean retValue = false;
        Integer resultCode = getReceiptResultCode();

        // First check Card Type
        int cardType = -1;
        String value = null;
        try {
            // getReceiptData throws when no receipt block exists; the value then stays null and
            // the card type stays -1.
            value = getReceiptData().getProperty("CRT");
        } catch (Exception e) { // NOSONAR
            logger.warn("Failed to access receipt data.");
        }
        if (value != null && !"".equals(value)) {
            try {
                // An unparseable card type stays -1, which counts as not debit.
                cardType = getIntFromReceiptProperty(value);
            } catch (Exception exc) {
                logger.debug("Unexpected card type: " + value);
            }
        }
        // A missing or unreadable card type (-1) passes this test, so only the matching result
        // code decides.
        if (cardType != RECEIPT_STRING_CARD_TYPE_VALUE_DEBIT) { // card type not debit
            if (resultCode != null) {
                if ((RECEIPT_STRING_RESULT_VALUE_REFERAL == resultCode) || (RECEIPT_STRING_RESULT_VALUE_COMMUNICATION_ERROR == resultCode)
                        || (RECEIPT_STRING_RESULT_VALUE_FLOOR_LIMIT_DECLINED == resultCode)) {
                    logger.debug("Ok, this transaction is authorizable by SAF.");
                    retValue = true;
                }
            }
        }
        return retValue;
    }

    /**
     * Card details for a wallet payment. It must run after addWalletDetails has set the wallet,
     * because it reads the wallet name. The token is set only when a wallet name was recognised.
     */
    private void addCardDetails() {
        String value = null;

        result.setCard(new EPSCard());
        logger.debug("ewallet - Adding card details to response.");

        // attempt to get the wallet name
        EPSWallet.WalletType walletName = result.getWallet().getName();
        // Missing config gives false; the card name setter receives the negated flag.
        boolean cardRangeLookup = Boolean.parseBoolean(configProperties.getProperty("perform.card.range.lookup",
                Boolean.toString(false)));

        if (walletName != null) {
            // The wallet type's enum name becomes the card name.
            result.getCard().setName(walletName.toString(), !cardRangeLookup);
            value = getWalletReference();
            if (value != null && !value.isEmpty()) {
                result.getCard().setToken(getWalletReference());
            }
        }
    }

    /**
     * Copies card fields from the receipt properties. Each field is set only when its property is
     * non-empty.
     */
    private void addCardDetails(EPSRequest eftRequest) {
        String value = null;

        result.setCard(new EPSCard());
        logger.debug("Adding card details to response.");
        boolean cardRangeLookup = Boolean.parseBoolean(configProperties.getProperty("perform.card.range.lookup",
                Boolean.toString(false)));

        value = receiptProperties.getProperty("CRT");
        if (isPopulated("CRT", value)) {
            // The name is the first run of letters and spaces in CRT; for example, "CARD NAME
            // [68]" gives "CARD NAME".
            result.getCard().setName(getStringFromReceiptProperty(value), !cardRangeLookup);
            // The bracketed number becomes the card type. Type 0 is not set, but a value without
            // brackets yields -1, and -1 is set.
            int type = getIntFromReceiptProperty(value);
            if (type != 0) {
                result.getCard().setType(type);
            }
        }
        value = receiptProperties.getProperty("FBK");
        if (isPopulated("FBK", value)) {
            // "1" and "2" mark fallback and "0" marks none; any other value is only logged and
            // leaves the card untouched.
            switch (value) {
            case "1":
            case "2":
                result.getCard().setFallback(true);
                break;
            case "0":
                result.getCard().setFallback(false);
                break;
            default:
                logger.warn("Unexpected value FBK:" + value);
            }
        }
        value = receiptProperties.getProperty("CRN");
        if (isPopulated("CRN", value)) {
            result.getCard().setPan(value);
        }
        // for chip cards return TRACK2 data similar to swipe
        value = receiptProperties.getProperty("TR2");
        if (isPopulated("TR2", value)) {
            result.getCard().setTrack2(value);
        }
        value = receiptProperties.getProperty("EXP");
        if (isPopulated("EXP", value)) {
            result.getCard().setExpiryMMYY(value);
        }
        value = receiptProperties.getProperty("SWP");
        if (isPopulated("SWP", value)) {
            // map the TenderRetail entry mode to the EPSCard entry mode
            switch (getIntFromReceiptProperty(value)) {
            // The bracketed SWP value is a character code, so "[50]" maps to 4. Unlisted codes,
            // and -1 from a missing bracket, map to entry mode 0.
            case 48: // literal for int is '0' for swipe
                result.getCard().setEntryMode(1);
                break;
            case 49: // literal for int is '1' for manual input
                result.getCard().setEntryMode(2);
                break;
            case 50: // literal for int is '2' for chip
            case 51: // literal for int is '3' for contactless
                result.getCard().setEntryMode(4);
                break;
            case 53: // literal for int is '5' for CAT
                result.getCard().setEntryMode(3);
                break;
            case 54: // literal for int is '6' for MOBILE
                result.getCard().setEntryMode(6);
                break;
            default:
                result.getCard().setEntryMode(0);
            }
        }
        value = receiptProperties.getProperty("TOK");
        if (isPopulated("TOK", value)) {
            result.getCard().setToken(value);
        } else {
            // Without a TOK value, for request action 16 only, the CRN value becomes the token.
            if (eftRequest != null && eftRequest.getAction() == 16) {
                // Code to retrieve the pan from the receipt data
                value = receiptProperties.getProperty("CRN");
                if (isPopulated("CRN", value)) {
                    result.getCard().setToken(value);
                }
            }
        }

    }

    /**
     * Builds wallet details from the receipt properties and then adds card details that depend on
     * them. PYMVN is matched case-insensitively against two wallet types; any other value is only
     * logged, which leaves the wallet name null and later skips the card name.
     */
    private void addWalletDetails() {
        String value = null;

        result.setWallet(new EPSWallet());
        logger.debug("Adding eWallet details to response.");

        value = receiptProperties.getProperty("PYMVN");
        if (isPopulated("PYMVN", value)) {

            // Locale.ENGLISH keeps upper-casing independent of the default locale.
            switch (value.toUpperCase(Locale.ENGLISH)) {
            case "ALIPAY":
                result.getWallet().setName(EPSWallet.WalletType.ALIPAY);
                result.getWallet().setWalletType(EPSWallet.WalletType.ALIPAY);
                break;
            case "WECHAT":
                result.getWallet().setName(EPSWallet.WalletType.WECHAT_PAY);
                result.getWallet().setWalletType(EPSWallet.WalletType.WECHAT_PAY);
                break;
            default:
                logger.warn("Unexpected value PYMVN:" + value);
            }
        }

        value = receiptProperties.getProperty("SWP");
        if (isPopulated("SWP", value)) {
            // map the TenderRetail entry mode to the wallet account entry mode
            switch (getIntFromReceiptProperty(value)) {
            // SWP codes 52 and 54 both map to SCAN; any other code, including -1, maps to UNKNOWN.
            case 52: // literal for int is '4' for scan
                result.getWallet().setWalletAccountEntryMode(EPSWallet.EntryMode.SCAN);
                break;
            case 54: // literal for int is '6' for scan mobile
                result.getWallet().setWalletAccountEntryMode(EPSWallet.EntryMode.SCAN);
                break;
            default:
                result.getWallet().setWalletAccountEntryMode(EPSWallet.EntryMode.UNKNOWN);
            }
        }

        value = receiptProperties.getProperty("AMT");
        // A non-numeric AMT makes BigDecimal throw, and convertToEPSResult then reports error code
        // 10.
        if (isPopulated("AMT", value)) {
            // convert foreign currency amount
            result.getWallet().setForeignCurrencyAmount(new BigDecimal(value));
        }

        value = receiptProperties.getProperty("TCD");
        // The TCD value is stored when it is non-empty; the property name passed in only changes
        // the log text.
        if (isPopulated("AMT", value)) {
            // foreign currency code
            result.getWallet().setForeignCurrencyCode(value);
        }

        // The reference comes from HREF or REF, depending on the configured wallet host.
        value = getWalletReference();
        if (value != null && !value.isEmpty()) {
            result.getWallet().setWalletProviderOrderId(value);
        }

        value = receiptProperties.getProperty("REF");
        if (isPopulated("REF", value)) {
            result.getWallet().setWalletRequestId(value);
        }

        // This must come after the wallet name is set above, since addCardDetails() reads it.
        addCardDetails();

    }

    /**
     * Splits the answer into fixed-width fields. Position 0 must be a space and position 1 one of
     * seven answer codes. Then come 40 characters of display text (2-41), 3 characters of ISO code
     * (42-44) and 50 characters of security info (45-94). Each field is all or nothing: an answer
     * 30 characters long gets an empty display text rather than its 28 characters.
     */
    private Properties evaluateAnswer(String answer) throws Exception {
        Properties responseStringProperties = new Properties();
        try {
            logger.info("**** Evaluating payment response ****");
            logger.info(answer);
            // | SRS | . |<ANSWER>|
            if (answer.charAt(0) != ' ') {
                throw new Exception(
                        "Response string has wrong format: \"" + answer + "\" (answer must start with a space character).");
            }
            // Any other code character is rejected; setReturnCode later treats only 'A' and 'F' as
            // success.
            switch (answer.charAt(1)) {
            case 'A':
            case 'D':
            case 'E':
            case 'F':
            case 'I':
            case 'Y':
            case 'Z':
                // answerCode is always stored when this method returns normally, so setReturnCode
                // can read it without a null check.
                responseStringProperties.put("answerCode", String.valueOf(answer.charAt(1)));
                String field;
                // fixed-width fields; a short answer leaves the missing fields empty
                try {
                    // The upper bound must lie within the answer, otherwise the field is left
                    // empty and logged.
                    field = answer.substring(2, 42);
                } catch (IndexOutOfBoundsException ioobe) {
                    field = "";
                    logger.error("evaluateAnswer");
                }
                responseStringProperties.put("displayLineText", field);
                try {
                    field = answer.substring(42, 45);
                } catch (IndexOutOfBoundsException ioobe) {
                    field = "";
                    logger.error("evaluateAnswer");
                }
                responseStringProperties.put("isoCode", field);
                try {
                    field = answer.substring(45, 95);
                } catch (IndexOutOfBoundsException ioobe) {
                    field = "";
                    logger.error("evaluateAnswer");
                }
                responseStringProperties.put("securityMgmtInfo", field);
                break;
            default:
                throw new Exception("Response string has wrong format: \"" + answer + "\" (unknown answer code).");
            }
        } catch (Exception e) {
            // Every failure is rethrown as one format exception, including a null answer, which
            // fails on charAt.
            throw new Exception("Response string has wrong format: \"" + answer + "\".", e.getCause());
        }
        return responseStringProperties;
    }

    /**
     * Builds a name to value map from receipt lines. Each line is split at its first ':' only, so
     * "TIM:10:11:51" gives TIM = "10:11:51". Empty lines are skipped by the tokenizer, lines
     * without ':' are logged and dropped, and a repeated name keeps its last value.
     */
    private Properties evaluateReceiptData(String receiptData) throws Exception {
        Properties properties = new Properties();
        Pattern propertyPattern = Pattern.compile(":");
        logger.debug("evaluateReceiptData: extracting receipt data properties from response");
        // split the data on \n
        StringTokenizer tokenizer = new StringTokenizer(receiptData, "\n");
        // some values in properties can have a :
        // in order to eliminate problems, we will split the string on the FIRST : each time
        while (tokenizer.hasMoreTokens()) {
            try {
                String line = tokenizer.nextToken();
                // The limit of 2 stops further splitting, so colons inside the value are kept.
                String[] property = propertyPattern.split(line.subSequence(0, line.length()), 2);

                // trim also strips control characters up to space, so "RES:\0[0]" yields "[0]".
                String propertyName = property[0].trim();
                String propertyValue = property[1].trim();
                // A line with no ':' yields a one-element array; reading property[1] then throws,
                // and the catch below skips that line.
                properties.put(propertyName, propertyValue);
            } catch (ArrayIndexOutOfBoundsException aioobe) {
                logger.warn("Property could not be decompossed properly into name and value");
            } catch (IndexOutOfBoundsException ioobe) {
                logger.warn("Property value missing. Continue with next property.");
            }
        }

        return properties;
    }

    /**
     * Returns true when any comma-separated entry, once trimmed, equals the decimal result code.
     * For example, "5, 51" matches 51. An empty list never matches.
     */
    private boolean excludeSuppressOperatorMessage(int resultCode, String excludeResponseCodeMessageList) {
        String[] list = excludeResponseCodeMessageList.split(",");
        for (String e : list) {
            // The comparison is textual, so an entry like "051" does not match 51.
            if (e.trim().equals(String.valueOf(resultCode))) {
                logger.info("excludeSuppressOperatorMessage match: " + e);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the remainder of the first line that contains startMarker. It returns null when no
     * line does or there is no response. Unlike the two-marker form, it never reads past that
     * line.
     */
    private String extract(String startMarker) {
        String answer = null;
        if (response != null) {
            int index = -1;
            for (int i = 0; i < response.length; i++) {
                index = response[i].indexOf(startMarker);
                if (index >= 0) {
                    // Text on the same line before the marker is dropped.
                    answer = response[i].substring(index + startMarker.length());
                    return answer;
                }
            }
        }
        return answer;
    }

    /**
     * This method will scan the response for start marker, and also respect line breaks, while it looks for the end
     * marker. no end marker, end of response, or multiline are possible. This is the main call for extracting stuff
     * from the raw response.
     *
     * @param startMarker
     * @param endMarker
     * @return the text between the markers, or null if the end marker was never found
     */
    private String extract(String startMarker, String endMarker) {
        logger.debug("Extracting data from startMarker: [" + startMarker + ", endMarker: " + endMarker + "]");
        StringBuffer answer = new StringBuffer();

        if (response != null) {

            int lineIndex = 0;
            int startIndex = -1;

            // first look for the line and the starting index
            for (lineIndex = 0; lineIndex < response.length; lineIndex++) {
                // startIndex becomes the first character after the marker, which is later the
                // point where the search for the end marker starts.
                startIndex = response[lineIndex].indexOf(startMarker);
                if (startIndex >= 0) {
                    // After this, startIndex is 0 only on later lines, which tells the loop below
                    // to add a line break first.
                    startIndex += startMarker.length();
                    break;
                }
            }

            // now we must look from this point for the end marker. Note we could already have the end marker on our
            // line, so it would be a two step- one with the line we already found, then looking for the end
            for (; startIndex >= 0 && lineIndex < response.length; startIndex = 0, lineIndex++) {
                // The end marker is searched for only after the start marker, so an earlier copy
                // on the same line is ignored. For example, lines "xRCPa:1" and "b:2RCTy" give
                // "a:1\nb:2".
                int endIndex = response[lineIndex].indexOf(endMarker, startIndex);
                // if we didnt find the single string to return during the first iteration, we should plan to
                // read until the end of the line and be prepared to add the line break to the string (probably)
                if (startIndex == 0) {
                    // Lines were split on '\n', so it is put back before each continuation line.
                    answer.append('\n');
                    startIndex = 0;// note this assignment is probably not necessary
                }
                if (endIndex >= 0) { // We finally found the end marker
                    answer.append(response[lineIndex].substring(startIndex, endIndex));
                    break;
                }
                // In case we don't find end marker
                answer.append(response[lineIndex].substring(startIndex));
            }

            // Running past the last line means no end marker was found after the start. In that
            // case the result is null, unless the last line contains the end marker anywhere. When
            // the start marker is absent entirely, this gives "" if the last line holds the end
            // marker, and null otherwise.
            if (lineIndex == response.length) {// never reached the end
                // so return null
                if (response[response.length - 1].indexOf(endMarker) == -1) {
                    answer = null;
                }
            }

        }
        return (answer != null ? answer.toString() : null);
    }

    /**
     * Copies receipt values into the result in a fixed order, ending with the error code and then
     * the operator message. With a null request, no card or wallet is added and currency is left
     * unset.
     */
    private void fillEPSResult(EPSRequest eftRequest) {
        logger.debug("Transfering TenderRetail data into EPSResult.");
        String value = null;

        // && binds tighter than ||, so REF replaces INV when the request has action qualifier 5 or
        // when INV is empty.
        value = receiptProperties.getProperty("INV");
        // when there is no invoice number in the response (or the last transaction is requeried),
        // the REF is used in its place
        if (eftRequest != null && eftRequest.getActionQualifier() == 5
                || !isPopulated("INV", value)) {
            value = receiptProperties.getProperty("REF");
        }

        if (value != null && !value.isEmpty()) {
            result.setAcquirerTransactionReference(value);
        }

        if (eftRequest != null) {
            EPSWallet wallet = eftRequest.getWallet();
            // A request whose wallet has a type gets wallet details, which also add a card; any
            // other request gets card details from the receipt.
            if (wallet != null && wallet.getWalletType() != null) {
                addWalletDetails();
            } else {
                addCardDetails(eftRequest);
            }
        }

        // add any extra data that should go in the miscData
        value = fillMiscData();
        // fillMiscData returns "" when no configured field has a value, so nothing is set in that
        // case.
        if (isPopulated("miscData", value)) {
            result.setMiscellaneousData(value);
        }

        // Date & time values come back like this: "TIM:10:11:51", "DAT:07/04/02"
        // so we need to convert this to something that we can use in code
        String time = receiptProperties.getProperty("TIM");
        String date = receiptProperties.getProperty("DAT");

        // DAT and TIM are joined and parsed as "yy/MM/dd HH:mm:ss". On failure, parse with a
        // ParsePosition returns null, setTime then throws, and the timestamp is skipped.
        if (isPopulated("TIM", time) && isPopulated("DAT", date)) {
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yy/MM/dd HH:mm:ss");
                GregorianCalendar cal = new GregorianCalendar();

                cal.setTime(dateFormat.parse(date + " " + time, new ParsePosition(0)));
                result.setAcquirerTimestamp(cal.getTime());
            } catch (Exception e) { // NOSONAR
                logger.debug("Ignoring timestamp due to exception: " + e.getMessage());
            }
        }

        value = receiptProperties.getProperty("AUT");
        if (isPopulated("AUT", value)) {
            result.setAuthorisationCode(value);
        }

        // CST is assigned inside the condition. It is copied only when a card exists, that is,
        // when a request was given.
        if (isPopulated("CST", value = receiptProperties.getProperty("CST"))
                && result.getCard() != null) {
            result.getCard().setCardholder(value);
        }

        // Requests with action 9 keep the result's own currency, loyalty and VAT values.
        if (eftRequest != null && eftRequest.getAction() != 9) {
            result.setCurrency(eftRequest.getCurrency());
            result.setLoyaltyAllowed(false);
            result.setNonVAT(false);
        }

        // A non-numeric NBA makes BigDecimal throw, which convertToEPSResult turns into error code
        // 10.
        if (isPopulated("NBA", value = receiptProperties.getProperty("NBA"))) {
            result.setBalance(new BigDecimal(value));
        }

        // getTender returns null when neither the preferred amount nor AMT is present, leaving the
        // tender unset.
        value = getTender(eftRequest);
        if (value != null) {
            result.setTender(new BigDecimal(value));
        }

        // The terminal batch is cleared explicitly, whatever value the result held before.
        result.setTerminalBatch(null);

        if (isPopulated("TRM", value = receiptProperties.getProperty("TRM"))) {
            result.setTerminalID(value);
        }

        // now actually setup the error code and return code
        setReturnCode();
        // The error code must already be set here, since setOperatorMessage reads it to decide on
        // suppression.
        setOperatorMessage(eftRequest);
    }

    /**
     * Joins the configured receipt fields as name=value pairs with commas, skipping empty ones.
     * For example, SEQ=000242, an empty ISO and FBK=0 give "SEQ=000242,FBK=0". Field names are not
     * trimmed, so "SEQ, ISO" looks up " ISO".
     */
    private String fillMiscData() {
        String miscData = "";
        String separator = ",";
        String value = null;

        // When the key is missing, the default list of four fields is used.
        String fields = configProperties.getProperty("add.response.properties.to.misc.data",
                "SEQ,ISO,FBK,DSP");

        if (fields != null) {
            String[] miscFields = fields.split(",");
            for (String field : miscFields) {
                value = receiptProperties.getProperty(field);
                // A comma is added before a non-empty value only once something is already
                // collected, so there is no leading or doubled comma.
                if (value != null && !value.isEmpty() && miscData.length() > 0) {
                    miscData += separator;
                }

                if (isPopulated(field, value)) {
                    miscData += field + "=" + value;
                }
            }
        }

        return miscData;
    }

    /**
     * Receipt 1 starts at RCT and receipt 2 at ESC, each ending at the marker chosen by
     * getEndMarker. Any other count returns null, which ends the loop in getReceipts. Without an
     * ESC marker, receipt 2 comes back as "" or null, so it is skipped.
     */
    private String getFormattedReceipt(int receiptCount) throws Exception {
        logger.debug("Extracting receipt #" + receiptCount);
        String formattedReceipt = null;
        switch (receiptCount) {
        case 1:
            formattedReceipt = extract(RESPONSE_RCT, getEndMarker(RESPONSE_RCT));
            break;
        case 2:
            formattedReceipt = extract(RESPONSE_ESC, getEndMarker(RESPONSE_ESC));
            break;
        default:
            formattedReceipt = null;
        }

        return formattedReceipt;
    }

    /**
     * determines what the end marker for the receipt should be based upon the start marker. When there's only
     * one receipt there may be no SGN marker at all, and the receipt then ends with ETX.
     *
     * @param startMarker
     * @return the end marker
     * @throws Exception
     */
    protected String getEndMarker(String startMarker) throws Exception {
        String endMarker = null;

        // All lines are joined into one "[a, b, ...]" string, so the marker checks below look at
        // the whole response.
        String strResponse = Arrays.toString(response);

        if (strResponse == null) {
            throw new Exception("Missing/Error in Response"); // NOSONAR
        }

        // The marker checks ignore where the start marker lies. RCT ends at ESC if ESC appears
        // anywhere, otherwise at SGN if SGN appears, otherwise at ETX; ESC ends at SGN if present,
        // otherwise at ETX. Index 0 is always '[', so > 0 is enough to mean "present".
        if (startMarker.equals(RESPONSE_RCT) && (strResponse.indexOf(RESPONSE_ESC) > 0)) {
            endMarker = RESPONSE_ESC;
        } else if (startMarker.equals(RESPONSE_RCT) && (strResponse.indexOf(RESPONSE_SGN) > 0)) {
            endMarker = RESPONSE_SGN;
        } else if (startMarker.equals(RESPONSE_ESC) && (strResponse.indexOf(RESPONSE_SGN) > 0)) {
            endMarker = RESPONSE_SGN;
        } else {
            endMarker = RESPONSE_ETX;
        }
        logger.debug("for start marker: " + startMarker + ". the end marker is: " + endMarker);
        return endMarker;
    }

    /**
     * Returns the number inside the first pair of square brackets, optionally negative; for
     * example, "0 [48]" gives 48. A value without brackets gives -1 and a warning. Digits too long
     * for an int make parseInt throw NumberFormatException to the caller.
     */
    private int getIntFromReceiptProperty(String propertyValue) {
        int rval = -1;
        // The pattern is compiled again on every call.
        Pattern propertyValuePattern = Pattern.compile("\\[(-?\\d+)\\]");
        Matcher m = propertyValuePattern.matcher(propertyValue.subSequence(0, propertyValue.length()));
        // find takes the first bracketed group, so "[1] [2]" gives 1.
        if (m.find()) {
            rval = Integer.parseInt(m.group(1));
        } else {
            logger.warn("Failed pattern match: \\[(-?\\d+)\\ on value " + propertyValue);
        }
        return rval;
    }

    /**
     * Returns the first run of ASCII letters and whitespace, trimmed; for example, "ABC 1 [5]"
     * gives "ABC". A value with no letters or spaces is returned whole. A run made only of spaces
     * trims to "".
     */
    private String getStringFromReceiptProperty(String propertyValue) {
        String rval = null;
        Pattern propertyValuePattern = Pattern.compile("[A-Za-z\\s]+");
        Matcher m = propertyValuePattern.matcher(propertyValue.subSequence(0, propertyValue.length()));
        if (m.find()) {
            // return properly trimmed string
            rval = m.group(0).trim();
        } else {
            // no need for pattern match, return what we have
            rval = propertyValue;
        }
        return rval;

    }

    /**
     * Gift-card actions, as isGiftCard decides, read PBA; every other request, including a null
     * one, reads AAM.
     */
    private String getTender(EPSRequest eftRequest) {
        String tender = null;
        if (isGiftCard(eftRequest)) {
            tender = getTender("PBA");
        } else {
            tender = getTender("AAM");
        }

        return tender;
    }

    /**
     * Falls back to AMT when the property is empty or exactly "0" or "0.00"; other zero spellings
     * such as "0.0" are kept. It returns null when AMT is empty too.
     */
    private String getTender(String property) {
        String tender = receiptProperties.getProperty(property);
        // if the property is missing or 0, just send back what AMT was
        if (!isPopulated(property, tender) || tender.equals("0") || tender.equals("0.00")) {
            // AMT is used as the fallback amount.
            tender = receiptProperties.getProperty("AMT");
            if (!isPopulated("AMT", tender)) {
                tender = null;
            }
        }

        return tender;
    }

    /**
     * Picks the wallet reference property from the host that WalletPayment reports, compared
     * case-insensitively. One listed host name reads REF; the other listed name, and any unlisted
     * name, read HREF. A null host gives null.
     */
    private String getWalletReference() {
        String reference = null;
        String walletHost = WalletPayment.getHost();
        logger.info("retrieving wallet reference");
        if (walletHost != null) {
            switch (walletHost.toUpperCase(Locale.ENGLISH)) {
                case "CITCON" :
                    logger.debug("host is CITCON so setting reference to use HREF");
                    reference = receiptProperties.getProperty("HREF");
                    // The isPopulated calls here only log an empty value; they do not affect the
                    // returned reference.
                    isPopulated("HREF", reference);
                    break;
                // support reference for Alipay
                case "ALIPAY" :
                    logger.debug("host is ALIPAY so setting reference to use REF");
                    reference = receiptProperties.getProperty("REF");
                    isPopulated("REF", reference);
                    break;
                default :
                    // if we cannot match, we will attempt to populate.
                    logger.debug("host is defaulting to CITCON so setting reference to use HREF");
                    reference = receiptProperties.getProperty("HREF");
                    isPopulated("HREF", reference);
            }
        }

        return reference;

    }

    /**
     * Six request action codes count as gift card; a null request never does.
     */
    private boolean isGiftCard(EPSRequest eftRequest) {
        if (eftRequest != null) {
            switch (eftRequest.getAction()) {
            case 4:
            case 15:
            case 16:
            case 17:
            case 24:
            case 25:
                return true;
            default:
                break;
            }
        }
        return false;
    }

    /**
     * The operator message is hidden only when the transaction failed and showOperatorMessage says
     * to hide it; successes always show it. DSP is preferred, and the answer's display text is
     * used when DSP is empty. responseProperties must already be parsed.
     */
    private void setOperatorMessage(EPSRequest eftRequest) {

        // set the operator message
        if (result.getErrorCode() != 0 && !showOperatorMessage(eftRequest, getReceiptResultCode())) {
            logger.warn("Suppressing the operator message");
        } else {
            // DSP is read from the receipt properties first.
            String operatoreMessage = receiptProperties.getProperty("DSP");
            if (isPopulated("DSP", operatoreMessage)) {
                result.setOperatorMessage(operatoreMessage);
            } else {
                operatoreMessage = responseProperties.getProperty("displayLineText");
                if (isPopulated("displayLineText", operatoreMessage)) {
                    result.setOperatorMessage(operatoreMessage);
                }
            }
        }
    }

    /**
     * Only answer codes 'A' and 'F' count as success (error code 0); every other accepted code
     * gives error code 2.
     */
    private void setReturnCode() {
        // Here, you will determine based on the received answer code whether it was a success or
        // failure, and set the EFTError code properly
        logger.debug("Analyzing return code and setting it into EPSResult.");
        // answerCode is non-null here because getResponse ran successfully before fillEPSResult.
        if (responseProperties.getProperty("answerCode").charAt(0) != 'A'
                && responseProperties.getProperty("answerCode").charAt(0) != 'F') {
            logger.info("transaction failed");
            result.setErrorCode(2);
        } else {
            logger.info("transaction was a success!");
            result.setErrorCode(0);
        }
    }

    /**
     * Reads separate config keys for gift-card and other requests. The message is hidden only when
     * the suppress flag is true and the result code is not in the exclusion list. For example,
     * with the flag true and the list "51", code 51 is shown and code 5 is hidden.
     */
    private boolean showOperatorMessage(EPSRequest eftRequest, int resultCode) {
        boolean showOperatorMessage = true;
        boolean suppressOperatorMessage = false;
        String excludeResponseCodeMessageList = null;

        // Both missing keys default to no suppression and an empty exclusion list.
        if (isGiftCard(eftRequest)) {
            suppressOperatorMessage = Boolean.parseBoolean(configProperties.getProperty("suppress.additional.message.prompt.for.gift.card",
                    Boolean.toString(false)));
            excludeResponseCodeMessageList = configProperties.getProperty("exclude.additional.message.prompt.for.gift.card.by.response.code", "");
        } else {
            suppressOperatorMessage = Boolean.parseBoolean(configProperties.getProperty("suppress.additional.message.prompt",
                    Boolean.toString(false)));
            excludeResponseCodeMessageList = configProperties.getProperty("exclude.additional.message.prompt.by.response.code", "");
        }

        // With suppression off, the exclusion list is never consulted.
        if (suppressOperatorMessage) {
            if (excludeSuppressOperatorMessage(resultCode, excludeResponseCodeMessageList)) {
                showOperatorMessage = true;
            } else {
                showOperatorMessage = false;
            }
        }

        return showOperatorMessage;
    }

    /**
     * Runs a built-in sample answer through decode and conversion and logs the result. It uses
     * properties loaded from a file named relative to the working directory.
     */
    public static void main(String... args) {

        // The sample places the ACK, RCP, RCT, ESC and ETX markers the way the parser expects
        // them.
        String str =
                RESPONSE_ACK + "Wait, request sent" + RESPONSE_STX + "ANS" + RESPONSE_STX
                        + " DINVALID EXP DATE205                                                                          \n" + RESPONSE_RCP + "RES:"
                        + '\0' + "[0]\n" +
                        "TRM:300\n" + "OPR:\n" + "MRC:111111111111\n" + "AMT:1.01\n" + "CBK:\n" + "TAT:1.01\n"
                        + "TIP:0.00\n" + "FEE:\n" + "TOK:X1X1X1X1X1X1X1X1X1X1X1X1X\n" + "CRN:************0326\n"
                        + "TOH:************0326\n" + "TYP:0\n" + "PYT:0\n" + "CRT:VISA DEBIT [68]\n" + "DBA:UNKNOWN [48]\n"
                        + "LNG:ENGLISH [48]\n" + "SWP:ICC [53]\n" + "AUT:\n" + "REF:\n" + "SEQ:000242\n"
                        + "DAT:22/03/10\n" + "TIM:14:46:15\n" + "RCP:DECLINED\n" + "STV:2\n" + "SIG:0\n"
                        + "DSP:INVALID EXP DATE205             \n" + "PPD:\n" + "AVS: \n" + "REI:0 [48]\n" + "ISO:\n"
                        + "B24:205\n" + "TR2:************0326=****201*************\n" + "INV:27\n" + "PSD:\n"
                        + "CST:EDCR-SEVEN-O-FOUR/\n" + "HST:40\n" + "GHT:0\n" + "LHT:0\n" + "PHT:0\n" + "TRI:300 (TRS)\n"
                        + "VVC:    \n" + "VCL:\n" + "AID:A0000000031010\n" + "APL:VISA DEBIT      \n"
                        + "TVR:40C0008000\n" + "TRC:DA3A1490E94A9AE2\n" + "ARQ:4B6C758F6CCB9E12\n" + "ATC:0006\n"
                        + "UPN:FD19E772\n" + "CVR:410302\n" + "AIP:5C00\n" + "EMA:05\n" + "FBK:0\n" + "CID:00\n"
                        + "TCC:840\n" + "TCD:840\n" + "TSI:E800\n" + "TID:302069531923906\n" + "PRN:27144615    \n"
                        + "ENC:\n" + "PPC:N\n" + "DON:\n" + RESPONSE_RCT + (char) RESPONSE_CODE_FS + "Mar 10 2022  02:46 pm          Trans# 27\n"
                        + "\n" + "           TRANSACTION RECORD\n" + "\n" + "Card Number  : ************0326         \n"
                        + "Card Type    : VISA DEBIT\n" + "Card Entry   : CHIP                     \n"
                        + "Trans Type   : PURCHASE                 \n" + "Amount       : $1.01                    \n"
                        + "\n" + "Sequence #   : 000242                   \n" + "Term ID      : 300                      \n"
                        + "Date         : 22/03/10                 \n" + "Time         : 14:46:15                 \n"
                        + "\n" + "                DECLINED\n" + "\n"
                        + "BY ENTERING A VERIFIED PIN, CARDHOLDER\n" + "AGREES TO PAY ISSUER SUCH TOTAL IN\n"
                        + "ACCORDANCE WITH ISSUERS AGREEMENT WITH\n" + "CARDHOLDER\n" + "\n"
                        + "Application Label: VISA DEBIT      \n" + "AID: A0000000031010\n" + "TVR: 40C0008000\n"
                        + "AAC: DA3A1490E94A9AE2\n" + "TSI: E800\n" + "\n" + "\n" + "         *** MERCHANT COPY ***\n"
                        + "\n" + "\n" + "\n" + "\n" + "\n" + "\n" + RESPONSE_ESC + "\n"
                        + "Mar 10 2022  02:46 pm          Trans# 27\n" + "\n" + "           TRANSACTION RECORD\n" + "\n"
                        + "Card Number  : ************0326         \n" + "Card Type    : VISA DEBIT\n"
                        + "Card Entry   : CHIP                     \n" + "Trans Type   : PURCHASE                 \n"
                        + "Amount       : $1.01                    \n" + "\n"
                        + "Sequence #   : 000242                   \n" + "Term ID      : 300                      \n"
                        + "Date         : 22/03/10                 \n" + "Time         : 14:46:15                 \n"
                        + "\n" + "                DECLINED\n" + "\n" + "BY ENTERING A VERIFIED PIN, CARDHOLDER\n"
                        + "AGREES TO PAY ISSUER SUCH TOTAL IN\n" + "ACCORDANCE WITH ISSUERS AGREEMENT WITH\n"
                        + "CARDHOLDER\n" + "\n" + "Application Label: VISA DEBIT      \n"
                        + "AID: A0000000031010\n" + "TVR: 40C0008000\n" + "AAC: DA3A1490E94A9AE2\n" + "TSI: E800\n"
                        + "\n" + "\n" + "         *** CUSTOMER COPY ***\n" + "\n" + "\n" + "\n" + "\n" + "\n" + "\n"
                        + RESPONSE_ETX;
        logger.info("test response: " + str);
        // Splitting on '\n' gives one array element per line, which is the form the extract
        // methods scan.
        String[] testResponse = str.split("\n");

        String propertyFile = "tenderretail.properties";
        EPSProperties properties = new EPSFileProperties(propertyFile);
        // The constructor without length bytes scans for an SGN line; this sample contains none,
        // so no signature is set.
        TenderRetailResponse response = TenderRetailResponse.decode(testResponse, properties);
        // With a null request, fillEPSResult adds no card or wallet and leaves currency unset.
        EPSResult retValue = response.convertToEPSResult(null, EFT_TRANSACTION_TYPE_GENERIC);
        logger.info("test response: " + retValue.toString());
    }
}
