package valrorel.eft.interfaces;

import java.util.Properties;

/**
 * Stand-in for the EPS host framework: configuration properties with typed getters.
 */
public class EPSProperties extends Properties
{
	private static final long serialVersionUID = 1L;

	public int getInteger(String key, int defaultValue)
	{
		try
		{
			return Integer.parseInt(getProperty(key).trim());
		}
		catch (RuntimeException e)
		{
			return defaultValue;
		}
	}

	public long getLong(String key, long defaultValue)
	{
		try
		{
			return Long.parseLong(getProperty(key).trim());
		}
		catch (RuntimeException e)
		{
			return defaultValue;
		}
	}

	public boolean getBoolean(String key, boolean defaultValue)
	{
		String value = getProperty(key);
		if (value == null || !(value.trim().equalsIgnoreCase("true") || value.trim().equalsIgnoreCase("false")))
		{
			return defaultValue;
		}
		return Boolean.parseBoolean(value.trim());
	}
}
