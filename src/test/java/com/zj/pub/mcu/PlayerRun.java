package com.zj.pub.mcu;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.bn.app.license.R;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import stubs.ShadowDrawingSurfaceView;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: the calling app's Intent for the player, and waiting on its threads. */
class PlayerRun {
	/** Every resource id of the app under its own name, as the calling app hands them on. */
	static Intent intent(Class<?> cls) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
		for (Class<?> type : new Class<?>[] { R.layout.class, R.id.class, R.string.class, R.drawable.class, R.raw.class })
			for (Field f : type.getFields())
				intent.putExtra(f.getName(), f.getInt(null));
		return intent;
	}

	static String url(String scheme, int port, int ptz) {
		return scheme + "://127.0.0.1:" + port + "/service?UserId=u1&PuId-ChannelNo=1001&PlayMethod=0"
				+ "&StartTime=0&EndTime=0&Offset=0&PuProperty=" + ptz + "&StreamingType=1";
	}

	/** A mounted card with the given free bytes. */
	static void card(long freeBytes) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000,
				(int) (freeBytes / ShadowStatFs.BLOCK_SIZE), (int) (freeBytes / ShadowStatFs.BLOCK_SIZE));
	}

	interface Condition {
		boolean met() throws Exception;
	}

	/** Runs the main looper until the condition holds, for at most 20 s. */
	static void until(Condition c) throws Exception {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (c.met())
				return;
			Thread.sleep(50);
		}
		fail("timed out");
	}

	static ShadowDrawingSurfaceView surface(JniRealtimePlayer p) {
		return Shadow.extract(p.findViewById(R.id.play_sv_play));
	}

	static String text(JniRealtimePlayer p, int id) {
		return ((TextView) p.findViewById(id)).getText().toString();
	}

	static boolean shown(JniRealtimePlayer p, int id) {
		return p.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Presses a button of the latest dialog; its click arrives through the main looper. */
	static void press(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String dialogMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() ? shadowOf(d).getMessage().toString() : null;
	}
}
