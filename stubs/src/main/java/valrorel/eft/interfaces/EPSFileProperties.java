package valrorel.eft.interfaces;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import valrorel.eft.common.EFTLink;

/**
 * Stand-in for the EPS host framework: properties loaded from a file of the instance folder, or
 * from the copy of that name on the classpath when the instance folder has none.
 */
public class EPSFileProperties extends EPSProperties
{
	private static final long serialVersionUID = 1L;

	public EPSFileProperties(String fileName)
	{
		try (InputStream in = open(fileName))
		{
			if (in != null)
			{
				load(in);
			}
		}
		catch (IOException e)
		{
			throw new IllegalStateException("cannot read " + fileName, e);
		}
	}

	/** The loading rule: the instance folder's file when it exists, else the classpath copy. */
	public static InputStream open(String fileName) throws IOException
	{
		File file = instanceFile(fileName);
		if (file.exists())
		{
			return new FileInputStream(file);
		}
		return EPSFileProperties.class.getClassLoader().getResourceAsStream(fileName);
	}

	/** A file name as found relative to the instance root (absolute names are kept). */
	public static File instanceFile(String fileName)
	{
		File file = new File(fileName);
		return file.isAbsolute() ? file : new File(EFTLink.INSTANCE_ROOT(), fileName);
	}
}
