package valrorel.eft.tenderretail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import valrorel.eft.common.EFTLink;
import valrorel.eft.common.Utils;
import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.common.properties.Text;
import valrorel.eft.interfaces.DeviceRequest;
import valrorel.eft.interfaces.DeviceResponse;
import valrorel.eft.interfaces.EPSCore_1_4;
import valrorel.eft.interfaces.EPSHost;
import valrorel.eft.interfaces.EPSProduct;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.interfaces.EPSResult;
import valrorel.eft.interfaces.EPSTender;
import valrorel.eft.opi.messages.OPISaleStateNotificationSession;
import valrorel.eft.tenderretail.lineitem.LineItemManager;
import valrorel.eft.tenderretail.lineitem.LineItemUpdate;
import valrorel.eft.tenderretail.lineitem.SessionFinishCommand;

/**
 * Core plugged into the EPS host. It routes POS requests to TenderRetailClient and, when line
 * display is enabled, passes basket changes to a LineItemManager.
 */
public class TenderRetailCore implements EPSCore_1_4, InternalConstants
{
	protected static final EPSLogger logger = EPSLogger.getEPSLogger(TenderRetailCore.class);

	/** The value by which the POS identifies the core on startup through EPSClient. */
	public static final String CORE_ID = "tenderretail";
	
	/** The name of the file containing the core configuration. */
	public static final String CONFIG_FILE = CORE_ID.toLowerCase() + ".properties";
	
	/** active epsproperties definitions hold here */
	public volatile EPSProperties configProperties = new EPSProperties();

	/** Log message written when a line item update is queued. */
	public static final String MSG_QUEUEING_LINE_ITEM_UPDATE = "queueing LineItem update";

	/** Variable for the bank terminal id */
	private String bankTerminalId;
		
	//////////////////
	// Menu strings //
	//////////////////
	private static final int DEFAULT_MAINTENANCE_TIMEOUT = 60;	
	
	private static final String MENU_CANCEL = "CANCEL";
	private static final String MENU_MENU = "MENU";
	private static final String MENU_DAY_END = "DAY END";
	private static final String MENU_PINPAD_INITIALIZATION = "PINPAD INITIALIZATION";
	private static final String MENU_SIGNATURE_CAPTURE = "SIGNATURE CAPTURE";

	/** reference to the epshost, running this PAR */
	public EPSHost epsHost;

	/** A class of the tenderRetail tenderRetail interface. */
	private TenderRetailClient tenderRetail;

	/** The connection to the TenderRetail server. */
	private TenderRetailConnection connection;

	/** flag set if card type requested */
	private boolean terminalCapCardType = false;

	/** check the server on startup if PAR is in Solo mode */
	private boolean checkServerOnStartup;

	/** display line items */
	private boolean lineDisplay;
	
	/** wait for pos to go into transaciton before authorising */
	private boolean waitOnSaleState;
	
	/** time to wait for POS to go into transaction */
	private int waitOnSaleStateTimout;

	/** number of line items to process */
	private int maxLineItemsProcessed;
	
	/** allow pade pool to be used */
	private boolean pedPoolEnabled;
	

	/** our manager class, once started will exist until session finish */
	private LineItemManager lineItemManager = null;

	/**
	 * Passed to every maintenance menu request. No property sets it, so it stays at
	 * DEFAULT_MAINTENANCE_TIMEOUT.
	 */
	private int maintenanceTimeout = DEFAULT_MAINTENANCE_TIMEOUT;	

