package valrorel.eft.install;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import valrorel.eft.interfaces.EPSFileProperties;
import valrorel.eft.interfaces.EPSProperties;

/**
 * Stand-in for the EPS host framework's installer: writes values into a properties file of the
 * instance folder, keeping every other line.
 */
public final class Install
{
	private Install()
	{
	}

	public static void updateFile(String fileName, EPSProperties values)
	{
		List<String> lines = new ArrayList<String>();
		Set<String> pending = new TreeSet<String>(values.stringPropertyNames());
		try (InputStream in = EPSFileProperties.open(fileName))
		{
			if (in != null)
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
				for (String line; (line = reader.readLine()) != null;)
				{
					String key = line.split("[=:]", 2)[0].trim();
					if (!line.trim().startsWith("#") && pending.remove(key))
					{
						line = key + "=" + values.getProperty(key);
					}
					lines.add(line);
				}
			}
			for (String key : pending)
			{
				lines.add(key + "=" + values.getProperty(key));
			}
			File file = EPSFileProperties.instanceFile(fileName);
			try (PrintWriter out = new PrintWriter(file, StandardCharsets.ISO_8859_1.name()))
			{
				for (String line : lines)
				{
					out.println(line);
				}
			}
		}
		catch (IOException e)
		{
			throw new IllegalStateException("cannot update " + fileName, e);
		}
	}
}
