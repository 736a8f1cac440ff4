/*
 * Runs one purchase per test over a socket to an MCMServer started with decline.over=100 before
 * each test and closed after it. The helper turns the reply into an EPSResult and hands the
 * receipts back through a one-element array. 42.10 must be approved with merchant and customer
 * copies; 150.00 must be declined with error code 2.
 */
package valrorel.eft.tenderretail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.interfaces.EPSResult;
import valrorel.eft.stubs.MCMServer;

/** One request and its answer over TCP, against the MCM stand-in. */
class TenderRetailConnectionTest
{
	private MCMServer server;
	private TenderRetailConnection connection;

	@BeforeEach
	void start() throws Exception
	{
		server = HostSession.startServer("decline.over=100");
		EPSProperties config = new EPSProperties();
		config.setProperty("mcm.host.port", String.valueOf(server.getPort()));
		connection = new TenderRetailConnection(config);
	}

	@AfterEach
	void stop() throws Exception
	{
		server.close();
	}

	/**
	 * receipts works as an out parameter because the return value is taken by the result. The
	 * caller passes a one-element array and reads receipts[0] afterwards.
	 */
	private EPSResult purchase(String amount, Vector<?>[] receipts) throws Exception
	{
		TenderRetailMessage message = MessageFactory.getUnknownCardPurchaseMessage(null, null, amount, "826", "5", "300", "op");
		TenderRetailResponse response = connection.sendAndReceive(message, TenderRetailConnection.TIMEOUT_DEFAULT);
		EPSRequest request = new EPSRequest();
		// Action 1 is the same action the other tests give their purchase requests.
		request.setAction(1);
		EPSResult result = response.convertToEPSResult(request);
		receipts[0] = response.getReceipts();
		return result;
	}

	@Test
	void purchaseIsApprovedWithTenderAndBothReceipts() throws Exception
	{
		Vector<?>[] receipts = new Vector<?>[1];
		EPSResult result = purchase("42.10", receipts);
		assertTrue(result.isSuccessful(), result.toString());
		assertTrue(result.toString().contains("tender=42.10"), result.toString());
		assertEquals(2, receipts[0].size());
		// Each receipt is a String[] of lines, joined here so that the copy banner is found on
		// whichever line it sits.
		assertTrue(String.join("\n", (String[]) receipts[0].get(0)).contains("MERCHANT COPY"));
		assertTrue(String.join("\n", (String[]) receipts[0].get(1)).contains("CUSTOMER COPY"));
	}

	@Test
	void purchaseAboveTheLimitIsDeclined() throws Exception
	{
		EPSResult result = purchase("150.00", new Vector<?>[1]);
		assertEquals(2, result.getErrorCode());
		assertEquals("DECLINED", result.getOperatorMessage());
	}
}