	/**
	 * Abort method is called by the POS when a transaction should be ended. Basically, the POS is telling us to cancel
	 * the POS transaction (sale or refund).
	 * 
	 */
	public void abort()
	{
		logger.info("received abort request");
		
		TenderRetailMessage msgRequest = null;

		// Prepare the request object.
		String PinPadStatus = "4";
		String hostStatus = "0";
		String stopProcessing = "1";
		String versionFlag = "0";
		String lastTransactionStatus = "0";
		String pinPadActionFlag = "0";
		String pinPadAction1 = "0";
		String pinPadAction2 = "0";
		String pinPadAction3 = "00";
		String pinPadAction4 = "0";
		// The values are positional arguments to getDeviceStatusMessage, so their order must match
		// its parameter list.
		msgRequest = MessageFactory.getDeviceStatusMessage(PinPadStatus, hostStatus, stopProcessing, versionFlag, lastTransactionStatus,
				pinPadActionFlag, pinPadAction1, pinPadAction2, pinPadAction3, pinPadAction4, bankTerminalId);

		logger.info("Created abort message:\n{}", msgRequest);
		
		// The reply is not inspected.
		connection.sendAndReceive(msgRequest, TenderRetailConnection.TIMEOUT_DEFAULT);
		logger.info("Sending abort message:");
		
		// clear any pending line item display
		if(lineItemManager != null)
			lineItemManager.setDisplayedProducts(new ArrayList<EPSProduct>());
		else
			getSessionFinishCommand().sendRequestGetResponse();
	}



	/**
	 * Authorise method is called by the POS to perform a transaction. The authorise method will delegate to various
	 * TenderRetail client methods depending on the requested action, for instance payment, refund, or reversal.
	 * 
	 * @param request is the data required for the eps core to perform it's authorisation.
	 * 
	 * @return an EPSResult that contains the result of the transaction, or an unsuccessful result if the action is
	 *         not handled.
	 */
	public EPSResult authorise(EPSRequest request)
	{
		
		// Blocks until the line item manager is idle, so display updates are done before the
		// transaction starts. The wait is bounded by wait.for.line.display.timeout when that is
		// non-zero.
		if(waitOnSaleState)
		{
			logger.info("checking if lineItemManager is busy");
			saleStateWait();
		}
		
		logger.info("Authorizing transaction.");

		EPSResult retValue = null;

		// Cleared on every request so a void flag from an earlier transaction does not carry into
		// this one.
		tenderRetail.setVoidFlag(false);
		
		// No card or wallet data from the POS means the card has to be presented at the pin pad.
		if(request.getCard() == null && request.getWallet() == null)
		{
			epsHost.display(Text.translate("TXT_OBSERVE_PINPAD"));
		}
		else
		{
			epsHost.display(Text.translate("TXT_PLEASE_WAIT"));
		}
			

		// Action codes not listed here leave retValue null and reach the error result below.
		switch (request.getAction())
		{
			case 1:
			case 5:
				// Call the private method to perform the payment.
				logger.debug("Initializing payment transaction.");
				retValue = tenderRetail.payment(request);
				break;

			case 2:
				// Call the private method to perform the refund.
				logger.debug("Initializing refund transaction.");
				retValue = tenderRetail.refund(request);
				break;

			case 3:
				// Call the private method to perform the reversal of a transaction.
				logger.debug("Intializing  reversal transaction.");
				retValue = tenderRetail.reversal(request);
				break;

			case 4:
			case 15:
				logger.debug("Initializing reload transaction.");
				retValue = tenderRetail.giftCardReload(request);
				break;

			// Action 9 is a token request only when the card token equals GETTOKEN in any case.
			// Otherwise, including when there is no card, it is a card swipe.
			case 9:
				String transType = null;
				if(request.getCard() != null)
				{
					transType = request.getCard().getToken();
				}
				if(transType != null && "GETTOKEN".equals(transType.toUpperCase(Locale.ENGLISH)))
				{
					logger.debug("Initializing Get Token.");
					retValue = tenderRetail.getToken(request);
				}
				else
				{

					logger.debug("Initializing Card Swipe.");
					retValue = tenderRetail.cardSwipe(request);
				}
				break;

			case 13:
				logger.debug("Reprint the last eft receipt.");
				retValue = tenderRetail.reprintLastReceipt(Text.translate("TXT_RECEIPT_REPRINT_HEADER"),
						Text.translate("TXT_RECEIPT_REPRINT_FOOTER"));
				break;

			case 16:
				logger.debug("Initializing Gift Card Redemption.");
				retValue = tenderRetail.giftCardPayment(request);
				break;

			case 17:
				logger.debug("Initializing Gift Card Balance.");
				retValue = tenderRetail.giftCardBalance(request);
				break;

			case 22:
			case 23:
				logger.debug("Intializing reversal transaction.");
				retValue = tenderRetail.giftCardReversal(request);
				break;

			case 24:
				logger.debug("Initializing card activation.");
				retValue = tenderRetail.giftCardActivate(request);
				break;

			case 25:
				logger.debug("Initializing Gift Card Reversal.");
				retValue = tenderRetail.giftCardReversal(request);
				break;

		}
		// Also reached when a client method returns null. Both cases are reported as error code 2.
		if (retValue == null)
		{
			// If we came here, the transaction must be unknown. So it could not be handled.
			logger.error("Unknown action. Could not be handeled.");
			retValue = new EPSResult(false);
			retValue.setErrorCode(2);
		}

		// Runs after every authorise, successful or not.
		setWelcomeMessage();
		return retValue;
	}

