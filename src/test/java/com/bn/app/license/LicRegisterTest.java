/*
 * Tests LicController and LicRegister together as a calling app would use them. start launches
 * LicController with the cmd, appname, appversion and optional proline extras, then builds the
 * LicRegister it asked for. result waits for LicRegister to finish and passes its answer back to
 * LicController. The licence file under LicCons.licenseFile and the static LicRegister.disableSign
 * flag outlive a single test, so they are reset around each one. The repCode values checked are 1
 * for success, 0 for missing app values, -1 for no connection, -2 for a bad signature, -3 for an
 * unreadable file, -4 for another phone number and -5 for an expired time.
 */
package com.bn.app.license;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

import stubs.LicenceServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LicRegisterTest {
	/**
	 * The file that check reads. It is written by check and deleted after every test.
	 */
	private static final File SDCARD_LICENCE = new File(LicCons.licenseFile);
	private Application app;
	private ShadowTelephonyManager tm;
	private LicenceServer server;
	private LicController controller;
	private ShadowActivity.IntentForResult started;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		tm = shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class));
		tm.setLine1Number("15550000001");
		tm.setDeviceId("356938035643809");
		server = new LicenceServer();
		// Sends register requests to the local server.
		InfoCollector.getInstance().setAppInfo("appurl", server.url());
		// The flag is static, so a test that toggles it would otherwise change the next test's
		// outcome.
		LicRegister.disableSign = false;
	}

	@After
	public void tearDown() {
		server.stop();
		SDCARD_LICENCE.delete();
		LicRegister.disableSign = false;
	}

	/** Starts LicController as another app would, and the LicRegister it starts for a result. */
	private LicRegister start(String cmd, String proline) {
		Intent intent = new Intent(app, LicController.class).putExtra("cmd", cmd).putExtra("appname", "Cam")
				.putExtra("appversion", "1.0");
		if (proline != null)
			intent.putExtra("proline", proline);
		controller = Robolectric.buildActivity(LicController.class, intent).setup().get();
		started = shadowOf(controller).getNextStartedActivityForResult();
		// renew asks with request code ACTIVITY_REGISTER and check with ACTIVITY_REGISTER + 1.
		assertEquals(LicCons.ACTIVITY_REGISTER + (cmd.equals("check") ? 1 : 0), started.requestCode);
		// Builds LicRegister from the recorded intent, because Robolectric records the start but
		// does not create the activity.
		return Robolectric.buildActivity(LicRegister.class, started.intent).setup().get();
	}

	/** Waits for LicRegister to finish, hands its result to LicController, returns what that gives back. */
	private Bundle result(LicRegister reg) throws Exception {
		// Waits at most 200 rounds of 50 ms, about ten seconds, for the register request to
		// finish.
		for (int i = 0; i < 200 && !reg.isFinishing(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(reg.isFinishing());
		// The two activities were built separately, so the answer is handed to LicController by
		// receiveResult, using the original request.
		shadowOf(controller).receiveResult(started.intent, shadowOf(reg).getResultCode(), shadowOf(reg).getResultIntent());
		assertTrue(controller.isFinishing());
		return shadowOf(controller).getResultIntent().getExtras();
	}

	private String text(LicRegister reg, int id) {
		return ((EditText) reg.findViewById(id)).getText().toString();
	}

	private static String dialogMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null when no dialog has been shown.
		return d == null ? null : shadowOf(d).getMessage().toString();
	}

	/**
	 * The signatureValue "00" is a one-byte signature that cannot verify, so these licences pass
	 * check only while the sign check is disabled.
	 */
	private static String licence(String time, String number) {
		return "<license><licenseData><licenseUnit name=\"YOUR_CUSTOMER_ID\"><controlPoint ID=\"app1\">"
				+ "<controlItem ID=\"time\" value=\"" + time + "\"/><controlItem ID=\"mpnumber\" value=\"" + number + "\"/>"
				+ "<controlItem ID=\"ctrPTZ\" value=\"1\"/></controlPoint></licenseUnit></licenseData>"
				+ "<signatureValue>00</signatureValue></license>";
	}

	private Bundle check(String licence) throws Exception {
		// The directory is created first, in case the path's parents do not exist yet.
		SDCARD_LICENCE.getParentFile().mkdirs();
		Files.write(SDCARD_LICENCE.toPath(), licence.getBytes("UTF-8"));
		return result(start("check", "PL"));
	}

	@Test
	public void registerShowsTheScreenAndReturnsTheServersAnswer() throws Exception {
		LicRegister reg = start("renew", "PL");
		assertEquals("ProLine: PL", text(reg, R.id.proline));
		assertEquals("AppName: Cam", text(reg, R.id.appname));
		assertEquals("AppVersion: 1.0", text(reg, R.id.appversion));
		assertEquals("356938035643809", text(reg, R.id.imei));
		assertEquals("15550000001", text(reg, R.id.phonenumber));
		// The click sends the request from a background task, so its answer comes only through
		// result.
		reg.findViewById(R.id.regButton).performClick();
		Bundle answer = result(reg);
		assertTrue(server.requests.get(0),
				server.requests.get(0).endsWith("?pl=PL&pn=Cam&pv=1.0&mpnumber=15550000001&imei=356938035643809"));
		// the refusal brings no licence, and no licence has no valid signature
		assertEquals(-2, answer.getInt("repCode"));
		// The configured company name replaces the INFO_COMPANY placeholder in the message.
		assertEquals(LicCons.ERROR_SIGN.replace(LicCons.INFO_COMPANY, "Sample Vendor Inc."), answer.getString("repInfo"));
	}

	@Test
	public void registerWithNoServerReturnsTheConnectionError() throws Exception {
		// Stopped before the click, so the request cannot connect.
		server.stop();
		LicRegister reg = start("renew", "PL");
		reg.findViewById(R.id.regButton).performClick();
		Bundle answer = result(reg);
		assertEquals(-1, answer.getInt("repCode"));
		assertEquals(LicCons.ERROR_CONNECT, answer.getString("repInfo"));
	}

	@Test
	public void registerWithoutTheAppValuesReturnsCode0() throws Exception {
		// With no proline extra, register answers 0 without any request.
		LicRegister reg = start("renew", null);
		reg.findViewById(R.id.regButton).performClick();
		Bundle answer = result(reg);
		assertEquals(0, answer.getInt("repCode"));
		assertEquals(LicCons.ERROR_APPINFO, answer.getString("repInfo"));
		assertTrue(server.requests.isEmpty());
	}

	@Test
	public void badNumberOrImeiAlertsAndSendsNothingAndATypedNumberIsSentWhenTheLineHasNone() throws Exception {
		assertTrue(LocalRulesCheck.validateMobileNumber("15550000002"));
		assertFalse(LocalRulesCheck.validateMobileNumber("25550000002"));
		assertFalse(LocalRulesCheck.validateMobileNumber("1555000000"));
		assertTrue(LocalRulesCheck.validateImei("356938035643809"));
		assertFalse(LocalRulesCheck.validateImei("35693803564380x"));
		// With no line number the field starts empty. The five-digit device id fails validateImei.
		tm.setLine1Number(null);
		tm.setDeviceId("12345");
		LicRegister reg = start("renew", "PL");
		assertEquals("", text(reg, R.id.phonenumber));
		reg.findViewById(R.id.regButton).performClick();
		// The phone number is checked before the IMEI, so the IMEI error appears only after a
		// valid number is typed.
		assertEquals(LicCons.ERROR_REQ_PHONE, dialogMessage());
		((EditText) reg.findViewById(R.id.phonenumber)).setText("15550000002");
		reg.findViewById(R.id.regButton).performClick();
		assertEquals(LicCons.ERROR_REQ_IMEI, dialogMessage());
		assertFalse(reg.isFinishing());
		assertTrue(server.requests.isEmpty());
		((EditText) reg.findViewById(R.id.imei)).setText("356938035643809");
		reg.findViewById(R.id.regButton).performClick();
		result(reg);
		// The number typed on the screen is the one sent.
		assertTrue(server.requests.get(0), server.requests.get(0).contains("&mpnumber=15550000002&"));
	}

	@Test
	public void resetClearsThePhoneNumber() {
		LicRegister reg = start("renew", "PL");
		reg.findViewById(R.id.reset).performClick();
		assertEquals("", text(reg, R.id.phonenumber));
	}

	@Test
	public void checkRefusesABadSignatureAndWithoutAFileShowsTheRegisterScreen() throws Exception {
		// The far-future time and matching number leave only the signature to fail.
		Bundle answer = check(licence("2099-12-31T23:59:59+08:00", "15550000001"));
		assertEquals(-2, answer.getInt("repCode"));
		SDCARD_LICENCE.delete();
		// Without a file, check shows the register screen with the app values and does not finish.
		LicRegister reg = start("check", "PL");
		assertFalse(reg.isFinishing());
		assertEquals("ProLine: PL", text(reg, R.id.proline));
	}

	@Test
	public void withTheSignCheckDisabledCheckMatchesNumberAndTime() throws Exception {
		LicRegister reg = start("renew", "PL");
		// Menu item 1 flips disableSign and reports the new state in a dialog.
		shadowOf(reg).clickMenuItem(1);
		assertEquals("the signunare check is disabled!!!", dialogMessage());
		assertTrue(LicRegister.disableSign);

		Bundle ok = check(licence("2099-12-31T23:59:59+08:00", "15550000001"));
		// On success repInfo ends with the licence time, and each control item is returned as an
		// extra.
		assertEquals(1, ok.getInt("repCode"));
		assertEquals(LicCons.MSG_REG_SUCC + "2099-12-31T23:59:59+08:00", ok.getString("repInfo"));
		assertEquals("1", ok.getString("ctrPTZ"));
		assertEquals(-4, check(licence("2099-12-31T23:59:59+08:00", "15550000009")).getInt("repCode"));
		// The 2012 time is before the clock, so the licence counts as expired even though the
		// number matches.
		assertEquals(-5, check(licence("2012-06-30T23:59:59+08:00", "15550000001")).getInt("repCode"));
		assertEquals(-3, check("not a licence").getInt("repCode"));

		reg = start("renew", "PL");
		shadowOf(reg).clickMenuItem(1);
		// A second click of the same item turns the check back on.
		assertEquals("the signunare check is reopen ", dialogMessage());
	}

	@Test
	public void licUtilSavesReadsAndParsesFiles() throws Exception {
		// Built before LicUtil is used. parseXml stores what it reads in LicController.licData,
		// which the asserts below inspect.
		controller = Robolectric.buildActivity(LicController.class).setup().get();
		// With true, the name is a file in the app's private files; with false, it is a full path,
		// as for the external file below.
		LicUtil.savePrivateFile("a.txt", "private".toCharArray(), true);
		assertEquals("private", new String(LicUtil.readPrivateFile2("a.txt", true), "UTF-8"));
		File external = new File(app.getExternalCacheDir(), "lic.xml");
		LicUtil.savePrivateFile(external.getPath(), licence("2099-12-31T23:59:59+08:00", "15550000001").getBytes("UTF-8"), false);
		assertTrue(LicUtil.isFileExisted(external.getPath()));
		LicUtil.parseXml(external.getPath());
		assertEquals("15550000001", LicController.licData.get("mpnumber"));
		assertEquals("2099-12-31T23:59:59+08:00", LicController.licData.get("time"));
		// Control items other than time and mpnumber are collected into the properties map.
		assertEquals("1", ((HashMap) LicController.licData.get("properties")).get("ctrPTZ"));
		assertTrue(LicUtil.parseXml2(LicUtil.readPrivateFile2(external.getPath(), false)));
		// parseXml2 reports well-formed input as true and broken XML as false.
		assertFalse(LicUtil.parseXml2("<broken".getBytes("UTF-8")));
	}
}
