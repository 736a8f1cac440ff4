/*
 * Feeds receipt-display updates to the terminal from a single daemon worker thread. Callers hand
 * LineItemUpdate objects and session-finish markers to queue, which wakes the worker. The worker
 * drains the queue in order: it sends the welcome screen for a finish and, while a transaction is
 * open, redraws product and tender lines for an update. The last list and totals drawn are kept so
 * that an update which changes nothing sends no message, and changed lists after the first draw
 * are split into pages of maxLineItems products. clearLineDisplay sends directly on the caller's
 * thread instead.
 */
package valrorel.eft.tenderretail.lineitem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.interfaces.EPSHost;
import valrorel.eft.interfaces.EPSProduct;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSTender;
import valrorel.eft.opi.messages.OPISaleStateNotificationSession;
import valrorel.eft.tenderretail.MessageFactory;
import valrorel.eft.tenderretail.TenderRetailConnection;
import valrorel.eft.tenderretail.TenderRetailMessage;
import valrorel.eft.tenderretail.TenderRetailResponse;

public class LineItemManager implements Runnable {

    private static final EPSLogger logger = EPSLogger.getEPSLogger(LineItemManager.class);

    private final EPSProperties configProperties;
    private TenderRetailConnection connection;
    private EPSHost epsHost;
    /**
     * Zero means no open sale; while it is zero the worker discards queued display updates instead
     * of sending them.
     */
    private long activeTransaction = 0;
    /**
     * This is the last product list sent to the display, and the three totals below go with it.
     * updateLineDisplay compares new data against them to skip redraws that would change nothing;
     * they start empty and at 0.00.
     */
    private List<EPSProduct> displayedProducts = new ArrayList<EPSProduct>();
    private BigDecimal displayedRunningTotal = new BigDecimal(0).setScale(2);
    private BigDecimal displayedRunningTaxTotal = new BigDecimal(0).setScale(2);
    private BigDecimal displayedRunningTotalDiscount = new BigDecimal(0).setScale(2);
    /**
     * This is the number of products per display message; tender pages use two fewer.
     */
    private int maxLineItems = 9;
    private Thread lineItemManagerThread;
    private boolean terminated = false;
    /**
     * Holds true while the worker drains the queue; only the worker writes it, and isBusy reads it
     * from other threads.
     */
    private boolean busy = false;
    private ArrayList<Object> lineItemQueue = new ArrayList<Object>();
    /**
     * Guards additions and removals on lineItemQueue between callers of queue and the worker.
     */
    private final Object lineItemQueueLock = new Object();
    private final String terminalId;

    public LineItemManager(TenderRetailConnection argConnection, EPSHost argEPSHost, EPSProperties configProperties) {
        this.configProperties = configProperties;
        this.terminalId = configProperties.getProperty("terminal.id", "");

        lineItemManagerThread = new Thread(this);
        // Nothing sets terminated, so the worker must not keep the JVM from exiting.
        lineItemManagerThread.setDaemon(true);
        lineItemManagerThread.start();
        this.connection = argConnection;
        this.epsHost = argEPSHost;
    }


    /**
     * Bypasses the queue and sends on the caller's thread. It zeroes the totals on the given
     * notification and sends a clearing receipt message with one blank line and no totals. The
     * recorded displayed products and totals are left unchanged.
     */
    public void clearLineDisplay(OPISaleStateNotificationSession opi) {
        logger.info("Clearing Line display");

        opi.setRunningTotal(BigDecimal.ZERO);
        opi.setRunningTotalTax(BigDecimal.ZERO);

        TenderRetailMessage request = MessageFactory.getReceiptDisplayMessage(terminalId, true, new ArrayList<String>(Arrays.asList("")), null, null, null);

        TenderRetailResponse response = connection.sendAndReceive(request, TenderRetailConnection.TIMEOUT_DEFAULT);
        logger.info("response " + response);

    }

    public long getActiveTransaction() {
        return activeTransaction;
    }

