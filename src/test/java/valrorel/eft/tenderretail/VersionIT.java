/*
 * Starts the built jar in a separate JVM with -v, using a path relative to the working directory.
 * It then checks that the single printed line holds the name, a three-part version and an
 * eight-digit, dash, four-digit stamp.
 */
package valrorel.eft.tenderretail;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** Runs the packaged jar the way a user does. */
class VersionIT
{
	@Test
	void dashVPrintsTheVersionFromTheManifest() throws Exception
	{
		Process java = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar", "target/tenderretail.jar", "-v")
				.redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = java.getInputStream())
		{
			// Output is read to the end before waitFor so the child cannot block on a full output
			// pipe.
			for (int b; (b = in.read()) != -1;)
			{
				out.write(b);
			}
		}
		java.waitFor();
		String printed = new String(out.toByteArray(), StandardCharsets.UTF_8).trim();
		assertTrue(printed.matches("TenderRetailCore \\d+\\.\\d+\\.\\d+ \\d{8}-\\d{4}"), printed);
	}
}
