/*
 * Stand-in for CkCrypt2 of Chilkat's commercial native crypto library, which can't be had here.
 * It holds only the members PUSS_ACallClient.CheckLicense calls. UnlockComponent is Chilkat's own
 * licence check and always refuses, whatever code it is given. The other members keep what they
 * are given and hand the work on to javax.crypto.
 */
package com.chilkatsoft;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CkCrypt2 {
	private String cryptAlgorithm = "aes";
	private String cipherMode = "cbc";
	private int keyLength = 128;
	private int paddingScheme = 0;
	private String encodingMode = "base64";
	private byte[] key = new byte[0];
	private String lastError = "";

	public boolean UnlockComponent(String unlockCode) {
		lastError = "UnlockComponent: komponenten är inte upplåst (ersättning utan licens).";
		return false;
	}

	public String lastErrorText() {
		return lastError;
	}

	public void put_CryptAlgorithm(String algorithm) {
		cryptAlgorithm = algorithm;
	}

	public void put_CipherMode(String mode) {
		cipherMode = mode;
	}

	public void put_KeyLength(int bits) {
		keyLength = bits;
	}

	public void put_PaddingScheme(int scheme) {
		paddingScheme = scheme;
	}

	public void put_EncodingMode(String mode) {
		encodingMode = mode;
	}

	public void SetEncodedKey(String encodedKey, String encoding) {
		key = decode(encodedKey, encoding);
	}

	/** Decrypts encoded text (EncodingMode) and returns it as UTF-8, or null with lastErrorText set. */
	public String decryptStringENC(String encodedText) {
		String algorithm = cryptAlgorithm.toLowerCase().startsWith("blowfish") ? "Blowfish" : cryptAlgorithm.toUpperCase();
		// Any nonzero PaddingScheme becomes NoPadding in this stub, unlike Chilkat, which gives
		// each nonzero value its own scheme.
		String padding = paddingScheme == 0 ? "PKCS5Padding" : "NoPadding";
		try {
			byte[] keyBytes = java.util.Arrays.copyOf(key, Math.min(key.length, keyLength / 8));
			Cipher cipher = Cipher.getInstance(algorithm + "/" + cipherMode.toUpperCase() + "/" + padding);
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, algorithm));
			return new String(cipher.doFinal(decode(encodedText, encodingMode)), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			lastError = "decryptStringENC: " + e;
			return null;
		}
	}

	private static byte[] decode(String text, String encoding) {
		// Any encoding other than hex is read as base64 in this stub, unlike Chilkat, which also
		// decodes other named encodings.
		return encoding.equalsIgnoreCase("hex") ? HexFormat.of().parseHex(text) : Base64.getDecoder().decode(text.trim());
	}
}
