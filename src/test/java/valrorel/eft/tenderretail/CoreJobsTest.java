/*
 * Drives whole jobs through HostSession.run. Each test starts an MCMServer with the given server
 * settings and feeds it a typed script of host commands and operator answers. It then checks three
 * things: what the host printed, the REQUEST lines the server logged, and the RESULT lines. Server
 * settings such as refer.over, signature.over or card steer how the server answers, and the
 * trailing key=value params configure the core. requests() keeps every request code in order,
 * while transactions() drops SM and RD, the PIN pad display's requests. Both lists show how
 * display updates wrap each job.
 */
package valrorel.eft.tenderretail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** One session a job: the host stand-in loads TenderRetailCore and runs it against the MCM stand-in. */
class CoreJobsTest
{
	@Test
	void initLogonLogoffAndCapabilities() throws Exception
	{
		// Three commands give three RESULT lines, all successful; the second logon carries an
		// extra argument and still succeeds.
		HostSession s = HostSession.run("", "logon 1 7\nlogon 1 7 store9\nlogoff\n");
		s.assertContains(s.server, "PINPAD | Welcome | Please shop |");
		s.assertContains(s.host, "CORE TenderRetailCore");
		s.assertContains(s.host, "cancellation=false manualPAN=false reversal=true");
		assertEquals(Arrays.asList("RESULT EPSResult[successful=true, errorCode=0]", "RESULT EPSResult[successful=true, errorCode=0]",
				"RESULT EPSResult[successful=true, errorCode=0]"), s.results());
	}

	@Test
	void paymentOfAnUnknownCard() throws Exception
	{
		// This payment carries no card details. The server approves it for terminal 300, both
		// receipt copies print, and the single 0U request sits between two PIN pad display
		// updates.
		HostSession s = HostSession.run("", "authorise action=1 value=12.50 txn=1 operator=7 currency=GBP\n");
		assertEquals(Arrays.asList("SM", "0U", "SM"), s.requests());
		s.assertContains(s.host, "DISPLAY Please observe the PIN pad");
		s.assertContains(s.host, "PRINT          *** MERCHANT COPY ***");
		s.assertContains(s.host, "PRINT          *** CUSTOMER COPY ***");
		s.assertContains(s.results().get(0), "successful=true, errorCode=0, operatorMessage=APPROVED");
		s.assertContains(s.results().get(0), "tender=12.50, currency=GBP, terminalID=300");
		assertFalse(s.log.contains("evaluateAnswer"), s.log);
	}

	@Test
	void legacyPaymentAsksForCreditOrDebit() throws Exception
	{
		// With use.legacy.msg.requests the core asks the operator for the card type. The script's
		// second line answers 2, and the server then receives a 01 request with subtype 1 instead
		// of 0U.
		HostSession s = HostSession.run("", "authorise action=1 value=5.00 txn=2\n2\n", "use.legacy.msg.requests=true");
		s.assertContains(s.host, "SELECT Choose the card type\n  1. Credit card\n  2. Debit card");
		s.assertContains(s.server, "REQUEST 01 subtype 1");
		s.assertContains(s.results().get(0), "successful=true");
	}

	@Test
	void customerNotPresentPaymentIsKeyed() throws Exception
	{
		// cnp=true sends an EU request with subtype 8, and the result reports entryMode=2.
		HostSession s = HostSession.run("", "authorise action=1 value=5.00 txn=3 cnp=true\n");
		s.assertContains(s.server, "REQUEST EU subtype 8");
		s.assertContains(s.results().get(0), "entryMode=2");
	}

	@Test
	void referralIsAuthorisedByTelephone() throws Exception
	{
		// refer.over=100 makes the server refer the 150.00 payment, so the core prompts for a
		// six-digit code. The script answers 123456, and the core follows the 0U with an F0
		// request, the form MessageFactory.prepareAuthorizedSAFMessage gives a purchase.
		HostSession s = HostSession.run("refer.over=100", "authorise action=1 value=150.00 txn=4\n123456\n");
		s.assertContains(s.host, "INPUT Enter the authorisation code [6-6]");
		assertEquals(Arrays.asList("SM", "0U", "F0", "SM"), s.requests());
		s.assertContains(s.results().get(0), "successful=true, errorCode=0");
		s.assertContains(s.results().get(0), "authorisationCode=123456");
	}

