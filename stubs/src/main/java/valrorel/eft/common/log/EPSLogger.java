package valrorel.eft.common.log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the EPS host framework: the cores' logger, handing on to slf4j. Text that follows a
 * tag registered with addContentMask is starred out.
 */
public final class EPSLogger
{
	private static final List<Pattern> MASKS = new CopyOnWriteArrayList<Pattern>();

	private final Logger logger;

	private EPSLogger(Logger logger)
	{
		this.logger = logger;
	}

	public static EPSLogger getEPSLogger(Class<?> type)
	{
		return new EPSLogger(LoggerFactory.getLogger(type));
	}

	public static void addContentMask(String tag)
	{
		MASKS.add(Pattern.compile(Pattern.quote(tag) + "[\\s:=]*([^\\s,]+)"));
	}

	private static String mask(Object message)
	{
		String text = String.valueOf(message);
		for (Pattern mask : MASKS)
		{
			Matcher m = mask.matcher(text);
			StringBuffer masked = new StringBuffer();
			while (m.find())
			{
				String stars = m.group(1).replaceAll(".", "*");
				m.appendReplacement(masked, Matcher.quoteReplacement(text.substring(m.start(), m.start(1)) + stars));
			}
			text = m.appendTail(masked).toString();
		}
		return text;
	}

	public void info(Object message) { logger.info(mask(message)); }
	public void info(String format, Object argument) { logger.info(mask(format), argument == null ? null : mask(argument)); }
	public void debug(String message) { logger.debug(mask(message)); }
	public void warn(String message) { logger.warn(mask(message)); }
	public void error(String message) { logger.error(mask(message)); }
	public void error(String format, Object argument) { logger.error(mask(format), mask(argument)); }
	public void error(String message, Throwable t) { logger.error(mask(message), t); }
	public void trace(String message) { logger.trace(mask(message)); }
}
