package valrorel.eft.common;

import valrorel.eft.interfaces.EPSFileProperties;
import valrorel.eft.interfaces.EPSProperties;

/**
 * Stand-in for the EPS host framework: small helpers shared by the cores.
 */
public final class Utils
{
	private Utils()
	{
	}

	public static boolean isNullOrEmpty(String value)
	{
		return value == null || value.isEmpty();
	}

	public static boolean isNumeric(String value)
	{
		return value != null && value.matches("[0-9]+");
	}

	/**
	 * The core's configuration: the file, then the host's properties on top, then every
	 * key=value entry of params on top.
	 */
	public static EPSProperties setConfigProperties(String fileName, String[] params, EPSProperties hostProperties)
	{
		EPSProperties properties = new EPSFileProperties(fileName);
		if (hostProperties != null)
		{
			properties.putAll(hostProperties);
		}
		if (params != null)
		{
			for (String param : params)
			{
				int equals = param.indexOf('=');
				if (equals > 0)
				{
					properties.setProperty(param.substring(0, equals).trim(), param.substring(equals + 1).trim());
				}
			}
		}
		return properties;
	}
}
