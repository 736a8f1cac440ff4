package valrorel.eft.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the Tender Retail payment server (MCM) and the PIN pad it drives. It is not the real
 * server: it listens on loopback, takes one request line per connection and answers it the way the
 * core's TenderRetailConnection and TenderRetailResponse read an answer, computed from the request
 * and from the settings given at start. It prints each request and what the PIN pad shows.
 *
 * <pre>java -cp tenderretail.jar valrorel.eft.stubs.MCMServer [port=3858] [card=PAN] [expiry=MMYY]
 *     [decline.over=amount] [refer.over=amount] [signature.over=amount] [givex.user=id] [givex.password=pw]</pre>
 */
public class MCMServer implements Runnable
{
	private static final char ACK = 0x06, NAK = 0x15, STX = 0x02, ETX = 0x03, FS = 0x1c, ESC = 0x1b;

	private final ServerSocket serverSocket;
	private final String card;
	private final String expiry;
	private final BigDecimal declineOver;
	private final BigDecimal referOver;
	private final BigDecimal signatureOver;
	private final String givexUser;
	private final String givexPassword;

	/** Gift card balances by card number. */
	private final Map<String, BigDecimal> balances = new HashMap<String, BigDecimal>();
	private int sequence;
	private int safRecords;
	private int purchases;
	private BigDecimal purchaseTotal = BigDecimal.ZERO;
	private int refunds;
	private BigDecimal refundTotal = BigDecimal.ZERO;

	public MCMServer(Properties settings) throws IOException
	{
		serverSocket = new ServerSocket(Integer.parseInt(settings.getProperty("port", "3858")), 50, InetAddress.getLoopbackAddress());
		card = settings.getProperty("card", "4111111111111111");
		expiry = settings.getProperty("expiry", "1229");
		declineOver = amount(settings.getProperty("decline.over"), null);
		referOver = amount(settings.getProperty("refer.over"), null);
		signatureOver = amount(settings.getProperty("signature.over"), null);
		givexUser = settings.getProperty("givex.user");
		givexPassword = settings.getProperty("givex.password");
	}

	public static void main(String[] args) throws IOException
	{
		Properties settings = new Properties();
		for (String arg : args)
		{
			String[] keyValue = arg.split("=", 2);
			settings.setProperty(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
		}
		MCMServer server = new MCMServer(settings);
		System.out.println("MCM stand-in listening on " + server.serverSocket.getLocalSocketAddress());
		server.run();
	}

	public int getPort()
	{
		return serverSocket.getLocalPort();
	}

	/** Serves in a background thread until close. */
	public MCMServer start()
	{
		Thread thread = new Thread(this, "MCMServer");
		thread.setDaemon(true);
		thread.start();
		return this;
	}

	public void close() throws IOException
	{
		serverSocket.close();
	}

	@Override
	public void run()
	{
		while (!serverSocket.isClosed())
		{
			try (Socket socket = serverSocket.accept())
			{
				socket.setSoTimeout(10000);
				String request = readRequest(socket.getInputStream());
				if (request.isEmpty())
				{
					continue; // a connection check: nothing is sent
				}
				String answer;
				try
				{
					answer = answer(request);
				}
				catch (RuntimeException e)
				{
					System.out.println("REQUEST rejected: " + e);
					answer = NAK + "Request not readable\n";
				}
				OutputStream out = socket.getOutputStream();
				out.write(answer.getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				if (answer.charAt(0) == ACK)
				{
					socket.getInputStream().read(); // the core's ACK
				}
			}
			catch (IOException e)
			{
				if (!serverSocket.isClosed())
				{
					System.out.println("connection failed: " + e);
				}
			}
		}
	}

	private static String readRequest(InputStream in) throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b = in.read(); b != -1 && b != '\n'; b = in.read())
		{
			if (b != '\r')
			{
				line.write(b);
			}
		}
		return new String(line.toByteArray(), StandardCharsets.UTF_8);
	}

