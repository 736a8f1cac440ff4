/*
 * Sends the welcome screen, a display message made of two translated welcome lines for the
 * configured terminal. LineItemManager sends it when it dequeues a session finish.
 */
package valrorel.eft.tenderretail.lineitem;

import valrorel.eft.common.properties.Text;
import valrorel.eft.interfaces.EPSHost;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.tenderretail.MessageFactory;
import valrorel.eft.tenderretail.TenderRetailConnection;

public class SessionFinishCommand extends SessionCommand {

    public SessionFinishCommand(TenderRetailConnection con, EPSHost host, EPSProperties configProperties) {
        super(con, host, configProperties);
    }

    @Override
    public void buildRequest() {
        request = MessageFactory.getDisplayMessage(Text.translate("TXT_WELCOME_LINE_1"), Text.translate("TXT_WELCOME_LINE_2"), terminalId);
    }
}
