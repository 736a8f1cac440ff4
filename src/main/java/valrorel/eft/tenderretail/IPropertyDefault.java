package valrorel.eft.tenderretail;

/**
 * Declare default values for settings in the property file. 
 */
public interface  IPropertyDefault 
{
	/* Enable MerchantConnect M&M Server detection */
	boolean DEFAULT_CHECK_MCMSERVER = true;						// Check for the M&M Server

	/* Card Capabilities */
	boolean DEFAULT_TERMINAL_CAP_CARDTYPE = false;					// Terminal can pre-swipe determine card type (e.g. debit/credit)

	/* Configuration entries from the XML/properties configuration */
	String DEFAULT_COMMS_TYPE = "ip";								// Communications type
	/**
	 * The doubled backslash is a Java escape; the path holds a single backslash at run time.
	 */
	String DEFAULT_HOST_FOLDER = "C:\\MerchantConnectMulti";		// Host folder to use for on prem terminals
	String DEFAULT_HOST_NAME = "localhost";							// The IP address or name of the host server (P2PE, on-prem)
	int DEFAULT_HOST_PORT = 3858;									// Default host port
	String DEFAULT_BANK_TERMINAL_ID = "";							// Bank's Terminal ID
	String DEFAULT_WALLET_TERMINAL_ID = "";							// Wallet's Terminal ID
	String DEFAULT_WALLET_HOST = "citcon";							// Wallet's host destination
	/**
	 * These timeouts are milliseconds: 120000 ms is 120 seconds and 600000 ms is 10 minutes.
	 */
	int DEFAULT_CONNECTION_TIMEOUT_1 = 120000;						// 120 seconds for P2PE connections (default)
	int DEFAULT_CONNECTION_TIMEOUT_2 = 2000;							// 2 seconds for on prem terminals (default)
	int DEFAULT_TIMEOUT_SAF = 600000;								// 10 minutes timeout for Store and Forward transactions
	/**
	 * This is declared long, unlike the int timeouts above.
	 */
	long DEFAULT_DO_POSITIVE_ACK = 5000;								// how long to wait before sending a DC4 positive outbound ACK
	/**
	 * This is kept as a string so a three-digit numeric code with a leading zero, such as 036, is
	 * not cut to 36.
	 */
	String DEFAULT_CURRENCY_CODE = "826";							// ISO 4217 currency codes, for example, 036 = $ AUD; 826 = £ GBP; 840 = $ USD
	String DEFAULT_CURRENCY_SYMBOL = "$";							// Fall back on default $ currency symbol if none is otherwise specified
	/**
	 * False routes present-card payments through the unknown-card purchase message in
	 * CreditDebitPayment; true uses the credit/debit selection path.
	 */
	boolean DEFAULT_USE_LEGACY_MSG_REQUESTS = false;				// Operator or card reader-specified transaction type (credit/debit)
	/**
	 * This only applies when the configured value parses as true, and a misspelled value counts as
	 * false.
	 */
	boolean DEFAULT_USE_TOKENS = true;								// Perform tokenized card payments
	