	/**
	 * Sends the session finish straight away, not through the line item queue.
	 */
	public void setWelcomeMessage()
	{
		getSessionFinishCommand().sendRequestGetResponse();
	}

	/**
	 * deviceAccess method is called by the POS to access a device. Not supported by this core.
	 * 
	 * @param request is used to specify a device, and an operation for that device.
	 * @return a deviceResponse that is always unsuccessful.
	 */
	public DeviceResponse deviceAccess(DeviceRequest request)
	{
		// there is no device access method, return not successful
		return new DeviceResponse(false);
	}
	
	/**
	 * Removes entries from the front of the list returned by getProducts(), keeping only the
	 * newest maxLineItemsProcessed. A limit of 0 means no limit. Example: 12 products with a limit
	 * of 9 drops the first 3.
	 */
	public List<EPSProduct> getActiveProducts(OPISaleStateNotificationSession saleStateSession)
	{
		List<EPSProduct> activeProducts = saleStateSession.getProducts();
		
		if(!activeProducts.isEmpty() && maxLineItemsProcessed != 0
				&& maxLineItemsProcessed < activeProducts.size())
		{
			logger.info("too many line items, sending only last " + maxLineItemsProcessed);
			int keepLineItems = activeProducts.size() - maxLineItemsProcessed;
			for(int i = 0 ; i < keepLineItems; i++)
			{
				activeProducts.remove(0);
			}
		}
		return activeProducts;
	}

	/**
	 * if the eps core can cancel transactions, then it needs to return true from this method.
	 * 
	 * @return boolean indicating if this eps core can cancel transaction.
	 */
	public boolean getCapCancellation()
	{

		// Cancellation is not supported.
		return false;
	}

	/**
	 * get cap support for manual PAN key entry. return true if that is supported
	 * 
	 * @return boolean indicating if this eps core can manually entre cards key entry.
	 */
	public boolean getCapManualPAN()
	{
		// Manual PAN entry is not supported.
		return false;
	}

	/**
	 * if the eps core can perform reversal on transactions, then it needs to return true from this method.
	 * 
	 * @return boolean indicating if this eps core can reverse transaction.
	 */
	public boolean getCapReversal()
	{
		// Reversal is supported.
		return true;
	}

	/**
	 * getId method is to retrieve the id of the PAR.
	 * 
	 * @return a String that contains the id of the particular PAR.
	 */
	public String getId()
	{
		return Main.DESCRIPTION;
	}

	/**
	 * Sums originalValue minus value over the products that carry an original value, at scale 2.
	 * Returns zero when the running total is null or zero. Example: 5.00 marked down to 4.25 adds
	 * 0.75.
	 */
	public BigDecimal getTotalDiscount(List<EPSProduct> activeProducts, BigDecimal runningTotal)
	{
		BigDecimal totalDiscount = new BigDecimal(0).setScale(2);

		if(runningTotal == null || runningTotal.compareTo(BigDecimal.ZERO) == 0)
		{
			return totalDiscount;
		}
		
		for (EPSProduct i : activeProducts)
		{
			// discount value will be present if it's not zero - zero will be left blank to avoid display repetition
			BigDecimal originalValue = i.getOriginalValue();
			if(originalValue != null)
			{
				totalDiscount = totalDiscount.add(originalValue.subtract(i.getValue()));
			}
		}

		return totalDiscount;
	}