    /**
     * Returns the list the manager itself holds, so changes a caller makes to it affect the next
     * comparison.
     */
    public List<EPSProduct> getDisplayedProducts() {
        return this.displayedProducts;
    }
    
    /**
     * True when anything is waiting or the worker is still processing an item it has taken.
     */
    public boolean isBusy() {
        return this.lineItemQueue.size() > 0 || this.busy;
    }

    public void queue(Object obj) {
        synchronized(this.lineItemQueueLock) {
            // A new update replaces every waiting update, since each one carries the full product
            // and tender state, while finish markers keep their order. For example, waiting [U1,
            // finish, U2] plus U3 leaves [finish, U3].
            if(obj instanceof LineItemUpdate) {
                for(int i = lineItemQueue.size() - 1; i >= 0 ; i--) {
                    if(lineItemQueue.get(i) instanceof LineItemUpdate) {
                        logger.debug("optimising line item queue");
                        lineItemQueue.remove(i);
                    }
                }
            }
            lineItemQueue.add(obj);
        }
        // The worker sleeps between drains, and the interrupt wakes it at once. It is sent even
        // while busy, since the worker may already have found the queue empty; an interrupt that
        // arrives during a drain only ends the next sleep early.
        lineItemManagerThread.interrupt();
    }

    @Override
    public void run() {
        while(!terminated) {
            try {
                // The one-minute sleep is the only wait; a caught interrupt simply falls through
                // to the queue check below, which also runs when the full minute passes.
                Thread.sleep(60 * 1000);
            } catch(InterruptedException e) {
                logger.debug("LineDisplayManager interrupted");
            }
    
            while(lineItemQueue.size() > 0 && !terminated) {
                busy = true;
                Object queuedObj = null;
                synchronized(lineItemQueueLock) {
                    queuedObj = lineItemQueue.remove(0);
                }
                // The queued finish object serves only as a marker: a fresh command is built and
                // sent, which puts the welcome lines on the display. Clearing displayedProducts
                // makes the next update take the first-draw path, and zeroing activeTransaction
                // holds back updates until setActiveTransaction is called with a non-zero value.
                if(queuedObj instanceof SessionFinishCommand) {
                    SessionFinishCommand sessionFinishCommand = new SessionFinishCommand(connection, epsHost, configProperties);
                    sessionFinishCommand.sendRequestGetResponse();
                    displayedProducts.clear();
                    activeTransaction = 0;
                } else if (queuedObj instanceof LineItemUpdate) {
                    LineItemUpdate lineItemUpdate = (LineItemUpdate) queuedObj;

                    // Updates dequeued while no transaction is open are dropped, not kept for
                    // later.
                    if(activeTransaction != 0) {
                        updateLineDisplay(lineItemUpdate.products, lineItemUpdate.tenders, lineItemUpdate.runningTotal, lineItemUpdate.runningTotalTax, lineItemUpdate.runningTotalDiscount);
                    } else {
                        logger.info("no open session - cannot display line items");
                    }
                }
            }
            // Reached once the queue is seen empty; an object of any other type was removed above
            // and ignored.
            busy = false;
        }
    }


    public void setActiveTransaction(long activeTransaction) {
        this.activeTransaction = activeTransaction;
    }

    /**
     * Replaces the list used for comparison; an empty list makes the next update draw every line
     * in one clearing message.
     */
    public void setDisplayedProducts(List<EPSProduct> displayedProducts) {
        this.displayedProducts = displayedProducts;
    }

    //sums the line values when no running total was supplied
    private BigDecimal getRunningTotal(List<EPSProduct> activeProducts) {
        logger.warn("runningTotal missing - adding up lines instead");
        // Starts at 0.00 and adds each line's value, so 1.50 and 2.25 give 3.75, and an empty list
        // gives 0.00.
        BigDecimal runningTotal = new BigDecimal(0).setScale(2);
        for(int i = 0; i < activeProducts.size(); i++) {
            EPSProduct product = activeProducts.get(i);
            runningTotal = runningTotal.add(product.getValue());
        }
        return runningTotal;
    }

