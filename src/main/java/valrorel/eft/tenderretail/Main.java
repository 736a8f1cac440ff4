package valrorel.eft.tenderretail;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.crypto.NoSuchPaddingException;

import valrorel.eft.common.Utils;
import valrorel.eft.common.encryption.EncryptorUtils;
import valrorel.eft.install.Install;
import valrorel.eft.interfaces.EPSFileProperties;
import valrorel.eft.interfaces.EPSProperties;

/**
 * Command-line entry point. The first argument must start with '-', and its second character
 * selects the option.
 */
public class Main {
	static public final String CORE_NAME            = "TenderRetailCore";
	static public final String KEYSTORE_FILENAME    = "tenderretail.keystore";
	static public final String PROPERTIES_FILENAME  = TenderRetailCore.CONFIG_FILE;	
	static public final String DESCRIPTION          = CORE_NAME + " " + Version.BUILD_VERSION;

	static public void printUsage() {
		System.out.println("Usage: " + CORE_NAME);
		System.out.println();
		System.out.println("PinPad initialization:");
        System.out.println("-i <terminalId> [<hostName> <hostPort> <timeout_1> <timeout_2> <ackInterval> <checkServerOnStartup>]");
        System.out.println();
        System.out.println("Key creation:");
        System.out.println("-k  <keystore name> <properties>");
        System.out.println();
        System.out.println("Key & Password recreation");
        System.out.println("-r  <keystore name> <properties> <encrypted passwords colon separated>\n " +
        		"<password initialization vectors colon separated> <keygenType>\n " +
        		"<cipherType> <keySize> <iterations>");
        System.out.println();
        System.out.println("Encryption:");
        System.out.println("-e  <keystore name> <properties> <text to encrypt>");
        System.out.println();
        System.out.println("-v  Display the version obtained from the manifest file and exits.");
        System.out.println();
    }

	/**
	 * args[1..6] override properties by position, and args[0] is the option itself. For example,
	 * "-i T1 host" sets the terminal id and host name and reads everything else from the file.
	 * args[7], checkServerOnStartup, is accepted but not read: no connection check is made here.
	 */
	public static void initialisePed(String[] args) {		
        EPSFileProperties properties    = new EPSFileProperties(PROPERTIES_FILENAME);               // read in properties file  
        
        // local string variables
        String terminalId               = args.length >= 2 ? args[1]: 
											  properties.getProperty(IPropertyName.BANK_TERMINAL_ID,"");
        String hostName                 = args.length >= 3 ? args[2]: 
											  properties.getProperty(IPropertyName.HOST_NAME,"localhost");
        // local integer variables
        int hostPort                    = args.length >= 4 ? Integer.parseInt(args[3]): 
											  properties.getInteger(IPropertyName.HOST_PORT, IPropertyDefault.DEFAULT_HOST_PORT);								// port number
        int timeout_1                   = args.length >= 5 ? Integer.parseInt(args[4]): 
											  properties.getInteger(IPropertyName.CONNECTION_TIMEOUT_1, IPropertyDefault.DEFAULT_CONNECTION_TIMEOUT_1);
        int timeout_2                   = args.length >= 6 ? Integer.parseInt(args[5]): 
                                              properties.getInteger(IPropertyName.CONNECTION_TIMEOUT_2, IPropertyDefault.DEFAULT_CONNECTION_TIMEOUT_2);
        // A command-line value is parsed as an int and widened, while the file value is read as a
        // long.
        long ackInterval                = args.length >= 7 ? Integer.parseInt(args[6]): 
                                              properties.getLong(IPropertyName.DO_POSITIVE_ACK, IPropertyDefault.DEFAULT_DO_POSITIVE_ACK);
        
        // Checks that the Terminal Id is currently set before starting the PINPAD INITIALIZATION
        if (!Utils.isNullOrEmpty(terminalId)) {
	        // Reached only with a non-empty terminal id. Otherwise the method returns without
	        // output.
	        try {
		        System.out.println("Starting PINPAD initialization.");	
		        TenderRetailConnection connection = new TenderRetailConnection(hostName, hostPort, timeout_1, timeout_2, ackInterval); // initialise connection to PinPad		
		        TenderRetailClient tenderRetail = new TenderRetailClient(connection, null, properties);  // initialise new instance of tenderretail                
		        tenderRetail.initializePinPad(terminalId);	
		        System.out.println("PINPAD initialization should of completed. Check eftlink log for more information");
	        } catch (Exception e) {
	        	// Only this fixed message is printed, not the exception's detail.
	        	System.out.println("PINPAD initialization failed! Check configuration and Tender Retail software.");
	        }
        }
	}


