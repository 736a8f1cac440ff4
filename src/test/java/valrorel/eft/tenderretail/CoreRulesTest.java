/*
 * Checks the configurable rules behind the core's jobs. Most tests run HostSession with one or two
 * key=value params and compare host output, server REQUEST lines and RESULT lines with what a
 * default run gives. PAYMENT is the 12.50 payment script most tests reuse. One test calls
 * GiftCard.getStan directly to check its numbering, and another points the core at a closed port
 * to check connection failures.
 */
package valrorel.eft.tenderretail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.tenderretail.giftcard.GiftCard;

/** The rules the core's jobs rest on, through the host stand-in and the MCM stand-in. */
class CoreRulesTest
{
	private static final String PAYMENT = "authorise action=1 value=12.50 txn=1\n";

	@Test
	void combinedReceiptsSuppressLinesAndStringsUnlessExcluded() throws Exception
	{
		// With combine.receipts the merchant copy still prints. The customer copy comes back in
		// the result's text instead, with the line and string suppression applied to it.
		HostSession s = HostSession.run("", PAYMENT, "combine.receipts=true", "combine.receipts.suppress.lines=2",
				"combine.receipts.suppress.strings=term id");
		s.assertContains(s.host, "PRINT          *** MERCHANT COPY ***");
		assertFalse(s.host.contains("PRINT          *** CUSTOMER COPY ***"), s.toString());
		s.assertContains(s.results().get(0), "text=[, , , Card Number  : ************1111, Trans Type   : PURCHASE, Amount       : $12.50, , Auth #");
		s.assertContains(s.results().get(0), "*** CUSTOMER COPY ***]");

		// The exclude list starts with an empty entry and gives "customer copy" in lowercase while
		// the receipt line is uppercase. The customer copy still prints and no text comes back.
		s = HostSession.run("", PAYMENT, "combine.receipts=true", "exclude.combine.receipts.Strings=,customer copy");
		s.assertContains(s.host, "PRINT          *** CUSTOMER COPY ***");
		assertFalse(s.results().get(0).contains("text="), s.toString());
	}

	@Test
	void voidReceiptsGetHeaderAndFooterLines() throws Exception
	{
		HostSession s = HostSession.run("", "authorise action=3 value=2.00 txn=2\n" + PAYMENT, "void.header.1=VOID RECEIPT",
				"void.footer.3=END OF VOID", "combine.receipts=true");
		String[] lines = s.host.split("\n");
		int header = Arrays.asList(lines).indexOf("PRINT VOID RECEIPT" + String.format("%80s", ""));
		assertTrue(header >= 0, s.toString());
		assertEquals("PRINT " + String.format("%80s", ""), lines[header + 1]);
		assertTrue(s.host.contains("PRINT          *** CUSTOMER COPY ***\nPRINT " + String.format("%80s", "") + "\nPRINT "
				+ String.format("%80s", "") + "\nPRINT END OF VOID"), s.toString());
		// split yields n + 1 pieces when a string occurs n times before the end, so 2 means two
		// printings.
		assertEquals(2, s.host.split("PRINT VOID RECEIPT").length - 1, "voids are not combined");
		assertEquals(2, s.host.split("PRINT END OF VOID").length - 1, s.toString());
	}

	@Test
	void operatorMessagesAreSuppressedUnlessTheirCodeIsExcluded() throws Exception
	{
		String script = "authorise action=1 value=20.00 txn=3\nauthorise action=16 qualifier=1 value=5.00 txn=4 pan=6000\n";
		// decline.over=10 makes the server decline the 20.00 payment, while the gift-card
		// redemption on pan 6000 answers INSUFFICIENT FUNDS. This first run hides only the
		// payment's message.
		HostSession s = HostSession.run("decline.over=10", script, "suppress.additional.message.prompt=true");
		assertFalse(s.results().get(0).contains("operatorMessage"), s.toString());
		s.assertContains(s.results().get(1), "operatorMessage=INSUFFICIENT FUNDS");

		// Excluding response codes 47 and 48 brings DECLINED back, and the gift-card switch now
		// hides INSUFFICIENT FUNDS.
		s = HostSession.run("decline.over=10", script, "suppress.additional.message.prompt=true",
				"exclude.additional.message.prompt.by.response.code=47, 48", "suppress.additional.message.prompt.for.gift.card=true");
		s.assertContains(s.results().get(0), "operatorMessage=DECLINED");
		assertFalse(s.results().get(1).contains("operatorMessage"), s.toString());
	}

