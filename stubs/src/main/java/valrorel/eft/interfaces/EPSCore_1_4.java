package valrorel.eft.interfaces;

/**
 * Stand-in for the EPS host framework: the interface through which the host drives a core.
 */
public interface EPSCore_1_4
{
	void init(EPSHost host, String[] params, EPSProperties properties);

	EPSResult authorise(EPSRequest request);

	void abort();

	EPSResult reconciliation(int reconciliationType);

	void maintenance();

	EPSResult logon(String posID, String operatorID);

	EPSResult logon(String posID, String storeID, String operatorID);

	EPSResult logoff();

	void posTransactionInProgress(boolean posTransactionInProgress);

	void posTransactionInProgress(long transactionNumber);

	DeviceResponse deviceAccess(DeviceRequest request);

	String getId();

	boolean getCapCancellation();

	boolean getCapManualPAN();

	boolean getCapReversal();

	void shutdown();
}
