package valrorel.eft.interfaces;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

/**
 * Stand-in for the EPS host framework: the outcome of a core request, as the host sees it.
 */
public class EPSResult
{
	private boolean successful;
	private int errorCode;
	private String operatorMessage;
	private String authorisationCode;
	private String acquirerTransactionReference;
	private Date acquirerTimestamp;
	private BigDecimal tender;
	private BigDecimal balance;
	private String currency;
	private String terminalID;
	private String terminalBatch;
	private String miscellaneousData;
	private Boolean loyaltyAllowed;
	private Boolean nonVAT;
	private EPSCard card;
	private EPSWallet wallet;
	private String[] text;

	public EPSResult(boolean successful)
	{
		this.successful = successful;
	}

	public EPSResult(int errorCode)
	{
		this.successful = true;
		this.errorCode = errorCode;
	}

	public boolean isSuccessful() { return successful && errorCode == 0; }
	public void setSuccessful(boolean successful) { this.successful = successful; }
	public int getErrorCode() { return errorCode; }
	public void setErrorCode(int errorCode) { this.errorCode = errorCode; }
	public String getOperatorMessage() { return operatorMessage; }
	public void setOperatorMessage(String operatorMessage) { this.operatorMessage = operatorMessage; }
	public void setAuthorisationCode(String authorisationCode) { this.authorisationCode = authorisationCode; }
	public void setAcquirerTransactionReference(String reference) { this.acquirerTransactionReference = reference; }
	public void setAcquirerTimestamp(Date acquirerTimestamp) { this.acquirerTimestamp = acquirerTimestamp; }
	public void setTender(BigDecimal tender) { this.tender = tender; }
	public BigDecimal getBalance() { return balance; }
	public void setBalance(BigDecimal balance) { this.balance = balance; }
	public void setCurrency(String currency) { this.currency = currency; }
	public void setTerminalID(String terminalID) { this.terminalID = terminalID; }
	public void setTerminalBatch(String terminalBatch) { this.terminalBatch = terminalBatch; }
	public void setMiscellaneousData(String miscellaneousData) { this.miscellaneousData = miscellaneousData; }
	public void setLoyaltyAllowed(boolean loyaltyAllowed) { this.loyaltyAllowed = loyaltyAllowed; }
	public void setNonVAT(boolean nonVAT) { this.nonVAT = nonVAT; }
	public EPSCard getCard() { return card; }
	public void setCard(EPSCard card) { this.card = card; }
	public EPSWallet getWallet() { return wallet; }
	public void setWallet(EPSWallet wallet) { this.wallet = wallet; }
	public String[] getText() { return text; }
	public void setText(String[] text) { this.text = text; }

	/** Lists the fields that are set. */
	@Override
	public String toString()
	{
		StringBuilder s = new StringBuilder("EPSResult[successful=" + isSuccessful() + ", errorCode=" + errorCode);
		Object[][] fields = { { "operatorMessage", operatorMessage }, { "authorisationCode", authorisationCode },
				{ "reference", acquirerTransactionReference }, { "timestamp", acquirerTimestamp }, { "tender", tender },
				{ "balance", balance }, { "currency", currency }, { "terminalID", terminalID }, { "terminalBatch", terminalBatch },
				{ "miscData", miscellaneousData }, { "loyaltyAllowed", loyaltyAllowed }, { "nonVAT", nonVAT }, { "card", card },
				{ "wallet", wallet }, { "text", text == null ? null : Arrays.toString(text) } };
		for (Object[] field : fields)
		{
			if (field[1] != null)
			{
				s.append(", ").append(field[0]).append('=').append(field[1]);
			}
		}
		return s.append(']').toString();
	}
}
