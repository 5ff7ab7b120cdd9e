/*
 * RSA keys, ciphers and signatures for licence files and for key material held in files.
 * verifySign cuts the signed bytes out of a licence and checks its hex signatureValue against the
 * public key that CertificateCoderTest holds. The methods ending in 2 take Base64 key text;
 * initKey2, getPublicKey2 and getPrivateKey2 make such a pair. The other methods load an X.509
 * certificate or a BKS keystore from a path for each call. The methods share no state, because
 * every call builds its own Cipher, Signature or KeyFactory.
 */
package com.jalrotix.encrypt;

import android.util.Base64;
import android.util.Log;

import java.io.FileInputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * RSA helpers for the licence file: Base64 key text (X.509 public, PKCS#8 private) with
 * MD5withRSA, and X.509 certificate / BKS keystore files. Signatures are lower-case hex text,
 * as in a licence's signatureValue.
 */
public class CertificateCoder {
	private static final String TAG = "CertificateCoder";
	private static final String KEY_ALGORITHM = "RSA";
	/**
	 * Used by both the sign and verify methods that take key text, so a signature made with one
	 * key-text method checks with the other only under MD5withRSA.
	 */
	private static final String SIGNATURE_ALGORITHM = "MD5withRSA";
	/**
	 * These two strings are the only keys of the map that initKey2 returns and the get methods
	 * read.
	 */
	private static final String PUBLIC_KEY = "RSAPublicKey";
	private static final String PRIVATE_KEY = "RSAPrivateKey";

	/**
	 * The signed part runs from the start through the end of &lt;/licenseData&gt;; the signature
	 * is the hex text in signatureValue, checked with the licence public key. Any fault gives
	 * false.
	 */
	public static boolean verifySign(byte[] licence) {
		try {
			// endIndex counts the bytes from the start of the licence up to the end of the closing
			// licenseData tag, so the signature tag itself is never part of the signed data.
			int endIndex = CertificateCoderTest.searchEndSign(licence);
			byte[] data = new byte[endIndex];
			System.arraycopy(licence, 0, data, 0, endIndex);
			// Decodes with the platform default charset, only to find the signature tags by their
			// positions in the text.
			String text = new String(licence);
			int start = text.indexOf(CertificateCoderTest.SignValue_Start_Tag)
					+ CertificateCoderTest.SignValue_Start_Tag.length();
			int end = text.indexOf(CertificateCoderTest.SignValue_End_Tag);
			// Any exception on the way, such as a missing tag, bad hex or a bad key, is logged and
			// reported as false.
			return verifyByPub2(data, new CertificateCoderTest().pubKey, fromHex(text.substring(start, end).trim()));
		} catch (Exception e) {
			Log.d(TAG, "verifySign: " + e);
			return false;
		}
	}

	public static Map initKey2() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance(KEY_ALGORITHM);
		// 1024-bit keys. With PKCS#1 padding a single cipher call then takes at most 117 bytes of
		// data.
		generator.initialize(1024);
		KeyPair pair = generator.generateKeyPair();
		Map keyMap = new HashMap();
		keyMap.put(PUBLIC_KEY, pair.getPublic());
		keyMap.put(PRIVATE_KEY, pair.getPrivate());
		return keyMap;
	}

	public static String getPublicKey2(Map keyMap) {
		// NO_WRAP keeps the key text on one line; privateKey2 and verifyByPub2 decode with
		// DEFAULT, which accepts that text.
		return Base64.encodeToString(((Key) keyMap.get(PUBLIC_KEY)).getEncoded(), Base64.NO_WRAP);
	}

	public static String getPrivateKey2(Map keyMap) {
		return Base64.encodeToString(((Key) keyMap.get(PRIVATE_KEY)).getEncoded(), Base64.NO_WRAP);
	}

	public static byte[] encryptMD5(byte[] data) throws Exception {
		return MessageDigest.getInstance("MD5").digest(data);
	}

	public static byte[] encryptByPriKey2(byte[] data, String privateKey) throws Exception {
		return cipher(Cipher.ENCRYPT_MODE, privateKey2(privateKey), data);
	}

	/** Decrypts what encryptByPriKey2 encrypted, with the public half of that private key. */
	public static byte[] decryptByPriKey2(byte[] data, String privateKey) throws Exception {
		// The cast needs a CRT private key, which carries the modulus and public exponent. From
		// these the matching public key is rebuilt, so this method needs only the private key
		// text.
		RSAPrivateCrtKey key = (RSAPrivateCrtKey) privateKey2(privateKey);
		PublicKey publicKey = KeyFactory.getInstance(KEY_ALGORITHM)
				.generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent()));
		return cipher(Cipher.DECRYPT_MODE, publicKey, data);
	}

	public static String signByPriKey2(byte[] data, String privateKey) throws Exception {
		Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
		signature.initSign(privateKey2(privateKey));
		signature.update(data);
		return toHex(signature.sign());
	}

	public static boolean verifyByPub2(byte[] data, String publicKey, byte[] sign) throws Exception {
		PublicKey key = KeyFactory.getInstance(KEY_ALGORITHM)
				.generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
		Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
		signature.initVerify(key);
		signature.update(data);
		return signature.verify(sign);
	}

	public static byte[] encryptByPublicKey(byte[] data, String certificatePath) throws Exception {
		return cipher(Cipher.ENCRYPT_MODE, getCertificate(certificatePath).getPublicKey(), data);
	}

	public static byte[] decryptByPublicKey(byte[] data, String certificatePath) throws Exception {
		return cipher(Cipher.DECRYPT_MODE, getCertificate(certificatePath).getPublicKey(), data);
	}

	public static byte[] encryptByPrivateKey(byte[] data, String keyStorePath, String alias, String password) throws Exception {
		return cipher(Cipher.ENCRYPT_MODE, getPrivateKey(keyStorePath, alias, password), data);
	}

	public static byte[] decryptByPrivateKey(byte[] data, String keyStorePath, String alias, String password) throws Exception {
		return cipher(Cipher.DECRYPT_MODE, getPrivateKey(keyStorePath, alias, password), data);
	}

	/** Signs with the keystore's private key, by the algorithm of its certificate. */
	public static String signByKS(byte[] data, String keyStorePath, String alias, String password) throws Exception {
		KeyStore ks = getKeyStore(keyStorePath, password);
		// Signs with the algorithm named by the alias's certificate, and the same password opens
		// both the store and the key.
		Signature signature = Signature.getInstance(((X509Certificate) ks.getCertificate(alias)).getSigAlgName());
		signature.initSign((PrivateKey) ks.getKey(alias, password.toCharArray()));
		signature.update(data);
		return toHex(signature.sign());
	}

	public static boolean verifyByCert(byte[] data, String sign, String certificatePath) throws Exception {
		X509Certificate certificate = getCertificate(certificatePath);
		Signature signature = Signature.getInstance(certificate.getSigAlgName());
		// Verifying with the certificate uses its public key. The data must have been signed with
		// the algorithm the certificate names, as signByKS does.
		signature.initVerify(certificate);
		signature.update(data);
		return signature.verify(fromHex(sign));
	}

	private static PrivateKey privateKey2(String privateKey) throws Exception {
		return KeyFactory.getInstance(KEY_ALGORITHM)
				.generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT)));
	}

	/**
	 * The provider's default mode and padding for "RSA" apply. Data is processed in one doFinal
	 * call, so it must fit a single RSA block or doFinal throws.
	 */
	private static byte[] cipher(int mode, Key key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance(KEY_ALGORITHM);
		cipher.init(mode, key);
		return cipher.doFinal(data);
	}

	private static X509Certificate getCertificate(String certificatePath) throws Exception {
		FileInputStream in = new FileInputStream(certificatePath);
		try {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		} finally {
			// The stream is closed in finally, so a bad certificate file does not leave it open.
			in.close();
		}
	}

	private static KeyStore getKeyStore(String keyStorePath, String password) throws Exception {
		// A new BouncyCastle provider is created for each call.
		KeyStore ks = KeyStore.getInstance("BKS", new BouncyCastleProvider());
		FileInputStream in = new FileInputStream(keyStorePath);
		try {
			ks.load(in, password.toCharArray());
		} finally {
			in.close();
		}
		return ks;
	}

	private static PrivateKey getPrivateKey(String keyStorePath, String alias, String password) throws Exception {
		return (PrivateKey) getKeyStore(keyStorePath, password).getKey(alias, password.toCharArray());
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Masking with 0xff turns a negative byte into 0 to 255, so -1 becomes "ff" and each
			// byte takes exactly two characters.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	private static byte[] fromHex(String hex) {
		// Each two characters form one byte, so "ff01" gives {-1, 1}. An odd last character is
		// dropped, and non-hex text throws NumberFormatException.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}
}
