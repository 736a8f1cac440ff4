/*
 * Routes gift card requests to one of two back ends chosen by the svc.card.type property: "givex"
 * goes to Givex and "svs", the default, goes to SVS, matched regardless of case. Each operation
 * builds a fresh Givex or SVS from the current connection, host and properties and returns its
 * result. A type matching neither case returns null. The class also derives a STAN from the
 * transaction number and a sequence counter kept between calls, and chooses the card number from
 * the request or a manual-entry marker.
 */
package valrorel.eft.tenderretail.giftcard;

import java.util.Locale;

import valrorel.eft.interfaces.EPSHost;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.interfaces.EPSResult;
import valrorel.eft.tenderretail.TenderRetailClient;
import valrorel.eft.tenderretail.TenderRetailConnection;

/**
 * Gift Card Service class, provides access to Givex and SVS client services
 */
public class GiftCard extends TenderRetailClient {

    /**
     * Read once in the constructor, then upper-cased with an English locale in each dispatch
     * method.
     */
    protected String svcCardType;
    
    /**
     * Constructor that sets the tenderRetailConnection and host
     *
     * @param argConnection
     * @param argEpsHost
     * @param configProperties
     */
    public GiftCard(TenderRetailConnection argConnection, EPSHost argEpsHost, EPSProperties configProperties) {
        super(argConnection, argEpsHost, configProperties); 
        
        // Acquire SVC card type
        svcCardType = configProperties.getProperty("svc.card.type", "svs");
    }

        /**
     * Initialise and return the Givex Class
     *
     * @param argConnection
     * @param argEpsHost
     * @return Givex
     */
    public Givex getGivex(TenderRetailConnection argConnection, EPSHost argEpsHost) {
        // Returns a new instance on each call, so no Givex state carries from one request to the
        // next.
        return new Givex(argConnection, argEpsHost, configProperties);
    } 

            /**
     * Returns unique STAN value
     *
     * @param   request EPSRequest
     * @return  Stan String
     */
    
    public String getStan(EPSRequest request) {
        // Pads the transaction number on the right with zeros to four characters, then appends a
        // two-digit sequence. For transaction number 12 with seq at 5, len is 4, the loop adds two
        // zeros to give "1200", seq becomes 6 and the result is "120006". Numbers with four or
        // more digits get no padding, so a five-digit number gives seven characters.
        String trnNumber = String.valueOf(request.getTransactionNumber());        
        int len = 6 - trnNumber.length();
        for (int i = 0; i < (len - 2); i++) {
            trnNumber = trnNumber + "0";
        }
        // Ensure the sequence suffix is in range 1-99
        if (seq == 99) {
            // seq is a field, not a local, so the count carries over between calls. The call after
            // seq reaches 99 resets it and appends "01".
            seq = 0;
        }
        seq++;
        if (seq > 9) {
            trnNumber = trnNumber + seq;
        } else {
            trnNumber = trnNumber + "0" + seq;
        }
        return trnNumber;
    }

    /**
     * Initialise and return the SVS Class
     *
     * @param argConnection
     * @param argEpsHost
     * @return SVS
     */
    public SVS getSVS(TenderRetailConnection argConnection, EPSHost argEpsHost) {
        // Like getGivex, this builds a new SVS for every call.
        return new SVS(argConnection, argEpsHost, configProperties);
    }

    @Override
    public EPSResult giftCardActivate(EPSRequest request) {
        EPSResult retValue = null;
        // For SVS, a GiftCardType of "ACTIVATE", in any case, selects activation; any other value,
        // or none, selects issuance. Givex ignores this value.
        String transType = request.getMiscellaneousData("GiftCardType");
        // A card type other than GIVEX or SVS matches no case, leaving retValue null.
        switch (svcCardType.toUpperCase(Locale.ENGLISH)) {
            case "GIVEX":
                logger.info("Gift Card Type set to " + svcCardType.toUpperCase());  
                Givex givex = getGivex(connection, epsHost);
                retValue = givex.giftCardActivate(request);
                break;
            case "SVS":
                logger.info("Gift Card Type set to " + svcCardType.toUpperCase());  
                SVS svs = getSVS(connection, epsHost);   
                if (transType != null && "ACTIVATE".equals(transType.toUpperCase(Locale.ENGLISH))) {
                     retValue = svs.giftCardActivate(request);
                } else {
                    retValue = svs.giftCardIssuance(request);
                }
                break;
        } 
        return retValue;
    }

