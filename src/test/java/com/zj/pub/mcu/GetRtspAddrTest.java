/*
 * Tests the GetRtspAddr activity against three local stubs: a licence server, a platform web
 * service listing two channels, and a VAU server whose port the platform hands back. Licence
 * checks run through the started activity or through checkLicense directly. The stream lookup
 * reads the intent the way the start does and runs the GetRtsp thread body on the test thread. It
 * then drains the main looper so the posted UI work lands before the assertions.
 */
package com.zj.pub.mcu;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.Time;

import com.bn.app.license.R;
import com.zj.pub.mcu.util.McuUtil;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.LicenceServer;
import stubs.PlatformService;
import stubs.PlatformService.Channel;
import stubs.VauServer;

import static com.zj.pub.mcu.PlayerRun.dialogMessage;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GetRtspAddrTest {
	private LicenceServer licence;
	private VauServer vau;
	private PlatformService platform;

	@Before
	public void setUp() throws Exception {
		// Starts the emulated SystemClock at the wall-clock time before the stubs start.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		licence = new LicenceServer();
		// licenseURL is static, so every test's activity asks this stub.
		GetRtspAddr.licenseURL = licence.url();
		vau = new VauServer();
		platform = new PlatformService(Arrays.asList(
				new Channel("user1", "1001-1", "U1", "1", "1"),
				new Channel("user2", "2002-1", "U2", "0", "0")), "127.0.0.1", vau.port());
	}

	@After
	public void tearDown() throws Exception {
		licence.stop();
		vau.stop();
		platform.stop();
	}

	private Intent intent(String account, String puId) throws Exception {
		return PlayerRun.intent(GetRtspAddr.class).putExtra("Account", account).putExtra("PuId", puId)
				.putExtra("StreamingType", 1);
	}

	@Test
	public void startEndsAtTheTrialCheckOrWithoutALicence() throws Exception {
		GetRtspAddr a = Robolectric.buildActivity(GetRtspAddr.class, intent("user1", "1001")).setup().get();
		Time now = new Time("GMT+8");
		now.setToNow();
		// Time.month counts from 0, so month + 1 is the calendar month. In July it is 7, greater
		// than 6, and the activity must show the trial toast and finish. Through June the trial
		// check passes and the licence step fails for lack of a licence.
		if (now.month + 1 > 6) {
			assertEquals("这是测试版本，试用期到6月底", ShadowToast.getTextOfLatestToast());
			assertTrue(a.isFinishing());
		} else {
			assertEquals("超过授权数量，请检查", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void behindTheTrialCheckTheLicenceStepsEndWithoutALicence() throws Exception {
		// Built without setup, so no lifecycle callback runs and only checkLicense is exercised;
		// the stub must see exactly one request.
		GetRtspAddr a = Robolectric.buildActivity(GetRtspAddr.class, intent("user1", "1001")).get();
		a.checkLicense();
		assertEquals("超过授权数量，请检查", ShadowToast.getTextOfLatestToast());
		assertEquals(1, licence.requests.size());
		assertEquals("0", McuUtil.strPTZ);
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	/** The GetRtsp thread of a GetRtspAddr whose bundle was read, as the start does behind the checks. */
	private GetRtspAddr runGetRtsp(String account, String puId, String serviceUrl) throws Exception {
		GetRtspAddr a = Robolectric.buildActivity(GetRtspAddr.class, intent(account, puId)).get();
		Method read = GetRtspAddr.class.getDeclaredMethod("GetBundleData");
		read.setAccessible(true);
		// GetBundleData is private and loads the intent extras that GetRtsp reads.
		read.invoke(a);
		a.initListener();
		GetRtspAddr.GetRtsp thread = a.new GetRtsp();
		thread.webserviceURL = serviceUrl;
		// run() is called directly rather than start(), so the lookup finishes on this thread
		// before the looper is drained.
		thread.run();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	@Test
	public void getRtspFindsTheStreamAndStartsThePlayer() throws Exception {
		GetRtspAddr a = runGetRtsp("user1", "1001", platform.url());
		Intent play = shadowOf(a).getNextStartedActivity();
		assertEquals(JniRealtimePlayer.class.getName(), play.getComponent().getClassName());
		// UserId and PuProperty come from user1's channel at the platform, and the host and port
		// come from the VAU stub.
		assertEquals("rtsp://127.0.0.1:" + vau.port() + "/service?UserId=U1&PuId-ChannelNo=1001&PlayMethod=0"
				+ "&StartTime=0&EndTime=0&Offset=0&PuProperty=1&StreamingType=1", play.getStringExtra("playurl"));
		assertEquals(R.layout.player, play.getIntExtra("player", 0));
		assertEquals(R.string.dialog_to_dial, play.getIntExtra("dialog_to_dial", 0));
		assertEquals(R.id.play_sv_play, play.getIntExtra("play_sv_play", 0));
		assertTrue(a.isFinishing());
	}

	@Test
	public void anOfflineChannelNoVauOrNoServiceShowsTheFailureAndOkLeaves() throws Exception {
		GetRtspAddr offline = runGetRtsp("user2", "2002", platform.url());
		assertEquals("网络获取摄像头数据失败", dialogMessage());
		assertNull(shadowOf(offline).getNextStartedActivity());
		// A platform with no VAU host and port 0 answers but gives no stream address.
		PlatformService noVau = new PlatformService(Arrays.asList(new Channel("user1", "1001-1", "U1", "1", "1")), null, 0);
		GetRtspAddr unserved = runGetRtsp("user1", "1001", noVau.url());
		noVau.stop();
		assertEquals("网络获取摄像头数据失败", dialogMessage());
		assertNull(shadowOf(unserved).getNextStartedActivity());
		String url = platform.url();
		// The stopped service leaves the URL unreachable, the third failure route.
		platform.stop();
		GetRtspAddr down = runGetRtsp("user1", "1001", url);
		assertEquals("网络获取摄像头数据失败", dialogMessage());
		// OK on the failure dialog finishes the activity.
		PlayerRun.press(android.app.AlertDialog.BUTTON_POSITIVE);
		assertTrue(down.isFinishing());
	}
}
