/*
 * Obtains a license for a calling app, checks it, and hands back a result code, a message and the
 * license properties through setResult. onCreate reads a "cmd" extra. Renew shows the registration
 * form. Check first tries a license file saved on external storage and falls back to the form. A
 * form submission validates app and phone data, then runs LicDownload on a background thread with
 * this activity as its Downloadable. Downloaded bytes and local-file bytes both go through
 * getDownloadDate, which checks the signature, parses into the shared LicController.licData,
 * checks phone and expiry, saves the bytes and finishes.
 */
package com.bn.app.license;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jalrotix.encrypt.CertificateCoder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class LicRegister extends Activity implements  Downloadable,LicCons  
{
	private final String TAG = "LicenseRegister";
	
	private final String TAG_REPCODE = "repCode";

	private final String TAG_REPINFO = "repInfo";
	
	public static boolean verifySign = true;
	
	ProgressDialog myProgressDialog = null;
	
	EditText proline = null;
	EditText appname = null;
	EditText appversion = null;
	
	EditText imei = null;
	
	EditText phonenumber = null;
	
	/**
	 * Singleton store shared with the rest of the package; app info comes from the intent and
	 * local info (imei, mpnumber, avanum) comes from the device.
	 */
	InfoCollector inf = null;
	
	public static boolean checkFromLocal = false;
	
	/**
	 * Static, so a toggle from the menu lasts for later instances in the same process; when true,
	 * getDownloadDate accepts any signature.
	 */
	public static boolean disableSign = false;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		inf = InfoCollector.getInstance();
		
		// Commands are compared ignoring case; any other value leaves the activity open with no
		// layout and no result set.
		String cmd = (String)this.getIntent().getExtras().get("cmd");
		
		if(cmd != null)
		{
			
			if(CMD_RENEW.equalsIgnoreCase(cmd))
			{
				initRegisterView();
			}
			else if(CMD_CHECK.equalsIgnoreCase(cmd))
			{
				doCheck();
			}
			
		}
		else
		{
			Log.d(TAG," no Command found from the request information ");
		}
		
		
	}
	
	
	/**
	 * Reuses the file that getDownloadDate writes after every response with code 1, so a device
	 * that registered once skips the form.
	 */
	private void doCheck()
	{
		Log.d(TAG," initRegisterView ");
		
		if(LicUtil.isFileExisted("/sdcard/demo_applicense.xml"))
		{
			regWithLocalLicFile("/sdcard/demo_applicense.xml");
			
		}else
		{
			initRegisterView();
		}
		
	}
	
	
	/**
	 * just initialize the Register View
	 * 
	 */
	private void initRegisterView()
	{
		// The fields must be bound before initViewInfo, which writes into them and later feeds the
		// validators.
		setContentView(R.layout.regist);

		Button button = (Button) findViewById(R.id.regButton);

		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				doRegister();
			}
		});

		Button reset = (Button) findViewById(R.id.reset);
		
		proline = (EditText)findViewById(R.id.proline);
		appname = (EditText)findViewById(R.id.appname);
		appversion = (EditText)findViewById(R.id.appversion);
		imei = (EditText)findViewById(R.id.imei);
		phonenumber = (EditText)findViewById(R.id.phonenumber);
		
		reset.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						// Reset clears only the editable phone number; the app and IMEI fields
						// keep their values.
						phonenumber.setText("");
					}
				});
		
		this.initViewInfo();
	}
	
	/**
	 * Missing proline, appname or appversion extras are stored as "" rather than null, so
	 * verifyApplicationData rejects them later.
	 */
	private void initViewInfo()
	{
		Bundle appInfo = this.getIntent().getExtras();
		
		if(appInfo != null)
		{
			inf.setAppInfo("proline",(String)appInfo.get("proline") == null ? "" : (String)appInfo.get("proline"));
			inf.setAppInfo("appname",(String)appInfo.get("appname") == null ? "" : (String)appInfo.get("appname"));
			inf.setAppInfo("appversion",(String)appInfo.get("appversion") == null ? "" : (String)appInfo.get("appversion"));
		}
		
		proline.setText("ProLine: "+inf.getAppInfo("proline"));
		appname.setText("AppName: "+inf.getAppInfo("appname"));
		appversion.setText("AppVersion: "+inf.getAppInfo("appversion"));
		
		imei.setText((String)inf.getLocalInfo("imei"));
		phonenumber.setText((String)inf.getLocalInfo("mpnumber"));
	}
	
	

	/**
	 * App-info failure finishes at once with RESPONSE_FAIL. Phone or IMEI failure only shows a
	 * dialog and keeps the form open.
	 */
	public void doRegister() {
		
		if(!verifyApplicationData())
		{
			Bundle errorApp = new Bundle();
			
			errorApp.putInt(TAG_REPCODE, RESPONSE_FAIL);
			errorApp.putString(TAG_REPINFO, ERROR_APPINFO);
			
			this.return2App(errorApp);
			
			return;
		}
		
		boolean reqFlag = this.verifyReqData();
		
		// The typed number replaces the stored one only when local info "avanum" is "false";
		// otherwise the number read from the device is sent.
		if( "false".equalsIgnoreCase((String) inf.getLocalInfo("avanum") ) )
		{
			inf.setLocalInfo("mpnumber", phonenumber.getText().toString().trim());
		}
		
		if (reqFlag) {
			
			// Must exist before the download starts, because getDownloadDate dismisses it
			// unconditionally.
			myProgressDialog = ProgressDialog.show(this, "Please wait...", "Registering...", true);
			
			LicDownload reg = new LicDownload(this);

		    // 5 * 1000L = 5000 ms.
		    reg.setTimeout(5*1000L);
			reg.setUseProxy(false);
			
			reg.setProline((String)inf.getAppInfo("proline"));
			reg.setAppName((String)inf.getAppInfo("appname"));
			reg.setAppVersion((String)inf.getAppInfo("appversion"));
			reg.setPhonenumber((String)inf.getLocalInfo("mpnumber"));
			reg.setImei((String)inf.getLocalInfo("imei"));
			
			// Falls back to a fixed default URL when no "appurl" app info is stored.
			reg.setUrl( inf.getAppInfo("appurl")  != null ? (String)inf.getAppInfo("appurl") : "http://192.168.18.2:12080/license/index.html");
			new Thread(reg).start();
			
		}

	}
	
	public void regWithLocalLicFile(String filename)
	{
		// Shown here too, because getDownloadDate dismisses the dialog on every call.
		myProgressDialog = ProgressDialog.show(this, "Please wait...", "Registering...", true);
		
		LicUtil.Debug(TAG, "regWithLocalLicFile: "+filename);
		
		byte[] data =  LicUtil.readPrivateFile2(filename, false);
		
		// Response code 1 makes the file bytes take the same signature, parse, phone and expiry
		// checks as a downloaded license.
		this.getDownloadDate(data, 1);
		
		return;
	}
	

	/**
	 * Result codes: 1 valid, -1 transfer failed, -2 bad signature, -3 unparsable, -4 phone
	 * mismatch, -5 expired. Each failing check stops the later ones. For example, a valid
	 * signature and XML with rule matchphone "true", local number "5551" and licensed number
	 * "5552" gives -4, with both numbers listed in the message.
	 */
	@Override
	public void getDownloadDate(byte[] data, int reponsecode) {
		
		int registercode = 1;
		StringBuilder message = new StringBuilder();

		myProgressDialog.dismiss();

		LicUtil.Debug(TAG," getDownloadDate! ");
		
		if ( 1 == reponsecode ) {

			boolean signFlag = CertificateCoder.verifySign(data);
			
			// Verification still runs first; the flag only overrides its result.
			if(disableSign)
			{
				signFlag = true;
			}
			
			if(signFlag )
			{
				
				// On success this replaces LicController.licData, which the phone check, the
				// expiry check and the properties loop below all read.
				boolean parseFlag = LicUtil.parseXml2(data);
				
				if(parseFlag)
				{
					boolean verifyNumberFlag = this.verifynumber();
					
				
					if(verifyNumberFlag)
					{
						boolean verifyTime = verifyExptime();
						
						if(verifyTime)
						{
							registercode = 1;
							
							message.append("Congradulations, Your service is unlocked, and your expiration time is:\n"+( (String) LicController.licData.get("time") ) );
						}
						else
						{
							registercode = -5;
							
							String exptime = (String)LicController.licData.get("time");
							
							message.append("your License is out of date, the expiration time is: \n"+( exptime ) );
						}
					}
					else
					{
						registercode = -4;
						
						String localNumber = ((String)inf.getLocalInfo("mpnumber")).trim();
						String RepNumber = ((String)LicController.licData.get("mpnumber")).trim();
						
						message.append("your contract number is: \n");
						message.append(RepNumber+"\n");
						message.append("your local phone number is: \n");
						message.append(localNumber+"\n");
						
						message.append("register failed!");
					}
				
				}
				else
				{
					registercode = -3;
					
					message.append("Sorry, the license file is borken, \nPlease contact with: \nSample Vendor Inc.");
				}
				
			}
			else
			{
				registercode = -2;
				
				message.append("Sorry, the signature of you license file is nor correct, \n you are not allowed to register, please contact with: \nSample Vendor Inc.");
			}
			
			
		}
		else
		{
			registercode = -1;
			message.append("Sorry, there are some inter connection problem with you phone, \n Please try later");
		}
		
		// Bytes from a response with code 1 are saved even when a later check failed, so the next
		// check command reads them from this file.
		if(data != null && 1 == reponsecode)
		{
			LicUtil.savePrivateFile("/sdcard/demo_applicense.xml", data, false);
		}
		
		LicUtil.Debug(TAG, "return:  "+registercode+":\n"+message.toString());
		
		
		Bundle bundle2App = new Bundle();
		
		bundle2App.putInt(TAG_REPCODE, registercode);
		bundle2App.putString(TAG_REPINFO, message.toString() );
		
		
		// Each license property becomes a string extra in the same bundle, so a property named
		// repCode or repInfo replaces that entry.
		HashMap prop = (HashMap)LicController.licData.get("properties");
		
		if( prop !=null )
		{
			Iterator pi = prop.keySet().iterator();
			
			while(pi.hasNext())
			{
				String pkey = (String)pi.next();
				
				bundle2App.putString(pkey, (String)prop.get(pkey));
			}
			
		}
		
		this.return2App(bundle2App);
		
	}
	
	
	/**
	 * Always reports RESULT_OK; callers must read repCode to tell success from failure.
	 */
	private void return2App(Bundle bundle)
	{
		Intent intent = new Intent();
		
		intent.putExtras(bundle);
	    setResult( RESULT_OK,  intent);
	    
	    finish();
	}

	private boolean verifyRepData(StringBuilder message) {

		if( this.verifynumber(message) && this.verifyExptime(message))
		{
			return true;
		}
		return false;
	}
 
	/**
	 * Same parsing and comparison as verifyExptime(), but it also appends the expiry message for
	 * the caller.
	 */
	private boolean verifyExptime(StringBuilder message)
	{
		String exptime = (String) LicController.licData.get("time");
		String day = exptime.substring(0,exptime.indexOf("T"));
		String time = exptime.substring(exptime.indexOf("T")+1,exptime.indexOf("+"));
		
		Log.d(TAG," exptime: "+day+" "+time);
		
		SimpleDateFormat Df1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date exp = null;
		
		try
		{
			exp = Df1.parse(day+" "+time);
		}
		catch(Exception e)
		{
			Log.d(TAG," parse exp time error!");
		}
	
		
		Date curr = new Date();

		if (curr.compareTo(exp) > 0) 
		{
			
			message.append("your License is out of date, the expiration time is: \n"+(exptime));
			
			return false;
		}
		
		return true;
	}
	
	private boolean verifynumber(StringBuilder message)
	{
		// String.valueOf turns a missing rule into "null", so the number check runs only when
		// matchphone is exactly "true" in any case.
		if ("true".equalsIgnoreCase(String.valueOf(LocalRulesCheck.rules.get("matchphone")))) 
		{
			String localNumber = ((String)inf.getLocalInfo("mpnumber")).trim();
			String RepNumber = ((String)LicController.licData.get("mpnumber")).trim();

			if (!localNumber.equalsIgnoreCase(RepNumber)) {
				message.append("your contract number is: \n");
				message.append(RepNumber+"\n");
				message.append("your local phone number is: \n");
				message.append(localNumber+"\n");
				
				message.append("register failed!");
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Reads licData "time", which must contain a 'T' and a '+'.
	 */
	private boolean verifyExptime()
	{
		String exptime = (String) LicController.licData.get("time");
		// Example: "2030-01-15T08:30:00+08:00" gives day "2030-01-15" and time "08:30:00". They
		// are parsed as "2030-01-15 08:30:00" in the device's default time zone, so the offset
		// after '+' is dropped.
		String day = exptime.substring(0,exptime.indexOf("T"));
		String time = exptime.substring(exptime.indexOf("T")+1,exptime.indexOf("+"));
		
		Log.d(TAG," exptime: "+day+" "+time);
		
		SimpleDateFormat Df1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date exp = null;
		
		try
		{
			exp = Df1.parse(day+" "+time);
		}
		catch(Exception e)
		{
			Log.d(TAG," parse exp time error!");
		}
	
		Date curr = new Date();

		// Valid up to and including the exact expiry instant; expired only when now is strictly
		// later.
		if (curr.compareTo(exp) > 0) 
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * Both numbers are trimmed and compared ignoring case; the check is skipped entirely unless
	 * rule matchphone is "true".
	 */
	private boolean verifynumber()
	{
		if ("true".equalsIgnoreCase(String.valueOf(LocalRulesCheck.rules.get("matchphone")))) 
		{
			String localNumber = ((String)inf.getLocalInfo("mpnumber")).trim();
			String RepNumber = ((String)LicController.licData.get("mpnumber")).trim();

			if (!localNumber.equalsIgnoreCase(RepNumber)) 
			{
				return false;
			}
		}
		
		return true;
	}

	private boolean verifyReqData() {

		return verifyPhoneInfoData();
	}

	/**
	 * All three app values must be non-null and non-empty; the first missing one fails the whole
	 * check.
	 */
	private boolean verifyApplicationData()
	{
		if(inf.getAppInfo("proline") == null || "".equals(inf.getAppInfo("proline")) )
		{
			return false;
		}
		if(inf.getAppInfo("appname") == null || "".equals(inf.getAppInfo("appname")) )
		{
			return false;
		}
		if(inf.getAppInfo("appversion") == null || "".equals(inf.getAppInfo("appversion")) )
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * The phone is checked before the IMEI, so only the first failure gets a dialog.
	 */
	private boolean verifyPhoneInfoData()
	{
		if (!LocalRulesCheck.validateMobileNumber(phonenumber.getText()
				.toString().trim())) {
			
			showInfoDialog("Infomation Alert!",ERROR_REQ_PHONE);

			return false;
		}

		if (!LocalRulesCheck.validateImei(imei.getText()
				.toString().trim())) {
			showInfoDialog("Infomation Alert!",ERROR_REQ_IMEI);
			
			return false;
		}
		
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		
		// Adds one item with id 1, which onOptionsItemSelected maps to disableSignCheck.
		menu.add(0, 1, 1, "Disable Sign Check");
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    super.onOptionsItemSelected(item);

	    // Returns true for every item id, so every selection counts as handled.
	    switch(item.getItemId())
	    {
	    case 0:
	    	
	    	changeUrl();
	    	
	    	break;

	    case 1:
	    	
	    	disableSignCheck();
	    	
	        break;
	        
	    case 2:
	    	
	    	changeReadFile("/sdcard/15550000001.xml");
	    	
	    	break;
	    	
	    case 3:
	    	
	    	changeReadFile("/sdcard/15550000002.xml");
	    	
	    	break;
	   
	    default:
	    	break;
	    }

	    return true;
	}
	
	/**
	 * Each selection flips the static flag and shows its new state in a dialog.
	 */
	private void disableSignCheck()
	{
		disableSign = !disableSign;
		
		if(disableSign)
		{
			showInfoDialog("Signunare Check", "the signunare check is disabled!!!");
		}
		else
		{
			showInfoDialog("Signunare Check", "the signunare check is reopen ");
		}
		
	}
	
	public   void   showInfoDialog(String title,String message)
	{
	       // Any exception while building or showing the dialog is swallowed, so no alert appears
	       // but the caller's flow goes on.
	       try {   
	           Dialog dialog = new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
								
							dialog.cancel();
						}
					}).create();
	           
	           dialog.show();
	           
	       } catch (Exception e) {   
	          
	       }   
	} 
	
	/**
	 * Only sets the static flag and names the file in a dialog; the file itself is not read here.
	 */
	private void changeReadFile(String filename)
	{
		checkFromLocal = true;
		
		showInfoDialog("Change License File","This will verify with the local license file located on your sdk card, license file is: \n"+filename);
	}
	
	private void changeUrl()
	{
		
	}
}
