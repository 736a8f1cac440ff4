package valrorel.eft.common.encryption;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.PBEParameterSpec;

import valrorel.eft.common.Utils;
import valrorel.eft.interfaces.EPSFileProperties;
import valrorel.eft.interfaces.EPSProperties;

/**
 * Stand-in for the EPS host framework's key store tools: creates the secret key of a core, encrypts
 * values with it and re-encrypts them under a new key. The key is kept in a PKCS12 key store file
 * of the instance folder, protected by this stand-in's fixed password and crypto.iterations.
 */
public final class EncryptorUtils
{
	static final String[] KEYGEN_TYPE = { "crypto.keygenType", "AES" };
	static final String[] KEY_SIZE = { "crypto.keySize", "128" };
	static final String[] CIPHER_TYPE = { "crypto.cipherType", "AES/CBC/PKCS5Padding" };
	static final String[] ITERATIONS = { "crypto.iterations", "100000" };

	private static final String ALIAS = "secret";
	private static final char[] STORE_PASSWORD = "eps-stand-in".toCharArray();

	private EncryptorUtils()
	{
	}

	static String setting(EPSProperties properties, String[] setting)
	{
		return properties.getProperty(setting[0], setting[1]);
	}

	public static void createKeystore(String keyStoreName, String propertyFile) throws GeneralSecurityException, IOException
	{
		EPSProperties settings = new EPSFileProperties(propertyFile);
		storeKey(keyStoreName, newKey(settings), settings);
		System.out.println(keyStoreName + " created");
	}

	/**
	 * Each row is {prompt, value key, IV key}. A row with keys reads its value from the console and
	 * returns it encrypted with its IV; the row without keys prints userInput encrypted.
	 */
	public static EPSProperties handleEncryption(String keyStoreName, String propertyFile, String userInput, String[][] requiredUserInput)
			throws NoSuchAlgorithmException, NoSuchPaddingException
	{
		EPSProperties settings = new EPSFileProperties(propertyFile);
		EPSProperties encrypted = new EPSProperties();
		Cipher cipher = Cipher.getInstance(setting(settings, CIPHER_TYPE));
		try
		{
			SecretKey key = loadKey(keyStoreName);
			BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
			for (String[] row : requiredUserInput)
			{
				String text = userInput;
				if (row[1] != null)
				{
					System.out.print(row[0]);
					System.out.flush();
					text = console.readLine();
					if (text == null)
					{
						throw new EOFException("no input for: " + row[0]);
					}
				}
				String[] valueAndIv = encrypt(cipher, key, text.getBytes(StandardCharsets.UTF_8));
				if (row[1] != null)
				{
					encrypted.setProperty(row[1], valueAndIv[0]);
					encrypted.setProperty(row[2], valueAndIv[1]);
				}
				else
				{
					System.out.println("encrypted: " + valueAndIv[0]);
					System.out.println("iv: " + valueAndIv[1]);
				}
			}
		}
		catch (GeneralSecurityException | IOException e)
		{
			System.out.println("encryption failed: " + e);
			encrypted.clear();
		}
		return encrypted;
	}

	/**
	 * Decrypts the stored values with the current key, stores a new key made with the given
	 * settings (the file's where null) and returns the values encrypted anew, with the crypto
	 * settings that changed.
	 */
	public static EPSProperties recreateKeystore(String keyStoreName, String propertyFile, String keyGenType, String cipherType,
			String keySize, String iterations, HashMap<String, String> valueKeyToIvKey)
	{
		EPSProperties settings = new EPSFileProperties(propertyFile);
		EPSProperties result = new EPSProperties();
		try
		{
			Encryptor current = new Encryptor(keyStoreName, settings);
			Map<String, byte[]> values = new HashMap<String, byte[]>();
			for (Map.Entry<String, String> entry : valueKeyToIvKey.entrySet())
			{
				String value = settings.getProperty(entry.getKey());
				if (!Utils.isNullOrEmpty(value))
				{
					values.put(entry.getKey(), current.decrypt(value, settings.getProperty(entry.getValue())));
				}
			}
			String[][] changes = { { KEYGEN_TYPE[0], keyGenType }, { CIPHER_TYPE[0], cipherType }, { KEY_SIZE[0], keySize }, { ITERATIONS[0], iterations } };
			for (String[] change : changes)
			{
				if (change[1] != null && !change[1].equals(settings.getProperty(change[0])))
				{
					settings.setProperty(change[0], change[1]);
					result.setProperty(change[0], change[1]);
				}
			}
			SecretKey key = newKey(settings);
			Cipher cipher = Cipher.getInstance(setting(settings, CIPHER_TYPE));
			for (Map.Entry<String, byte[]> value : values.entrySet())
			{
				String[] valueAndIv = encrypt(cipher, key, value.getValue());
				result.setProperty(value.getKey(), valueAndIv[0]);
				result.setProperty(valueKeyToIvKey.get(value.getKey()), valueAndIv[1]);
			}
			storeKey(keyStoreName, key, settings);
			System.out.println(keyStoreName + " recreated");
		}
		catch (GeneralSecurityException | IOException e)
		{
			System.out.println("re-encryption failed: " + e);
			result.clear();
		}
		return result;
	}

	static SecretKey loadKey(String keyStoreName) throws GeneralSecurityException, IOException
	{
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(EPSFileProperties.instanceFile(keyStoreName)))
		{
			store.load(in, STORE_PASSWORD);
		}
		return (SecretKey) store.getKey(ALIAS, STORE_PASSWORD);
	}

	private static SecretKey newKey(EPSProperties settings) throws GeneralSecurityException
	{
		KeyGenerator generator = KeyGenerator.getInstance(setting(settings, KEYGEN_TYPE));
		generator.init(Integer.parseInt(setting(settings, KEY_SIZE)));
		return generator.generateKey();
	}

	private static void storeKey(String keyStoreName, SecretKey key, EPSProperties settings) throws GeneralSecurityException, IOException
	{
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		PBEParameterSpec protection = new PBEParameterSpec(salt, Integer.parseInt(setting(settings, ITERATIONS)));
		store.setEntry(ALIAS, new KeyStore.SecretKeyEntry(key),
				new KeyStore.PasswordProtection(STORE_PASSWORD, "PBEWithHmacSHA256AndAES_256", protection));
		try (OutputStream out = new FileOutputStream(EPSFileProperties.instanceFile(keyStoreName)))
		{
			store.store(out, STORE_PASSWORD);
		}
	}

	/** @return the Base64 cipher text and the Base64 of its fresh initialisation vector */
	private static String[] encrypt(Cipher cipher, SecretKey key, byte[] data) throws GeneralSecurityException
	{
		cipher.init(Cipher.ENCRYPT_MODE, key, new SecureRandom());
		byte[] encrypted = cipher.doFinal(data);
		return new String[] { Base64.getEncoder().encodeToString(encrypted), Base64.getEncoder().encodeToString(cipher.getIV()) };
	}
}
