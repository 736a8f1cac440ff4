package valrorel.eft.interfaces;

import java.math.BigDecimal;

/**
 * Stand-in for the EPS host framework: a tender already taken in the sale.
 */
public class EPSTender
{
	private int lineItem;
	private String id;
	private BigDecimal value;

	public int getLineItem() { return lineItem; }
	public void setLineItem(int lineItem) { this.lineItem = lineItem; }
	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public BigDecimal getValue() { return value; }
	public void setValue(BigDecimal value) { this.value = value; }
}