	@Test
	void signatureOnPaperIsConfirmedOnTheMerchantCopy() throws Exception
	{
		// signature.over=50 makes the 60.00 payment need a signature. The merchant copy ends with
		// a signature line, and the operator confirms it with 1 before the customer copy prints;
		// the server sees no extra request for it.
		HostSession s = HostSession.run("signature.over=50", "authorise action=1 value=60.00 txn=5\n1\n");
		s.assertContains(s.host, "PRINT X_________________________\nPRINT SIGNATURE\nPRINT          *** MERCHANT COPY ***\nCONFIRM Is the signature valid?");
		s.assertContains(s.host, "PRINT          *** CUSTOMER COPY ***");
		assertEquals(Arrays.asList("SM", "0U", "SM"), s.requests());
		s.assertContains(s.results().get(0), "successful=true");
	}

	@Test
	void walletPayment() throws Exception
	{
		// qualifier=5 with a wallet name and account sends a 0P request with subtype 8, and the
		// core shows a wait message meanwhile.
		HostSession s = HostSession.run("", "authorise action=1 qualifier=5 value=8.00 txn=6 wallet=ALIPAY account=28880001\n");
		s.assertContains(s.server, "REQUEST 0P subtype 8");
		s.assertContains(s.host, "DISPLAY Please wait");
		s.assertContains(s.results().get(0), "successful=true");
		s.assertContains(s.results().get(0), "wallet=[name=ALIPAY, type=ALIPAY, entryMode=SCAN, amount=8.00");

		// without the customer's wallet account nothing is sent
		s = HostSession.run("", "authorise action=1 qualifier=5 value=8.00 txn=7 wallet=ALIPAY\n");
		assertEquals("RESULT EPSResult[successful=false, errorCode=6, operatorMessage=There is an issue with the request]", s.results().get(0));
		assertEquals(Arrays.asList(), s.transactions());
	}

	@Test
	void refundsOfCardAndWallet() throws Exception
	{
		// The card refund with pan, expiry and card type sends 40, and both wallet refunds send
		// 4P. Each request is wrapped by display updates, giving seven requests for three jobs.
		HostSession s = HostSession.run("", "authorise action=2 value=3.00 txn=7 pan=4111111111111111 expiry=1229 cardtype=50\n"
				+ "authorise action=2 value=4.00 txn=8 wallet=WECHAT_PAY account=1234 orig.ref=R1\n"
				+ "authorise action=2 value=4.00 txn=9 wallet=WECHAT_PAY account=1234 orig.ref=R1 orig.wallet=WECHAT_PAY\n");
		assertEquals(Arrays.asList("SM", "40", "SM", "4P", "SM", "4P", "SM"), s.requests());
		s.assertContains(s.results().get(0), "successful=true");
		s.assertContains(s.results().get(0), "tender=3.00");
		s.assertContains(s.results().get(1), "wallet=[name=WECHAT_PAY");
		// the original wallet's type goes out as its code, which the server names again
		s.assertContains(s.results().get(2), "wallet=[name=WECHAT_PAY");
	}

	@Test
	void reversalsOfPurchaseRefundAndWallet() throws Exception
	{
		// The four reversals send 3U, 5U, 3P and 3P. The second reversal names no orig.action and
		// goes out as 5U. The run sets wallet.host=ALIPAY.
		HostSession s = HostSession.run("", "authorise action=3 value=12.50 txn=9 orig.action=1 orig.auth=111111\n"
				+ "authorise action=3 value=3.00 txn=10\n"
				+ "authorise action=3 value=8.00 txn=11 wallet=ALIPAY account=1 orig.action=1 orig.ref=R1\n"
				+ "authorise action=3 value=8.00 txn=12 wallet=ALIPAY account=1 orig.action=1 orig.ref=R1 orig.wallet=ALIPAY\n", "wallet.host=ALIPAY");
		assertEquals(Arrays.asList("SM", "3U", "SM", "5U", "SM", "3P", "SM", "3P", "SM"), s.requests());
		for (String result : s.results())
		{
			s.assertContains(result, "successful=true");
		}
		// Only the last reversal names orig.wallet, and its result reports the wallet.
		s.assertContains(s.results().get(3), "wallet=[name=ALIPAY");
	}

