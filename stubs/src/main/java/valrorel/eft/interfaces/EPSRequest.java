package valrorel.eft.interfaces;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the EPS host framework: a POS request handed to the core.
 */
public class EPSRequest
{
	private int action;
	private int actionQualifier;
	private BigDecimal value;
	private long transactionNumber;
	private String operatorId;
	private String currency;
	private boolean customerNotPresent;
	private EPSCard card;
	private EPSWallet wallet;
	private EPSOriginalTransaction originalTransaction;
	private final Map<String, String> miscellaneousData = new HashMap<String, String>();

	public int getAction() { return action; }
	public void setAction(int action) { this.action = action; }
	public int getActionQualifier() { return actionQualifier; }
	public void setActionQualifier(int actionQualifier) { this.actionQualifier = actionQualifier; }
	public BigDecimal getValue() { return value; }
	public void setValue(BigDecimal value) { this.value = value; }
	public long getTransactionNumber() { return transactionNumber; }
	public void setTransactionNumber(long transactionNumber) { this.transactionNumber = transactionNumber; }
	public String getOperatorId() { return operatorId; }
	public void setOperatorId(String operatorId) { this.operatorId = operatorId; }
	public String getCurrency() { return currency; }
	public void setCurrency(String currency) { this.currency = currency; }
	public boolean isCustomerNotPresent() { return customerNotPresent; }
	public void setCustomerNotPresent(boolean customerNotPresent) { this.customerNotPresent = customerNotPresent; }
	public EPSCard getCard() { return card; }
	public void setCard(EPSCard card) { this.card = card; }
	public EPSWallet getWallet() { return wallet; }
	public void setWallet(EPSWallet wallet) { this.wallet = wallet; }
	public EPSOriginalTransaction getOriginalTransaction() { return originalTransaction; }
	public void setOriginalTransaction(EPSOriginalTransaction originalTransaction) { this.originalTransaction = originalTransaction; }
	public String getMiscellaneousData(String key) { return miscellaneousData.get(key); }
	public void setMiscellaneousData(String key, String value) { miscellaneousData.put(key, value); }

	@Override
	public String toString()
	{
		return "EPSRequest[action=" + action + ", qualifier=" + actionQualifier + ", value=" + value + ", txn=" + transactionNumber + "]";
	}
}
