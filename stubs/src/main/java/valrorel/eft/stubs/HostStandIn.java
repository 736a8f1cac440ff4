package valrorel.eft.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

import valrorel.eft.common.properties.Text;
import valrorel.eft.interfaces.DeviceRequest;
import valrorel.eft.interfaces.DeviceResponse;
import valrorel.eft.interfaces.EPSCard;
import valrorel.eft.interfaces.EPSCore_1_4;
import valrorel.eft.interfaces.EPSHost;
import valrorel.eft.interfaces.EPSOriginalTransaction;
import valrorel.eft.interfaces.EPSProduct;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.interfaces.EPSResult;
import valrorel.eft.interfaces.EPSTender;
import valrorel.eft.interfaces.EPSWallet;
import valrorel.eft.opi.messages.OPISaleStateNotificationSession;
import valrorel.eft.tenderretail.TenderRetailCore;

/**
 * Stand-in for the EPS host that loads TenderRetailCore: it creates the core, calls init with its
 * key=value arguments as params, then passes on one POS command per input line, and plays the
 * host's operator console (display, printer, questions, menus) on standard input and output.
 *
 * <pre>java -cp tenderretail.jar valrorel.eft.stubs.HostStandIn [key=value ...]</pre>
 */
public class HostStandIn implements EPSHost
{
	private final BufferedReader in;
	private final PrintStream out;
	private final OPISaleStateNotificationSession session = new OPISaleStateNotificationSession();
	private final EPSCore_1_4 core = new TenderRetailCore();
	private String[] lastReceipt;

	public HostStandIn(BufferedReader in, PrintStream out)
	{
		this.in = in;
		this.out = out;
	}

	public static void main(String[] args) throws IOException
	{
		new HostStandIn(new BufferedReader(new InputStreamReader(System.in)), System.out).run(args);
		System.exit(0);
	}

	/** Initialises the core and runs the commands until end of input or shutdown. */
	public void run(String[] params) throws IOException
	{
		core.init(this, params, new EPSProperties());
		out.println("CORE " + core.getId() + " cancellation=" + core.getCapCancellation() + " manualPAN=" + core.getCapManualPAN()
				+ " reversal=" + core.getCapReversal());
		for (String line; (line = in.readLine()) != null;)
		{
			String[] words = line.trim().split("\\s+");
			if ("shutdown".equals(words[0]))
			{
				core.shutdown();
				break;
			}
			command(words);
		}
	}

	private void command(String[] words)
	{
		switch (words[0])
		{
			case "authorise":
				result(core.authorise(request(words)));
				break;
			case "reconciliation":
				result(core.reconciliation(Integer.parseInt(words[1])));
				break;
			case "logon":
				result(words.length > 3 ? core.logon(words[1], words[3], words[2]) : core.logon(words[1], words[2]));
				break;
			case "logoff":
				result(core.logoff());
				break;
			case "maintenance":
				session.setRequestSubType(words.length > 1 ? join(words, 1) : null);
				core.maintenance();
				break;
			case "abort":
				core.abort();
				break;
			case "item":
				EPSProduct product = new EPSProduct();
				product.setLineItem(Integer.parseInt(words[1]));
				product.setId(words[2]);
				product.setQuantity(new BigDecimal(words[3]));
				product.setValue(new BigDecimal(words[4]));
				product.setUnitPrice(product.getValue().divide(product.getQuantity(), 2, RoundingMode.HALF_UP));
				int description = 5;
				if (words.length > 5 && words[5].startsWith("original="))
				{
					product.setOriginalValue(new BigDecimal(words[5].substring("original=".length())));
					description = 6;
				}
				product.setDescription(join(words, description));
				session.getProducts().add(product);
				break;
			case "tender":
				EPSTender tender = new EPSTender();
				tender.setLineItem(Integer.parseInt(words[1]));
				tender.setId(words[2]);
				tender.setValue(new BigDecimal(words[3]));
				session.getTenders().add(tender);
				break;
			case "totals":
				session.setRunningTotal(new BigDecimal(words[1]));
				session.setRunningTotalTax(new BigDecimal(words[2]));
				break;
			case "clear":
				session.setProducts(new ArrayList<EPSProduct>());
				session.setTenders(new ArrayList<EPSTender>());
				session.setRunningTotal(null);
				session.setRunningTotalTax(null);
				break;
			case "sale":
				if ("on".equals(words[1]) || "off".equals(words[1]))
				{
					core.posTransactionInProgress("on".equals(words[1]));
				}
				else
				{
					core.posTransactionInProgress(Long.parseLong(words[1]));
				}
				break;
			case "":
				break;
			default:
				out.println("unknown command " + words[0]);
		}
	}