	@Test
	void svsGiftCard() throws Exception
	{
		// All jobs except the activation with pan 6000444455556666 share one pan, so the server's
		// balance for it carries from job to job.
		String card = " pan=6000111122223333";
		HostSession s = HostSession.run("", "authorise action=24 value=50.00 txn=12" + card + "\n"
				+ "authorise action=24 value=20.00 txn=13 pan=6000444455556666 misc.GiftCardType=ACTIVATE\n"
				+ "authorise action=17 txn=14" + card + "\n"
				+ "authorise action=16 qualifier=1 value=10.00 txn=15" + card + "\n"
				+ "authorise action=4 value=5.00 txn=16" + card + "\n"
				+ "authorise action=15 qualifier=2 value=5.00 txn=17" + card + "\n"
				+ "authorise action=22 value=10.00 txn=18 orig.ref=123456" + card + "\n"
				+ "authorise action=25 value=1.00 txn=19 orig.ref=123457" + card + "\n"
				+ "authorise action=16 qualifier=3 txn=20" + card + "\n");
		// Nine jobs send nine transactions. SVS sends one request per job, so the final A3 pays
		// out without a balance request first, unlike the Givex run below.
		assertEquals(Arrays.asList("M3", "23", "D3", "83", "Y3", "43", "B3", "B3", "A3"), s.transactions());
		List<String> results = s.results();
		s.assertContains(results.get(0), "tender=50.00, balance=50.00");
		s.assertContains(results.get(2), "balance=50.00");
		s.assertContains(results.get(3), "tender=10.00");
		s.assertContains(results.get(3), "balance=40.00");
		// Worked balance: 50 minus the 10.00 redemption leaves 40. The next three jobs add 5, 5
		// and 10 to reach 60, the next adds 1, and the last job pays out the whole 61, leaving 0.
		s.assertContains(results.get(6), "balance=60.00");
		s.assertContains(results.get(8), "tender=61.00");
		s.assertContains(results.get(8), "balance=0");
	}

	@Test
	void givexGiftCard() throws Exception
	{
		// svc.card.type=givex switches the core to Givex requests for the same job list.
		String card = " pan=6000777788889999";
		HostSession s = HostSession.run("", "authorise action=24 value=30.00 txn=21" + card + "\n"
				+ "authorise action=17 txn=22" + card + "\n"
				+ "authorise action=16 qualifier=1 value=10.00 txn=23" + card + "\n"
				+ "authorise action=15 value=5.00 txn=24" + card + "\n"
				+ "authorise action=23 value=2.00 txn=25" + card + "\n"
				+ "authorise action=16 qualifier=3 txn=26" + card + "\n", "svc.card.type=givex");
		// Six jobs send seven transactions, because the final pay-out sends D3, the code the
		// balance enquiry uses, before its 73.
		assertEquals(Arrays.asList("23", "D3", "83", "Y3", "B3", "D3", "73"), s.transactions());
		List<String> results = s.results();
		s.assertContains(results.get(1), "balance=30.00");
		s.assertContains(results.get(2), "balance=20.00");
		// Worked balance: 30 drops to 20 after redeeming 10, rises to 25 after the 5.00 job and to
		// 27 after the 2.00 job, and the pay-out then tenders all 27.
		s.assertContains(results.get(3), "balance=25.00");
		s.assertContains(results.get(4), "balance=27.00");
		s.assertContains(results.get(5), "tender=27.00, balance=0");
	}

	@Test
	void tokenAndCardSwipe() throws Exception
	{
		// The server's card setting fixes the card read. token=GETTOKEN sends GT, and the token
		// keeps the card's leading 5 and trailing 0004. The plain job sends SW and reports the
		// card with its track 2, where the expiry 1229 appears as 2912.
		HostSession s = HostSession.run("card=5500000000000004", "authorise action=9 token=GETTOKEN\nauthorise action=9\n");
		assertEquals(Arrays.asList("GT", "SW"), s.transactions());
		s.assertContains(s.results().get(0), "token=5");
		s.assertContains(s.results().get(0), "0004]");
		s.assertContains(s.results().get(1), "name=MASTERCARD, type=49, pan=5500000000000004, expiry=1229");
		s.assertContains(s.results().get(1), "track2=5500000000000004=2912");
	}

	@Test
	void reprintOfTheLastReceipt() throws Exception
	{
		// The reprint before any payment fails with errorCode 2. After the 1.00 payment the same
		// command succeeds and prints the record between REPRINT banners.
		HostSession s = HostSession.run("", "authorise action=13\nauthorise action=1 value=1.00 txn=27\nauthorise action=13\n");
		s.assertContains(s.results().get(0), "successful=false, errorCode=2");
		s.assertContains(s.results().get(2), "successful=true, errorCode=0");
		s.assertContains(s.host, "PRINT *** REPRINT ***\nPRINT \nPRINT            TRANSACTION RECORD");
		s.assertContains(s.host, "PRINT          *** CUSTOMER COPY ***\nPRINT *** END OF REPRINT ***");
	}

