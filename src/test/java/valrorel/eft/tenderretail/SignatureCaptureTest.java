/*
 * Exercises signature capture against the MCMServer that HostSession.startServer starts. The first
 * test goes straight through a TenderRetailConnection and checks the signature text and the number
 * of points OPIParser.decodeSignature makes of it. The other two tests run HostSession.run scripts
 * that play the operator, then check the transaction codes sent, the host's prompts and printout,
 * and the log.
 */
package valrorel.eft.tenderretail;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Point;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.opi.messages.OPIParser;
import valrorel.eft.stubs.MCMServer;

/**
 * Electronic signatures from the PIN pad. The MCM stand-in's signatures for these amounts are 709
 * characters long: length bytes 0x02 0xC5, the low byte above 0x7F.
 */
class SignatureCaptureTest
{
	@Test
	void capturedSignatureDecodesThroughTheConnection() throws Exception
	{
		MCMServer server = HostSession.startServer("");
		try
		{
			EPSProperties config = new EPSProperties();
			config.setProperty("mcm.host.port", String.valueOf(server.getPort()));
			TenderRetailResponse response = new TenderRetailConnection(config)
					.sendAndReceive(MessageFactory.getSigCap("25", "60.00", "300", "Signature", "Please sign"), -1);
			assertEquals(709, response.getSignature().length());
			Point[] points = OPIParser.decodeSignature(response.getSignature().getBytes());
			assertEquals(107, points.length);

			// read as Cp1252, the length comes from the decoded text
			config.setProperty("socket.file.encoding", "Cp1252");
			// A second connection is made after the encoding change, and it must report the same
			// 709 characters.
			response = new TenderRetailConnection(config)
					.sendAndReceive(MessageFactory.getSigCap("25", "60.00", "300", "Signature", "Please sign"), -1);
			assertEquals(709, response.getSignature().length());
		}
		finally
		{
			// Closing in finally means a failed assertion still releases the server before the
			// next test starts one.
			server.close();
		}
	}

	@Test
	void electronicSignatureOfAPaymentIsShownToTheOperator() throws Exception
	{
		// The payment of 60.00 is above the signature.over=50 setting given to the server. The
		// trailing y answers the signature prompt, so an SG transaction must follow the 0U one and
		// the merchant copy must note the electronic capture.
		HostSession s = HostSession.run("signature.over=50", "authorise action=1 value=60.00 txn=1\ny\n", "electronic.signature=true");
		assertEquals(Arrays.asList("0U", "SG"), s.transactions());
		s.assertContains(s.host, "SIGNATURE Is the signature valid? (107 points) y/n");
		s.assertContains(s.host, "PRINT Signature captured electronically\nPRINT \nPRINT          *** MERCHANT COPY ***");
		s.assertContains(s.results().get(0), "successful=true");
	}

	@Test
	void menuSignatureTestGoesBackToTheMenuEitherWay() throws Exception
	{
		// Menu item 3 is picked twice, accepting the signature the first time and rejecting it the
		// second, then 4 is picked. The menu is therefore listed three times, and only the
		// accepted test logs success.
		HostSession s = HostSession.run("", "maintenance\n3\ny\n3\nn\n4\n", "electronic.signature=true");
		assertEquals(Arrays.asList("SG", "SG"), s.transactions());
		assertEquals(3, s.host.split("  3. Signature capture").length - 1, s.toString());
		assertEquals(2, s.host.split("SIGNATURE Is the signature valid\\? \\(107 points\\) y/n").length - 1, s.toString());
		assertEquals(1, s.log.split("Signature test performed successfully").length - 1, s.log);
	}
}
