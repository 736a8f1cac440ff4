/*
 * Calls Main.main with -i, -k and -e argument lists while System.out and System.err are captured.
 * The tests check that PIN pad initialisation reaches an MCMServer started through
 * HostSession.startServer, and that wrong argument counts or values are reported on the console.
 * The first test reads the terminal's answer, logged by TenderRetailClient, from System.err.
 */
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
			// -i takes the terminal id, host and port, and sends a TI request with subtype 1 for
			// that terminal.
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

	private static String main(String... args)
	{
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try
		{
			Main.main(args);
		}
		finally
		{
			System.setOut(out);
		}
		return printed.toString();
	}

	@Test
	void eachOptionTakesItsOwnValuesAndFailuresArePrinted() throws Exception
	{
		MCMServer server = HostSession.startServer("");
		String printed;
		try
		{
			// Four further values after the port are accepted, and the TI request still goes out.
			printed = main("-i", "T8", "localhost", String.valueOf(server.getPort()), "10000", "2000", "5000", "true");
		}
		finally
		{
			server.close();
		}
		assertTrue(printed.contains("REQUEST TI subtype 1 terminal T8"), printed);
		// One argument too many for -k or -e prints the usage text instead.
		assertTrue(main("-k", "a.keystore", "a.properties", "extra").startsWith("Usage: TenderRetailCore"));
		assertTrue(main("-e", "a.keystore", "a.properties", "text", "more").startsWith("Usage: TenderRetailCore"));
		// A non-numeric port is caught, and the failure is printed with its exception.
		assertTrue(main("-i", "T8", "localhost", "port").contains("TenderRetailCore failed: java.lang.NumberFormatException"));
	}
}