	/** Builds the request of an authorise command from its key=value words. */
	private static EPSRequest request(String[] words)
	{
		EPSRequest request = new EPSRequest();
		EPSCard card = new EPSCard();
		EPSWallet wallet = new EPSWallet();
		EPSOriginalTransaction original = new EPSOriginalTransaction();
		for (int i = 1; i < words.length; i++)
		{
			String[] keyValue = words[i].split("=", 2);
			String value = keyValue.length > 1 ? keyValue[1] : "";
			switch (keyValue[0])
			{
				case "action": request.setAction(Integer.parseInt(value)); break;
				case "qualifier": request.setActionQualifier(Integer.parseInt(value)); break;
				case "value": request.setValue(new BigDecimal(value)); break;
				case "txn": request.setTransactionNumber(Long.parseLong(value)); break;
				case "operator": request.setOperatorId(value); break;
				case "currency": request.setCurrency(value); break;
				case "cnp": request.setCustomerNotPresent(Boolean.parseBoolean(value)); break;
				case "pan": card.setPan(value); request.setCard(card); break;
				case "expiry": card.setExpiryMMYY(value); request.setCard(card); break;
				case "cardtype": card.setType(Integer.parseInt(value)); request.setCard(card); break;
				case "entry": card.setEntryMode(Integer.parseInt(value)); request.setCard(card); break;
				case "token": card.setToken(value); request.setCard(card); break;
				case "wallet": wallet.setWalletType(EPSWallet.WalletType.valueOf(value)); request.setWallet(wallet); break;
				case "account": wallet.setWalletAccountId(value); request.setWallet(wallet); break;
				case "qrcode": wallet.setQRCode(value); request.setWallet(wallet); break;
				case "orig.action": original.setAction(Integer.parseInt(value)); request.setOriginalTransaction(original); break;
				case "orig.auth": original.setAuthorisationCode(value); request.setOriginalTransaction(original); break;
				case "orig.ref": original.setAcquirerTransactionReference(value); request.setOriginalTransaction(original); break;
				case "orig.customerref": original.setCustomerReference(value); request.setOriginalTransaction(original); break;
				case "orig.wallet":
					original.setWallet(new EPSWallet());
					original.getWallet().setWalletType(EPSWallet.WalletType.valueOf(value));
					request.setOriginalTransaction(original);
					break;
				default:
					if (keyValue[0].startsWith("misc."))
					{
						request.setMiscellaneousData(keyValue[0].substring("misc.".length()), value);
					}
			}
		}
		return request;
	}

	private void result(EPSResult result)
	{
		out.println("RESULT " + result);
	}

	private static String join(String[] words, int from)
	{
		StringBuilder s = new StringBuilder();
		for (int i = from; i < words.length; i++)
		{
			s.append(i > from ? " " : "").append(words[i]);
		}
		return s.toString();
	}

	/** The next input line, the operator's answer to a question. */
	private String answer()
	{
		try
		{
			String line = in.readLine();
			return line == null ? "" : line.trim();
		}
		catch (IOException e)
		{
			return "";
		}
	}

	private int number()
	{
		try
		{
			return Integer.parseInt(answer());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	@Override
	public void display(String text)
	{
		out.println("DISPLAY " + Text.translate(text));
	}

	@Override
	public void display(String text, boolean wait)
	{
		display(text);
	}

	@Override
	public void print(String[] lines)
	{
		lastReceipt = lines;
		for (String line : lines)
		{
			out.println("PRINT " + line);
		}
	}

	@Override
	public boolean reprintLastEftReceipt(String header, String footer)
	{
		if (lastReceipt == null)
		{
			return false;
		}
		out.println("PRINT " + header);
		print(lastReceipt);
		out.println("PRINT " + footer);
		return true;
	}

	@Override
	public int getOperatorConfirmation(String question)
	{
		out.println("CONFIRM " + question + " (1 = yes)");
		return number();
	}

	@Override
	public int getOperatorSelection(String question, String[] options)
	{
		out.println("SELECT " + question);
		for (int i = 0; i < options.length; i++)
		{
			out.println("  " + (i + 1) + ". " + options[i]);
		}
		return number();
	}

	@Override
	public DeviceResponse deviceAccess(DeviceRequest request)
	{
		DeviceResponse response = new DeviceResponse(true);
		switch (request.getType())
		{
			case 3:
				int points = request.getSignature() == null ? 0 : request.getSignature().length;
				out.println("SIGNATURE " + Text.translate(request.getText()) + " (" + points + " points) y/n");
				response.setOperatorInputBoolean(answer().toLowerCase().startsWith("y"));
				return response;
			case 4:
				out.println("MENU " + request.getText());
				for (int i = 0; i < request.getLabels().length; i++)
				{
					out.println("  " + (i + 1) + ". " + request.getLabels()[i]);
				}
				int selection = number();
				if (selection <= 0 || selection > request.getLabels().length)
				{
					return new DeviceResponse(false);
				}
				response.setOperatorInputInt(selection);
				return response;
			case 6:
				out.println("INPUT " + Text.translate(request.getText()) + (request.getAction() == 5 ? " (alphanumeric)" : "")
						+ (request.getMaxLength() > 0 ? " [" + request.getMinLength() + "-" + request.getMaxLength() + "]" : ""));
				response.setOperatorInput(answer());
				return response;
			default:
				out.println("DEVICE request type " + request.getType() + " not supported");
				return new DeviceResponse(false);
		}
	}

	@Override
	public OPISaleStateNotificationSession getSession()
	{
		return session;
	}
}