	@Test
	void unknownActionIsAnError() throws Exception
	{
		// An action number the core does not handle gives errorCode 2 and sends nothing.
		HostSession s = HostSession.run("", "authorise action=99\n");
		assertEquals("RESULT EPSResult[successful=false, errorCode=2]", s.results().get(0));
		assertEquals(Arrays.asList(), s.transactions());
	}

	@Test
	void reconciliationClearsTheSafThenSettles() throws Exception
	{
		// Worked: the 150.00 payment is referred and goes out as F0, and the 3.00 refund sends 4U.
		// Each reconciliation sends SC then TS. The first prints a SAF CLEAR receipt with 1 record
		// and a settlement with 1 purchase of $150.00 and 1 refund of $3.00; the second settlement
		// counts 0 purchases.
		HostSession s = HostSession.run("refer.over=100", "authorise action=1 value=150.00 txn=28\n123456\n"
				+ "authorise action=2 value=3.00 txn=29\nreconciliation 1\nreconciliation 1\n");
		assertEquals(Arrays.asList("0U", "F0", "4U", "SC", "TS", "SC", "TS"), s.transactions());
		s.assertContains(s.host, "PRINT SETTLEMENT\nPRINT Terminal     : 300\nPRINT Purchases    : 1  $150.00\nPRINT Refunds      : 1  $3.00");
		s.assertContains(s.host, "PRINT SAF CLEAR\nPRINT Terminal     : 300\nPRINT SAF records  : 1");
		s.assertContains(s.results().get(2), "successful=true");
		// nothing left in the SAF: its clearing answer has no receipt
		s.assertContains(s.host, "PRINT SETTLEMENT\nPRINT Terminal     : 300\nPRINT Purchases    : 0  $0");
		s.assertContains(s.results().get(3), "successful=true");
	}

	@Test
	void maintenanceMenuWithSubmenu() throws Exception
	{
		// AdminMenu0.3 adds a More entry that opens MENU1, whose entries come from the
		// AdminMenu1.x params. The last command names its action directly. The run sends one day
		// end (SC, TS) and two PIN pad initialisations (TI).
		HostSession s = HostSession.run("", "maintenance\n9\nmaintenance\n1\n3\n1\n2\n4\nmaintenance PINPAD INITIALIZATION\n",
				"AdminMenu0.3=More,MENU1", "AdminMenu1.1=Initialise,PINPAD INITIALIZATION", "AdminMenu1.2=Back,CANCEL");
		// The menu title carries the host's name and version, then the core's name.
		s.assertContains(s.host, "MENU EftLink stand-in 1.0\nTenderRetailCore");
		s.assertContains(s.host, "  1. Day end\n  2. PIN pad initialisation\n  3. More\n  4. Cancel");
		s.assertContains(s.host, "MENU More\n  1. Initialise\n  2. Back");
		s.assertContains(s.host, "DISPLAY Please wait...");
		s.assertContains(s.host, "DISPLAY TERMINAL 300 INITIALIZED");
		assertEquals(Arrays.asList("SC", "TS", "TI", "TI"), s.transactions());
	}

	@Test
	void abortAndShutdownStopThePinPad() throws Exception
	{
		// abort and shutdown each send XO, and no RESULT line is printed for any of the three
		// commands.
		HostSession s = HostSession.run("", "abort\nshutdown\nlogoff\n");
		assertEquals(Arrays.asList("XO", "XO"), s.transactions());
		assertTrue(s.results().isEmpty(), s.toString());
	}

	@Test
	void lineDisplayShowsBasketDiscountTendersAndTotals() throws Exception
	{
		// The basket holds Milk at 4.25 against an original 5.00, giving the 0.75 discount line,
		// plus Bread. A CASH tender of 2.00 then lowers the totals to 9.50 before the 7.50
		// payment.
		HostSession s = HostSession.run("", "item 1 A1 2 4.25 original=5.00 Milk\nitem 2 B2 1 1.50 Bread\ntotals 10.00 0.50\nsale 1001\n"
				+ "tender 3 CASH 2.00\ntotals 9.50 0.50\nsale 1001\nauthorise action=1 value=7.50 txn=1001\nsale off\n",
				"line.display.enabled=true", "wait.for.line.display=true");
		// The tender is shown as its own item line.
		s.assertContains(s.server, "PINPAD item  CASH                           $2.00");
		s.assertContains(s.server, "PINPAD total Discount       $0.75");
		s.assertContains(s.server, "PINPAD total Tax            $0.50");
		s.assertContains(s.server, "PINPAD total Total          $9.50");
		s.assertContains(s.results().get(0), "successful=true");
	}
}