    @Override
    public EPSResult giftCardBalance(EPSRequest request) {
        EPSResult retValue = null;
        switch (svcCardType.toUpperCase(Locale.ENGLISH)) {
            case "GIVEX":
                logger.info("Gift Card Type set to " + svcCardType.toUpperCase()); 
                Givex givex = getGivex(connection, epsHost);
                retValue = givex.giftCardBalance(request);
                break;
            
            case "SVS":
                logger.info("Gift Card Type set to " + svcCardType.toUpperCase()); 
                SVS svs = getSVS(connection, epsHost);  
                retValue = svs.giftCardBalance(request);
                break;
        } 
        return retValue;
    }

    @Override
    public EPSResult giftCardPayment(EPSRequest request) {
        EPSResult retValue = null;
        switch (svcCardType.toUpperCase(Locale.ENGLISH)) {
            case "GIVEX":
                logger.info("Gift Card Type set to " + svcCardType.toUpperCase()); 
                Givex givex = getGivex(connection, epsHost);
                retValue = givex.giftCardPayment(request);
                break; 
            case "SVS":
                logger.info("Gift Card Type set to " + svcCardType.toUpperCase());  
                SVS svs = getSVS(connection, epsHost);   
                retValue = svs.giftCardPayment(request);
                break; 
        } 
        return retValue;
    }

    @Override
    public EPSResult giftCardReload(EPSRequest request) {
        EPSResult retValue = null;
        switch (svcCardType.toUpperCase(Locale.ENGLISH)) {
            case "GIVEX":
                logger.info("Gift Card Type set to " + svcCardType.toUpperCase());
                Givex givex = getGivex(connection, epsHost);
                retValue = givex.giftCardReload(request);
                break; 
            
            case "SVS":
                logger.info("Gift Card Type set to " + svcCardType.toUpperCase()); 
                SVS svs = getSVS(connection, epsHost);  
                retValue = svs.giftCardReload(request);
                break;      
        } 
        return retValue;
    }

    @Override
    public EPSResult giftCardReversal(EPSRequest request) {
        EPSResult retValue = null;
        switch (svcCardType.toUpperCase(Locale.ENGLISH)) {
            case "GIVEX":
                logger.info("Gift Card Type set to " + svcCardType.toUpperCase()); 
                Givex givex = getGivex(connection, epsHost);
                retValue = givex.giftCardReversal(request);
                break;
            
            case "SVS":
                logger.info("Gift Card Type set to " + svcCardType.toUpperCase()); 
                SVS svs = getSVS(connection, epsHost);  
                retValue = svs.giftCardReversal(request);
                break;      
        } 
        return retValue;
    }

            /**
     * Check for card number in the request or get PAN entry from pin pad
     *
     * @param request EPSRequest
     * @return String card number
     */
    public String getCardNumber(EPSRequest request) {
        // A PAN in the request takes priority. Otherwise a manual-entry flag that
        // Boolean.parseBoolean reads as true, meaning only "true" in any case with null counting
        // as false, returns the marker "key". If neither applies, the result is null.
        String cardNumber = null;
        if ((request.getCard() != null) && (request.getCard().getPan() != null)) {
            // Check for card PAN in request
            cardNumber = request.getCard().getPan();
        } else if (Boolean.parseBoolean(request.getMiscellaneousData("perform.manual.entry.on.gift.card"))) {
            logger.info("setting request for manual PAN entry via the PinPad");
            cardNumber = "key";
        } else {
            logger.debug("card number not supplied");
        }
        return cardNumber;
    }
}