	/**
	 * Seperated out main method work of re-encrypting the data 
	 *  and updating the properties file.
	 * 
	 * @param args
	 */
	private static void reEncryptData(String[] args) {
		String keyStoreName = args.length >= 2 ? args[1] : KEYSTORE_FILENAME;
        String propertyFile = args.length >= 3 ? args[2] : PROPERTIES_FILENAME;
        
        // Each of these stays null unless its position was supplied.
        String optionalKeyGenType = args.length >= 4 ? args[3] : null;
        String optionalCipherType = args.length >= 5 ? args[4] : null;
        String optionalKeySize = args.length >= 6 ? args[5] : null;
        String optionalIterations = args.length >= 7 ? args[6] : null;   
        
        // Pairs each encrypted property key with the key that holds its IV.
        HashMap<String, String> keyIVpropertiesMap = new HashMap<>();
        keyIVpropertiesMap.put(IPropertyName.GIVEX_USERID, IPropertyName.GIVEX_USERID_IV);
        keyIVpropertiesMap.put(IPropertyName.GIVEX_PASSWORD, IPropertyName.GIVEX_PASSWORD_IV);
              
        EPSProperties encryptedProperties = EncryptorUtils.recreateKeystore(keyStoreName, propertyFile, optionalKeyGenType,
        		optionalCipherType, optionalKeySize, optionalIterations, keyIVpropertiesMap);
        
        // The properties file is rewritten only when something came back. An empty result leaves
        // it untouched.
        if (!encryptedProperties.isEmpty()) {
        	Install.updateFile(propertyFile, encryptedProperties);
        	System.out.println(propertyFile + " file is updated");
        } 
	}


	/**
	 * Separate out the main method work of encrypting the data in the properties file
	 * @param args
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 */
	private static void encryptData(String[] args) throws NoSuchAlgorithmException, NoSuchPaddingException {
		String keyStoreName = args.length >= 2 ? args[1] : KEYSTORE_FILENAME;
        String propertyFile = args.length >= 3 ? args[2] : PROPERTIES_FILENAME;
        
        // Text is taken from the command line only with exactly four arguments. main prints the
        // usage for longer "-e" commands.
        String userInput = args.length == 4 ? args[3] : null;
        
        String[][] requiredUserInput;
        if(!Utils.isNullOrEmpty(userInput)) {
        	// Each row is prompt, value key, IV key. Text passed as an argument uses one row with
        	// no keys. Otherwise the user is prompted for the givex user id and password.
        	requiredUserInput = new String[][]{
        		{"user input by arg", null, null},
        	};
        } else {
			requiredUserInput = new String[][] {
					{ "Enter the givex user Id: ",  IPropertyName.GIVEX_USERID,  IPropertyName.GIVEX_USERID_IV},
					{ "Enter the givex user password: ", IPropertyName.GIVEX_PASSWORD, IPropertyName.GIVEX_PASSWORD_IV },
					};
        } 
        
        EPSProperties encryptedProperties = EncryptorUtils.handleEncryption(keyStoreName, propertyFile, userInput, requiredUserInput);
        
        if (!encryptedProperties.isEmpty()) {
        	Install.updateFile(propertyFile, encryptedProperties);
        	System.out.println(propertyFile + " file is updated");
        }
	}
	
    public static void main(String[] args) {
        try {
        	// An empty first argument, or "-" alone, throws in charAt. The catch below prints it.
        	if (args.length == 0 || '-' != args[0].charAt(0)) {
                printUsage();
                return;
            }

            // An option given more values than it takes prints the usage.
            switch(args[0].toLowerCase().charAt(1)) {
            case 'e':           	
            	if (args.length <= 4) {
                    encryptData(args);
                    return;
                }
                printUsage();
                return;
            case 'i':         
                if (args.length <= 8) {
                    initialisePed(args);
                    return;
                }
                printUsage();
                return;
            case 'k':
                if (args.length <= 3) {
                	String keyStoreName = args.length >= 2 ? args[1] : KEYSTORE_FILENAME;
                	String propertyFile = args.length >= 3 ? args[2] : PROPERTIES_FILENAME;

                	EncryptorUtils.createKeystore(keyStoreName, propertyFile);
                    return;
                }
                printUsage();
                return;
            case 'r': //re-write the encrypted crumbs.
            	if (args.length <= 7) {
            		reEncryptData(args);
            		return;
            	}
                printUsage();
                return;
            case 'v':
                System.out.println(DESCRIPTION);
                break;

            default:
                printUsage();
            }
        } catch (Exception e) {
            System.out.println(CORE_NAME + " failed: " + e);
        }
    }
}
