package valrorel.eft.interfaces;

import java.math.BigDecimal;

/**
 * Stand-in for the EPS host framework: a basket line of the sale.
 */
public class EPSProduct
{
	private int lineItem;
	private String id;
	private BigDecimal quantity;
	private BigDecimal value;
	private BigDecimal unitPrice;
	private BigDecimal originalValue;
	private String description;

	public int getLineItem() { return lineItem; }
	public void setLineItem(int lineItem) { this.lineItem = lineItem; }
	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public BigDecimal getQuantity() { return quantity; }
	public void setQuantity(BigDecimal quantity) { this.quantity = quantity; }
	public BigDecimal getValue() { return value; }
	public void setValue(BigDecimal value) { this.value = value; }
	public BigDecimal getUnitPrice() { return unitPrice; }
	public void setUnitPrice(BigDecimal unitPrice) { this.unitPrice = unitPrice; }
	public BigDecimal getOriginalValue() { return originalValue; }
	public void setOriginalValue(BigDecimal originalValue) { this.originalValue = originalValue; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
}
