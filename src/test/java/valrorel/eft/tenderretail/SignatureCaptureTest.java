package valrorel.eft.tenderretail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.util.Arrays;
import java.util.Properties;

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
	private static void assertContains(HostSession session, String output, String expected)
	{
		assertTrue(output.contains(expected), "missing <" + expected + "> in\n" + session);
	}

	@Test
	void capturedSignatureDecodesThroughTheConnection() throws Exception
	{
		Properties settings = new Properties();
		settings.setProperty("port", "0");
		MCMServer server = new MCMServer(settings).start();
		try
		{
			EPSProperties config = new EPSProperties();
			config.setProperty("mcm.host.port", String.valueOf(server.getPort()));
			TenderRetailResponse response = new TenderRetailConnection(config)
					.sendAndReceive(MessageFactory.getSigCap("25", "60.00", "300", "Signature", "Please sign"), -1);
			assertEquals(709, response.getSignature().length());
			Point[] points = OPIParser.decodeSignature(response.getSignature().getBytes());
			assertEquals(107, points.length);
		}
		finally
		{
			server.close();
		}
	}

	@Test
	void electronicSignatureOfAPaymentIsShownToTheOperator() throws Exception
	{
		HostSession s = HostSession.run("signature.over=50", "authorise action=1 value=60.00 txn=1\ny\n", "electronic.signature=true");
		assertEquals(Arrays.asList("0U", "SG"), s.transactions());
		assertContains(s, s.host, "SIGNATURE Is the signature valid? (107 points) y/n");
		assertContains(s, s.host, "PRINT Signature captured electronically\nPRINT \nPRINT          *** MERCHANT COPY ***");
		assertContains(s, s.results().get(0), "successful=true");
	}

	@Test
	void menuSignatureTestGoesBackToTheMenuEitherWay() throws Exception
	{
		HostSession s = HostSession.run("", "maintenance\n3\ny\n3\nn\n4\n", "electronic.signature=true");
		assertEquals(Arrays.asList("SG", "SG"), s.transactions());
		assertEquals(3, s.host.split("  3. Signature capture").length - 1, s.toString());
		assertEquals(2, s.host.split("SIGNATURE Is the signature valid\\? \\(107 points\\) y/n").length - 1, s.toString());
		assertEquals(1, s.log.split("Signature test performed successfully").length - 1, s.log);
	}
}
