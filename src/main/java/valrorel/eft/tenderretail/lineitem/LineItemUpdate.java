/*
 * Holds one display update: the product and tender lists, the three running totals, and whether
 * the display is cleared first. The fields are package-private and read directly by
 * LineItemManager and LineItemAddCommand.
 */
package valrorel.eft.tenderretail.lineitem;

import java.math.BigDecimal;
import java.util.List;

import valrorel.eft.interfaces.EPSProduct;
import valrorel.eft.interfaces.EPSTender;

public class LineItemUpdate {

    List<EPSProduct> products;
    List<EPSTender> tenders;
    BigDecimal runningTotal;
    BigDecimal runningTotalTax;
    BigDecimal runningTotalDiscount;

    boolean clearDisplay;
    
    /**
     * This form leaves clearDisplay at its default of false.
     */
    public LineItemUpdate(List<EPSProduct> products, List<EPSTender> tenders, BigDecimal runningTotal, BigDecimal runningTotalTax, BigDecimal runningTotalDiscount) {
        this.products = products;
        this.tenders = tenders;
        this.runningTotal = runningTotal;
        this.runningTotalTax = runningTotalTax;
        this.runningTotalDiscount = runningTotalDiscount;
    }

    /**
     * The lists are stored as given, not copied.
     */
    public LineItemUpdate(List<EPSProduct> products, List<EPSTender> tenders, BigDecimal runningTotal, BigDecimal runningTotalTax, BigDecimal runningTotalDiscount, boolean clearDisplay) {
        this.products = products;
        this.tenders = tenders;
        this.runningTotal = runningTotal;
        this.runningTotalTax = runningTotalTax;
        this.runningTotalDiscount = runningTotalDiscount;
        this.clearDisplay = clearDisplay;
    }
}
