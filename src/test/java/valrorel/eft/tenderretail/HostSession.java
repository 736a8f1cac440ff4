package valrorel.eft.tenderretail;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import valrorel.eft.stubs.HostStandIn;
import valrorel.eft.stubs.MCMServer;

/**
 * Runs a typed session through the host stand-in, which loads TenderRetailCore, against an MCM
 * stand-in on a free port; keeps what the host printed, what the server printed and the log.
 */
final class HostSession
{
	String host;
	String server;
	String log;

	/**
	 * Starts an MCM stand-in on a free port.
	 *
	 * @param serverSettings its key=value settings, separated by spaces
	 */
	static MCMServer startServer(String serverSettings) throws Exception
	{
		Properties settings = new Properties();
		settings.setProperty("port", "0");
		for (String setting : serverSettings.split(" "))
		{
			if (!setting.isEmpty())
			{
				settings.setProperty(setting.split("=", 2)[0], setting.split("=", 2)[1]);
			}
		}
		return new MCMServer(settings).start();
	}

	/** @param serverSettings the MCM stand-in's key=value settings, separated by spaces */
	static HostSession run(String serverSettings, String script, String... params) throws Exception
	{
		MCMServer server = startServer(serverSettings);
		List<String> args = new ArrayList<String>(Arrays.asList("mcm.host.port=" + server.getPort(), "connection.timeout.1=10000"));
		args.addAll(Arrays.asList(params));
		try
		{
			return run(script, args.toArray(new String[args.size()]));
		}
		finally
		{
			server.close();
		}
	}

	/** A session with the given params only: no server is started. */
	static HostSession run(String script, String[] params) throws Exception
	{
		ByteArrayOutputStream host = new ByteArrayOutputStream();
		ByteArrayOutputStream server = new ByteArrayOutputStream();
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		PrintStream out = System.out;
		PrintStream err = System.err;
		System.setOut(new PrintStream(server, true));
		System.setErr(new PrintStream(log, true));
		try
		{
			new HostStandIn(new BufferedReader(new StringReader(script)), new PrintStream(host, true)).run(params);
		}
		finally
		{
			System.setOut(out);
			System.setErr(err);
		}
		HostSession session = new HostSession();
		session.host = host.toString();
		session.server = server.toString();
		session.log = log.toString();
		return session;
	}

	/** The RESULT lines the host printed, in order. */
	List<String> results()
	{
		List<String> results = new ArrayList<String>();
		for (String line : host.split("\n"))
		{
			if (line.startsWith("RESULT "))
			{
				results.add(line);
			}
		}
		return results;
	}

	/** The request types the server received, in order. */
	List<String> requests()
	{
		List<String> requests = new ArrayList<String>();
		for (String line : server.split("\n"))
		{
			if (line.startsWith("REQUEST "))
			{
				requests.add(line.substring(8, 10));
			}
		}
		return requests;
	}

	/** The requests other than the PIN pad display's. */
	List<String> transactions()
	{
		List<String> transactions = new ArrayList<String>();
		for (String request : requests())
		{
			if (!"SM".equals(request) && !"RD".equals(request))
			{
				transactions.add(request);
			}
		}
		return transactions;
	}

	void assertContains(String output, String expected)
	{
		assertTrue(output.contains(expected), "missing <" + expected + "> in\n" + this);
	}

	@Override
	public String toString()
	{
		return "HOST:\n" + host + "\nSERVER:\n" + server;
	}
}
