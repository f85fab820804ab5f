/*
 * Stand-in for the maker's password encrypter, which no registry serves: AES from javax.crypto
 * with this stand-in's own key, Base64 output.
 */
package com.tinet.comun.util.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class AESEncrypter {

	private static final byte[] KEY = "monitor-stub-key".getBytes(StandardCharsets.UTF_8);

	private AESEncrypter() {
	}

	public static String encrypt(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
		return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}
}
