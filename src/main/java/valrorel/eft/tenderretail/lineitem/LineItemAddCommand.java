/*
 * Builds one receipt-display request for the payment terminal from a page of products or tenders
 * plus the running totals, and sends it through the inherited send path. The constructor packs the
 * totals and the clear flag into a LineItemUpdate. buildRequest, run by sendRequestGetResponse,
 * formats each line into fixed-width columns and hands the list to MessageFactory. The lists
 * decide the message body: products when no tenders are present, otherwise tenders under a
 * payments heading, otherwise a single blank line.
 */
package valrorel.eft.tenderretail.lineitem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import valrorel.eft.common.EFTLink;
import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.common.properties.Text;
import valrorel.eft.interfaces.EPSHost;
import valrorel.eft.interfaces.EPSProduct;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSTender;
import valrorel.eft.tenderretail.MessageFactory;
import valrorel.eft.tenderretail.TenderRetailConnection;

public class LineItemAddCommand extends SessionCommand {

    /**
     * These are left-justified column formats. The quantity is cut to 4 characters and padded to
     * 6, so "12" is followed by four spaces. The description is cut to 24 and padded to 25, and
     * the tender id is cut to 30 and padded to 31. Unit price (8) and total labels (15) are padded
     * but never cut.
     */
    private static final String QTY_BLANK_SPACE = "%-6.4s";
    private static final String DESCRIPTION_BLANK_SPACE = "%-25.24s";
    private static final String UNIT_PRICE_BLANK_SPACE = "%-8s";
    private static final String TENDER_ID_BLANK_SPACE = "%-31.30s";
    private static final String TOTAL_BLANK_SPACE = "%-15s";

    private static final EPSLogger logger = EPSLogger.getEPSLogger(LineItemAddCommand.class);

    private List<EPSProduct> products;
    private List<EPSTender> tenders;
    private LineItemUpdate updateItems;

    public LineItemAddCommand(List<EPSProduct> products, List<EPSTender> tenders, BigDecimal totalValue, BigDecimal totalTax, BigDecimal totalDiscount, boolean clearDisplay,
                              TenderRetailConnection con, EPSHost epsHost, EPSProperties configProperties) {
        super(con, epsHost, configProperties);
        this.connection = con;
        updateItems = new LineItemUpdate(products, tenders, totalValue, totalTax, totalDiscount, clearDisplay);
        this.products = products;
        this.tenders = tenders;
    }

