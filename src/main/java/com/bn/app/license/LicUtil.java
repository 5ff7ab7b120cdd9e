/*
 * Static helpers that read and write license files and parse license XML. Reads and writes go
 * either to app private storage through LicController.controller or to an absolute path. Parsing
 * uses LicHandler and stores its result in the shared LicController.licData. The file and parse
 * methods catch and log their exceptions through Debug instead of throwing. Callers see a failure
 * only through a null buffer from readPrivateFile2 or false from parseXml2. Private-storage calls
 * need LicController.controller to be set first.
 */
package com.bn.app.license;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class LicUtil implements LicCons
{

	public static final String TAG = "LicenseUtil";
	
	/**
	 * Debug-level log wrapper used throughout the package.
	 */
	public static void Debug(String tag, String info)
	{
		Log.d(tag,info);
	}
	
	/**
	 * Uses Java serialization into private storage; an object that cannot be serialized makes
	 * writeObject throw, and the error is only logged.
	 */
	public static void saveObjFile(String fileName,Object obj)
	{
		ObjectOutputStream oos = null;
		
		FileOutputStream os = null;
		
		try
		{
			os = LicController.controller.openFileOutput(fileName, Context.MODE_PRIVATE);
			
			oos = new ObjectOutputStream(os);
			
			oos.writeObject(obj);
			
			oos.flush();
			
		} catch(Exception e)
		{
			LicUtil.Debug(TAG, "savePrivateFile error 1"+e);
		}
		finally
		{

			try
			{
				if(oos != null)
				{
					oos.close();
				}
			} catch( Exception e)
			{
				LicUtil.Debug(TAG, "savePrivateFile error 1"+e);
			}
			
		}
		
	}
	
	/**
	 * Chars are encoded with the platform default charset. internal selects private storage over a
	 * plain file path.
	 */
	public static void savePrivateFile(String fileName,char[] data,boolean internal)
	{
		FileOutputStream os = null;
		
		OutputStreamWriter outWriter = null;
		
		try
		{
			if(internal)
			{	
				os = LicController.controller.openFileOutput(fileName, Context.MODE_PRIVATE);
			}
			else
			{
				os = new FileOutputStream(fileName);
			}
			
			outWriter = new OutputStreamWriter(os);
			
			outWriter.write(data,0,data.length);
			
			outWriter.flush();
			
			outWriter.close();
			
		} catch(Exception e)
		{
			LicUtil.Debug(TAG, "savePrivateFile error "+e);
		}
		finally
		{

			try
			{
				if(os != null)
				{
					os.close();
				}
				
				if(outWriter != null)
				{
					outWriter.close();
				}
				
			} catch( Exception e)
			{
				LicUtil.Debug(TAG, "savePrivateFile error 1"+e);
			}
			
		}
		
	}
	
	/**
	 * Writes the bytes unchanged. LicRegister uses this with internal false to keep the raw
	 * license file on external storage.
	 */
	public static void savePrivateFile(String fileName,byte[] buffer,boolean internal)
	{
		FileOutputStream os = null;
		
		OutputStreamWriter outWriter = null;
		
		try
		{
			if(internal)
			{	
				os = LicController.controller.openFileOutput(fileName, Context.MODE_PRIVATE);
			}
			else
			{
				os = new FileOutputStream(fileName);
			}
			
			os.write(buffer);
			
			os.flush();
			
		} catch(Exception e)
		{
			LicUtil.Debug(TAG, "savePrivateFile error "+e);
		}
		finally
		{

			try
			{
				if(os != null)
				{
					os.close();
				}
				
				if(outWriter != null)
				{
					outWriter.close();
				}
				
			} catch( Exception e)
			{
				LicUtil.Debug(TAG, "savePrivateFile error 1"+e);
			}
			
		}
		
	}
	
	/**
	 * Reads the whole private file one char at a time, only to log its text; nothing is returned.
	 */
	public static void readPrivateFile(String filename)
	{
		FileInputStream fis = null;
		
		InputStreamReader inReader = null;
		
		try
		{
			fis = LicController.controller.openFileInput(filename);
			
			inReader = new InputStreamReader(fis);
			
			StringBuffer sb = new StringBuffer();
			
			int ch = 0;
			
			while( (ch=inReader.read())  != -1)
			{
				
				sb.append((char)ch);
				
			}
			
			LicUtil.Debug(TAG, sb.toString());
			
		} catch(Exception e)
		{
			LicUtil.Debug(TAG, "readPrivateFile error "+e);
		}
		finally
		{

			try
			{
				if(fis != null)
				{
					fis.close();
				}
				
				if(inReader != null)
				{
					inReader.close();
				}
				
			} catch( Exception e)
			{
				LicUtil.Debug(TAG, "readPrivateFile error 2"+e);
			}
			
		}
		
	}
	
	/**
	 * On success it replaces LicController.licData. The debug line after that needs "time" and
	 * "mpnumber" entries; if either is missing, the exception is caught after licData has already
	 * changed.
	 */
	public static void parseXml(String filename)
	{
		try {
			
			SAXParserFactory saxParFac = SAXParserFactory.newInstance();
			// LicHandler matches element local names, which only a namespace-aware parser reports
			saxParFac.setNamespaceAware(true);
			
			// keep external entities out of the license file
			try {
				saxParFac.setFeature("http://xml.org/sax/features/external-general-entities", false);
				saxParFac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception ignored) {
			}
			
		    SAXParser saxParser = saxParFac.newSAXParser();
			
			LicHandler handler = new LicHandler();
			
			FileInputStream fis = null;
			
			fis = new FileInputStream(filename);
			
			saxParser.parse(fis,handler);
			
			LicController.licData = handler.getLicData();
			
			LicUtil.Debug(TAG," parsexml finished \n "+LicController.licData.get("time").toString().trim()+"\n"
					+LicController.licData.get("mpnumber").toString().trim());
			
		} catch (Exception e) {
			LicUtil.Debug(TAG,"Parse Result Error: "+e);
		}
		
	}
	
	public static boolean isFileExisted(String filename)
	{
		File file = new File(filename);

		return file.exists();
		
	}
	
	/**
	 * The buffer is sized from available() and filled by a single read call; if the file cannot be
	 * opened, null is returned.
	 */
	public static byte[] readPrivateFile2(String filename,boolean inter)
	{
		FileInputStream fis = null;
		
		byte[] buffer = null;
		
		try
		{
			LicUtil.Debug(TAG,"readPrivateFile2  "+filename);
			
			if(inter)
			{
				fis = LicController.controller.openFileInput(filename);
			}
			else
			{
				fis = new FileInputStream(filename);
			}
			
			int length = fis.available();
			
			buffer = new byte[length];
			
			fis.read(buffer);
			
		} catch(Exception e)
		{
			LicUtil.Debug(TAG, "readPrivateFile2 error "+e);
		}
		finally
		{

			try
			{
				if(fis != null)
				{
					fis.close();
				}
				
			} catch( Exception e)
			{
				LicUtil.Debug(TAG, "readPrivateFile error 2"+e);
			}
			
		}
		
		return buffer;
	}
	
	/**
	 * Returns true unless parsing throws. Null or malformed content gives false and leaves
	 * LicController.licData as it was, because the assignment comes after parse.
	 */
	public static boolean parseXml2(byte[] content)
	{
		boolean result = true;
		
		try {
			
			SAXParserFactory saxParFac = SAXParserFactory.newInstance();
			// LicHandler matches element local names, which only a namespace-aware parser reports
			saxParFac.setNamespaceAware(true);
			
			// keep external entities out of the license file
			try {
				saxParFac.setFeature("http://xml.org/sax/features/external-general-entities", false);
				saxParFac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception ignored) {
			}
			
		    SAXParser saxParser = saxParFac.newSAXParser();
			
			LicHandler handler = new LicHandler();
			
			LicUtil.Debug(TAG," parseXml2 begin:  ");
			
			ByteArrayInputStream bais = new ByteArrayInputStream(content);
			
			saxParser.parse(bais,handler);
			
			LicController.licData = handler.getLicData();
			
			LicUtil.Debug(TAG," parseXml2 finished ");
			
		} catch (Exception e) {
			
			result = false;
			
			LicUtil.Debug(TAG,"Parse Result Error: "+e);
		}
		
		return result;
	}
}
