/*
 * Exercises helper classes of the util package under Robolectric. It covers the picture upload
 * against a local UploadServer, and the network and APN helpers against shadowed connectivity and
 * a stub carriers provider. It also covers RTSP URL parsing, the bitmap header for raw frames, and
 * the one-time copy of an asset into the app's files.
 */
package com.zj.pub.mcu.util;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.CarriersProvider;
import stubs.UploadServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void uploadPostsThePictureAndReportsTheOutcome() throws Exception {
		File folder = Files.createTempDirectory("uploads").toFile();
		UploadServer server = new UploadServer(folder);
		// uploadurl is static; the test points it at the stub and later sets it to null.
		McuUtil.uploadurl = server.url();
		ImgUpload upload = new ImgUpload();
		upload.upload("cam1.jpg", "Station 1", "user1", "front gate", new byte[] { 1, 2, 3 });
		// A successful post leaves the success message in msg, and the server records type 8 with
		// the user, station and description sent.
		assertEquals("正常", upload.msg);
		assertEquals(8, server.type);
		assertEquals("user1", server.user);
		assertEquals("Station 1", server.station);
		assertEquals("front gate", server.description);
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(folder, "cam1.jpg").toPath()));
		server.stop();
		// With the server stopped, and below with no URL at all, upload reports two different
		// failure messages in msg rather than throwing.
		upload.upload("cam1.jpg", "Station 1", "user1", "front gate", new byte[] { 1 });
		assertEquals("获取监控数据查询的数据输入流通讯失败", upload.msg);
		McuUtil.uploadurl = null;
		upload.upload("cam1.jpg", "Station 1", "user1", "front gate", new byte[] { 1 });
		assertEquals("向服务器请求查询监控数据通讯失败", upload.msg);
	}

	@Test
	public void netHelperChecksTheNetworkAndOpensTheSettings() throws Exception {
		// Robolectric starts with a connected active network.
		assertTrue(NetHelper.isNetConnected(app));
		assertTrue(McuHelper.isNetworkAvailable(app));
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
		// A mobile network still CONNECTING counts as available but not connected.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTING));
		assertTrue(NetHelper.isNetAvailable(app));
		assertFalse(NetHelper.isNetConnected(app));
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(NetHelper.isNetAvailable(app));

		String ip = NetHelper.getIpAddress();
		assertTrue(ip.startsWith("/"));
		// The leading "/" is stripped before the address is parsed.
		InetAddress address = InetAddress.getByName(ip.substring(1)); // the device's, not loopback or link-local
		assertFalse(ip, address.isLoopbackAddress() || address.isLinkLocalAddress());
		int type = NetHelper.getApnType(app);
		assertTrue(type == NetHelper.INTERNET_LINK_WAP || type == NetHelper.INTERNET_LINK_NET);
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// 7 is the request code, so the settings screen is started for a result.
		NetHelper.goToNetSetting(a, 7);
		Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, settings.getAction());
	}

	@Test
	public void apnSwitchesToCtwapAndCtnet() {
		// The stub carriers provider answers at the "telephony" authority, where the APN switch
		// writes and preferredApn reads.
		Robolectric.setupContentProvider(CarriersProvider.class, "telephony");
		NetHelper.netTowap(app);
		assertEquals("ctwap", preferredApn());
		NetHelper.wapTonet(app);
		assertEquals("ctnet", preferredApn());
	}

	private String preferredApn() {
		Cursor c = app.getContentResolver().query(Uri.parse("content://telephony/carriers/preferapn"),
				new String[] { "name" }, null, null, null);
		// moveToFirst fails the test if no preferred APN row exists.
		assertTrue(c.moveToFirst());
		return c.getString(0);
	}

	@Test
	public void mcuHelperReadsTheRtspUrl() {
		String url = "rtsp://10.1.2.3:554/service?UserId=U1&PuId-ChannelNo=1001-1&PlayMethod=0&PuProperty=1&StreamingType=1";
		assertEquals("U1", McuHelper.getUserId(url));
		assertEquals("1001-1", McuHelper.getPuIdChannelNo(url));
		assertEquals(1, McuHelper.getPuProperty(url));
		assertEquals("10.1.2.3", McuHelper.getVauPtzAdd(url));
		assertEquals("554", McuHelper.getVauPtzPort(url));
		// Absent parameters give null for PuName and 0 for PuProperty.
		assertNull(McuHelper.getPuName(url));
		assertEquals("Gate", McuHelper.getPuName(url + "&PuName=Gate"));
		assertEquals(0, McuHelper.getPuProperty("rtsp://h:1/service?UserId=U1"));
	}

	@Test
	public void bitmapHeaderMakesTheFrameDecode() {
		// A 4 by 2 image at three bytes a pixel: each row is 4 * 3 = 12 bytes, already a multiple
		// of 4, so two rows need 24 pixel bytes after the 54-byte header.
		byte[] header = new JniPictureProcess(4, 2).AddBitmapHeader();
		assertEquals(54, header.length);
		byte[] bmp = new byte[54 + 24];
		System.arraycopy(header, 0, bmp, 0, 54);
		bmp[54 + 2] = (byte) 0xff; // bottom-left pixel red (BGR, rows bottom-up)
		Bitmap b = BitmapFactory.decodeByteArray(bmp, 0, bmp.length);
		assertEquals(4, b.getWidth());
		// BMP rows are stored bottom-up, so the first stored pixel is (0, 1) and decodes as opaque
		// red, while the top-left pixel stays black.
		assertEquals(0xffff0000, b.getPixel(0, 1));
		assertEquals(0xff000000, b.getPixel(0, 0));
	}

	@Test
	public void copyAssetsCopiesOnceAndKeepsAStoredFile() throws Exception {
		InitResources resources = new InitResources(app);
		// The asset is copied into the app's files folder.
		resources.CopyAssets("", "license_default.xml");
		File copy = new File(app.getFilesDir(), "license_default.xml");
		assertTrue(new String(Files.readAllBytes(copy.toPath()), "UTF-8").contains("YOUR_CUSTOMER_ID"));
		try (FileOutputStream out = new FileOutputStream(copy)) {
			out.write("stored".getBytes("UTF-8"));
		}
		// A second copy leaves the existing file as it is.
		resources.CopyAssets("", "license_default.xml");
		assertEquals("stored", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));
	}
}