    @Override
    public void buildRequest() {
        logger.info("update items count   = " + updateItems.products.size());
        logger.info("total value          = " + updateItems.runningTotal);
        logger.info("total tax            = " + updateItems.runningTotalTax);


        // The symbol defaults to "$" and sits directly before each amount with no space, as in
        // "$12.50".
        String currencySymbol = configProperties.getProperty("currency.symbol", "$");

        StringBuilder runningTotal = new StringBuilder();
        StringBuilder runningTotalTax = new StringBuilder();
        StringBuilder runningTotalDiscount = new StringBuilder();



        ArrayList<String> items = new ArrayList<String>();

        // Each total line is the translated label padded to 15 characters, then the symbol and the
        // amount; a null amount is appended as the text null.
        runningTotal.append(String.format(TOTAL_BLANK_SPACE, Text.translate("TXT_TOTAL_PRICE")));
        runningTotal.append(currencySymbol);
        runningTotal.append(updateItems.runningTotal);

        runningTotalTax.append(String.format(TOTAL_BLANK_SPACE, Text.translate("TXT_TOTAL_TAX")));
        runningTotalTax.append(currencySymbol);
        runningTotalTax.append(updateItems.runningTotalTax);

        runningTotalDiscount.append(String.format(TOTAL_BLANK_SPACE, Text.translate("TXT_TOTAL_DISCOUNT")));
        runningTotalDiscount.append(currencySymbol);
        runningTotalDiscount.append(updateItems.runningTotalDiscount);

        // Product lines are drawn only when no tenders are present; when both lists hold entries
        // the tender branch below runs and the products are not shown.
        if(!products.isEmpty() && tenders.isEmpty()) {
            for(int i = 0; i < products.size(); i++) {
                StringBuilder lineItem = new StringBuilder();
                EPSProduct product = products.get(i);
                // Lines numbered 900000 or above are left off the display, though an empty line is
                // still logged for them below.
                if(product.getLineItem() < 900000) {
                    Integer quantity = null;
                    //convert to a whole number so the quantity is shown without dp
                    try {
                        // setScale(0) without a rounding mode throws for fractional values, so
                        // 2.00 becomes 2 and -3 becomes 3 through abs. A quantity of 1.5, or a
                        // null quantity, lands in the catch and is shown as 1.
                        quantity = product.getQuantity().setScale(0).abs().intValue();
                    } catch(Exception e) {//if the quantity can't be converted fall back to 1
                        logger.info("quantity " + product.getQuantity() + " invalid for TenderRetail - setting to 1");
                        quantity = 1;
                    }
                    BigDecimal unitPrice = product.getUnitPrice();
                    // Prices with more decimal places than the configured monetary precision are
                    // truncated, not rounded: with 2 places, 4.999 becomes 4.99.
                    if(unitPrice.scale() > EFTLink.getMonetaryDP()) {
                        logger.info("unit price " + product.getUnitPrice() + " invalid for TenderRetail - setting to " + EFTLink.getMonetaryDP() + "dp");
                        unitPrice = unitPrice.setScale(EFTLink.getMonetaryDP(), BigDecimal.ROUND_DOWN);
                    }
                    String formattedUnitPrice = currencySymbol + unitPrice.toString();
                    lineItem.append(String.format(QTY_BLANK_SPACE, quantity.toString()));
                    lineItem.append(String.format(DESCRIPTION_BLANK_SPACE, product.getDescription()));
                    lineItem.append(String.format(UNIT_PRICE_BLANK_SPACE, formattedUnitPrice));
                    items.add(lineItem.toString());
                }
                logger.debug("Line item: " + lineItem.toString());
            }
            request = MessageFactory.getReceiptDisplayMessage(terminalId, updateItems.clearDisplay, items, runningTotalDiscount.toString(), runningTotalTax.toString(), runningTotal.toString());
        } else if(!tenders.isEmpty()) {
            // The separator and the heading take two display lines ahead of the tenders, which is
            // why LineItemManager pages tenders two fewer per message than products.
            items.add("--------");
            items.add(Text.translate("TXT_PAYMENTS_TITLE"));
            for(int i = 0; i < tenders.size(); i++) {
                StringBuilder tenderItem = new StringBuilder();
                EPSTender tender = tenders.get(i);
                String formattedUnitPrice = currencySymbol + tender.getValue();
                if(tender.getLineItem() < 900000) {
                    tenderItem.append(String.format(TENDER_ID_BLANK_SPACE, tender.getId()));
                    tenderItem.append(String.format(UNIT_PRICE_BLANK_SPACE, formattedUnitPrice));
                    items.add(tenderItem.toString());
                }
                logger.debug("Line item: " + tenderItem.toString());
            }
            request = MessageFactory.getReceiptDisplayMessage(terminalId, updateItems.clearDisplay, items, runningTotalDiscount.toString(), runningTotalTax.toString(), runningTotal.toString());
        } else {
            // With neither products nor tenders, the message carries a single blank line along
            // with the three totals.
            request = MessageFactory.getReceiptDisplayMessage(terminalId, updateItems.clearDisplay, new ArrayList<String>(Arrays.asList("")), runningTotalDiscount.toString(), runningTotalTax.toString(), runningTotal.toString());
        }
    }



    @Override
    public void sendRequestGetResponse() {
        super.sendRequestGetResponse();
    }
}
