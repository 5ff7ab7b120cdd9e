/*
 * Tests LicAgent against a fake phone and a LicenceServer on this machine. Each test writes the
 * licence file it needs into the app's private files before init sets up the environment and the
 * library. The tests cover how the device and app values are recorded and cleared, how a refused
 * update behaves, how the shipped licence is rejected, and how control items are looked up by unit
 * and point.
 */
package com.bellalio;

import android.app.Application;
import android.telephony.TelephonyManager;

import com.bn.app.license.InfoCollector;

import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import stubs.LicenceServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LicAgentTest {
	private Application app;
	/**
	 * JUnit makes a new test object for each test, so every test starts with a fresh agent.
	 */
	private LicAgent agent = new LicAgent();
	private LicenceServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		ShadowTelephonyManager tm = shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class));
		// These phone values reappear in the checks below and in the query that updateLicense
		// sends.
		tm.setLine1Number("15550000001");
		tm.setDeviceId("356938035643809");
		tm.setSubscriberId("460030000000001");
		server = new LicenceServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void init() {
		// setupEnvironment must come first, because initLicenseLibrary is called on the
		// environment it sets up.
		assertEquals(LicAgent.LIC_S_OK, agent.setupEnvironment(app));
		assertEquals(LicAgent.LIC_S_OK, agent.initLicenseLibrary("PL", "App", "2.0", "YOUR_CUSTOMER_ID"));
	}

	private void store(String licence) throws Exception {
		// Mode 0 is MODE_PRIVATE, so the file is replaced, and the agent reads it back under the
		// same name.
		FileOutputStream out = app.openFileOutput(LicAgent.LICENSEFILENAME, 0);
		out.write(licence.getBytes("UTF-8"));
		out.close();
	}

	@Test
	public void setupAndInitRecordTheDeviceAndAppValuesAndDestroyClearsThem() {
		// A null context fails before anything is recorded.
		assertEquals(LicAgent.LIC_E_FAIL, agent.setupEnvironment(null));
		init();
		InfoCollector inf = agent.inf;
		assertEquals("15550000001", inf.getLocalInfo("mpnumber"));
		assertEquals("356938035643809", inf.getLocalInfo("imei"));
		assertEquals("460030000000001", inf.getLocalInfo("imsi"));
		assertEquals("App", inf.getAppInfo("appname"));
		assertEquals("YOUR_CUSTOMER_ID", inf.getAppInfo("licenseunitname"));
		assertEquals(LicAgent.LIC_S_OK, agent.destroyLicenseLibrary());
		assertNull(agent.inf);
		assertNull(agent.nactivity);
	}

	@Test
	public void refusedUpdateFailsAndKeepsTheStoredFile() throws Exception {
		store("<license>kept</license>");
		init();
		assertEquals(LicAgent.LIC_E_FAIL, agent.updateLicense(server.url()));
		assertEquals(1, server.requests.size());
		assertTrue(server.requests.get(0),
				server.requests.get(0).endsWith("?pl=PL&pn=App&pv=2.0&mpnumber=15550000001&imei=356938035643809"));
		// A failed update leaves the earlier file unchanged.
		assertEquals("<license>kept</license>", new String(agent.readPrivateFile(), "UTF-8"));
	}

	@Test
	public void theShippedLicenceDoesNotValidate() throws Exception {
		InputStream in = app.getAssets().open(LicAgent.LICENSEFILENAME);
		store(new String(in.readAllBytes(), "UTF-8"));
		init();
		assertEquals(LicAgent.LIC_E_FAIL, agent.validateLicense("app1"));
	}

	@Test
	public void checkControlItemReadsTheFirstMatchOfThisUnitAndPoint() throws Exception {
		// The first unit has the right point with the wrong unit name. The second unit first has a
		// wrong point, then the right point with two ctrPTZ items, so only the first of those may
		// be returned.
		store("<license><licenseData>"
				+ "<licenseUnit name=\"OTHER\"><controlPoint ID=\"app1\"><controlItem ID=\"ctrPTZ\" value=\"other\"/></controlPoint></licenseUnit>"
				+ "<licenseUnit name=\"YOUR_CUSTOMER_ID\"><controlPoint ID=\"app2\"><controlItem ID=\"ctrPTZ\" value=\"app2\"/></controlPoint>"
				+ "<controlPoint ID=\"app1\"><controlItem ID=\"ctrPTZ\" value=\"1\"/><controlItem ID=\"ctrPTZ\" value=\"2\"/></controlPoint>"
				+ "</licenseUnit></licenseData><signatureValue>00</signatureValue></license>");
		init();
		String[] value = new String[1];
		assertEquals(LicAgent.LIC_S_OK, agent.checkControlItem("app1", "ctrPTZ", value));
		assertEquals("1", value[0]);
		assertEquals(LicAgent.LIC_E_FAIL, agent.checkControlItem("app1", "ctrVideoRecord", value));
		// A missing item both fails and sets value[0] to null, so an earlier result does not
		// linger.
		assertNull(value[0]);
	}
}