	/** The answer to one request, from ACK to ETX. */
	synchronized String answer(String request)
	{
		String type = request.substring(0, 2);
		String subtype = request.substring(2, 3);
		boolean giftCard = "4".equals(subtype);
		String terminal = field(request, giftCard ? 113 : 69, 12);
		Answer answer = new Answer(terminal);
		if (giftCard)
		{
			giftCard(request, type, answer);
		}
		else if (type.matches("[0E435RF][01UG]"))
		{
			cardPayment(request, type, answer);
		}
		else if (type.matches("[0435R]P"))
		{
			walletPayment(request, type, answer);
		}
		else
		{
			terminalCommand(request, type, answer);
		}
		System.out.println("REQUEST " + type + " subtype " + subtype + " terminal " + terminal + " amount " + answer.tag("AMT")
				+ " card " + mask(answer.card) + " -> " + answer.code + " " + answer.display);
		return answer.toString();
	}

	private void cardPayment(String request, String type, Answer answer)
	{
		BigDecimal amount = amount(field(request, 47, 10), BigDecimal.ZERO);
		boolean keyed = "key".equals(field(request, 3, 40));
		String pan = cardAt(request);
		String reference = digits(request.substring(3, 91), 8);
		answer.cardDetails(pan, field(request, 43, 4).isEmpty() ? expiry : field(request, 43, 4), keyed ? "MANUAL [49]" : "ICC [53]", true);
		answer.put("AMT", amount.toPlainString());
		boolean purchase = type.matches("[0E].");
		if (declineOver != null && amount.compareTo(declineOver) > 0)
		{
			answer.decline("[48]", "DECLINED");
		}
		else if (purchase && referOver != null && amount.compareTo(referOver) > 0)
		{
			answer.decline("[78]", "CALL FOR AUTHORIZATION");
		}
		else
		{
			answer.approve("APPROVED");
			answer.put("AAM", amount.toPlainString());
			answer.put("AUT", "F0".equals(type) ? field(request, 81, 10) : reference.substring(0, 6));
			answer.put("REF", reference);
			if ("F0".equals(type))
			{
				safRecords++;
			}
			if (purchase || "F0".equals(type))
			{
				purchases++;
				purchaseTotal = purchaseTotal.add(amount);
			}
			else if (type.startsWith("4"))
			{
				refunds++;
				refundTotal = refundTotal.add(amount);
			}
		}
		answer.put("INV", field(request, 57, 12));
		boolean signature = answer.approved() && signatureOver != null && amount.compareTo(signatureOver) > 0;
		answer.put("SIG", signature ? "1" : "0");
		answer.receipts(transactionName(type), "Amount       : $" + amount.toPlainString(), signature);
	}

	private void walletPayment(String request, String type, Answer answer)
	{
		String paymentType = request.substring(request.length() - 2).trim();
		String reference = digits(request, 10);
		answer.approve("APPROVED");
		answer.put("AMT", amount(field(request, 47, 10), BigDecimal.ZERO).toPlainString());
		answer.put("PYMVN", "34".equals(paymentType) ? "ALIPAY" : "35".equals(paymentType) ? "WECHAT" : paymentType);
		answer.put("SWP", "SCAN [52]");
		answer.put("REF", reference);
		answer.put("HREF", "H" + reference);
		answer.put("SIG", "0");
		answer.receipts("WALLET " + transactionName(type), "Amount       : $" + answer.tag("AMT"), false);
	}

	private void giftCard(String request, String type, Answer answer)
	{
		String pan = cardAt(request);
		BigDecimal amount = amount(field(request, 83, 13), BigDecimal.ZERO);
		boolean givex = field(request, 125, 3).isEmpty();
		answer.cardDetails(pan, expiry, "SWIPE [48]", false);
		answer.put("AMT", amount.toPlainString());
		if (givex && givexUser != null && (!field(request, 43, 10).equals(first(givexUser, 10))
				|| !field(request, 53, 10).equals(first(givexPassword == null ? "" : givexPassword, 10))))
		{
			answer.decline("[48]", "INVALID USER");
			answer.receipts("GIFT CARD", "INVALID USER", false);
			return;
		}
		BigDecimal balance = balances.containsKey(pan) ? balances.get(pan) : BigDecimal.ZERO;
		BigDecimal changed = BigDecimal.ZERO;
		switch (type)
		{
			case "23":
			case "M3":
				balance = amount;
				changed = amount;
				break;
			case "83":
				if (balance.compareTo(amount) < 0)
				{
					answer.decline("[48]", "INSUFFICIENT FUNDS");
					answer.put("NBA", balance.toPlainString());
					answer.receipts("GIFT CARD REDEMPTION", "Balance      : $" + balance.toPlainString(), false);
					return;
				}
				changed = amount;
				balance = balance.subtract(amount);
				break;
			case "73":
				changed = balance.min(amount);
				balance = balance.subtract(changed);
				break;
			case "A3":
			case "X3":
				changed = balance;
				balance = BigDecimal.ZERO;
				break;
			case "D3":
			case "C3":
				break;
			default: // reloads, refunds, cancellations and the other corrections put the amount on the card
				changed = amount;
				balance = balance.add(amount);
		}
		balances.put(pan, balance);
		answer.approve("APPROVED");
		answer.put("PBA", changed.toPlainString());
		answer.put("NBA", balance.toPlainString());
		answer.put("AUT", digits(request.substring(0, 113), 6));
		answer.put("REF", digits(request, 8));
		answer.receipts("GIFT CARD " + type, "Amount       : $" + changed.toPlainString() + "\nBalance      : $" + balance.toPlainString(), false);
	}