	/* Assumptions and processing rules specific to the Tender Retail EFT purchase message */
	boolean DEFAULT_ELECTRONIC_SIGNATURE = false;					// Electronic signature capture
	/**
	 * This is a string in seconds, while the connection timeouts are int milliseconds.
	 */
	String DEFAULT_ELECTRONIC_SIGNATURE_TIMEOUT = "25";				// Timeout in seconds while waiting for a signature
	boolean DEFAULT_COMBINE_RECEIPTS = false;						// Combine in-app and M&M Server receipts
	String DEFAULT_COMBINE_RECEIPTS_SUPPRESS_LINES = "";			// Lines in M&M Server receipts we wish to drop
	String DEFAULT_COMBINE_RECEIPTS_SUPPRESS_STRINGS = "";			// Strings in M&M Server receipt lines we wish to drop
	String DEFAULT_EXCLUDE_COMBINE_RECEIPTS_STRINGS = "";			// Strings marking beginning of footer lines that we wish to drop
	String DEFAULT_VOID_HEADER_1 = "";								// Optional void receipt header line 1
	String DEFAULT_VOID_HEADER_2 = "";								// Optional void receipt header line 2
	String DEFAULT_VOID_HEADER_3 = "";								// Optional void receipt header line 3
	String DEFAULT_VOID_FOOTER_1 = "";								// Optional void receipt footer line 1
	String DEFAULT_VOID_FOOTER_2 = "";								// Optional void receipt footer line 2
	String DEFAULT_VOID_FOOTER_3 = "";								// Optional void receipt footer line 3
	String DEFAULT_SVC_CARD_TYPE = "svs";							// Stored value card type
	boolean DEFAULT_SVS_PIN_ENTRY = false;							// Enables operator prompt for PIN entry on SVS transactions
	boolean DEFAULT_SVS_PIN_ENTRY_ON_PED = false;					// When prompting for a PIN, enables prompting of the cardholder on the PED
	/**
	 * This is a comma-separated list; the default allows three entry types.
	 */
	String DEFAULT_SVS_PIN_ENTRY_TYPES = "83,A3,D3";				// Permitted PIN entry types
	int DEFAULT_SVS_PIN_RETRYS = 3;									// Number of retries in case of failed PIN entry
	/**
	 * Equal minimum and maximum fix the PIN length at exactly 4.
	 */
	int DEFAULT_SVS_PIN_MINIMUM_LENGTH = 4;							// SVS PIN entry minimum length
	int DEFAULT_SVS_PIN_MAXIMUM_LENGTH = 4;							// SVS PIN entry maximum length
	boolean DEFAULT_SWIPE_FALLBACK = false;							// Allow swipe fallback
	/**
	 * With minimum and maximum both 6, getAuthCode accepts only six-character codes. These are
	 * also the fallbacks when the manual.auth properties fail to parse.
	 */
	int DEFAULT_MANUAL_AUTH_MIN_LENGTH = 6;							// Minimum authorization number length for telephonic authorization
	int DEFAULT_MANUAL_AUTH_MAX_LENGTH = 6;							// Maximum authorization number length for telephonic authorization
	boolean DEFAULT_MANUAL_AUTH_INPUT_TYPE_ALPHANUMERIC = false;	// Allow alphanumeric input for the manual approval code
	/**
	 * Three tries means the operator is asked up to twice whether to go on, before the final
	 * invalid-code message.
	 */
	int DEFAULT_MANUAL_AUTH_RETRYS = 3;								// Specify the number of times the manual authorization code will be asked
	boolean DEFAULT_PERFORM_CARD_RANGE_LOOKUP = false;				// Perform a card range lookup
	boolean DEFAULT_SUPPRESS_ADDITIONAL_MESSAGE_PROMPT = false;				// Suppress the additional message prompt
	String DEFAULT_EXCLUDE_ADDITIONAL_MESSAGE_PROMPT_BY_RESPONSE_CODE = "";	// Response codes excluded from the additional message prompt
	boolean DEFAULT_SUPPRESS_ADDITIONAL_MESSAGE_PROMPT_FOR_GIFT_CARD = false;		// Suppresses prompts for gift card transactions
	String DEFAULT_EXCLUDE_ADDITIONAL_MESSAGE_PROMPT_FOR_GIFT_CARD_BY_RESPONSE_CODE = "";	// Response codes excluded from the additional message prompt for gift cards
	/**
	 * This is a comma-separated list of response field tags.
	 */
	String DEFAULT_ADD_RESPONSE_PROPERTIES_TO_MISC_DATA = "SEQ,ISO,FBK,DSP"; 

	/* XML/properties items related to KeySTORE and cryptographic settings */
	String DEFAULT_KEYSTORE = "tenderretail.keystore";				// Default keystore name
	boolean DEFAULT_GIVEX_ALLOW_PARTIAL_TENDER = false;				// Allow partial tender on gift card usage (otherwise reject if amount > gift card balance)
	boolean DEFAULT_GIVEX_PIN_ENTRY = false;						// Enables operator prompt for Givex PIN entry on Givex Add/Subtract transactions 
	String DEFAULT_GIVEX_PIN_ENTRY_TYPES = "73,83";					// Permitted PIN entry types
	int DEFAULT_GIVEX_PIN_RETRYS = 3;								// Number of retries in case of failed PIN entry
	/**
	 * Equal minimum and maximum fix this PIN length at exactly 6.
	 */
	int DEFAULT_GIVEX_PIN_MINIMUM_LENGTH = 6;						// Givex PIN entry minimum length
	int DEFAULT_GIVEX_PIN_MAXIMUM_LENGTH = 6;						// Givex PIN entry maximum length
	String DEFAULT_GIVEX_USERID = "";								// Givex User ID encrypted for secure storage in the property file
	String DEFAULT_GIVEX_USERID_IV = "";							// Givex User ID IV (initialization vector) encrypted for secure storage in the property file
	String DEFAULT_GIVEX_PASSWORD = "";								// Givex User Password, encrypted for secure storage in the property file
	String DEFAULT_GIVEX_PASSWORD_IV = "";							// Givex Password IV (initialization vector) encrypted for secure storage in the property file
	String DEFAULT_CRYPTO_KEY_TYPE = "AES";							// Default cyrptographic key type
	String DEFAULT_CRYPTO_KEY_SIZE = "128";							// Default cryptographic key size
	String DEFAULT_CRYPTO_CIPHER_TYPE = "AES/CBC/PKCS5Padding";		// Default cryptographic cipher type
	/**
	 * The size and iteration count are held as strings, like the other crypto settings.
	 */
	String DEFAULT_CRYPTO_ITERATIONS = "100000";					// Default cryptographic algortihm iterations count
	
	boolean DEFAULT_LINE_DISPLAY_ENABLED = false;					// Enable the line display
	boolean DEFAULT_WAIT_FOR_LINE_DISPLAY = false;					// Wait for the line display before payment approval
	int DEFAULT_WAIT_FOR_LINE_DISPLAY_TIMEOUT = 0;					// Line display wait timeout
	int DEFAULT_MAX_LINE_ITEMS_PROCESSED = 9;						// Max number of display items in code to cycle through (default = 9)
	/**
	 * This must stay exactly two characters: CreditDebitPayment rejects customer-not-present
	 * payments when cnp.request.type has any other length.
	 */
	String DEFAULT_CNP_REQUEST_TYPE = "EU";							// Card Not Present (e-commerce) request type
}
