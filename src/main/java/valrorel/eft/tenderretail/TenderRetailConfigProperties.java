/*
 * Loads the Tender Retail settings once into a shared Properties instance, preferring a file in
 * the EFTLink instance root and falling back to the copy on the system class path. Callers can
 * then overlay runtime values with addDynamicProperties and resolve operator text with
 * translateOperatorText, both working on that single instance.
 */
package valrorel.eft.tenderretail;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

import valrorel.eft.common.EFTLink;
import valrorel.eft.common.log.EPSLogger;

public class TenderRetailConfigProperties extends Properties {
    private static final EPSLogger logger = EPSLogger.getEPSLogger(TenderRetailConfigProperties.class);
    private static final String PROPERTIES_NAME = TenderRetailCore.CONFIG_FILE;
    
    private static TenderRetailConfigProperties instance = null;
    
    public static TenderRetailConfigProperties getInstance() {
    	if (instance == null) {
    		instance = new TenderRetailConfigProperties();
    	}
    	
    	return instance;
    }

    private TenderRetailConfigProperties() {
    	// Allow an external file to override the internal resources version.
        File file = new File(EFTLink.INSTANCE_ROOT(), PROPERTIES_NAME);
        // Only one source is read: when the external file exists, the class-path copy is ignored
        // entirely rather than merged.
        if (file.exists()) {
			try (
				InputStream inStream = new FileInputStream(file);
			) {
			    logger.info("Loading " + PROPERTIES_NAME);
			    load(new BufferedInputStream(inStream));
			} catch (IOException e) {
				// Load failures are only logged, leaving the instance with whatever keys were read
				// before the error.
				logger.error("file resource for tenderretail.properties not accessible.");
			}
        } else {
	        try (
	        	InputStream inStream = ClassLoader.getSystemResourceAsStream(PROPERTIES_NAME);
	        ) {
			        logger.info("Loading " + PROPERTIES_NAME);
			        load(new BufferedInputStream(inStream));
			} catch (IOException e) {
				logger.error("System resource for tenderretail.properties not accessible.");
			}
        }

    }

	/**
	 * Values from the argument replace any loaded value under the same key.
	 */
	public void addDynamicProperties(Properties dynamicProperties) {
        if (dynamicProperties != null) {
            Enumeration<Object> enumeration = dynamicProperties.keys();
            while (enumeration.hasMoreElements()) {
                Object key = enumeration.nextElement();
                Object value = dynamicProperties.get(key);
                if (value != null) {
                    put(key, value);
                }
            }
        }
    }
    
    protected String translateOperatorText(String key) {
        String result = key;

        if (key != null) {
            // A missing key falls back to an error-prefixed lookup, so an unmapped "APPROVED" is
            // retried as "tenderretail.translation.error: APPROVED", and if that is also absent,
            // "APPROVED" itself is returned.
            result = getProperty(key, key);
            if (result.equals(key)) {
                result = getProperty("tenderretail.translation.error: " + key,
                    key);
            }
        }
        return result;
    }

}