	public void setTranslations()
	{
		Text.add(CORE_ID, configProperties);
	}

	/**
	 * The init method is called when the EPS Client Application starts up. It loads the configuration, sets up the
	 * translations, the TenderRetail connection and client, and the line item manager if line display is enabled.
	 * 
	 * @param host is an reference to the EPSHost that called this eps core.
	 * @param params is a array of possible host specific parameters.
	 * @param epsProperties are the properties passed in by the host.
	 */
	public void init(EPSHost host, String[] params, EPSProperties epsProperties)
	{
		// Order matters. Properties are loaded before translations, the connection and the client
		// are built from configProperties, and the client is created after the connection it
		// wraps.
		logger.info("initialising " + getId());
		logger.info("JVM file.encoding is set as: " + System.getProperty("file.encoding"));

		// Set the global host reference.
		epsHost = host;

		// Load the TenderRetail configuration.
		configProperties = Utils.setConfigProperties(CONFIG_FILE, params, epsProperties);

		// Set up reading in properties
		readInProperties();

		// set translations
		setTranslations();

		// get the TenderRetail connection/tenderRetail instance.
		connection = getTenderRetailConnection();
		// With the PED pool enabled or a failed connection check, lineItemManager stays null,
		// which turns every line display path below into a warning.
		if (pedPoolEnabled == false && connection.checkConnection())
		{
			if (lineDisplay)
				lineItemManager = getLineItemManager();
			logger.info("Display Pin Pad welcome message");
			setWelcomeMessage();
		}
		else
			logger.debug("Line Manager Disabled");

		// get tenderRetail instance
		this.tenderRetail = getTenderRetailClient(this.connection);

		// mask sensitive data from log files
		EPSLogger.addContentMask("Cardholder");
		// Masks are registered only at the end of init.
		EPSLogger.addContentMask("Track2");
	}

	/**
	 * A bad number stops parsing at that property. Earlier values are kept and the rest stay at
	 * their field defaults (false, 0). For example, a bad max.line.items.processed leaves
	 * maxLineItemsProcessed at 0 (no trimming), the wait timeout at 0, and waitOnSaleState and
	 * pedPoolEnabled false.
	 */
	private void readInProperties()
	{
		try
		{
			terminalCapCardType = Boolean.parseBoolean(configProperties.getProperty("terminal.cap.cardtype",Boolean.toString(false)));

			bankTerminalId = configProperties.getProperty("terminal.id", "");

			lineDisplay = Boolean.parseBoolean(configProperties.getProperty("line.display.enabled",Boolean.toString(false)));

			maxLineItemsProcessed = Integer.parseInt(configProperties.getProperty("max.line.items.processed",String.valueOf(IPropertyDefault.DEFAULT_MAX_LINE_ITEMS_PROCESSED)));
			
			waitOnSaleStateTimout = Integer.parseInt(configProperties.getProperty("wait.for.line.display.timeout", String.valueOf(IPropertyDefault.DEFAULT_WAIT_FOR_LINE_DISPLAY_TIMEOUT)));

			waitOnSaleState = Boolean.parseBoolean(configProperties.getProperty("wait.for.line.display", Boolean.toString(false)));
			
			pedPoolEnabled = configProperties.getBoolean("PEDPoolEnabled", false);

			logger.info(configProperties.toString());
		}
		catch(NumberFormatException e)
		{
			logger.error("Unexpected value's from property file");
		}
	}

	/**
	 * logoff method is to logoff the POS operator.
	 * 
	 * @return an EPSResult indicating the operator has been logged out. Nothing is sent to TenderRetail.
	 */
	public EPSResult logoff()
	{
		logger.debug("TenderRetail logoff");
		return new EPSResult(true);
	}

	/**
	 * logon method is to log onto the eps session. Always succeeds.
	 * 
	 * @param posID is the id for this pos station.
	 * @param operatorID is the operator id that is logging into the eps Session
	 * @return an EPSResult object indicating the logon was successful.
	 */
	public EPSResult logon(String posID, String operatorID)
	{
		logger.debug("TenderRetail logon: POS " + posID + "/ Operator " + operatorID);
		return new EPSResult(true);
	}

