package valrorel.eft.tenderretail;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import valrorel.eft.stubs.MCMServer;

/** Main -i: PIN pad initialisation through the MCM stand-in. */
class MainTest
{
	@Test
	void pinPadInitialisationLogsTheTerminalsAnswer() throws Exception
	{
		MCMServer server = HostSession.startServer("");
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		System.setErr(new PrintStream(log, true));
		try
		{
			Main.main(new String[] { "-i", "T7", "localhost", String.valueOf(server.getPort()) });
		}
		finally
		{
			System.setOut(out);
			System.setErr(err);
			server.close();
		}
		assertTrue(printed.toString().contains("REQUEST TI subtype 1 terminal T7"), printed.toString());
		assertTrue(log.toString().contains("TenderRetailClient - TERMINAL T7 INITIALIZED"), log.toString());
		assertFalse(log.toString().contains("DSP has no value"), log.toString());
	}
}
