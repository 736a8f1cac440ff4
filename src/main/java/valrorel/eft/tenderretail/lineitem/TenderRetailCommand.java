/*
 * Base for terminal commands: a subclass fills in request from buildRequest, and
 * sendRequestGetResponse builds that request, sends it over the connection and records the result
 * code.
 */
package valrorel.eft.tenderretail.lineitem;

import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.tenderretail.TenderRetailConnection;
import valrorel.eft.tenderretail.TenderRetailMessage;
import valrorel.eft.tenderretail.TenderRetailResponse;

public abstract class TenderRetailCommand {

    private static final EPSLogger logger = EPSLogger.getEPSLogger(TenderRetailCommand.class); 

    TenderRetailMessage request = new TenderRetailMessage();
    TenderRetailConnection connection;
    
    int resultCode = 0;

    protected final EPSProperties configProperties;

    protected String terminalId;

    protected TenderRetailCommand(TenderRetailConnection connection, EPSProperties configProperties) {
        this.connection = connection;
        this.configProperties = configProperties;
        this.terminalId = configProperties.getProperty("terminal.id", "");
    }

    public int getResultCode() {
        return this.resultCode;
    }

    public abstract void buildRequest();


    public void sendRequestGetResponse() {
        // The code is -1 while the request is built and sent, and it stays -1 if either step
        // throws; after a normal return it is 0. The response is logged but not examined.
        this.resultCode = -1;
        buildRequest();
        TenderRetailResponse response = connection.sendAndReceive(request, TenderRetailConnection.TIMEOUT_DEFAULT);
        logger.info("response " + response);
        this.resultCode = 0;
    }

}
