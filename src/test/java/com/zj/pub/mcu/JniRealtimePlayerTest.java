/*
 * Plays camera streams from a local VAU stub in JniRealtimePlayer under Robolectric and checks
 * what the screen, dialogs, toasts, saved files and the stub see. Drawing, recording and
 * monitoring run on the player's own threads. Tests therefore poll with PlayerRun.until, which
 * drains the main looper between checks, and count frames through the shadow of the drawing
 * surface. Feature switches are static fields of McuUtil that tests set before starting the player
 * and tearDown resets. Most tests end by pressing pause so the stream stops before the stub
 * closes.
 */
package com.zj.pub.mcu;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.SystemClock;

import com.bn.app.license.R;
import com.zj.pub.mcu.util.McuUtil;

import android.content.Context;
import org.robolectric.shadows.util.DataSource;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import stubs.VauServer;

import static com.zj.pub.mcu.PlayerRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JniRealtimePlayerTest {
	private VauServer vau;
	/**
	 * Kept so tests can drive later lifecycle steps such as pause and destroy.
	 */
	private ActivityController<JniRealtimePlayer> controller;
	private JniRealtimePlayer player;

	@Before
	public void setUp() throws Exception {
		// Starts the emulated SystemClock at the wall-clock time.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		vau = new VauServer();
	}

	@After
	public void tearDown() throws Exception {
		vau.stop();
		// These switches are static and shared by every test in the run, so each goes back to "0".
		McuUtil.strVideoRecord = McuUtil.strVideoCapture = McuUtil.strPTZ = McuUtil.strVideoFullScreen = "0";
		// a player that is not destroyed keeps its monitor thread: end it as the process's end would
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().endsWith("JniRealtimePlayer$MonitorThread"))
				t.interrupt();
	}

	/**
	 * Scheme "http" makes the connection fail and "rtsp" streams. ptz becomes the PuProperty in
	 * the URL, and puname names the camera on screen and in saved file names.
	 */
	private JniRealtimePlayer play(String scheme, int ptz) throws Exception {
		Intent intent = PlayerRun.intent(JniRealtimePlayer.class);
		intent.putExtra("playurl", url(scheme, vau.port(), ptz));
		intent.putExtra("puname", "Gate");
		controller = Robolectric.buildActivity(JniRealtimePlayer.class, intent).setup();
		player = controller.get();
		return player;
	}

	@Test
	public void rtspPlayShowsStatusNameClockAndFrames() throws Exception {
		play("rtsp", 0);
		// A one-element array because the lambda can only capture effectively final locals. The |=
		// latches that the load2 status was seen at some poll, since it may be hidden again by the
		// time enough frames are drawn.
		boolean[] statusShown = { false };
		until(() -> (statusShown[0] |= shown(player, R.id.play_tv_load2)) && surface(player).getPostedFrames() > 3
				&& !shown(player, R.id.play_tv_load1));
		assertEquals("Gate", text(player, R.id.play_tv_puname));
		// The clock text is two digits each for hours, minutes and seconds, followed by one space.
		assertTrue(text(player, R.id.play_tv_playtime).matches("\\d\\d:\\d\\d:\\d\\d "));
		Bitmap frame = surface(player).getPostedBitmap();
		assertEquals(320, frame.getWidth());
		// Masking with 0xffffff drops the alpha byte, so the check needs a non-black colour near
		// the top right of the 320-pixel-wide frame.
		assertNotEquals(0, frame.getPixel(300, 10) & 0xffffff);
		// Pausing stops the stream so its threads are not still running when tearDown closes the
		// stub.
		player.findViewById(R.id.play_ib_pause).performClick();
	}

	@Test
	public void connectFailureShowsItsDialogAndOkLeaves() throws Exception {
		play("http", 0);
		// http is not the stream's scheme, so the player reports that it cannot connect.
		until(() -> "Could not connect to the camera.".equals(dialogMessage()));
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(player.isFinishing());
	}

	@Test
	public void pauseStopsTheStreamAndPlayReconnects() throws Exception {
		play("rtsp", 0);
		until(() -> surface(player).getPostedFrames() > 0);
		player.findViewById(R.id.play_ib_pause).performClick();
		assertEquals("Paused", text(player, R.id.play_tv_load5));
		// Two samples taken 300 ms apart must agree while paused, showing that no frame is drawn.
		Thread.sleep(300);
		int frames = surface(player).getPostedFrames();
		Thread.sleep(300);
		assertEquals(frames, surface(player).getPostedFrames());
		player.findViewById(R.id.play_ib_pause).performClick();
		assertEquals("", text(player, R.id.play_tv_load5));
		// After play is pressed again, more than three new frames show that the stream
		// reconnected.
		until(() -> surface(player).getPostedFrames() > frames + 3);
		// pause and play at once: the old draw thread ends, the reconnected one draws alone
		player.findViewById(R.id.play_ib_pause).performClick();
		player.findViewById(R.id.play_ib_pause).performClick();
		// After 3 s exactly one thread may have ShowBitmap on its stack; two would mean both draw
		// threads still run.
		Thread.sleep(3000);
		assertEquals(1, Thread.getAllStackTraces().values().stream()
				.filter(s -> Arrays.stream(s).anyMatch(f -> f.getMethodName().equals("ShowBitmap"))).count());
		player.findViewById(R.id.play_ib_pause).performClick();
	}

	@Test
	public void anUnavailableSurfaceEndsThePlayWithOneError() throws Exception {
		List<Throwable> uncaught = new ArrayList<>();
		Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		// Errors thrown on the player's threads reach this handler instead of passing unseen. The
		// original handler is put back in finally so later tests keep it.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
		try {
			play("rtsp", 0);
			until(() -> surface(player).getPostedFrames() > 0);
			View sv = player.findViewById(R.id.play_sv_play);
			sv.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
			sv.layout(0, 0, 0, 0); // no canvas can be locked
			// The extra wait lets a repeated failure add a second dialog before the dialogs are
			// counted.
			Thread.sleep(500);
			until(() -> "The stream could not be played.".equals(dialogMessage()));
			// The failure must surface once, as a dialog, and not as an exception on any thread.
			assertEquals(1, dialogsSaying("The stream could not be played."));
			assertEquals(uncaught.toString(), 0, uncaught.size());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(old);
		}
	}

	private static long dialogsSaying(String message) {
		// getShownDialogs keeps every dialog shown so far, not just the latest, so repeats are
		// counted. String.valueOf turns a missing message into "null" instead of throwing.
		return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
				&& message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))).count();
	}

	private int background(int id) {
		// Returns the resource id that the view's current background drawable was created from,
		// read through its shadow.
		return shadowOf(player.findViewById(id).getBackground()).getCreatedFromResId();
	}

	@Test
	public void recordAndCaptureWriteTheirFilesWithTheirMessages() throws Exception {
		McuUtil.strVideoRecord = "1";
		// 1L << 30 bytes gives 1 GiB free on the mounted card.
		card(1L << 30);
		File mcu = new File(Environment.getExternalStorageDirectory(), "megaeye/mcu");
		play("rtsp", 0);
		until(() -> surface(player).getPostedFrames() > 0);
		player.findViewById(R.id.play_ib_record).performClick();
		Thread.sleep(500);
		player.findViewById(R.id.play_ib_record).performClick();
		until(() -> "Recording saved.".equals(toastText()));
		File[] videos = mcu.listFiles((d, n) -> n.endsWith("Gate.3gp"));
		assertEquals(1, videos.length);
		// 320 * 240 * 3 = 230400 bytes, at least one 320 by 240 frame at three bytes a pixel.
		assertTrue(videos[0].length() >= 320 * 240 * 3);

		List<DataSource> sounds = new ArrayList<>();
		// Each data source the MediaPlayer shadow is asked about is recorded and reported as 100
		// ms long.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			sounds.add(source);
			return new ShadowMediaPlayer.MediaInfo(100, 0);
		});
		player.findViewById(R.id.play_ib_capture).performClick();
		until(() -> "Picture captured.".equals(toastText()));
		assertEquals(1, sounds.size()); // the shutter sound
		File[] pictures = mcu.listFiles((d, n) -> n.endsWith("Gate.jpg"));
		assertEquals(1, pictures.length);
		// Longer than 54 bytes, the length of the header AddBitmapHeader builds, so the file holds
		// more than a header.
		assertTrue(pictures[0].length() > 54);
		// Recording starts again so that pausing the activity can be seen to end it.
		player.findViewById(R.id.play_ib_record).performClick();
		controller.pause(); // leaving the screen finishes the recording
		// The record button is back to its idle drawable.
		assertEquals(R.drawable.mcu_rp_record, background(R.id.play_ib_record));
	}

	@Test
	public void noCardFullCardAndFailedCaptureShowTheirDialogs() throws Exception {
		McuUtil.strVideoRecord = "1";
		play("rtsp", 0);
		until(() -> surface(player).getPostedFrames() > 0);
		// With the card removed, pressing record must bring up the no-card dialog.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		player.findViewById(R.id.play_ib_record).performClick();
		until(() -> "No SD card.".equals(dialogMessage()));
		// Dismissing leaves no dialog showing, so the next wait sees only the new one.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// 1000 bytes is less than one ShadowStatFs.BLOCK_SIZE of 4096, so integer division
		// registers zero free blocks and the card reads as full.
		card(1000);
		player.findViewById(R.id.play_ib_capture).performClick();
		until(() -> "The SD card is full.".equals(dialogMessage()));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		card(1L << 30);
		File megaeye = new File(Environment.getExternalStorageDirectory(), "megaeye");
		// An empty folder left by an earlier test is removed so the plain file can take its name.
		megaeye.delete();
		Files.write(megaeye.toPath(), new byte[1]); // the folder cannot be made: no file can be written
		player.findViewById(R.id.play_ib_capture).performClick();
		until(() -> "The picture could not be captured.".equals(dialogMessage()));
		player.findViewById(R.id.play_ib_pause).performClick();
	}

	@Test
	public void captureKeepsAPunameWithDotDotsInsideTheMcuFolder() throws Exception {
		card(1L << 30);
		Intent intent = PlayerRun.intent(JniRealtimePlayer.class);
		intent.putExtra("playurl", url("rtsp", vau.port(), 0));
		// A puname that would climb out of the folder if it were used as a path.
		intent.putExtra("puname", "/../../x");
		player = Robolectric.buildActivity(JniRealtimePlayer.class, intent).setup().get();
		until(() -> surface(player).getPostedFrames() > 0);
		player.findViewById(R.id.play_ib_capture).performClick();
		until(() -> "Picture captured.".equals(toastText()));
		File megaeye = new File(Environment.getExternalStorageDirectory(), "megaeye");
		// No picture lands beside mcu. The one inside mcu is named by 14 digits alone, without the
		// puname.
		assertEquals(0, megaeye.listFiles((d, n) -> n.endsWith(".jpg")).length);
		assertEquals(1, new File(megaeye, "mcu").listFiles((d, n) -> n.matches("\\d{14}\\.jpg")).length);
		player.findViewById(R.id.play_ib_pause).performClick();
	}

	@Test
	public void ptzPadTogglesAndSendsCommandsToTheVau() throws Exception {
		McuUtil.strPTZ = "1";
		// With strPTZ "1" and PuProperty 1 the direction pad starts visible, and eptz hides and
		// shows it.
		play("rtsp", 1);
		assertTrue(shown(player, R.id.play_ib_up));
		player.findViewById(R.id.play_ib_eptz).performClick();
		assertFalse(shown(player, R.id.play_ib_up));
		player.findViewById(R.id.play_ib_eptz).performClick();
		assertTrue(shown(player, R.id.play_ib_up));
		touch(R.id.play_ib_up);
		touch(R.id.play_ib_zoom);
		touch(R.id.play_ib_lenzoom);
		// Each press sends its own command and each release sends "15,0,0", listed in the order
		// the VAU stub received them.
		assertEquals(Arrays.asList("1,3,0", "15,0,0", "7,3,0", "15,0,0", "5,3,0", "15,0,0"), vau.commands);
		player.findViewById(R.id.play_ib_pause).performClick();
	}

	private void touch(int id) {
		View v = player.findViewById(id);
		// downTime and eventTime are 0, the touch is at (1, 1) with no meta state; a down then an
		// up make one press and release.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	@Test
	public void fullScreenHidesTheButtonsAndATapComesBack() throws Exception {
		McuUtil.strVideoFullScreen = "1";
		play("rtsp", 0);
		until(() -> surface(player).getPostedFrames() > 0);
		player.findViewById(R.id.play_ib_fs).performClick();
		// Full screen turns the screen to landscape and hides the controls while frames keep
		// arriving.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
		assertFalse(shown(player, R.id.play_ib_pause));
		int frames = surface(player).getPostedFrames();
		until(() -> surface(player).getPostedFrames() > frames + 2);
		// A tap on the surface leaves full screen, restoring portrait, the controls and the
		// 320-pixel width.
		player.findViewById(R.id.play_sv_play).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.getRequestedOrientation());
		assertTrue(shown(player, R.id.play_ib_pause));
		assertEquals(320, player.findViewById(R.id.play_sv_play).getLayoutParams().width);
		player.findViewById(R.id.play_ib_pause).performClick();
	}

	@Test
	public void returnAndBackAskThenLeaveAndTheCallKeyOpensTheDialer() throws Exception {
		play("rtsp", 0);
		player.findViewById(R.id.play_ib_return).performClick();
		assertEquals("Stop the video and leave?", dialogMessage());
		// Cancel keeps the player open.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(player.isFinishing());
		// The key event itself is null; only the key code is passed.
		player.onKeyDown(KeyEvent.KEYCODE_CALL, null);
		assertEquals("Stop the video and open the dialer?", dialogMessage());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Intent.ACTION_DIAL, shadowOf(player).getNextStartedActivity().getAction());
		player.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals("Stop the video and leave?", dialogMessage());
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(player.isFinishing());
		// Destroying the activity ends the monitor thread, which tearDown otherwise has to
		// interrupt.
		controller.destroy();
		until(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getName().endsWith("JniRealtimePlayer$MonitorThread")));
	}

	@Test
	public void localVideoPlaysToItsEndAndReplays() throws Exception {
		String path = new File(RuntimeEnvironment.getApplication().getFilesDir(), "clip.3gp").getPath();
		// Declares the file to the MediaPlayer shadow as 2000 ms long, without the file existing
		// on disk.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2000, 0));
		Intent intent = PlayerRun.intent(JniRealtimePlayer.class);
		intent.putExtra("isnative", true);
		intent.putExtra("videoname", path);
		player = Robolectric.buildActivity(JniRealtimePlayer.class, intent).setup().get();
		assertFalse(shown(player, R.id.play_ib_record));
		ConnectivityManager cm = (ConnectivityManager) player.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null); // a local file plays on without the network
		Thread.sleep(1000); // the player prepares after 500 ms
		// Advancing the looper clock by 500 ms runs the delayed prepare, after which the
		// full-screen button shows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(shown(player, R.id.play_ib_fs));
		player.findViewById(R.id.play_ib_pause).performClick();
		assertEquals("Paused", text(player, R.id.play_tv_load5));
		player.findViewById(R.id.play_ib_pause).performClick();
		assertEquals("", text(player, R.id.play_tv_load5));
		// Another 2000 ms of looper time reaches the end of the 2000 ms clip.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals("Playback finished.", text(player, R.id.play_tv_load5));
		// Play after the end starts over and clears the status.
		player.findViewById(R.id.play_ib_pause).performClick();
		assertEquals("", text(player, R.id.play_tv_load5));
	}

	@Test
	public void monitorShowsTheDataTimeout() throws Exception {
		play("rtsp", 0);
		until(() -> surface(player).getPostedFrames() > 0);
		// as if the stream had been waiting for its first frame for 21 s
		set("GetDataStartTime", System.currentTimeMillis() - 21000);
		set("bGetDataStart", true);
		until(() -> "No video data for 20 seconds.".equals(dialogMessage()));
		// The extra wait and drain give the monitor time to raise the timeout again; exactly one
		// such dialog must exist.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, dialogsSaying("No video data for 20 seconds."));
		player.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(player.isFinishing());
	}

	private void set(String field, Object value) throws Exception {
		// Writes a private field of the player by reflection; Field.set unboxes the value for a
		// primitive field.
		Field f = JniRealtimePlayer.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(player, value);
	}

	@Test
	public void networkLossStopsThePlayerAndHidesItsButtons() throws Exception {
		McuUtil.strPTZ = "1";
		play("rtsp", 1);
		until(() -> surface(player).getPostedFrames() > 0);
		assertTrue(shown(player, R.id.play_ib_up));
		// The application context's ConnectivityManager is the one changed here.
		ConnectivityManager cm = (ConnectivityManager) player.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		until(() -> !shown(player, R.id.play_ib_capture) && !shown(player, R.id.play_ib_fs));
		// Every PTZ, zoom, record and eptz control is hidden too.
		for (int id : new int[] { R.id.play_ib_up, R.id.play_ib_zoom, R.id.play_ib_lenzoom, R.id.play_ib_record, R.id.play_ib_eptz })
			assertFalse(shown(player, id));
		// The pause button shows the play drawable, and no further frames are drawn.
		assertEquals(R.drawable.mcu_rp_play, background(R.id.play_ib_pause));
		int frames = surface(player).getPostedFrames();
		Thread.sleep(300);
		assertEquals(frames, surface(player).getPostedFrames());
	}

	private static String toastText() {
		Toast t = ShadowToast.getLatestToast();
		// The toast uses a custom view whose R.id.content TextView holds the text. Returns null
		// before any toast has been shown.
		return t == null ? null : ((TextView) t.getView().findViewById(R.id.content)).getText().toString();
	}
}
