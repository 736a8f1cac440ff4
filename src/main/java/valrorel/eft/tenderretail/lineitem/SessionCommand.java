/*
 * Base for terminal session commands; success means a result code of zero, which
 * TenderRetailCommand sets only after a send returns.
 */
package valrorel.eft.tenderretail.lineitem;

import valrorel.eft.interfaces.EPSHost;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.tenderretail.TenderRetailConnection;

public abstract class SessionCommand extends TenderRetailCommand {
    public SessionCommand(TenderRetailConnection con, EPSHost host, EPSProperties properties) {
        super(con, properties);
    }

    public boolean isSuccessful() {
        return getResultCode() == 0;
    }
}
