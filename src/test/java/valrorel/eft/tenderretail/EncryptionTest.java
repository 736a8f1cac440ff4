/*
 * Runs Main's command-line options against a temporary instance root. -k creates the keystore. -e
 * encrypts either Givex credentials typed on the console into the properties file or a given text
 * to the console. -r renews the key and re-encrypts the stored values. The main helper swaps
 * System.in and System.out around each call, and decrypt reads values back through Encryptor with
 * Main's keystore and properties file names. The @BeforeEach and @AfterEach pair sets and clears
 * eftlink.instance.root so each test starts from its own empty folder.
 */
package valrorel.eft.tenderretail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import valrorel.eft.common.encryption.Encryptor;
import valrorel.eft.interfaces.EPSFileProperties;
import valrorel.eft.interfaces.EPSProperties;

/** Main -k, -e and -r in an empty instance folder, and Givex sending the credentials they stored. */
class EncryptionTest
{
	@TempDir
	Path folder;

	private static final String BALANCE = "authorise action=17 txn=1 pan=6000\n";

	@BeforeEach
	void instanceRoot()
	{
		System.setProperty("eftlink.instance.root", folder.toString());
	}

	@AfterEach
	void clear()
	{
		System.clearProperty("eftlink.instance.root");
	}

	private static String main(String input, String... args)
	{
		// Both streams are restored in the finally block, so a throwing Main leaves later tests on
		// the real console.
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
		System.setOut(new PrintStream(printed, true));
		try
		{
			Main.main(args);
		}
		finally
		{
			System.setIn(in);
			System.setOut(out);
		}
		return printed.toString();
	}

	private static String decrypt(String value, String iv) throws Exception
	{
		// It uses the same file names Main writes, so it reads back what -k and -e stored.
		return new String(new Encryptor(Main.KEYSTORE_FILENAME, new EPSFileProperties(Main.PROPERTIES_FILENAME)).decrypt(value, iv),
				StandardCharsets.UTF_8);
	}

	@Test
	void storedCredentialsReachGivexAndSurviveANewKey() throws Exception
	{
		// -k must run first so that -e has a key. -e then reads the user id and the password from
		// successive input lines.
		main("", "-k");
		assertTrue(new File(folder.toFile(), "tenderretail.keystore").exists());
		assertTrue(main("givexuser\nsecret12\n", "-e").contains("tenderretail.properties file is updated"));
		EPSProperties stored = new EPSFileProperties(Main.PROPERTIES_FILENAME);
		String userId = stored.getProperty("givex.user.id");
		// The stored user id is neither empty nor the plain text, and its IV is kept under the
		// matching .iv key.
		assertFalse(userId.isEmpty() || userId.contains("givexuser"), userId);
		assertEquals("givexuser", decrypt(userId, stored.getProperty("givex.user.id.iv")));
		assertEquals("300", stored.getProperty("terminal.id"), "the shipped entries are kept");

		String givex = "svc.card.type=givex";
		// The server accepts only the givex.user and givex.password it is given. Success with
		// secret12 and INVALID USER with another password show the core sent the stored
		// credentials.
		HostSession s = HostSession.run("givex.user=givexuser givex.password=secret12", BALANCE, givex);
		assertTrue(s.results().get(0).contains("successful=true"), s.toString());
		s = HostSession.run("givex.user=givexuser givex.password=other", BALANCE, givex);
		assertTrue(s.results().get(0).contains("operatorMessage=INVALID USER"), s.toString());

		// The -r arguments are keystore, properties, algorithm, transformation and key size. The
		// password's ciphertext changes, yet it still decrypts to secret12.
		main("", "-r", "tenderretail.keystore", "tenderretail.properties", "AES", "AES/CBC/PKCS5Padding", "256");
		EPSProperties renewed = new EPSFileProperties(Main.PROPERTIES_FILENAME);
		assertEquals("256", renewed.getProperty("crypto.keySize"));
		assertFalse(renewed.getProperty("givex.password").equals(stored.getProperty("givex.password")));
		assertEquals("secret12", decrypt(renewed.getProperty("givex.password"), renewed.getProperty("givex.password.iv")));
		s = HostSession.run("givex.user=givexuser givex.password=secret12", BALANCE, givex);
		assertTrue(s.results().get(0).contains("successful=true"), s.toString());
	}

	@Test
	void textGivenToDashEIsPrintedEncrypted() throws Exception
	{
		main("", "-k");
		// Text passed as the fourth argument is printed with its IV rather than stored, so no
		// properties file is created.
		String printed = main("", "-e", "tenderretail.keystore", "tenderretail.properties", "hello there");
		String value = printed.replaceAll("(?s).*encrypted: (\\S+).*", "$1");
		String iv = printed.replaceAll("(?s).*iv: (\\S+).*", "$1");
		assertEquals("hello there", decrypt(value, iv));
		assertFalse(new File(folder.toFile(), "tenderretail.properties").exists());
	}
}