	@Test
	void svsPinIsAskedForListedTypesWithinItsLengthAndRetries() throws Exception
	{
		String balance = "authorise action=17 txn=5 pan=6000\n";
		// Trace: on the first enquiry, PIN 12 is too short for [4-4], 1 proceeds, and 1234 is
		// accepted. On the second enquiry, 12 fails again and 2 cancels with errorCode 6. The
		// activation asks for no PIN. Only D3 and M3 go out, so the cancelled enquiry sends
		// nothing.
		HostSession s = HostSession.run("", balance + "12\n1\n1234\n" + balance + "12\n2\n"
				+ "authorise action=24 value=5.00 txn=6 pan=6000\n", "svs.pin.entry=true");
		s.assertContains(s.host, "INPUT Enter the PIN [4-4]\nSELECT Invalid PIN\n  1. Proceed\n  2. Cancel\nINPUT Enter the PIN [4-4]");
		s.assertContains(s.results().get(0), "successful=true");
		assertEquals("RESULT EPSResult[successful=false, errorCode=6]", s.results().get(1));
		s.assertContains(s.results().get(2), "successful=true");
		assertEquals(Arrays.asList("D3", "M3"), s.transactions());

		// svs.pin.entry.on.ped removes the host's PIN prompt, and the enquiry still succeeds.
		s = HostSession.run("", balance, "svs.pin.entry=true", "svs.pin.entry.on.ped=true");
		assertFalse(s.host.contains("INPUT"), s.toString());
		s.assertContains(s.results().get(0), "successful=true");
	}

	@Test
	void givexPinGivesUpAfterThreeTriesAndGoesOutWithAReload() throws Exception
	{
		// The Givex PIN must be six digits. The answers 1, 2 and 3 are each too short; after the
		// first two the operator proceeds with 1, and the third ends in DISPLAY Invalid PIN and
		// errorCode 6 with no request. The following action=4 job sends Y3 with no PIN prompt.
		HostSession s = HostSession.run("", "authorise action=16 qualifier=1 value=1.00 txn=7 pan=6000\n1\n1\n2\n1\n3\n"
				+ "authorise action=4 value=1.00 txn=8 pan=6000\n", "svc.card.type=givex", "givex.pin.entry=true");
		s.assertContains(s.host, "INPUT Enter the PIN [6-6]\nSELECT Invalid PIN\n  1. Proceed\n  2. Cancel\nINPUT Enter the PIN [6-6]\nSELECT Invalid PIN\n"
				+ "  1. Proceed\n  2. Cancel\nINPUT Enter the PIN [6-6]\nDISPLAY Invalid PIN");
		assertEquals("RESULT EPSResult[successful=false, errorCode=6]", s.results().get(0));
		assertEquals(Arrays.asList("Y3"), s.transactions());

		// With givex.pin.entry.types=Y3 the same job asks for the PIN. reload starts at the logged
		// message text, so offsets 208 to 224 are message offsets, and the PIN field there is
		// logged as stars.
		s = HostSession.run("", "authorise action=4 value=1.00 txn=9 pan=6000\n654321\n", "svc.card.type=givex", "givex.pin.entry=true",
				"givex.pin.entry.types=Y3");
		String reload = s.log.substring(s.log.indexOf("Creating message: Y34") + "Creating message: ".length());
		assertEquals("******", reload.substring(208, 224).trim(), "the reload carries the PIN, starred out in the log");
	}

	@Test
	void manualAuthorisationCodeIsCheckedForTypeAndLength() throws Exception
	{
		// Trace: 12ab56 fails the default digits-only check, 1 proceeds, and 654321 goes out with
		// F0. On the second payment 12 is too short and 2 cancels, giving errorCode 2 with CALL
		// FOR AUTHORIZATION and no F0.
		HostSession s = HostSession.run("refer.over=100", "authorise action=1 value=200.00 txn=9\n12ab56\n1\n654321\n"
				+ "authorise action=1 value=200.00 txn=10\n12\n2\n");
		s.assertContains(s.host, "SELECT Invalid authorisation code\n  1. Proceed\n  2. Cancel");
		s.assertContains(s.results().get(0), "authorisationCode=654321");
		s.assertContains(s.results().get(1), "successful=false, errorCode=2, operatorMessage=CALL FOR AUTHORIZATION");
		assertEquals(Arrays.asList("0U", "F0", "0U"), s.transactions());

		// The alphanumeric and length params change the prompt to (alphanumeric) [4-8], so the
		// four-character AB12 is accepted.
		s = HostSession.run("refer.over=100", "authorise action=1 value=200.00 txn=11\nAB12\n", "manual.auth.input.type.alphanumeric=true",
				"manual.auth.minimum.length=4", "manual.auth.maximum.length=8");
		s.assertContains(s.host, "INPUT Enter the authorisation code (alphanumeric) [4-8]");
		s.assertContains(s.results().get(0), "authorisationCode=AB12");
	}

