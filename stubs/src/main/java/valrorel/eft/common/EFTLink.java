package valrorel.eft.common;

/**
 * Stand-in for the EPS host framework: facts about the running host.
 */
public final class EFTLink
{
	/** The stand-in's own version. */
	public static final String VERSION = "stand-in 1.0";

	private EFTLink()
	{
	}

	/** The instance folder: the system property eftlink.instance.root, else the working directory. */
	public static String INSTANCE_ROOT()
	{
		return System.getProperty("eftlink.instance.root", System.getProperty("user.dir"));
	}

	public static int getMonetaryDP()
	{
		return 2;
	}
}
