/*
 * Checks CertificateCoder's license signature handling under Robolectric. One test expects
 * verifySign to reject unsigned, null and foreign-signed input, while a key pair made by initKey2
 * still signs and verifies through signByPriKey2 and verifyByPub2. The other test first stores the
 * default license asset as the app's license file and runs the CertificateCoderTest self-tests. It
 * then builds a PKCS12 key pair with the JDK keytool, copies it into a BKS keystore and checks the
 * log lines those self-tests write.
 */
package com.jalrotix.encrypt;

import android.app.Application;

import com.bn.app.license.LicController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Map;
import java.util.stream.Collectors;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CertificateCoderSignTest {

	/**
	 * Turns a hex string into bytes and keeps leading zero bytes. The "01" prefix makes the
	 * value's top byte 0x01, so BigInteger drops none of the zeros behind it, and the copy then
	 * strips that byte. For "00ff" the value 0x0100ff gives {01, 00, ff}, and the result is {00,
	 * ff}.
	 */
	private static byte[] fromHex(String hex) {
		byte[] b = new BigInteger("01" + hex, 16).toByteArray();
		return java.util.Arrays.copyOfRange(b, 1, b.length);
	}

	@Test
	public void verifySignTakesTheSignedPartAndTheProjectKeyOnly() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The default license asset, as it is, does not pass the check.
		assertFalse(CertificateCoder.verifySign(app.getAssets().open("license_default.xml").readAllBytes()));
		// Null input yields false rather than an exception.
		assertFalse(CertificateCoder.verifySign(null));
		assertFalse(CertificateCoder.verifySign("<license><licenseData/></license>".getBytes()));

		// a key this test makes signs correctly, but it is not the project's key
		Map keys = CertificateCoder.initKey2();
		byte[] signed = "<license><licenseData><licenseUnit name=\"u\"/></licenseData>".getBytes();
		String sign = CertificateCoder.signByPriKey2(signed, CertificateCoder.getPrivateKey2(keys));
		assertTrue(CertificateCoder.verifyByPub2(signed, CertificateCoder.getPublicKey2(keys), fromHex(sign)));
		// Index 20 is the last "a" of "<licenseData>", so one byte of the signed data changes and
		// the same signature no longer verifies.
		signed[20] = 'X';
		assertFalse(CertificateCoder.verifyByPub2(signed, CertificateCoder.getPublicKey2(keys), fromHex(sign)));
		// Even wrapped as a license with a signatureValue element, the test key's signature is
		// refused by verifySign.
		assertFalse(CertificateCoder.verifySign((new String(signed) + "<signatureValue>" + sign + "</signatureValue></license>").getBytes()));
	}

	@Test
	public void selfTestsRunAndLogTheirResults() throws Exception {
		// The activity is set up first because the next line writes through
		// LicController.controller; mode 0 is Context.MODE_PRIVATE.
		Robolectric.buildActivity(LicController.class).setup();
		OutputStream out = LicController.controller.openFileOutput("applicense.xml", 0);
		out.write(RuntimeEnvironment.getApplication().getAssets().open("license_default.xml").readAllBytes());
		out.close();
		CertificateCoderTest.testAll();
		CertificateCoderTest cct = new CertificateCoderTest();
		cct.testSignAll();

		// the caller's certificate and BKS keystore, made with keytool
		File p12 = new File("lic.p12");
		// keytool -genkeypair fails when the alias already exists in the keystore, so a file left
		// by an earlier run is removed first.
		p12.delete();
		keytool("-genkeypair", "-alias", "testLicenseKeyPair", "-keyalg", "RSA", "-keysize", "1024", "-dname", "CN=test",
				"-storetype", "PKCS12", "-keystore", p12.getPath(), "-storepass", "123456", "-keypass", "123456");
		keytool("-exportcert", "-rfc", "-alias", "testLicenseKeyPair", "-keystore", p12.getPath(), "-storepass", "123456",
				"-file", "LicTest.crt");
		KeyStore pkcs12 = KeyStore.getInstance("PKCS12");
		pkcs12.load(new FileInputStream(p12), "123456".toCharArray());
		// The BKS type comes from the Bouncy Castle provider, and load(null, null) creates the
		// empty store that must exist before setKeyEntry.
		KeyStore bks = KeyStore.getInstance("BKS", new BouncyCastleProvider());
		bks.load(null, null);
		Key key = pkcs12.getKey("testLicenseKeyPair", "123456".toCharArray());
		bks.setKeyEntry("testLicenseKeyPair", key, "123456".toCharArray(),
				new Certificate[] { pkcs12.getCertificate("testLicenseKeyPair") });
		try (FileOutputStream o = new FileOutputStream("Lickeystore.bks")) {
			bks.store(o, "123456".toCharArray());
		}
		cct.test();
		cct.testSign();
		assertFalse(CertificateCoderTest.isXMLValid(new File("LicTest.crt")));

		// All messages logged under the CertificateCoderTest tag are joined with newlines and each
		// expected fragment is searched in that text. The log also serves as the assertion
		// message, so a failure prints it.
		String log = ShadowLog.getLogsForTag("CertificateCoderTest").stream().map(l -> l.msg)
				.collect(Collectors.joining("\n"));
		assertTrue(log, log.contains(" verify result :false"));
		assertTrue(log, log.contains(" sign original data:  "));
		assertTrue(log, log.contains("in: test keyPair\n\rout: test keyPair"));
		assertTrue(log, log.contains("testSign1: sign\n\rout: sign"));
		assertTrue(log, log.contains("sign status: true"));
	}

	private static void keytool(String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		// keytool is taken from the JVM running the tests. inheritIO sends its output to the test
		// console, and a nonzero exit code fails the test.
		cmd[0] = System.getProperty("java.home") + "/bin/keytool";
		System.arraycopy(args, 0, cmd, 1, args.length);
		assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
	}
}
