/*
 * Turns launch extras into a live RTSP stream: onCreate allows use only through June, checkLicense
 * runs the LicAgent licence steps and copies its control items into McuUtil, then a GetRtsp worker
 * thread makes two ksoap2 SOAP calls to find the camera channel and the streaming server address,
 * builds an RTSP URL from them and starts JniRealtimePlayer with the same extras. Strings read
 * from the extras and SOAP replies live in this activity's fields and are shared with the worker
 * thread. The worker reports failures only through hHandler, so initListener must run before the
 * thread starts. The incoming Bundle's integer extras are read into fields and passed on under the
 * same keys.
 */
package com.zj.pub.mcu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.bellalio.LicAgent;
import com.zj.pub.mcu.util.InitResources;
import com.zj.pub.mcu.util.McuUtil;
import com.zj.pub.mcu.util.MyAndroidHttpTransport;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

public class GetRtspAddr extends Activity 
{
	public static final boolean DEBUG_MODE = true;
	public Bundle bundle = null;
	/** The licence server that updateLicense asks. */
	public static String licenseURL = "http://203.0.113.10:12080/license/index.jsp";
	/**
	 * Value of Message.what that the worker thread sends and handleMessage checks; both sides must
	 * use this same constant.
	 */
	private static final int get_data_failed = 1;
	/**
	 * Built by initListener on the thread that calls it, so messages posted from the GetRtsp
	 * thread are handled there; it is null until initListener runs.
	 */
	public Handler hHandler;
	private String strAccount;
	private String strPuId;
	private String strRtspUrl;
	private String strOnline;
	/**
	 * Set to "0" before the worker starts and replaced by the channel's ptzFlag in
	 * ParseChannelInfo; it ends up as the PuProperty value in the RTSP URL.
	 */
	private String strPtzFlag;
	private String strUserId;
	private String strVauRtspAdd;
	private String strVauRtspPort;
	private String strPasswd;
	/**
	 * Read from the "StreamingType" extra and used twice: as the streamingType parameter of
	 * reqVauAdd and as the StreamingType value in the RTSP URL.
	 */
	private int nStreamType;
	public int player;
	public int camera;
	public int dialog_info;
	public int dialog_ok;
	public int dialog_cancel;
	public int dialog_exit_browser;
	public int dialog_exit_jnirealplay;
	public int dialog_to_dial;
	public int play_ib_exit;
	public int play_ll_up;
	public int play_ib_left;
	public int play_ib_right;
	public int play_ib_up;
	public int play_ib_down;
	public int play_ib_zoom;
	public int play_ib_zoomout;
	public int play_ib_lenzoom;
	public int play_ib_lenzoomout;
	public int play_ib_pause;
	public int play_ib_record;
	public int play_ib_capture;
	public int play_ib_eptz;
	public int play_ib_fs;
	public int play_ib_return;
	public int play_tv_load1;
	public int play_tv_load2;
	public int play_tv_load3;
	public int play_tv_load4;
	public int play_tv_load5;
	public int play_tv_puname;
	public int play_tv_playtime;
	public int play_sv_play;
	public int mcu_rp_fs;
	public int mcu_rp_pause;
	public int mcu_rp_play;
	public int mcu_rp_return;
	public int mcu_rp_recording;
	public int mcu_rp_record;
	public int mcu_rp_capturef;
	public int mcu_rp_capture;
	public int mcu_rp_pausef;
	public int mcu_rp_leftf;
	public int mcu_rp_left;
	public int mcu_rp_rightf;
	public int mcu_rp_right;
	public int mcu_rp_upf;
	public int mcu_rp_up;
	public int mcu_rp_downf;
	public int mcu_rp_down;
	public int mcu_rp_zoomf;
	public int mcu_rp_zoom;
	public int mcu_rp_zoomoutf;
	public int mcu_rp_zoomout;
	public int mcu_rp_lenzoomf;
	public int mcu_rp_lenzoom;
	public int mcu_rp_lenzoomoutf;
	public int mcu_rp_lenzoomout;
	public int mcu_rp_ptz;
	public int mcu_rp_eptz;
	public int mcu_rp_fs_f;
	public int mcu_rp_returnf;
	public int play_status_1_1;
	public int play_status_2_1;
	public int play_status_3_1;
	public int play_status_4_1;
	public int play_status_1_2;
	public int play_status_3_2;
	public int play_status_4_2;
	public int play_status_5;
	public int play_hidestatus;
	public int play_getdatatimeout;
	public int play_unconnect;
	public int play_hm_networkunavailable;
	public int play_hm_recordtoast;
	public int play_hm_capturefailed;
	public int play_hm_capturetoast;
	public int play_hm_nosdcard;
	public int play_hm_sdcardfull;
	public int play_hm_time;
	public int play_over;
	public int play_getdatafailed;
	public int toast;
	public int content;
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// The date is read in the GMT+8 zone, so near midnight on the last day of June the month
		// can differ from the device's local month.
		super.onCreate(savedInstanceState);
		Time ti = new Time("GMT+8"); 
		ti.setToNow();                 
		int year = (ti.year);
		// Time.month counts from 0, so 1 is added to get 1 to 12; a date in June gives 5 + 1 = 6,
		// which passes the check below, while July gives 7 and ends the activity.
		int month = (ti.month + 1);
		int day = (ti.monthDay);
		int hour = (ti.hour);
		int minute = (ti.minute);
		int second = (ti.second);
		
