/*
 * Reports network state through ConnectivityManager, inspects local interface addresses, and
 * switches the preferred APN through the telephony carriers content provider. getApnType depends
 * on isWapConnection, which scans interface addresses for a 10. prefix. netTowap and wapTonet each
 * scan the carrier table for the first row whose user starts with a given prefix and pass that
 * row's _id to setDefaultApn, which writes it to the preferred-APN URI. NetApn holds two fixed
 * sets of APN field values, filled in by its two setters.
 */
package com.zj.pub.mcu.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetHelper {

	/**
	 * Starts at 1. Using INTERNET_LINK_WAP before its declaration compiles because it is a
	 * compile-time constant.
	 */
	public static int INTERNET_LINKING = NetHelper.INTERNET_LINK_WAP;// 接口具体连接的类型cmnet还是cmwap

	/* 接口是通过wap还是net连接 */
	public final static int INTERNET_LINK_WAP = 1;
	public final static int INTERNET_LINK_NET = 2;

	/**
	 * Preferred-APN entry, which setDefaultApn writes to and then queries.
	 */
	static Uri tApnPURI = Uri.parse("content://telephony/carriers/preferapn");
	/**
	 * Full carrier table, which netTowap and wapTonet scan row by row.
	 */
	static Uri tApnURI = Uri.parse("content://telephony/carriers");

	/**
	 * 跳转至网络设置界面
	 *
	 * @param activity
	 * @param requestCode
	 */
	public static void goToNetSetting(Activity activity, int requestCode) {
		// The requestCode comes back to the activity's onActivityResult when the settings screen
		// closes.
		activity.startActivityForResult(new Intent(
				Settings.ACTION_WIRELESS_SETTINGS), requestCode);
	}

	/**
	 * 判断网络是否可用
	 *
	 * @param context
	 * @return
	 */
	public static boolean isNetAvailable(Context context) {
		ConnectivityManager cManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// This returns null when no network is active, so the null check below yields false in
		// that case.
		NetworkInfo info = cManager.getActiveNetworkInfo();
		if (info != null && info.isAvailable())
			return true;
		return false;
	}

	/**
	 * 判断网络是否连接成功
	 *
	 * @param context
	 * @return
	 */
	public static boolean isNetConnected(Context context) {
		ConnectivityManager cManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cManager.getActiveNetworkInfo();
		// This is stricter than isNetAvailable because the active network must also report
		// isConnected.
		if (info != null && info.isAvailable()
				&& info.isConnected())
			return true;
		return false;
	}

	/**
	 * Yields INTERNET_LINK_WAP (1) when isWapConnection finds an address containing "/10.",
	 * otherwise INTERNET_LINK_NET (2).
	 */
	public static int getApnType(Context context) {
		int apntype;
		if (isWapConnection()) {
			apntype = NetHelper.INTERNET_LINK_WAP;
		} else {
			apntype = NetHelper.INTERNET_LINK_NET;
		}
		return apntype;
	}

	public static boolean setDefaultApn(Context context, int apnId) {
		boolean res = false;
		ContentResolver resolver = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("apn_id", apnId);
		try {
			// The update stores apn_id on the preferred-APN entry, then the query reads the
			// carrier row with that _id. res becomes true whenever the query returns a non-null
			// cursor, and any exception leaves it false.
			resolver.update(tApnPURI, values, null, null);
			Cursor c = resolver.query(tApnPURI, new String[] { "name", "apn" },
					"_id=" + apnId, null, null);
			if (c != null) {
				res = true;
				c.close();
			}
		} catch (Exception e) {
		}
		return res;
	}

	// 取IP地址: the first address that is neither loopback nor link-local
	public static String getIpAddress() {
		Enumeration<NetworkInterface> netInterfaces = null;
		try {
			netInterfaces = NetworkInterface.getNetworkInterfaces();
		} catch (SocketException e) {
			e.printStackTrace();
		}
		while (netInterfaces.hasMoreElements()) {
			NetworkInterface ni = netInterfaces.nextElement();
			Enumeration<InetAddress> ips = ni.getInetAddresses();
			while (ips.hasMoreElements()) {
				InetAddress ip = ips.nextElement();
				if (!ip.isLoopbackAddress() && !ip.isLinkLocalAddress())
					return ip.toString();
			}
		}
		return null;
	}

	public static void netTowap(Context context) {
		try {
			String user;
			Cursor c = context.getContentResolver().query(tApnURI,
					new String[] { "_id", "user" }, null, null, null);
			// The first row whose user starts with "ctwap" is applied, and break skips the rest.
			// Exceptions are printed and swallowed, so nothing tells the caller whether a switch
			// happened.
			while (c.moveToNext()) {
				user = c.getString(c.getColumnIndex("user"));
				if (user.startsWith("ctwap")) {
					int apnId = c.getInt(c.getColumnIndex("_id"));
					setDefaultApn(context, apnId);
					break;
				}
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void wapTonet(Context context) {
		try {
			String user;
			Cursor c = context.getContentResolver().query(tApnURI,
					new String[] { "_id", "user" }, null, null, null);
			// This is the same scan as netTowap but for a user starting with "ctnet". Only the
			// first match is applied.
			while (c.moveToNext()) {
				user = c.getString(c.getColumnIndex("user"));
				if (user.startsWith("ctnet")) {
					int apnId = c.getInt(c.getColumnIndex("_id"));
					setDefaultApn(context, apnId);
					break;
				}
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each setter overwrites all eighteen fields with one fixed profile. The two profiles differ
	 * only in _id, name, user, proxy, port and type.
	 */
	public static class NetApn {
		String _id, name, mcc, mnc, apn, numeric, user, password,
				auth, proxy, port, mmsproxy, mmsport, mmsc, type, pp_digit,
				databearer, current;

		public void setCtNetApn() {
			_id = "2";
			name = "ctnet";
			mcc = "460";
			mnc = " 03";
			apn = " mdev";
			numeric = "46003";
			user = "ctnet@mycdma.cn";
			password = "vnet.mobi";
			auth = "2";
			proxy = "";
			port = "";
			mmsproxy = "";
			mmsport = "";
			mmsc = "";
			type = "default, suplmdev";
			pp_digit = "#777";
			databearer = "Packet data bearer";
			current = "1";
		}

		public void setCtWapApn() {
			_id = "1";
			name = "ctwap";
			mcc = "460";
			mnc = " 03";
			apn = " mdev";
			numeric = "46003";
			user = "ctwap@mycdma.cn";
			password = "vnet.mobi";
			auth = "2";
			proxy = "10.0.0.200";
			port = "80";
			mmsproxy = "";
			mmsport = "";
			mmsc = "";
			type = "*mdev";
			pp_digit = "#777";
			databearer = "Packet data bearer";
			current = "1";
		}
	}

	public static boolean isWapConnection() { // 是否wap还是net
		boolean flag = false;
		Enumeration<NetworkInterface> netInterfaces = null;
		InetAddress ip = null;
		String tmpIpString = null;

		try {
			netInterfaces = NetworkInterface.getNetworkInterfaces();
		} catch (SocketException e) {
			e.printStackTrace();
		}

		while (netInterfaces.hasMoreElements()) {
			NetworkInterface ni = netInterfaces.nextElement();
			// Only the first address of each interface is checked; one with none is skipped.
			Enumeration<InetAddress> ips = ni.getInetAddresses();
			if (!ips.hasMoreElements())
				continue;
			ip = ips.nextElement();
			tmpIpString = ip.toString();
			// a 10.x address is taken as a sign of a wap connection
			if (tmpIpString != null && tmpIpString.indexOf("/10.") != -1) {
				flag = true;
				break;
			}
		}
		return flag;
	}
}