    /**
     * Returns true when the display must be redrawn, and lists of different length always redraw.
     * Otherwise a line counts as unchanged only when the ids match at the same position, the
     * original values agree or either is null, and the current values compare equal. Any other
     * line, or a change in total, tax or discount, forces a redraw. compareTo ignores scale, so
     * 5.0 and 5.00 count as equal.
     */
    private boolean isUpdateLineDisplay(List<EPSProduct> activeProducts, BigDecimal runningTotal, BigDecimal runningTotalTax, BigDecimal runningTotalDiscount) {
        boolean updateLineDisplay = false;
        int listCount = 0;
        if(displayedProducts.size() == activeProducts.size()) {
            //compare the lines
            logger.debug("checking for product updates");
            for(int i = 0; i < displayedProducts.size(); i++) {
                EPSProduct displayedProduct = displayedProducts.get(i);
                EPSProduct activeProduct = activeProducts.get(i);
                if(displayedProduct.getId().equals(activeProduct.getId())
                        && (
                        activeProduct.getOriginalValue() == null
                                || displayedProduct.getOriginalValue() == null
                                || activeProduct.getOriginalValue().compareTo(displayedProduct.getOriginalValue()) == 0)
                ) {
                    // All four branches set the flag and stop the loop; they differ only in the
                    // logged reason, which comes from how each value relates to the original
                    // value.
                    if(displayedProduct.getValue().compareTo(activeProduct.getValue()) != 0) {
                        if(activeProduct.getOriginalValue() == null) {
                            logger.debug("item #" + (i + 1) + " value modified");
                            updateLineDisplay = true;
                            break;
                        } else if(displayedProduct.getValue().equals(activeProduct.getOriginalValue())) {
                            logger.debug("item #" + (i + 1) + " offer applied");
                            updateLineDisplay = true;
                            break;
                        } else if(activeProduct.getValue().equals(activeProduct.getOriginalValue())) {
                            logger.debug("item #" + (i + 1) + " offer reverted");
                            updateLineDisplay = true;
                            break;
                        } else {
                            logger.debug("item #" + (i + 1) + " offer modified");
                            updateLineDisplay = true;
                            break;
                        }
                    } else {
                        logger.debug("item #" + (i + 1) + "  no change");
                        listCount++;
                    }
                }
            }
            // The discount check handles null: two nulls count as unchanged, and a null against a
            // value counts as changed.
            boolean discountUnchanged = runningTotalDiscount == null ? displayedRunningTotalDiscount == null
                    : displayedRunningTotalDiscount != null && runningTotalDiscount.compareTo(displayedRunningTotalDiscount) == 0;
            // listCount reaches the list size only if every line matched with no change; a line
            // with a different id or original value is passed over in the loop and leaves the
            // count short.
            if(listCount != displayedProducts.size() || runningTotal.compareTo(displayedRunningTotal) != 0
                    || runningTotalTax.compareTo(displayedRunningTaxTotal) != 0
                    || !discountUnchanged) {
                logger.debug("displayed products do not match active products so reissuing all lines");
                updateLineDisplay = true;
            }
        } else {
            logger.debug("displayed lines mismatch so reissuing all lines");
            updateLineDisplay = true;
        }
        return updateLineDisplay;
    }