	@Test
	void lineDisplayKeepsTheNewestItemsAndShowsTheirDiscount() throws Exception
	{
		// max.line.items.processed=2 keeps the two newest items, so Apple never reaches the
		// display. Cherry at 3.00 for 3 shows $1.00, and the discount sums (2.50 − 2.00) + (3.25 −
		// 3.00) = 0.75.
		HostSession s = HostSession.run("", "item 1 A 1 1.00 Apple\nitem 2 B 1 2.00 original=2.50 Banana\nitem 3 C 3 3.00 original=3.25 Cherry\n"
				+ "totals 6.00 0.00\nsale 77\n" + PAYMENT, "line.display.enabled=true", "wait.for.line.display=true",
				"max.line.items.processed=2");
		assertFalse(s.server.contains("Apple"), s.toString());
		s.assertContains(s.server, "PINPAD item  1     Banana                   $2.00");
		s.assertContains(s.server, "PINPAD item  3     Cherry                   $1.00");
		s.assertContains(s.server, "PINPAD total Discount       $0.75");
	}

	@Test
	void stanIsTheTransactionNumberAndARunningSequence()
	{
		GiftCard giftCard = new GiftCard(null, null, new EPSProperties());
		EPSRequest request = new EPSRequest();
		request.setTransactionNumber(123);
		assertEquals("123001", giftCard.getStan(request));
		assertEquals("123002", giftCard.getStan(request));
		request.setTransactionNumber(12345);
		// Worked: the first two calls used 1 and 2, and the loop makes 96 more (i = 3 to 98). The
		// next call therefore ends in 99 and the one after wraps to 01. Changing the transaction
		// number does not reset the counter.
		for (int i = 3; i < 99; i++)
		{
			giftCard.getStan(request);
		}
		assertEquals("1234599", giftCard.getStan(request));
		assertEquals("1234501", giftCard.getStan(request));
	}

	@Test
	void unreachableServerGivesErrorCodeThree() throws Exception
	{
		// Port 0 picks a free port. Closing the socket leaves nothing listening there, and the
		// two-argument run starts no MCMServer.
		java.net.ServerSocket socket = new java.net.ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		HostSession s = HostSession.run(PAYMENT + "authorise action=2 value=1.00 txn=2\nauthorise action=17 txn=3 pan=6000\n",
				new String[] { "mcm.host.port=" + port });
		// The payment, the refund and the gift-card balance each fail with errorCode 3.
		assertEquals(3, s.results().size(), s.toString());
		for (String result : s.results())
		{
			assertTrue(result.startsWith("RESULT EPSResult[successful=false, errorCode=3"), s.toString());
		}
	}

	@Test
	void rejectedPaymentAndRefundGiveErrorCodeTwo() throws Exception
	{
		// The first two jobs carry no value and each gives errorCode 2. The full payment after
		// them still succeeds in the same session.
		HostSession s = HostSession.run("", "authorise action=1 txn=101\n"
				+ "authorise action=2 txn=102 pan=4761739001010010 expiry=1230 cardtype=1\n" + PAYMENT);
		assertEquals(3, s.results().size(), s.toString());
		assertEquals("RESULT EPSResult[successful=false, errorCode=2]", s.results().get(0));
		assertEquals("RESULT EPSResult[successful=false, errorCode=2]", s.results().get(1));
		s.assertContains(s.results().get(2), "successful=true");
	}

	@Test
	void abortPutsTheWelcomeLinesBack() throws Exception
	{
		HostSession s = HostSession.run("", "abort\n");
		// The abort is wrapped by display updates, as the job requests are.
		assertEquals(Arrays.asList("SM", "XO", "SM"), s.requests());

		// Showing sale 5 again after the abort sends the Apple line a second time.
		s = HostSession.run("", "item 1 A 1 1.00 Apple\ntotals 1.00 0.00\nsale 5\nauthorise action=13\nabort\nsale 5\nauthorise action=13\n",
				"line.display.enabled=true", "wait.for.line.display=true");
		assertEquals(2, s.server.split("PINPAD item  1     Apple").length - 1, "after abort the same basket is shown again\n" + s);
	}
}