		//限制在6月底前使用
		if ((month <= 6))
		{
			checkLicense();
		}
		else
		{
			// Past June the activity shows the trial notice and finishes at once; no licence step,
			// listener or network call runs.
			Toast.makeText(this, "这是测试版本，试用期到6月底", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
	}
	/**
	 * The licence steps behind the trial check; a valid licence sets the McuUtil switches and
	 * starts the stream.
	 */
	void checkLicense()
	{
		// The default licence file is copied out of the app's assets before LicAgent is set up, so
		// the library can find it in the app's storage.
		InitResources IR = new InitResources(getApplicationContext());
		//初始化copy license
		IR.CopyAssets("","license_default.xml");
		
		// Picks one of the three endings at the bottom: 0 starts the stream, 2 shows the
		// over-quota notice, and 1 shows the address-or-licence notice; of these only 2 is
		// assigned in this method.
		int nFailureSign = 0;
		LicAgent licagent = new LicAgent();
		
		// When setupEnvironment returns this code every licence call is skipped, nFailureSign
		// stays 0, and the method goes on to the streaming branch.
		if(-2147483640 == licagent.setupEnvironment(this))
		{
			// environment setup failed: license checks are skipped
		}
		else
		{
			int ret = -1;
			ret = licagent.initLicenseLibrary("YOUR_PRODUCT_ID", "YOUR_APP_ID", "00", "YOUR_CUSTOMER_ID");
			Log.d("applicense", "initLicenseLibrary");
			Log.d("applicense", String.valueOf(ret));
			if (ret == 0)
			{
				Log.d("applicense", "initLicenseLibrary ok");
				ret = licagent.validateLicense("app1");
				Log.d("applicense", "validateLicense return " + String.valueOf(ret));
				// For this listed set of validateLicense results the licence is fetched again from
				// licenseURL; any other result, including 0, skips the update.
				if (-2113929212 == ret || -2147483640 == ret)
				{
					Log.d("applicense", "to updateLicense");
					ret = licagent.updateLicense(licenseURL);
					Log.d("applicense", "updateLicense return " + String.valueOf(ret));
				}
				else if(-2080374782 == ret)
				{
					ret = licagent.updateLicense(licenseURL);
				}
				else if(-2113929208 == ret)
				{
					ret = licagent.updateLicense(licenseURL);
				}
				else if(-2113929200 == ret)
				{
					ret = licagent.updateLicense(licenseURL);
				}
				else if(-2080374783 == ret)
				{
					ret = licagent.updateLicense(licenseURL);
				}
				else if(-2080374768 == ret)
				{
					ret = licagent.updateLicense(licenseURL);
				}
				
				// Validation runs a second time whether or not an update happened, and only this
				// second result decides what follows.
				ret = licagent.validateLicense("app1");
				if (0 == ret)
				{
					Log.d("applicense", "to checkControlItem1");
					// check video capture
					String[] strVideoCapture = new String[1];
					// checkControlItem writes its answer into slot 0 of the one-element array;
					// that value is stored in a static McuUtil field, where it stays readable
					// after this activity finishes.
					licagent.checkControlItem("app1","ctrVideoCapture", strVideoCapture);
					McuUtil.strVideoCapture = strVideoCapture[0];
					
					// check video record
					String[] strVideoRecord = new String[1];
					licagent.checkControlItem("app1","ctrVideoRecord", strVideoRecord);
					McuUtil.strVideoRecord = strVideoRecord[0];
					
					// check ptz
					String[] strPTZ = new String[1];
					licagent.checkControlItem("app1","ctrPTZ", strPTZ);
					McuUtil.strPTZ = strPTZ[0];
					
					// check video fullscreen
					String[] strVideoFullScreen = new String[1];
					licagent.checkControlItem("app1","ctrVideoFullScreen", strVideoFullScreen);
					McuUtil.strVideoFullScreen = strVideoFullScreen[0];
					
				}
				else if(-2147483640 == ret)
				{
					// Only this validateLicense result blocks streaming; any other nonzero result
					// leaves nFailureSign at 0, as does a nonzero initLicenseLibrary result.
					nFailureSign = 2;
				}
			}
			
			// Runs whenever setupEnvironment passed, even if initLicenseLibrary failed, so the
			// library is closed on every path through this block.
			ret = licagent.destroyLicenseLibrary();
		}
		
		// Both failure endings still call initListener but return before the worker starts, so no
		// network request is made and the activity stays open.
		if (1 == nFailureSign)
		{
			Toast toast = null;
			toast = Toast.makeText(getApplicationContext(), "连接地址错误或者license错误，请重试", Toast.LENGTH_LONG);
			
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			initListener();
			return;
		}
		else if (2 == nFailureSign)
		{
			Toast toast = null;
			toast = Toast.makeText(getApplicationContext(), "超过授权数量，请检查", Toast.LENGTH_LONG);
			
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			initListener();
			return;
		}
		else
		{
			// Extras must be read before the worker starts, since run() uses strAccount, strPuId
			// and nStreamType, and initListener must run before start() so hHandler exists when
			// the worker reports a failure.
			GetBundleData();
			strPtzFlag = "0";
			initScreen();
			initListener();
			new GetRtsp().start();
		}
	}
	/**
	 * Copies the launching Intent's extras into fields; Bundle.getInt gives 0 for an absent key,
	 * so a missing resource id arrives as 0 and is forwarded as 0 by PlayRtspStream.
	 */
	private boolean GetBundleData()
	{
		bundle = this.getIntent().getExtras();
		strAccount = bundle.getString("Account");
		strPuId = bundle.getString("PuId");
		nStreamType = bundle.getInt("StreamingType");
		player = bundle.getInt("player");
		camera = bundle.getInt("camera");
		dialog_info = bundle.getInt("dialog_info");
		dialog_ok = bundle.getInt("dialog_ok");
		dialog_cancel = bundle.getInt("dialog_cancel");
		dialog_exit_browser = bundle.getInt("dialog_exit_browser");
		dialog_exit_jnirealplay = bundle.getInt("dialog_exit_jnirealplay");
		dialog_to_dial = bundle.getInt("dialog_to_dial");
		play_ib_exit = bundle.getInt("play_ib_exit");
		play_ll_up = bundle.getInt("play_ll_up");
		play_ib_left = bundle.getInt("play_ib_left");
		play_ib_right = bundle.getInt("play_ib_right");
		play_ib_up = bundle.getInt("play_ib_up");
		play_ib_down = bundle.getInt("play_ib_down");
		play_ib_zoom = bundle.getInt("play_ib_zoom");
		play_ib_zoomout = bundle.getInt("play_ib_zoomout");
		play_ib_lenzoom = bundle.getInt("play_ib_lenzoom");
		play_ib_lenzoomout = bundle.getInt("play_ib_lenzoomout");
		play_ib_pause = bundle.getInt("play_ib_pause");
		play_ib_record = bundle.getInt("play_ib_record");
		play_ib_capture = bundle.getInt("play_ib_capture");
		play_ib_eptz = bundle.getInt("play_ib_eptz");
		play_ib_fs = bundle.getInt("play_ib_fs");
		play_ib_return = bundle.getInt("play_ib_return");
		play_tv_load1 = bundle.getInt("play_tv_load1");
		play_tv_load2 = bundle.getInt("play_tv_load2");
		play_tv_load3 = bundle.getInt("play_tv_load3");
		play_tv_load4 = bundle.getInt("play_tv_load4");
		play_tv_load5 = bundle.getInt("play_tv_load5");
		play_tv_puname = bundle.getInt("play_tv_puname");
		play_tv_playtime = bundle.getInt("play_tv_playtime");
		play_sv_play = bundle.getInt("play_sv_play");
		mcu_rp_fs = bundle.getInt("mcu_rp_fs");
		mcu_rp_pause = bundle.getInt("mcu_rp_pause");
		mcu_rp_play = bundle.getInt("mcu_rp_play");
		mcu_rp_return = bundle.getInt("mcu_rp_return");
		mcu_rp_recording = bundle.getInt("mcu_rp_recording");
		mcu_rp_record = bundle.getInt("mcu_rp_record");
		mcu_rp_capturef = bundle.getInt("mcu_rp_capturef");
		mcu_rp_capture = bundle.getInt("mcu_rp_capture");
		mcu_rp_pausef = bundle.getInt("mcu_rp_pausef");
		mcu_rp_leftf = bundle.getInt("mcu_rp_leftf");
		mcu_rp_left = bundle.getInt("mcu_rp_left");
		mcu_rp_rightf = bundle.getInt("mcu_rp_rightf");
		mcu_rp_right = bundle.getInt("mcu_rp_right");
		mcu_rp_upf = bundle.getInt("mcu_rp_upf");
		mcu_rp_up = bundle.getInt("mcu_rp_up");
		mcu_rp_downf = bundle.getInt("mcu_rp_downf");
		mcu_rp_down = bundle.getInt("mcu_rp_down");
		mcu_rp_zoomf = bundle.getInt("mcu_rp_zoomf");
		mcu_rp_zoom = bundle.getInt("mcu_rp_zoom");
		mcu_rp_zoomoutf = bundle.getInt("mcu_rp_zoomoutf");
		mcu_rp_zoomout = bundle.getInt("mcu_rp_zoomout");
		mcu_rp_lenzoomf = bundle.getInt("mcu_rp_lenzoomf");
		mcu_rp_lenzoom = bundle.getInt("mcu_rp_lenzoom");
		mcu_rp_lenzoomoutf = bundle.getInt("mcu_rp_lenzoomoutf");
		mcu_rp_lenzoomout = bundle.getInt("mcu_rp_lenzoomout");
		mcu_rp_ptz = bundle.getInt("mcu_rp_ptz");
		mcu_rp_eptz = bundle.getInt("mcu_rp_eptz");
		mcu_rp_fs_f = bundle.getInt("mcu_rp_fs_f");
		mcu_rp_returnf = bundle.getInt("mcu_rp_returnf");
		play_status_1_1 = bundle.getInt("play_status_1_1");
		play_status_2_1 = bundle.getInt("play_status_2_1");
		play_status_3_1 = bundle.getInt("play_status_3_1");
		play_status_4_1 = bundle.getInt("play_status_4_1");
		play_status_1_2 = bundle.getInt("play_status_1_2");
		play_status_3_2 = bundle.getInt("play_status_3_2");
		play_status_4_2 = bundle.getInt("play_status_4_2");
		play_status_5 = bundle.getInt("play_status_5");
		play_hidestatus = bundle.getInt("play_hidestatus");
		play_getdatatimeout = bundle.getInt("play_getdatatimeout");
		play_unconnect = bundle.getInt("play_unconnect");
		play_hm_networkunavailable = bundle.getInt("play_hm_networkunavailable");
		play_hm_recordtoast = bundle.getInt("play_hm_recordtoast");
		play_hm_capturefailed = bundle.getInt("play_hm_capturefailed");
		play_hm_capturetoast = bundle.getInt("play_hm_capturetoast");
		play_hm_nosdcard = bundle.getInt("play_hm_nosdcard");
		play_hm_sdcardfull = bundle.getInt("play_hm_sdcardfull");
		play_hm_time = bundle.getInt("play_hm_time");
		play_over = bundle.getInt("play_over");
		play_getdatafailed = bundle.getInt("play_getdatafailed");
		toast = bundle.getInt("toast");
		content = bundle.getInt("content");
		
		return true;
	}
	
	/**
	 * Shows a dialog with fixed title and text; pressing OK finishes the activity only when
	 * bReturn is true, otherwise it only closes the dialog.
	 */
	public void showErrorMsg(int errorMsg,boolean bReturn)
	{
		AlertDialog alertDialog = new AlertDialog.Builder(GetRtspAddr.this)
		.setTitle("提示")
		.setMessage("浏览器加载网址超时")
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			   
		 public void onClick(DialogInterface dialog, int whichButton) {
			   
				if(bReturn) {
					finish();
				}            						
			}   
		}).create();  
		alertDialog.show();
	}
	private void initScreen()
	{
		
	}
	public void initListener()
	{
		// Only get_data_failed gets a dialog; it is shown on the handler's thread, so the worker
		// never touches the UI itself.
		hHandler = new Handler()
		{
			  @Override
			  public void handleMessage(Message msg)
			  {
				  if ( msg.what == get_data_failed )
				  {				
						AlertDialog alertDialog = new AlertDialog.Builder(GetRtspAddr.this)
						.setTitle("提示")
						.setMessage("网络获取摄像头数据失败")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							   
						 public void onClick(DialogInterface dialog, int whichButton) {
							   
							// Closing the failure dialog ends the activity, since nothing else
							// would move the user on.
							finish();  								
						}   
						}).create();  
						alertDialog.show();
				  }
				  // Messages with any other what value are passed to the base Handler.
				  super.handleMessage(msg);
			  }
		};				

	}

	/**
	 * Reads the ReqUserChannelInfo reply: it takes the first child's userChannelList, finds the
	 * first entry whose puId_ChannelNo contains strPuId, and keeps its userId, online and ptzFlag;
	 * it returns true only when online is exactly "1", and false on an empty list or any
	 * exception.
	 */
	private boolean ParseChannelInfo(SoapObject SoapParams)
	{
		boolean bRet = false;
		SoapObject objProperty = null;
		String strPuId_ChannelNo = null;
		try {
			objProperty = (SoapObject) SoapParams.getProperty(0);
			 
	        objProperty = (SoapObject)objProperty.getProperty("userChannelList");
			int nNum = objProperty.getPropertyCount();
			if(nNum == 0) return false;				
			int i = 0;
			// Matching is by substring: a strPuId of "12" also matches "123_1", and the first such
			// entry in list order wins.
			for (; i < nNum; i++)
			{
				SoapObject objTemp = (SoapObject)objProperty.getProperty(i);
				if(objTemp == null)continue;
				strPuId_ChannelNo = objTemp.getProperty("puId_ChannelNo").toString();
				if(!strPuId_ChannelNo.contains(strPuId)) 
				{
					continue;
				}
				else
				{
					break;
				}									
			}			
			// The loop counter is read after the loop, so this picks the matched entry; with no
			// match i equals nNum and this lookup lies past the end of the list, which ends in the
			// catch below.
			objProperty = (SoapObject)objProperty.getProperty(i);
			strUserId = objProperty.getProperty("userId").toString();
			objProperty = (SoapObject)objProperty.getProperty("puProperty");
			strOnline = objProperty.getProperty("online").toString(); 
			strPtzFlag = objProperty.getProperty("ptzFlag").toString();
		}	
		catch (Exception e) {
			e.printStackTrace();
			Log.d("Exception",String.valueOf(e.getMessage()));
			return false;
		}
		// Only a channel reported online ("1") lets run() go on to reqVauAdd; "0" or any other
		// text gives false and the failure dialog.
		if(strOnline.equals("1"))
		{
			bRet = true;
		}
		else
		{
			bRet = false;
		}
		return bRet;
		
	}

	/**
	 * Reads the reqVauAdd reply by position: properties 2 and 3 of the first child are taken as
	 * the stream server address and port, so a reply with its fields in another order would give a
	 * wrong URL.
	 */
	private boolean ParseVauAdd(SoapObject SoapParams)
	{
		boolean bRet = false;
		SoapObject objProperty = null;
		
		try {
			if(SoapParams.getPropertyCount() == 0)
			{
				return false;
			}
			objProperty = (SoapObject) SoapParams.getProperty(0);

			strVauRtspAdd = objProperty.getProperty(2).toString();
			strVauRtspPort = objProperty.getProperty(3).toString();

		}
		catch (Exception e) {
			e.printStackTrace();
			Log.d("Exception",String.valueOf(e.getMessage()));
			return false;
		}

		return true;
		
	}

	/**
	 * Runs the two SOAP requests off the UI thread; it reads and writes the outer activity's
	 * fields and reports failure only through hHandler.
	 */
	class GetRtsp extends Thread
	{
		public String webserviceURL = "http://203.0.113.20/wsformge/services/GEForMsp";
		public String webserviceNameSpace = "GEForMsp"; 

		
		/**
		 * Sends one SOAP 1.0 request and returns the response body, or null when there is no
		 * response or any exception is thrown, so callers treat null as a network failure.
		 */
		public SoapObject getWebServiceRes(String method, Map params)
		{
			String SOAP_ACTION;
			try {		
				// The SOAP action is the namespace and method joined by a slash, for example
				// "GEForMsp/reqVauAdd".
				SOAP_ACTION = webserviceNameSpace + "/" + method;
				SoapObject request = new SoapObject(webserviceNameSpace, method);
				// Each map entry becomes a request property named by its key; a null or empty map
				// sends the method with no parameters.
				if(params != null && !params.isEmpty())
				{
					Set entrySet = params.entrySet();
					for (Iterator i = entrySet.iterator(); i.hasNext();) {
						Entry<String, Object> e = (Entry<String, Object>) i.next();
						request.addProperty(e.getKey().toString(), e.getValue());
				    } 
				}
				// dotNet is set so ksoap2 encodes the request the way .NET-style services expect.
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope( SoapEnvelope.VER10 );
				envelope.bodyOut = request;
				envelope.dotNet = true;
				envelope.setOutputSoapObject(request);

				MyAndroidHttpTransport ht = new MyAndroidHttpTransport(webserviceURL);
							    
				ht.call(SOAP_ACTION, envelope);	
				// A reply without a response value is treated like a failure and gives null, even
				// when the call itself succeeded.
				if(envelope.getResponse() == null)
				{
					return null;
				}
				return (SoapObject)envelope.bodyIn;
			} catch ( XmlPullParserException e) {
				Log.d("XmlPullParserException",String.valueOf(e.getMessage()));
				return null;
			}		
			catch (Exception e) {
				e.printStackTrace();
				Log.d("Exception",String.valueOf(e.getMessage()));
				
				return null;
			}	
		}
		
		/**
		 * Joins the parsed fields in a fixed order; with port 554, ptzFlag "1" and stream type 1,
		 * the string ends ":554/service?UserId=…&PuProperty=1&StreamingType=1".
		 */
		private boolean BuildRtspUrl() {

			strRtspUrl = "rtsp://";
			strRtspUrl += strVauRtspAdd;
			strRtspUrl += ":";
			strRtspUrl += strVauRtspPort;
			strRtspUrl += "/service?UserId=";
			strRtspUrl += strUserId;
			strRtspUrl += "&PuId-ChannelNo=";
			strRtspUrl += strPuId;
			// Playback method, start, end and offset are always sent as 0 here.
			strRtspUrl += "&PlayMethod=0&StartTime=0&EndTime=0&Offset=0&PuProperty=";
			strRtspUrl += strPtzFlag;
			strRtspUrl += "&StreamingType=";
			strRtspUrl += String.valueOf(nStreamType);

			Log.d("Get Rtsp success:", strRtspUrl);
			return true;
		}
		/**
		 * Starts JniRealtimePlayer with the built URL under "playurl" plus every integer read by
		 * GetBundleData under the same keys, so a key added there must also be added here.
		 */
		private boolean PlayRtspStream()
		{
			Intent intent = new Intent();
			/* 指定intent要启动的类 */
			intent.setClass(GetRtspAddr.this, JniRealtimePlayer.class);
			/* 创建一个Bundle对象 */
			Bundle bundle = new Bundle();
			/* 在Bundle对象里面加入数据 */
			bundle.putString("playurl",strRtspUrl);
			bundle.putInt("player",player);
			bundle.putInt("camera",camera);
			bundle.putInt("dialog_info",dialog_info);
			bundle.putInt("dialog_ok",dialog_ok);
			bundle.putInt("dialog_cancel",dialog_cancel);
			bundle.putInt("dialog_exit_browser",dialog_exit_browser);
			bundle.putInt("dialog_exit_jnirealplay",dialog_exit_jnirealplay);
			bundle.putInt("dialog_to_dial",dialog_to_dial);
			bundle.putInt("play_ib_exit",play_ib_exit);
			bundle.putInt("play_ll_up",play_ll_up);
			bundle.putInt("play_ib_left",play_ib_left);
			bundle.putInt("play_ib_right",play_ib_right);
			bundle.putInt("play_ib_up",play_ib_up);
			bundle.putInt("play_ib_down",play_ib_down);
			bundle.putInt("play_ib_zoom",play_ib_zoom);
			bundle.putInt("play_ib_zoomout",play_ib_zoomout );
			bundle.putInt("play_ib_lenzoom",play_ib_lenzoom );
			bundle.putInt("play_ib_lenzoomout",play_ib_lenzoomout);
			bundle.putInt("play_ib_pause",play_ib_pause );
			bundle.putInt("play_ib_record",play_ib_record );
			bundle.putInt("play_ib_capture",play_ib_capture );
			bundle.putInt("play_ib_eptz",play_ib_eptz );
			bundle.putInt("play_ib_fs",play_ib_fs );
			bundle.putInt("play_ib_return",play_ib_return );
			bundle.putInt("play_tv_load1",play_tv_load1 );
			bundle.putInt("play_tv_load2",play_tv_load2 );
			bundle.putInt("play_tv_load3",play_tv_load3 );
			bundle.putInt("play_tv_load4",play_tv_load4 );
			bundle.putInt("play_tv_load5",play_tv_load5 );
			bundle.putInt("play_tv_puname",play_tv_puname );
			bundle.putInt("play_tv_playtime",play_tv_playtime );
			bundle.putInt("play_sv_play",play_sv_play );
			bundle.putInt("mcu_rp_fs",mcu_rp_fs );
			bundle.putInt("mcu_rp_pause",mcu_rp_pause );
			bundle.putInt("mcu_rp_play",mcu_rp_play );
			bundle.putInt("mcu_rp_return",mcu_rp_return );
			bundle.putInt("mcu_rp_recording",mcu_rp_recording );
			bundle.putInt("mcu_rp_record",mcu_rp_record );
			bundle.putInt("mcu_rp_capturef",mcu_rp_capturef );
			bundle.putInt("mcu_rp_capture",mcu_rp_capture );
			bundle.putInt("mcu_rp_pausef",mcu_rp_pausef );
			bundle.putInt("mcu_rp_leftf",mcu_rp_leftf );
			bundle.putInt("mcu_rp_left",mcu_rp_left );
			bundle.putInt("mcu_rp_rightf",mcu_rp_rightf );
			bundle.putInt("mcu_rp_right",mcu_rp_right );
			bundle.putInt("mcu_rp_upf",mcu_rp_upf );
			bundle.putInt("mcu_rp_up",mcu_rp_up );
			bundle.putInt("mcu_rp_downf",mcu_rp_downf );
			bundle.putInt("mcu_rp_down",mcu_rp_down );
			bundle.putInt("mcu_rp_zoomf",mcu_rp_zoomf );
			bundle.putInt("mcu_rp_zoom",mcu_rp_zoom );
			bundle.putInt("mcu_rp_zoomoutf",mcu_rp_zoomoutf );
			bundle.putInt("mcu_rp_zoomout",mcu_rp_zoomout );
			bundle.putInt("mcu_rp_lenzoomf",mcu_rp_lenzoomf );
			bundle.putInt("mcu_rp_lenzoom",mcu_rp_lenzoom );
			bundle.putInt("mcu_rp_lenzoomoutf",mcu_rp_lenzoomoutf );
			bundle.putInt("mcu_rp_lenzoomout",mcu_rp_lenzoomout );
			bundle.putInt("mcu_rp_ptz",mcu_rp_ptz );
			bundle.putInt("mcu_rp_eptz",mcu_rp_eptz);
			bundle.putInt("mcu_rp_fs_f",mcu_rp_fs_f);
			bundle.putInt("mcu_rp_returnf",mcu_rp_returnf);
			bundle.putInt("play_status_1_1",play_status_1_1 );
			bundle.putInt("play_status_2_1",play_status_2_1 );
			bundle.putInt("play_status_3_1",play_status_3_1 );
			bundle.putInt("play_status_4_1",play_status_4_1 );
			bundle.putInt("play_status_1_2",play_status_1_2 );
			bundle.putInt("play_status_3_2",play_status_3_2 );
			bundle.putInt("play_status_4_2",play_status_4_2 );
			bundle.putInt("play_status_5",play_status_5 );
			bundle.putInt("play_hidestatus",play_hidestatus );
			bundle.putInt("play_getdatatimeout",play_getdatatimeout );
			bundle.putInt("play_unconnect",play_unconnect );
			bundle.putInt("play_hm_networkunavailable",play_hm_networkunavailable );
			bundle.putInt("play_hm_recordtoast",play_hm_recordtoast );
			bundle.putInt("play_hm_capturefailed",play_hm_capturefailed );
			bundle.putInt("play_hm_capturetoast",play_hm_capturetoast );
			bundle.putInt("play_hm_nosdcard",play_hm_nosdcard );
			bundle.putInt("play_hm_sdcardfull",play_hm_sdcardfull );
			bundle.putInt("play_hm_time",play_hm_time );
			bundle.putInt("play_over",play_over );
			bundle.putInt("play_getdatafailed",play_getdatafailed );
			bundle.putInt("toast",toast );
			bundle.putInt("content",content );
			/* 把Bundle塞入Intent里面 */
			intent.putExtras(bundle);
			/* 调用startActivity方法发送Intent对象 */
			startActivity(intent);
			// Finishing here takes this activity off the back stack, so leaving the player does
			// not come back to this screen.
			finish();
			return true;
		}
		
		@Override
		public void run()
		{
			HashMap<String, Object> params;
			String methodName = "ReqUserChannelInfo";
			SoapObject objVauAddReturn = null;
			SoapObject objChannelInfoReturn = null;
			
			params = new HashMap<String, Object>();//设置参数
			params.put("account", strAccount);
			objChannelInfoReturn = getWebServiceRes(methodName, params);
			// Either a missing reply or a channel that is not online posts get_data_failed and
			// ends the thread.
			if(objChannelInfoReturn == null || !ParseChannelInfo(objChannelInfoReturn))
			{
				Message netError = new Message();
				netError.what=get_data_failed;
				hHandler.sendMessage(netError);
				return;
			}

			//步骤1.获取VAU的地址和端口
			methodName = "reqVauAdd";
			// The same map is reused, so it is cleared to keep the account parameter out of the
			// second request.
			params.clear();
			params.put("puId_ChannelNo", strPuId);
			params.put("m_cuIp", "0.0.0.0");
			params.put("streamingType", nStreamType);
			objVauAddReturn = getWebServiceRes(methodName, params);
			if(objVauAddReturn == null || !ParseVauAdd(objVauAddReturn))
			{
				Log.d("method ReqUserChannelInfo failed","Please check");
				//显示错误信息
				Message netError = new Message();  
				netError.what=get_data_failed;  
				hHandler.sendMessage(netError);
				return;
			}
			// Called only after both parses succeeded, so every field used in the URL has been set
			// by this run.
			BuildRtspUrl();		
			PlayRtspStream();
		}		
	}
}