	private void terminalCommand(String request, String type, Answer answer)
	{
		answer.approve("APPROVED");
		switch (type)
		{
			case "TI":
				answer.approve("TERMINAL " + answer.terminal + " INITIALIZED");
				break;
			case "SC":
				answer.put("RES", "[49]");
				if (safRecords > 0) // with nothing stored there is no SAF report
				{
					answer.receipt = "SAF CLEAR\nTerminal     : " + answer.terminal + "\nSAF records  : " + safRecords + "\n";
				}
				safRecords = 0;
				break;
			case "TS":
				answer.put("STL", "[49]");
				answer.receipt = "SETTLEMENT\nTerminal     : " + answer.terminal + "\nPurchases    : " + purchases + "  $" + purchaseTotal.toPlainString()
						+ "\nRefunds      : " + refunds + "  $" + refundTotal.toPlainString() + "\n           BALANCED\n";
				purchases = 0;
				refunds = 0;
				purchaseTotal = BigDecimal.ZERO;
				refundTotal = BigDecimal.ZERO;
				break;
			case "SW":
				answer.cardDetails(card, expiry, "SWIPE [48]", false);
				answer.put("TR2", card + "=" + expiry.substring(2) + expiry.substring(0, 2) + "1010000000000");
				break;
			case "GT":
				answer.cardDetails(field(request, 5, 40).isEmpty() ? card : field(request, 5, 40), expiry, "ICC [53]", true);
				break;
			case "SG":
				answer.signature = signature(amount(field(request, 47, 10), BigDecimal.ZERO), answer.terminal);
				answer.put("SGN", String.valueOf(answer.signature.length()));
				System.out.println("PINPAD signature captured, " + answer.signature.split(";").length + " points");
				break;
			case "SM":
				System.out.println("PINPAD | " + field(request, 3, 16) + " | " + field(request, 19, 16) + " |");
				break;
			case "RD":
				for (int pos = 121; pos + 41 <= request.length(); pos += 41)
				{
					System.out.println("PINPAD " + (request.charAt(pos) == '0' ? "item  " : "total ") + request.substring(pos + 1, pos + 41));
				}
				break;
			case "XO":
				break;
			default:
				answer.code = 'E';
				answer.display = "UNSUPPORTED REQUEST";
				answer.put("RES", "[80]");
		}
	}

	/** A stroke of points that the customer "signs", varying with the amount and the terminal. */
	static String signature(BigDecimal amount, String terminal)
	{
		int seed = Math.abs(amount.movePointRight(2).intValue() * 31 + terminal.hashCode()) % 1000;
		StringBuilder points = new StringBuilder();
		for (int i = 0; i < 50 + seed % 70; i++)
		{
			points.append(i == 0 ? "" : ";").append(10 + (i * 7 + seed) % 300).append(',')
					.append(60 + (int) (40 * Math.sin(i / 3.0 + seed)));
		}
		return points.toString();
	}

	private static String transactionName(String type)
	{
		switch (type.charAt(0))
		{
			case '4': return "REFUND";
			case '3': return "PURCHASE CORRECTION";
			case '5': return "REFUND CORRECTION";
			case 'R': return "REVERSAL";
			default: return "PURCHASE";
		}
	}

	/** The request's card number, or the card at the PIN pad when it carries none or "key". */
	private String cardAt(String request)
	{
		String pan = field(request, 3, 40);
		return pan.isEmpty() || "key".equals(pan) ? card : pan;
	}

	private static String field(String request, int pos, int length)
	{
		return request.length() <= pos ? "" : request.substring(pos, Math.min(pos + length, request.length())).trim();
	}

