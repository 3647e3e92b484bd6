package com.obdato.mblog.utils;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Blowfish (ECB, PKCS5 padding) over UTF-8 text, with Base64 ciphertext so it can be kept in
 * preferences. The key text may be as short as "0" (mimier 0): its MD5 digest gives the 16-byte
 * cipher key, since Blowfish needs at least 4 bytes.
 */
public class Blowfish {
	private final SecretKeySpec mKey;

	public Blowfish(String key) {
		try {
			mKey = new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8")), "Blowfish");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public String encryptString(String plain) {
		try {
			return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * "" (nothing stored) gives "". Text encrypted under another key fails with
	 * IllegalStateException.
	 */
	public String decryptString(String encrypted) {
		if (encrypted.length() == 0) {
			return "";
		}
		try {
			return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(encrypted, Base64.NO_WRAP)), "UTF-8");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private Cipher cipher(int mode) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
		cipher.init(mode, mKey);
		return cipher;
	}
}