	/**
	 * logon method if to log onto TenderRetail. Currently the PAR is not supporting the use of store id.
	 * 
	 * @param argPosID is the id for this pos station.
	 * @param argStoreID is the store id that this pos station is associated with.
	 * @param argOperatorID is the operator id that is logging into the session
	 * @return an EPSResult object indicating the logon was successful.
	 */
	public EPSResult logon(String argPosID, String argStoreID, String argOperatorID)
	{
		logger.debug("TenderRetail logon: POS " + argPosID + "/ StoreID " + argStoreID + "/ Operator " + argOperatorID);
		return new EPSResult(true);
	}

	/**
	 * maintenance method is to perform maintenance on the terminals.
	 */
	public void maintenance()
	{
		logger.debug("TenderRetail maintenance.");
		// Menu 0 is the root admin menu, read from the AdminMenu0.n properties.
		showMenu(0);

	}
    
	/**
	 * Called when the POS transaction starts or ends; queues a line item update or a session finish.
	 */
	public void posTransactionInProgress(boolean posTransactionInProgress)
	{
		// Non-null only when init enabled line display.
		if(lineItemManager != null)
		{
			OPISaleStateNotificationSession saleStateSession = (OPISaleStateNotificationSession) epsHost.getSession();
			if(posTransactionInProgress)
			{
				// An active transaction number of 0 means no number was given. In that case the
				// display is cleared and the session finished instead of sending items.
				if(lineItemManager.getActiveTransaction() != 0)
				{
					// The discount is taken from getProducts() before getActiveProducts removes
					// any entries.
					BigDecimal runningTotalDiscount = getTotalDiscount(saleStateSession.getProducts(), saleStateSession.getRunningTotal());
					List<EPSProduct> activeProducts = getActiveProducts(saleStateSession);
					List<EPSTender> activeTenders = saleStateSession.getTenders();
	
					if(activeProducts.isEmpty())
					{
						logger.info("transaction in progress, but no item details (yet?)");
						// Only when no items are present is a missing total replaced by zero,
						// together with the tax.
						if(saleStateSession.getRunningTotal() == null)
						{
							logger.warn("transaction in progress, but no running total - assuming zero");
							saleStateSession.setRunningTotal(BigDecimal.ZERO);
							saleStateSession.setRunningTotalTax(BigDecimal.ZERO);
						}
					}
					logger.info(MSG_QUEUEING_LINE_ITEM_UPDATE);
	
					lineItemManager.queue(getLineItemUpdate(activeProducts, activeTenders, saleStateSession.getRunningTotal(),
							saleStateSession.getRunningTotalTax(),
							runningTotalDiscount));
				}
				else
				{
					lineItemManager.clearLineDisplay(saleStateSession);
					
					logger.warn("need proper posTransactionInProgress call with transaction id");
					logger.info("queueing SessionFinish");
					lineItemManager.queue(getSessionFinishCommand());
				}
			}
			else
			{
				// finish line item display
				lineItemManager.clearLineDisplay(saleStateSession);
				logger.info("queueing SessionFinish");
				// Reset to 0 so the next numbered call is treated as a new transaction.
				lineItemManager.setActiveTransaction(0);
				lineItemManager.queue(getSessionFinishCommand());
			}
		}
		else
		{
			logger.warn("Line display is disabled.");
		}
	}
    