    private void updateLineDisplay(List<EPSProduct> activeProducts, List<EPSTender> activeTenders,
                                   BigDecimal runningTotal, BigDecimal runningTotalTax, BigDecimal runningTotalDiscount) {
        // Nothing is sent or recorded when the new list and the shown list are both empty; an
        // empty new list against a shown list carries on below.
        if(activeProducts.isEmpty() && displayedProducts.isEmpty()) {
            logger.warn("no activeProducts");
            return;
        }
        boolean clearDisplay = true;
        // Missing totals are filled in before the comparison: a null total is summed from the
        // lines and a null tax becomes 0.00.
        if(runningTotal == null) {
            runningTotal = getRunningTotal(activeProducts);
        }
        if(runningTotalTax == null) {
            logger.warn("RunningTotalTax missing - assuming 0.00");
            runningTotalTax = new BigDecimal(0).setScale(2);
        }
        logger.info("adding " + activeProducts.size() + " new line(s)");
        // Working on copies lets the paging loops remove entries without changing the caller's
        // lists, which are stored as the displayed state at the end.
        List<EPSProduct> itemList = new ArrayList<EPSProduct>(activeProducts);
        List<EPSTender> tenderList = new ArrayList<EPSTender>(activeTenders);
        // On the first draw, products and tenders go in one clearing message without being split
        // into pages.
        if(displayedProducts != null && displayedProducts.isEmpty()) {
            //display all items
            logger.debug("first call to the line display");
            LineItemAddCommand lineItemAddCommand = new LineItemAddCommand(activeProducts, activeTenders, runningTotal, runningTotalTax, runningTotalDiscount, clearDisplay, connection, epsHost, configProperties);
            lineItemAddCommand.sendRequestGetResponse();
        } else {
            logger.debug("line display already issued. Do we need to update?");
            if(isUpdateLineDisplay(activeProducts, runningTotal, runningTotalTax, runningTotalDiscount)) {
                logger.info("displayed products do not match active products so reissuing all lines");
            
                if(!itemList.isEmpty()) {
                    // Products are sent in pages of maxLineItems; only the first message clears
                    // the display and later ones append. For example, 20 products go out as pages
                    // of 9, 9 and 2 in three messages.
                    while(!itemList.isEmpty()) {
                        List<EPSProduct> subProductList = new ArrayList<EPSProduct>();
                        for(int i = 0; !itemList.isEmpty() && i < maxLineItems; i++) {
                            subProductList.add(itemList.remove(0));
                        }
                        LineItemAddCommand lineItemAddCommand = new LineItemAddCommand(subProductList, new ArrayList<EPSTender>(), runningTotal, runningTotalTax, runningTotalDiscount, clearDisplay, connection, epsHost, configProperties);
                        lineItemAddCommand.sendRequestGetResponse();
                        clearDisplay = false;
                    }
                    // Tenders follow in pages of maxLineItems minus two, leaving room for the
                    // separator and heading each tender message adds, so ten tenders go out as 7
                    // and 3. They are sent only when the product list was not empty.
                    while(!tenderList.isEmpty()) {
                        List<EPSTender> subTenderList = new ArrayList<EPSTender>();
                        for(int i = 0; !tenderList.isEmpty() && i < (maxLineItems - 2); i++) {
                            subTenderList.add(tenderList.remove(0));
                        }
                        LineItemAddCommand lineItemAddCommand = new LineItemAddCommand(new ArrayList<EPSProduct>(), subTenderList, runningTotal, runningTotalTax, runningTotalDiscount, clearDisplay, connection, epsHost, configProperties);
                        lineItemAddCommand.sendRequestGetResponse();
                        clearDisplay = false;
                    }
                } else if(clearDisplay) {
                    LineItemAddCommand lineItemAddCommand = new LineItemAddCommand(new ArrayList<EPSProduct>(), new ArrayList<EPSTender>(), runningTotal, runningTotalTax, runningTotalDiscount, clearDisplay, connection, epsHost, configProperties);
                    lineItemAddCommand.sendRequestGetResponse();
                }
            } else {
                logger.info("no changes to the line display");
            }
        }
        // The state is recorded whether or not anything was sent, and the caller's list itself is
        // kept rather than the copy.
        displayedProducts = activeProducts;
        displayedRunningTotal = runningTotal;
        displayedRunningTaxTotal = runningTotalTax;
        displayedRunningTotalDiscount = runningTotalDiscount;
    }

}
