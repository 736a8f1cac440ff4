package valrorel.eft.common.encryption;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

import valrorel.eft.interfaces.EPSProperties;

/**
 * Stand-in for the EPS host framework's encryption: decrypts values that EncryptorUtils
 * encrypted, with the key of the given key store and the configured crypto.cipherType.
 */
public class Encryptor
{
	private final String keyStoreName;
	private final Cipher cipher;

	public Encryptor(String keyStoreName, EPSProperties properties) throws NoSuchAlgorithmException, NoSuchPaddingException
	{
		this.keyStoreName = keyStoreName;
		this.cipher = Cipher.getInstance(EncryptorUtils.setting(properties, EncryptorUtils.CIPHER_TYPE));
	}

	/** Decrypts Base64 text with its Base64 initialisation vector. */
	public byte[] decrypt(String encryptedText, String encryptedIV) throws GeneralSecurityException, IOException
	{
		cipher.init(Cipher.DECRYPT_MODE, EncryptorUtils.loadKey(keyStoreName), new IvParameterSpec(Base64.getDecoder().decode(encryptedIV)));
		return cipher.doFinal(Base64.getDecoder().decode(encryptedText));
	}
}