	/**
	 * Occurs each time line items are to be sent for the given transaction.
	 */
	public void posTransactionInProgress(long transactionNumber)
	{
		OPISaleStateNotificationSession saleStateSession = (OPISaleStateNotificationSession) epsHost.getSession();

		BigDecimal runningTotalDiscount = getTotalDiscount(saleStateSession.getProducts(), saleStateSession.getRunningTotal());
		List<EPSProduct> activeProducts = getActiveProducts(saleStateSession);
		List<EPSTender> activeTenders = saleStateSession.getTenders();

		// ensure we're on the right transcation
		if(lineItemManager != null)
		{
			// Both branches queue the same update. A new or zero number is first recorded as the
			// active transaction.
			if(transactionNumber != 0 && transactionNumber == lineItemManager.getActiveTransaction())
			{
				logger.info(MSG_QUEUEING_LINE_ITEM_UPDATE);
				lineItemManager.queue(getLineItemUpdate(activeProducts, activeTenders, saleStateSession.getRunningTotal(),
						saleStateSession.getRunningTotalTax(),
						runningTotalDiscount));
			}
			else
			{
				lineItemManager.setActiveTransaction(transactionNumber);
				logger.info(MSG_QUEUEING_LINE_ITEM_UPDATE);
				lineItemManager.queue(getLineItemUpdate(activeProducts, activeTenders, saleStateSession.getRunningTotal(),
						saleStateSession.getRunningTotalTax(), runningTotalDiscount));
			}
		}
		else
		{
			logger.warn("Line display is disabled.");
		}
	}


	/**
	 * reconciliation method is to perform reconciliation on the TenderRetail Terminal.
	 * 
	 * @param reconciliationType is a integer value that affects the reconciliation type being performed.
	 * 
	 * @return a EPSResult object, indicating if reconciliation was successful.
	 */
	public EPSResult reconciliation(int reconciliationType)
	{
		logger.debug("TenderRetail reconciliation type " + reconciliationType);
		return tenderRetail.reconciliation(reconciliationType);
	}

	/**
	 * shutdown method is to notify the par that it will be shutdown, so that the object may perform various operations
	 * for this event.
	 */
	public void shutdown()
	{
		logger.info("TenderRetailCore - shutdown");
		// Shutdown sends the same abort message and display reset as abort.
		abort();
	}

	protected LineItemUpdate getLineItemUpdate(List<EPSProduct> argActiveProducts, List<EPSTender> argActiveTenders,
			BigDecimal argRunningTotal, BigDecimal argRunningTotalTax, BigDecimal argRunningTotalDiscount)
	{
		return new LineItemUpdate(argActiveProducts, argActiveTenders, argRunningTotal, argRunningTotalTax, argRunningTotalDiscount);
	}

	/**
	 * A new command on each call, carrying the current connection and configuration.
	 */
	protected SessionFinishCommand getSessionFinishCommand()
	{
		return new SessionFinishCommand(connection, this.epsHost, configProperties);
	}

	protected TenderRetailConnection getConnection()
	{
		return connection;
	}

	protected TenderRetailClient getTenderRetail()
	{
		return tenderRetail;
	}

	protected TenderRetailClient getTenderRetailClient(TenderRetailConnection argConnection)
	{
		return new TenderRetailClient(argConnection, epsHost, configProperties);
	}

	protected TenderRetailConnection getTenderRetailConnection()
	{
		return new TenderRetailConnection(configProperties);
	}
	
	/**
	 * Returns a new manager on each call. The line display paths use the one init stored in
	 * lineItemManager.
	 */
	protected LineItemManager getLineItemManager()
	{
		return new LineItemManager(connection, this.epsHost, configProperties);
	}
	
	/**
	 * Polls every 200 ms. The counter only grows when a timeout is set, and the timeout is in
	 * milliseconds. Example: a timeout of 1000 gives up after five sleeps. An interrupted sleep is
	 * logged but not counted, and polling continues.
	 */
	protected void saleStateWait()
	{
		int sleep = 200;
		int wait = 0;
		
		if(lineItemManager != null && lineItemManager.isBusy())
		{
			logger.info("waiting for LineItemManager to complete");
			
			while(lineItemManager.isBusy())
			{
				try
				{
					Thread.sleep(sleep);
					if(waitOnSaleStateTimout != 0)
					{
						wait += sleep;
					}
				}
				catch(InterruptedException e)
				{
					logger.error("lineItemManager delay error");
				}
				
				// a timeout of zero waits until the manager is idle
				if(waitOnSaleStateTimout != 0 && wait >= waitOnSaleStateTimout)
				{
					logger.warn("exceeded waitOnSaleStateTimout " + waitOnSaleStateTimout);
					break;
				}
			}
			
			logger.info("lineItemManager now complete");
		}
		else
		{
			logger.info("lineItemManager was idle");
		}
	}

