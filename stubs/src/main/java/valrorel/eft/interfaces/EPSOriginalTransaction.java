package valrorel.eft.interfaces;

/**
 * Stand-in for the EPS host framework: the transaction a refund or reversal refers to.
 */
public class EPSOriginalTransaction
{
	private int action;
	private String authorisationCode;
	private String acquirerTransactionReference;
	private String customerReference;
	private EPSWallet wallet;

	public int getAction() { return action; }
	public void setAction(int action) { this.action = action; }
	public String getAuthorisationCode() { return authorisationCode; }
	public void setAuthorisationCode(String authorisationCode) { this.authorisationCode = authorisationCode; }
	public String getAcquirerTransactionReference() { return acquirerTransactionReference; }
	public void setAcquirerTransactionReference(String acquirerTransactionReference) { this.acquirerTransactionReference = acquirerTransactionReference; }
	public String getCustomerReference() { return customerReference; }
	public void setCustomerReference(String customerReference) { this.customerReference = customerReference; }
	public EPSWallet getWallet() { return wallet; }
	public void setWallet(EPSWallet wallet) { this.wallet = wallet; }
}
