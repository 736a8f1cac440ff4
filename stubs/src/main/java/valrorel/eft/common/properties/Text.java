package valrorel.eft.common.properties;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import valrorel.eft.interfaces.EPSProperties;

/**
 * Stand-in for the EPS host framework: the operator and PIN pad text table (TXT_ keys).
 */
public final class Text
{
	private static final Map<String, String> TEXTS = new ConcurrentHashMap<String, String>();

	private Text()
	{
	}

	public static void add(String coreId, EPSProperties properties)
	{
		for (String key : properties.stringPropertyNames())
		{
			if (key.startsWith("TXT_"))
			{
				TEXTS.put(key, properties.getProperty(key));
			}
		}
	}

	public static String translate(String key)
	{
		String text = TEXTS.get(key);
		return text != null ? text : key;
	}
}
