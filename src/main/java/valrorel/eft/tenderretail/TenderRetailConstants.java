package valrorel.eft.tenderretail;

/**
 * Constants for this component
 */
public interface TenderRetailConstants {

	String MCM_LOG_DIR = "tenderRetail.mcmLogDir";

	int PROCESS_TYPE_DISPLAY_TXT = -2;
	
	String TRANSACTION_AUTO_REVERSAL = "autoreversal";

	/**
	 * Error codes are reused across operations: 48, 79 and 90 each appear under several names, and
	 * ERROR_SETTLE_NOT_AVAILABLE equals ERROR_OK.
	 * So a numeric code maps back to one name only when the operation that produced it is known.
	 */
	int ERROR_OK = 0;
	int ERROR_GENERIC = -1;
	int ERROR_MCM_NOT_RESPONDING = -3;

	int ERROR_DECLINED = 48;
	int ERROR_INVALID_AMOUNT = 67;
	int ERROR_INVALID_CARD_EXPIRE_DATE = 69;
	int ERROR_INVALID_CARD = 70;
	int ERROR_PINPAD_ABORT = 71;
	int ERROR_INVALID_CARD_NUMBER_FOR_VOID = 72;
	int ERROR_INVALID_DEBIT_TYPE_FOR_VOID = 73;
	int ERROR_TIMEOUT = 74;
	int ERROR_PINPAD_SWIPE_ERROR = 75;
	int ERROR_FID_MISSING = 76;
	int ERROR_STOLEN_OR_RESTRICTED_CARD = 77;
	int ERROR_REFERAL = 78;
	int ERROR_INVALID_RESPONSE_MESSAGE = 79;
	int ERROR_INVALID_TRANSACTION_TYPE = 80;
	int ERROR_PINPAD_NOT_READY = 81;
	int ERROR_INJECTING_KEYS = 82;
	int ERROR_INVALID_TRACK_2 = 83;
	int ERROR_GENERATING_MAC = 84;
	int ERROR_REQUEST_INCOMPLETE = 85;
	int ERROR_TERMINAL_NOT_INITIALIZED = 86;
	int ERROR_MAC_VERIFICATION_FAILED = 87;
	int ERROR_FLOOR_LIMIT_DECLINED = 88;
	int ERROR_COMMUNICATION_ERROR = 90;
	int ERROR_PIN_ERROR = 97;
	int ERROR_SEQUENCE_ERROR = 98;
	int ERROR_CARD_ENTRY_TIMEOUT = 105;
	int ERROR_SC_NO_RECORDS_IN_SAF_FILE = 110;
	int ERROR_SC_ERROR_READING_SAF_FILE = 101;
	int ERROR_SC_COMMUNICATION_ERROR = 122;
	int ERROR_SC_NOT_SUPPORTED = 79;
	int ERROR_TS_NOT_SETTLED = 48;
	int ERROR_TS_SETTLED = 49;
	int ERROR_TS_SETTLED_OUT_OF_BALANCE = 50;
	int ERROR_TS_ERROR = 90;

	int ERROR_SETTLE_NOT_AVAILABLE = 0;
	int ERROR_SETTLE_NOT_SETTLED = 48;
	int ERROR_SETTLE_SETTLED_OUT_OF_BALANCE = 50;
	int ERROR_SETTLE_TEXT = 90;

	int CARD_INFO_ENTRY_MODE_BARCODE = 4; // barcode scan
	int CARD_INFO_ENTRY_MODE_QRCODE = 6;  // QR code scan
	int PAYMENT_TYPE_ALIPAY= 34; // AliPay QR code
	int PAYMENT_TYPE_WECHAT = 35; // WeChat QR code

	String ENTRY_METHOD_SCANNED = "B"; // barcode scan
	String ENTRY_METHOD_SWIPED = "M"; // magnetic swipe
	String ENTRY_METHOD_MANUAL = "E"; // manual entry
	String ENTRY_METHOD_TAP = "W"; // contactless
	String ENTRY_METHOD_ICC = "H"; // chip card

}
