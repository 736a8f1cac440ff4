package valrorel.eft.tenderretail;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import valrorel.eft.common.log.EPSLogger;

/**
 * Class to determine the build version of this program. The version info is read from the "Version" and "Build"
 * attributes of the jar manifest.
 */

public final class Version
{
	private final static EPSLogger log = EPSLogger.getEPSLogger(TenderRetailCore.class);

	/**
	 * The build version of this program.
	 */
	public static final String BUILD_VERSION;

	/**
	 * Reads the manifest of the jar this class was loaded from. Without a manifest the value is
	 * "undetermined " with a trailing space.
	 */
	static
	{
		String version = "undetermined";
		String build = "";

		try
		{
			final ProtectionDomain pd = Version.class.getProtectionDomain();
			final CodeSource cs = pd.getCodeSource();
			final URL u = cs.getLocation();
			final InputStream is = u.openStream();
			final JarInputStream jis = new JarInputStream(is);
			final Manifest m = jis.getManifest();
			// Closed before the attributes are read. The Manifest object is already parsed by
			// then.
			jis.close();
			if (m != null)
			{
				build = m.getMainAttributes().getValue("Build");
				version = m.getMainAttributes().getValue("Version");
			}
		}
		catch (final IOException e)
		{
			log.error("Failed to get version.", e);
		}
		finally
		{
			// Assigned in finally so the final field is set exactly once, whether or not an
			// IOException occurred.
			BUILD_VERSION = version + " " + build;
		}
	}

	/**
	 * Prints the version of the jar.
	 * 
	 * @param args
	 */
	public static void main(String... args)
	{
		System.out.println(BUILD_VERSION);
	}
	
	/**
	 * Private constructor to prevent instances.
	 */
	private Version()
	{

	}
}
