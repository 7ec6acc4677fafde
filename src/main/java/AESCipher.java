/*
 * Encrypts and decrypts UTF-8 text with AES in CBC mode, using the SHA-256 digest of a passphrase
 * string as the 256-bit key. Encrypt puts a fresh random IV in front of the ciphertext and
 * Base64-encodes the whole. Decrypt reverses these steps, so both sides must use the same
 * passphrase and the same Base64 alphabet flag.
 */
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESCipher {
	public static String Encrypt(String raw, String aes_key_str, boolean use_base64url) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		// Hashing turns a passphrase of any length into a 32-byte AES-256 key.
		byte[] key = digest.digest(aes_key_str.getBytes(StandardCharsets.UTF_8));

		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

		SecureRandom randomSecureRandom = SecureRandom.getInstance("SHA1PRNG");
		// The AES block size is 16 bytes, so the IV is 16 random bytes. It is new on every call,
		// so identical plaintexts encrypt to different output.
		byte[] iv_byte = new byte[cipher.getBlockSize()];
        randomSecureRandom.nextBytes(iv_byte);
		IvParameterSpec iv = new IvParameterSpec(iv_byte);

        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
		byte[] encrypted = cipher.doFinal(raw.getBytes(StandardCharsets.UTF_8));
		// Example: "hi" is 2 UTF-8 bytes, and PKCS5 pads it to 16. The combined array is 16 IV
		// bytes plus 16 ciphertext bytes, or 32 bytes. URL-safe unpadded Base64 writes these as 43
		// characters and standard Base64 as 44.
		byte[] combined = new byte[iv_byte.length + encrypted.length];
		
		// Output layout: IV followed by ciphertext
		System.arraycopy(iv_byte, 0, combined, 0, iv_byte.length);
		System.arraycopy(encrypted, 0, combined, iv_byte.length, encrypted.length);

		String result;

		if (use_base64url) {
			result = Base64.getUrlEncoder().withoutPadding().encodeToString(combined);
		} else {
			result = Base64.getEncoder().encodeToString(combined);
		}

		return result;
	}

	public static String Decrypt(String enc, String aes_key_str, boolean use_base64url) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		byte[] enc_bytes;

		// The flag must match the one Encrypt used. The basic decoder rejects '-' and '_', and the
		// URL decoder rejects '+' and '/'.
		if (use_base64url == false) {
			enc_bytes = Base64.getDecoder().decode(enc);
		} else {
			enc_bytes = Base64.getUrlDecoder().decode(enc);
		}

		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		byte[] key = digest.digest(aes_key_str.getBytes(StandardCharsets.UTF_8));

		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

		byte[] iv_byte = new byte[cipher.getBlockSize()];
        // The first 16 decoded bytes are the IV and the rest is ciphertext. Input shorter than 16
        // bytes makes this length negative and raises NegativeArraySizeException.
        byte[] encrypted = new byte[enc_bytes.length - iv_byte.length];
        System.arraycopy(enc_bytes, 0, iv_byte, 0, iv_byte.length);
		System.arraycopy(enc_bytes, iv_byte.length, encrypted, 0, encrypted.length);

		IvParameterSpec iv = new IvParameterSpec(iv_byte);

		cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
		// A wrong passphrase or altered bytes usually surface here as BadPaddingException.
		byte[] original = cipher.doFinal(encrypted);
		String originalString = new String(original, StandardCharsets.UTF_8);

		return originalString;
	}
}
