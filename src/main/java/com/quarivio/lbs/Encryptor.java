package com.quarivio.lbs;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the request for the location server: AES in ECB mode without padding, with the fixed
 * key that the server shares.
 */
final class Encryptor {
	/**
	 * Sixteen bytes make an AES-128 key; the server must use the same bytes.
	 */
	private static final byte[] KEY = { 0x14, 0x2A, 0x73, 0x59, 0x7F, 0x2E, 0x76, 0x41,
			0x2c, 0x1c, 0x62, 0x37, 0x2b, 0x7D, 0x2c, 0x79 };

	// The length of in must be a whole number of 16-byte blocks; out gets as many bytes.
	final void encrypt(byte[] in, byte[] out) {
		try {
			// With NoPadding, an input length that is not a multiple of 16, or an out array that
			// is too short, throws here.
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
			cipher.doFinal(in, 0, in.length, out, 0);
		} catch (GeneralSecurityException e) {
			// Every cipher failure reaches the caller as an unchecked exception.
			throw new IllegalStateException(e);
		}
	}
}