	private void menuAction(String action)
	{
		// Matched in upper case with an English locale, so configured actions may use any case.
		switch (action.toUpperCase(Locale.ENGLISH))
		{
			case MENU_DAY_END:
				// Day end runs reconciliation type 1.
				reconciliation(1);
				break;
				
			case MENU_PINPAD_INITIALIZATION:
				tenderRetail.initializePinPad();
				break;

			case MENU_SIGNATURE_CAPTURE:
				// The result is only logged. A failed test produces no message here.
				if(tenderRetail.validSignature(null, new EPSResult(false), null))
				{
					logger.info("Signature test performed successfully");
				}
				break;

			default:
				logger.info("unknown action type " + action);
				break;
		}
	}
	
	private void showMenu(int menuNumber)
	{
		showMenu(menuNumber, "EftLink " + EFTLink.VERSION + "\n" + this.getId());
	}
	
	/**
	 * A request subtype in the session runs that action directly and skips the menu.
	 */
	private void showMenu(int menuNumber, String title)
	{
		String preselection = epsHost.getSession().getRequestSubType();
		if(preselection == null)
		{
			ArrayList<String> labelList = new ArrayList<String>();
			ArrayList<String> actionList = new ArrayList<String>();
			
			// Do we allow them to capture a electronic signature from the menu if true
			boolean electronicSig = Boolean.valueOf(configProperties.getProperty("electronic.signature", Boolean.toString(false)));
			
			// Reads entries 1 to 8 of AdminMenu<menuNumber>. Missing entries are skipped, so the
			// shown labels close up around the gaps.
			for(int i = 1; i < 9; i++)
			{
				String menuEntry = configProperties.getProperty("AdminMenu" + menuNumber + "." + i);
				if(menuEntry != null)
				{
					// Signature capture entries are hidden unless electronic.signature is true.
					if(electronicSig == true || !menuEntry.toUpperCase().contains(MENU_SIGNATURE_CAPTURE))
					{
						// Entries are "label,action". A missing comma, or an empty label with the
						// comma at position 0, drops the entry. labelList and actionList stay
						// index-aligned.
						int commaPos = menuEntry.indexOf(',');
						if(commaPos > 0)
						{
							labelList.add(menuEntry.substring(0, commaPos).trim());
							actionList.add(menuEntry.substring(commaPos + 1).trim());
						}
						else
							logger.error("invalid menu line <" + menuEntry + ">");
					}
				}
				else
					logger.debug("no option <" + "AdminMenu" + menuNumber + "." + i + ">");
			}
			
			DeviceRequest menu = new DeviceRequest(4);
			menu.setText(title);
			
			String[] labels = new String[labelList.size()];
			for(int i = 0; i < labelList.size(); i++)
			{
				labels[i] = labelList.get(i);
			}
			menu.setLabels(labels);
			
			menu.setTimeout(maintenanceTimeout);

			// menu operates until CANCEL selected
			while(true)
			{
				DeviceResponse menuResponse = epsHost.deviceAccess(menu);
	
				// Any unsuccessful response leaves this menu, not only CANCEL.
				if(!menuResponse.isSuccessful())
				{
					break;
				}
				
				int selection = menuResponse.getOperatorInputInt();
				// The selection is 1-based into the lists built above.
				if(selection > 0)
				{
					String action = actionList.get(selection - 1);
					if(MENU_CANCEL.equalsIgnoreCase(action))
						break;
					
					// MENU<n> opens submenu n with the chosen label as its title. For example,
					// MENU2 reads AdminMenu2.1 to .8. When that submenu ends, this menu is shown
					// again.
					if(action.startsWith(MENU_MENU))
					{
						showMenu(Integer.parseInt(action.substring(MENU_MENU.length())), labelList.get(selection-1));
					}
					else
					{
						epsHost.display(Text.translate("TXT_BACKGROUND_MESSAGE"));
						
						menuAction(action);
					}
				}
				else
				{
					logger.error("Invalid menu selection <" + selection + ">");
				}
			}
		}
		else
		{
			menuAction(preselection);
		}
	}
	
	
}