	private static String first(String value, int length)
	{
		return value.length() > length ? value.substring(0, length) : value;
	}

	private static BigDecimal amount(String value, BigDecimal none)
	{
		return value == null || value.trim().isEmpty() ? none : new BigDecimal(value.trim());
	}

	/** Digits derived from the request text. */
	private static String digits(String text, int count)
	{
		String digits = String.valueOf(Math.abs((long) text.hashCode()) + 1000000000L);
		return digits.substring(digits.length() - count);
	}

	private static String mask(String pan)
	{
		return pan == null || pan.length() < 4 ? "" : pan.replaceAll(".(?=.{4})", "*");
	}

	private static String token(String pan)
	{
		return pan.charAt(0) + digits(pan + "token", 8) + pan.substring(pan.length() - 4);
	}

	/** One answer being built: the answer line, the receipt data and the receipts. */
	private class Answer
	{
		final String terminal;
		final List<String> tags = new ArrayList<String>();
		char code = 'A';
		String display = "";
		String card;
		String receipt;
		String customerReceipt;
		String signature;

		Answer(String terminal)
		{
			this.terminal = terminal;
		}

		void put(String tag, String value)
		{
			tags.add(tag + ":" + value);
		}

		String tag(String tag)
		{
			for (String entry : tags)
			{
				if (entry.startsWith(tag + ":"))
				{
					return entry.substring(tag.length() + 1);
				}
			}
			return "";
		}

		boolean approved()
		{
			return code == 'A';
		}

		void approve(String text)
		{
			code = 'A';
			display = text;
		}

		void decline(String result, String text)
		{
			code = 'D';
			display = text;
			put("RES", result);
		}

		/** Card answers carry the PAN masked; the card at the PIN pad read by SW, and gift cards, in full. */
		void cardDetails(String pan, String exp, String entry, boolean masked)
		{
			card = pan;
			put("CRN", masked ? mask(pan) : pan);
			put("EXP", exp);
			put("CRT", pan.startsWith("4") ? "VISA [50]" : pan.startsWith("5") ? "MASTERCARD [49]" : "DEBIT [60]");
			put("SWP", entry);
			put("TOK", token(pan));
		}

		void receipts(String transaction, String amountLines, boolean signatureLine)
		{
			String status = approved() ? "APPROVED" : display;
			String body = "           TRANSACTION RECORD\n\nCard Number  : " + mask(card) + "\nTrans Type   : " + transaction + "\n"
					+ amountLines + "\nTerm ID      : " + terminal + "\nAuth #       : " + tag("AUT") + "\n\n                " + status + "\n\n";
			receipt = body + (signatureLine ? "X_________________________\nSIGNATURE\n" : "") + "         *** MERCHANT COPY ***\n";
			customerReceipt = body + "         *** CUSTOMER COPY ***\n";
		}

		@Override
		public String toString()
		{
			Date now = new Date();
			if (code == 'A' && tag("RES").isEmpty())
			{
				put("RES", "[49]");
			}
			put("TRM", terminal);
			put("SEQ", String.format("%06d", ++sequence));
			put("DAT", new SimpleDateFormat("yy/MM/dd").format(now));
			put("TIM", new SimpleDateFormat("HH:mm:ss").format(now));
			put("ISO", code == 'A' ? "00" : "05");
			put("DSP", display);
			put("REI", "0 [48]");
			StringBuilder s = new StringBuilder().append(ACK).append("Request received").append(STX).append("ANS").append(STX)
					.append(' ').append(code).append(String.format("%-40.40s", display)).append(code == 'A' ? "000" : "051")
					.append(String.format("%50s", "")).append('\n')
					.append(FS).append("RCP").append(FS);
			for (String entry : tags)
			{
				s.append(entry).append('\n');
			}
			s.append(FS).append("RCT").append(FS);
			if (receipt != null)
			{
				s.append(new SimpleDateFormat("MMM dd yyyy  hh:mm a").format(now)).append('\n').append(receipt);
			}
			if (customerReceipt != null)
			{
				s.append(ESC).append('\n').append(customerReceipt);
			}
			if (signature != null)
			{
				s.append('\n').append(FS).append("SGN").append(FS).append((char) (signature.length() >> 8))
						.append((char) (signature.length() & 0xff)).append(signature);
			}
			return s.append(ETX).toString();
		}
	}
}
