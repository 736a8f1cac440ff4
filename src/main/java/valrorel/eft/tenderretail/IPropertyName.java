/*
 * Holds the string keys that name each setting in the Tender Retail properties file, so callers
 * such as Main look settings up through these constants instead of spelling out key text. When no
 * command-line values are given, Main reads these settings through them: the terminal id, host
 * name and port, the two connection timeouts and the positive-ack interval. When encrypting, Main
 * pairs each Givex credential key with the key of its initialisation vector.
 */
package valrorel.eft.tenderretail;

/**
 * Fields of an interface are implicitly public static final, so each key is a compile-time
 * constant that can be referenced as IPropertyName.X without implementing the interface.
 */
public interface IPropertyName {
	
	String CHECK_MCMSERVER						= "check.mcm.server.on.startup";
	String TERMINAL_CAP_CARDTYPE 				= "terminal.cap.cardtype";
	String COMMS_TYPE							= "communications.type";
	String HOST_FOLDER							= "mcm.host.folder";
	String HOST_NAME							= "mcm.host.name";
	String HOST_PORT							= "mcm.host.port";
	/**
	 * Main falls back to this key when no terminal id follows "-i", with an empty-string default,
	 * and an empty id means pin pad initialisation is skipped.
	 */
	String BANK_TERMINAL_ID						= "terminal.id";
	String WALLET_TERMINAL_ID					= "wallet.terminal.id";
	String WALLET_HOST							= "wallet.host";
	String CONNECTION_TIMEOUT_1					= "connection.timeout.1";
	String CONNECTION_TIMEOUT_2					= "connection.timeout.2";
	String TIMEOUT_SAF							= "timeout.saf";
	/**
	 * Main reads this value with getLong and passes it to the connection as the acknowledgement
	 * interval.
	 */
	String DO_POSITIVE_ACK						= "do.positive.ack";
	String CURRENCY_CODE						= "currency.code";
	String CURRENCY_SYMBOL						= "currency.symbol";
	String USE_LEGACY_MSG_REQUESTS				= "use.legacy.msg.requests";
	
	String USE_TOKENS							= "use.tokens";
	
	String ELECTRONIC_SIGNATURE					= "electronic.signature";
	String ELECTRONIC_SIGNATURE_TIMEOUT			= "electronic.signature.timeout";
	String COMBINE_RECEIPTS						= "combine.receipts";
	String COMBINE_RECEIPTS_SUPPRESS_LINES      = "combine.receipts.suppress.lines";
	String COMBINE_RECEIPTS_SUPPRESS_STRINGS    = "combine.receipts.suppress.strings";
	/**
	 * java.util.Properties matches keys exactly, so the file entry must use the capital "S" in
	 * "Strings" as written here.
	 */
	String EXCLUDE_COMBINE_RECEIPTS_STRINGS	    = "exclude.combine.receipts.Strings";
	String VOID_HEADER_1						= "void.header.1";
	String VOID_HEADER_2						= "void.header.2";
	String VOID_HEADER_3						= "void.header.3";
	String VOID_FOOTER_1						= "void.footer.1";
	String VOID_FOOTER_2						= "void.footer.2";
	String VOID_FOOTER_3						= "void.footer.3";
	String SVC_CARD_TYPE						= "svc.card.type";
	String SVS_PIN_ENTRY						= "svs.pin.entry";
	String SVS_PIN_ENTRY_ON_PED					= "svs.pin.entry.on.ped";
	String SVS_PIN_ENTRY_TYPES					= "svs.pin.entry.types";
	String SVS_PIN_RETRYS						= "svs.pin.retrys";
	String SVS_PIN_MINIMUM_LENGTH				= "svs.pin.minimum.length";
	String SVS_PIN_MAXIMUM_LENGTH				= "svs.pin.maximum.length";
	String SWIPE_FALLBACK						= "swipe.fallback";
	String MANUAL_AUTH_MIN_LENGTH				= "manual.auth.minimum.length";	
	String MANUAL_AUTH_MAX_LENGTH				= "manual.auth.maximum.length";	
	String MANUAL_AUTH_INPUT_TYPE_ALPHANUMERIC	= "manual.auth.input.type.alphanumeric";	
	String MANUAL_AUTH_RETRYS					= "manual.auth.retrys";	
	String PERFORM_CARD_RANGE_LOOKUP			= "perform.card.range.lookup";	
	String SUPPRESS_ADDITIONAL_MESSAGE_PROMPT	= "suppress.additional.message.prompt";	
	String EXCLUDE_ADDITIONAL_MESSAGE_PROMPT_BY_RESPONSE_CODE = "exclude.additional.message.prompt.by.response.code";	
	String SUPPRESS_ADDITIONAL_MESSAGE_PROMPT_FOR_GIFT_CARD = "suppress.additional.message.prompt.for.gift.card";	
	String EXCLUDE_ADDITIONAL_MESSAGE_PROMPT_FOR_GIFT_CARD_BY_RESPONSE_CODE = "exclude.additional.message.prompt.for.gift.card.by.response.code";	
	String ADD_RESPONSE_PROPERTIES_TO_MISC_DATA = "add.response.properties.to.misc.data";
	String KEYSTORE						= "key.store";
	String GIVEX_ALLOW_PARTIAL_TENDER			= "givex.allow.partial.tender";
	String GIVEX_PIN_ENTRY						= "givex.pin.entry";
	String GIVEX_PIN_ENTRY_TYPES				= "givex.pin.entry.types";
	String GIVEX_PIN_RETRYS						= "givex.pin.retrys";
	String GIVEX_PIN_MINIMUM_LENGTH				= "givex.pin.minimum.length";
	String GIVEX_PIN_MAXIMUM_LENGTH				= "givex.pin.maximum.length";
	/**
	 * In Main this key is paired with GIVEX_USERID_IV, and the password key with
	 * GIVEX_PASSWORD_IV, in the map and arrays handed to EncryptorUtils, tying each credential to
	 * the key that holds its initialisation vector.
	 */
	String GIVEX_USERID							="givex.user.id";
	String GIVEX_USERID_IV						="givex.user.id.iv";
	String GIVEX_PASSWORD						="givex.password";
	String GIVEX_PASSWORD_IV					="givex.password.iv";
	String CRYPTO_KEY_TYPE						= "crypto.keygenType";
	String CRYPTO_KEY_SIZE						= "crypto.keySize";
	String CRYPTO_CIPHER_TYPE					= "crypto.cipherType";
	String CRYPTO_ITERATIONS					= "crypto.iterations";
	String LINE_DISPLAY_ENABLED					= "line.display.enabled";
	String WAIT_FOR_LINE_DISPLAY 				= "wait.for.line.display";
	String WAIT_FOR_LINE_DISPLAY_TIMEOUT 		= "wait.for.line.display.timeout";
	String MAX_LINE_ITEMS_PROCESSED				= "max.line.items.processed";
	String CNP_REQUEST_TYPE						= "cnp.request.type";
	
	String SOCKET_FILE_ENCODING					= "socket.file.encoding";

}
