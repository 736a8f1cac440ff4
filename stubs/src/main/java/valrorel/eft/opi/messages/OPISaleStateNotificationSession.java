package valrorel.eft.opi.messages;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import valrorel.eft.interfaces.EPSProduct;
import valrorel.eft.interfaces.EPSTender;

/**
 * Stand-in for the EPS host framework: the host's sale session (basket, tenders, totals) and the
 * maintenance preselection.
 */
public class OPISaleStateNotificationSession
{
	private List<EPSProduct> products = new ArrayList<EPSProduct>();
	private List<EPSTender> tenders = new ArrayList<EPSTender>();
	private BigDecimal runningTotal;
	private BigDecimal runningTotalTax;
	private String requestSubType;

	public List<EPSProduct> getProducts() { return products; }
	public void setProducts(List<EPSProduct> products) { this.products = products; }
	public List<EPSTender> getTenders() { return tenders; }
	public void setTenders(List<EPSTender> tenders) { this.tenders = tenders; }
	public BigDecimal getRunningTotal() { return runningTotal; }
	public void setRunningTotal(BigDecimal runningTotal) { this.runningTotal = runningTotal; }
	public BigDecimal getRunningTotalTax() { return runningTotalTax; }
	public void setRunningTotalTax(BigDecimal runningTotalTax) { this.runningTotalTax = runningTotalTax; }
	public String getRequestSubType() { return requestSubType; }
	public void setRequestSubType(String requestSubType) { this.requestSubType = requestSubType; }
}
