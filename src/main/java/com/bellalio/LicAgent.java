/*
 * Manages a license file kept in the app's private storage. After setupEnvironment stores a
 * Context, initLicenseLibrary records the phone number, IMEI and IMSI from the telephony service
 * plus the caller's application details in the shared InfoCollector. updateLicense hands those
 * values to LicDownload and writes the downloaded bytes to the license file. validateLicense
 * verifies the file's signature, then reads the expiry time and IMEI for a control point out of
 * the parsed XML. The parsed DOM is cached in doc and cleared whenever a new file is written;
 * results come back as int status codes, not exceptions.
 */
package com.bellalio;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.bn.app.license.InfoCollector;
import com.bn.app.license.LicDownload;
import com.jalrotix.encrypt.CertificateCoder;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class LicAgent{
	public static final int LIC_S_OK = 0;
	/**
	 * Every error code has the top bit set, so as Java ints they are all negative and LIC_S_OK is
	 * the only non-negative value.
	 */
	public static final int LIC_E_FAIL = 0x80000008;
	public static final int LIC_E_UNEXPECTED = 0x8000FFFF;
	public static final int LIC_E_ALLOCATE_MEMORY = 0x8000FFF0;
	/**
	 * The high byte groups the codes: 0x81 device, 0x82 license file, 0x84 validation, 0x88
	 * control items, with one distinct bit per code inside each group.
	 */
	public static final int LIC_E_DEVICE_PHONE_IMEI = 0x81000001;
	public static final int LIC_E_DEVICE_PHONE_IMSI = 0x81000002;
	public static final int LIC_E_DEVICE_PHONE_NUMBER = 0x81000004;
	public static final int LIC_E_LICENSE_DOWNLOAD = 0x82000001;
	public static final int LIC_E_LICENSE_WRITE = 0x82000002;
	public static final int LIC_E_LICENSE_READ = 0x82000004;
	public static final int LIC_E_LICENSE_FORMAT = 0x82000008;
	public static final int LIC_E_LICENSE_CERTIFICATE = 0x82000010;
	
	public static final int LIC_E_VALIDATE_SIGNATURE = 0x84000001;
	public static final int LIC_E_VALIDATE_EXPIRED = 0x84000002;
	public static final int LIC_E_VALIDATE_PHONE_NUMBER = 0x84000004;
	public static final int LIC_E_VALIDATE_PHONE_IMEI = 0x84000008;
	public static final int LIC_E_VALIDATE_PHONE_IMSI = 0x84000010;
	
	public static final int LIC_E_CONTROLITEM_NOEXIST = 0x88000004;
	
	private static final String LOG_TAG = "JLicAgent";
	public static final String LICENSEFILENAME = "license_default.xml";
	
	/**
	 * Must be set by setupEnvironment before any other call, since every later step uses it for
	 * system services or private files.
	 */
	public Context nactivity = null;
	LicDownload ld = null;
	public InfoCollector inf = null;
	/**
	 * Cached parse of the license file; null means the next getXDocInstance call parses the file
	 * again.
	 */
	Document doc = null;
	
	public int setupEnvironment(Context nctx){
		int ret = LicAgent.LIC_E_FAIL;
		if(nctx != null) {
			this.nactivity = nctx;
			ret = LicAgent.LIC_S_OK;
		}
		return ret;
	}
	/**
	 * Needs setupEnvironment first; with a null context the call throws inside the try and returns
	 * LIC_E_FAIL. Any exception from the telephony calls is logged the same way, and then ld and
	 * inf may already be set while the collected info is incomplete.
	 */
	public int initLicenseLibrary(String sProductLine,
			String sAppName,
			String sAppVersion,
			String sLicenseUnitName){
		int ret = LicAgent.LIC_E_FAIL;
		try{
			
			this.ld = new LicDownload();
			this.inf = InfoCollector.getInstance();
			TelephonyManager telemgr = (TelephonyManager)nactivity.getSystemService(android.content.Context.TELEPHONY_SERVICE);
			//add the Local Infomation
			inf.setLocalInfo("mpnumber", telemgr.getLine1Number());
			inf.setLocalInfo("imei", telemgr.getDeviceId());
			inf.setLocalInfo("imsi", telemgr.getSubscriberId());
			//add the Application Infomation
			inf.setAppInfo("proline", sProductLine);
			inf.setAppInfo("appname", sAppName);
			inf.setAppInfo("appversion", sAppVersion);
			inf.setAppInfo("licenseunitname", sLicenseUnitName);
			
			ret = LicAgent.LIC_S_OK;
		}catch(Exception e){
			Log.e(LOG_TAG, e.toString());
		}
		return ret;
	}
	/**
	 * Needs initLicenseLibrary first, because ld and inf are created there. Returns LIC_S_OK only
	 * when getData returns non-null bytes and they are written to the license file; null data or
	 * any exception leaves LIC_E_FAIL.
	 */
	public int updateLicense(String sURLBase){
		int ret = LicAgent.LIC_E_FAIL;
		
		this.inf.setAppInfo("appurl", sURLBase);
		this.ld.setTimeout(5000L);
		this.ld.setUseProxy(false);
		//set Application Info
		this.ld.setProline((String)this.inf.getAppInfo("proline"));
		this.ld.setAppName((String)this.inf.getAppInfo("appname"));
		this.ld.setAppVersion((String)this.inf.getAppInfo("appversion"));
		//set Local Info
		this.ld.setPhonenumber((String)inf.getLocalInfo("mpnumber"));
		this.ld.setImei((String)inf.getLocalInfo("imei"));
		//set URL
		this.ld.setUrl((String)inf.getAppInfo("appurl"));
		
		try{
			byte[] licdata = this.ld.getData();
			if(licdata != null){
				FileOutputStream os = null;
				try{
					// Mode 0 is Context.MODE_PRIVATE, so the file is overwritten rather than
					// appended to.
					os = nactivity.openFileOutput(LICENSEFILENAME, 0);
					os.write(licdata);
					os.flush();
					// Dropping the cached DOM makes the next checkControlItem reparse the newly
					// written file instead of returning the old content.
					doc = null;
					ret = LicAgent.LIC_S_OK;
				}catch(Exception e){
					Log.w(LOG_TAG,"savePrivateFile error " + e);
				}finally{
					os.close();
				}
			}
		}catch(Exception e){
			Log.e(LOG_TAG, e.toString());
		}
		
		return ret;
	}
	/**
	 * Returns LIC_S_OK only when the signature over the whole file verifies, the time item is
	 * later than now and the imei item matches the collected IMEI. Otherwise the last failing
	 * check sets the code: expired time with a matching IMEI gives LIC_E_VALIDATE_EXPIRED, while
	 * expired time with a missing imei item gives LIC_E_LICENSE_FORMAT. A failed signature or any
	 * exception leaves LIC_E_FAIL.
	 */
	public int validateLicense(String sControlPointID){
		int ret = LicAgent.LIC_E_FAIL;
		// One-element out-parameter for checkControlItem, reused for the time lookup and then the
		// imei lookup.
		String[] sv = new String[1];
		boolean timeok = false;
		boolean imeiok = false;
		try{
			if(CertificateCoder.verifySign(readPrivateFile()))
			{
				//检查时间
				if(checkControlItem(sControlPointID, "time", sv) == LicAgent.LIC_S_OK){
					SimpleDateFormat lv_parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					lv_parser.setTimeZone(TimeZone.getDefault());
					Date lv_localDate;
					// A value written with a T between date and time is rewritten with a space to
					// fit the pattern, and it is read in the device's default time zone.
					lv_localDate = lv_parser.parse(sv[0].replace('T', ' '));
					
					java.util.Date curr = new java.util.Date();
					// Valid only while now is strictly before the expiry; an equal time counts as
					// expired.
					timeok = curr.compareTo(lv_localDate) < 0;
					if(timeok == false){
						ret = LicAgent.LIC_E_VALIDATE_EXPIRED;
					}
				}
				else
					ret = LicAgent.LIC_E_LICENSE_FORMAT;
				//检查Imei
				if(checkControlItem(sControlPointID, "imei", sv) == LicAgent.LIC_S_OK){
					// Compared, ignoring case, with the IMEI stored by initLicenseLibrary.
					imeiok = inf.getLocalInfo("imei").toString().equalsIgnoreCase(sv[0]);
					if(imeiok == false){
						ret = LicAgent.LIC_E_VALIDATE_PHONE_IMEI;
					}
				}
				else
					ret = LicAgent.LIC_E_LICENSE_FORMAT;
				if(imeiok && timeok){
					ret = LicAgent.LIC_S_OK;
				}
			}
		}catch(Exception e){
			Log.e(LOG_TAG, e.toString());
		}
		return ret;
	}
	/**
	 * Walks every licenseUnit whose name equals the licenseunitname given to initLicenseLibrary,
	 * then its direct controlPoint children with a matching ID, then their direct controlItem
	 * children whose ID is sItemName. The labelled break leaves all three loops at the first match
	 * in document order and copies that item's value attribute. With no match or a parse error it
	 * returns LIC_E_FAIL; psItemValue must have at least one element.
	 */
	public int checkControlItem(String sControlPointID, String sItemName, String[]psItemValue){
		int ret = LicAgent.LIC_E_FAIL;
		String val = null;
		try{
			NodeList licunits = this.getXDocInstance().getElementsByTagName("licenseUnit");
			Loop1:for(int i = 0; i < licunits.getLength(); i++){
				if(licunits.item(i).getAttributes().getNamedItem("name").getNodeValue().equals(this.inf.getAppInfo("licenseunitname"))){
					NodeList children = licunits.item(i).getChildNodes();
					Loop2:for(int j = 0; j < children.getLength(); j++){
						if(children.item(j).getNodeName().equals("controlPoint")
							&& children.item(j).getAttributes().getNamedItem("ID").getNodeValue().equals(sControlPointID)){
							NodeList items = children.item(j).getChildNodes();
							Loop3:for(int k = 0; k < items.getLength(); k++){
								if(items.item(k).getNodeName().equals("controlItem")
									&& items.item(k).getAttributes().getNamedItem("ID").getNodeValue().equals(sItemName)){
									val = items.item(k).getAttributes().getNamedItem("value").getNodeValue();
									ret = LicAgent.LIC_S_OK;
									break Loop1;
								}
							}
						}
					}
				}
			}
		}catch(Exception e){
			Log.e(LOG_TAG, e.toString());
		}
		// Written on every path, so after a failure the caller sees null rather than a value left
		// from an earlier lookup.
		psItemValue[0] = val;
		return ret;
	}
	
	/**
	 * After this, setupEnvironment and initLicenseLibrary must run again before any other call.
	 */
	public int destroyLicenseLibrary(){
		int ret = LicAgent.LIC_E_FAIL;
		this.doc = null;
		this.nactivity = null;
		this.ld = null;
		this.inf = null;
		ret = LicAgent.LIC_S_OK;
		return ret;
	}
	
	//get the signature Value from the license document
	String getSignatureValue(){
		String ret = null;
		try{
			ret = this.getXDocInstance().getElementsByTagName("signatureValue").item(0).getNodeValue();
		}catch(Exception e){
			Log.e(LOG_TAG, e.toString());
		}
		return ret;
	}
	//get xmldom
	Document getXDocInstance()
	throws ParserConfigurationException, FileNotFoundException, SAXException, IOException{
		// Parses only on first use or after updateLicense cleared the cache; later calls return
		// the same Document.
		if(this.doc == null) {
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			domFactory.setNamespaceAware(true);
			//reject DOCTYPE declarations where the parser supports it
			try{
				// A factory that doesn't know this feature throws ParserConfigurationException,
				// which is logged, and parsing goes on without it.
				domFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}catch(ParserConfigurationException e){
				Log.w(LOG_TAG, e.toString());
			}
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			this.doc = builder.parse(this.nactivity.openFileInput(LICENSEFILENAME));
		}
		if(this.doc == null) Log.e(LOG_TAG, "getXDocInstance FAILED !");
		return this.doc;
	}
	
	/**
	 * 读取许可证文件的全部内容
	 */
	public byte[] readPrivateFile() throws IOException {
		FileInputStream fis = null;
		byte[] buffer=null;
		try{
		fis = nactivity.openFileInput(LICENSEFILENAME);
		// The buffer is sized from available() and filled by a single read; the bytes are what
		// validateLicense passes to CertificateCoder.verifySign.
		int length = fis.available();
		  buffer = new byte[length];
	      fis.read(buffer);
		}catch(Exception e){
			Log.e(LOG_TAG, e.toString());
		}finally{
		fis.close();
		}
		return buffer;
	}
}
