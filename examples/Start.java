/*
 * Runs one activity of the licence or video library under Robolectric, chosen from the command
 * line. It reads the activity name and extras from the args system property and starts a
 * LicenceServer and a VauServer on this machine. It points the licence URL of both libraries at
 * the licence server, then builds the intent. It follows the chain of started activities to the
 * last one, runs the main looper for about four seconds, and prints what that activity shows, any
 * open dialog, the latest toast, whether it is finishing, and LicController's result. Both servers
 * are stopped at the end.
 */
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bn.app.license.InfoCollector;
import com.bn.app.license.LicController;
import com.zj.pub.mcu.GetRtspAddr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.LicenceServer;
import stubs.VauServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The calling app's part: starts the activity named first in -Dargs with the extras after it
 * (key=value; "@type/name" is that resource's R id, "int:N" an int, true/false a boolean, "ids"
 * every resource id of the app under its own name, "VAU" in a value the VAU stand-in's
 * address), follows the activities it starts for a result, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		// Moves Robolectric's clock to the host's current time, so code that reads SystemClock
		// sees the real date rather than the runner's starting value.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		Application app = RuntimeEnvironment.getApplication();
		// Splits on runs of whitespace. An unset property gives [""], so name is empty and
		// Class.forName then throws ClassNotFoundException.
		String[] args = System.getProperty("args", "").trim().split("\\s+");
		String name = args[0];
		// For example, -Dargs="LicController cmd=check proline=PL" resolves to
		// com.bn.app.license.LicController, and any name not starting with "Lic" is looked up in
		// com.zj.pub.mcu.
		Class<?> cls = Class.forName(
				(name.startsWith("Lic") ? "com.bn.app.license." : "com.zj.pub.mcu.") + name);
		LicenceServer licence = new LicenceServer();
		VauServer vau = new VauServer();
		// Both libraries keep their licence URL in static state, so it must point at the local
		// server before the activity is created.
		InfoCollector.getInstance().setAppInfo("appurl", licence.url());
		GetRtspAddr.licenseURL = licence.url();
		// Granted before the start so the activity can read the phone number and IMEI.
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);

		Intent intent = new Intent(app, cls);
		for (int i = 1; i < args.length; i++) {
			// The R fields are public static ints, so getInt(null) reads them without an instance,
			// and each one becomes an extra named after the field.
			if (args[i].equals("ids")) {
				for (String type : new String[] { "layout", "id", "string", "drawable", "raw" })
					for (java.lang.reflect.Field f : Class.forName("com.bn.app.license.R$" + type).getFields())
						intent.putExtra(f.getName(), f.getInt(null));
				continue;
			}
			// The key is everything before the first '='. An argument with no '=' gives indexOf
			// -1, and substring then throws StringIndexOutOfBoundsException.
			String key = args[i].substring(0, args[i].indexOf('='));
			String value = args[i].substring(key.length() + 1).replace("VAU", "127.0.0.1:" + vau.port());
			// The checks run in order: "@layout/main" becomes that resource id (0 if it does not
			// exist), "int:5" becomes 5, only the exact lower-case true and false become booleans,
			// and anything else stays a string.
			if (value.startsWith("@"))
				intent.putExtra(key, app.getResources().getIdentifier(value.substring(1), null, app.getPackageName()));
			else if (value.startsWith("int:"))
				intent.putExtra(key, Integer.parseInt(value.substring(4)));
			else if (value.equals("true") || value.equals("false"))
				intent.putExtra(key, Boolean.parseBoolean(value));
			else
				intent.putExtra(key, value);
		}

		// Returns the last activity of the chain, not necessarily cls.
		Activity top = start(cls, intent);
		System.out.println("== " + top.getClass().getSimpleName() + " shows:");
		// Forty rounds of idle plus 100 ms give background requests about four seconds to post
		// their results, and each idle runs whatever was posted to the main thread.
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		print(top.getWindow().getDecorView());
		// The latest dialog may come from an earlier activity in the chain, so it is printed only
		// while it is still showing.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing())
			System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
		if (ShadowToast.getTextOfLatestToast() != null)
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		if (top.isFinishing())
			System.out.println("finished");
		// LicController.controller is static, so its result is printed even when LicController is
		// not the top activity, but only once it is finishing.
		if (LicController.controller != null && LicController.controller.isFinishing())
			System.out.println("result: " + shadowOf(LicController.controller).getResultCode() + " "
					+ extras(shadowOf(LicController.controller).getResultIntent()));
		licence.stop();
		vau.stop();
	}

	/** Starts the activity, then each activity it starts for a result, and returns the last. */
	private Activity start(Class<?> cls, Intent intent) {
		// setup() runs create, start and resume and makes the window visible.
		// getNextStartedActivity then removes the first intent the activity started during those
		// steps.
		@SuppressWarnings("unchecked")
		ActivityController<? extends Activity> c = Robolectric.buildActivity((Class<Activity>) cls, intent).setup();
		Activity a = c.get();
		Intent next = shadowOf(a).getNextStartedActivity();
		// Recurses until an activity starts nothing. An intent with no component makes classOf
		// throw NullPointerException.
		return next == null ? a : start(classOf(next), next);
	}

	private static Class<?> classOf(Intent i) {
		try {
			// A class missing from the classpath is rethrown unchecked, so the recursion in start
			// needs no throws clause.
			return Class.forName(i.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String extras(Intent i) {
		// A null intent and an intent without extras both give "{}".
		Bundle b = i == null ? null : i.getExtras();
		if (b == null)
			return "{}";
		StringBuilder sb = new StringBuilder("{");
		// For example, extras repCode=1 and repInfo=ok print as {repCode=1; repInfo=ok; }, with
		// the keys in the Bundle's own order.
		for (String k : b.keySet())
			sb.append(k).append('=').append(b.get(k)).append("; ");
		return sb.append('}').toString();
	}

	private static void print(View v) {
		// isShown is false when any ancestor is hidden, so a whole hidden subtree is skipped.
		if (!v.isShown())
			return;
		// Subclasses such as EditText and Button also match, and empty texts are left out.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
