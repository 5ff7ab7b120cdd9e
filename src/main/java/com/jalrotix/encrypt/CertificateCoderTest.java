/*
 * Exercises CertificateCoder's signing, verification and encryption helpers against license files
 * and key material. testSignLicense and isXMLValid share one path: read the license bytes, use
 * searchEndSign to find where the signed region ends, take the hex text between the signatureValue
 * tags, turn it into bytes and verify the region with verifyByPub2 and the embedded public key.
 * testSignAll runs an MD5 digest through key generation, private-key encryption, decryption and
 * signing, while test and testSign use the keystore and certificate files named in the fields.
 * Results go to the log, and testAll runs only testSignLicense.
 */
package com.jalrotix.encrypt;

import android.util.Log;

import com.bn.app.license.LicController;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Map;

public class CertificateCoderTest {
	
	/**
	 * Keystore password, key alias and file names, used only by test and testSign.
	 */
	private String password = "123456";
	private String alias = "testLicenseKeyPair";
	private String certificatePath = "LicTest.crt";
	private String keyStorePath = "Lickeystore.bks";
	private String content = "test.xml";
	private static final String TAG = "CertificateCoderTest";
	
	
	/**
	 * test signValue
	 */
	private final String signvalue  = "7931365e5a7b5f7ae182e10160fea9e82170ca63c9ecc4655c8487af89de8776e7ceceac76c95128a6913441b59d7342428ca9aef5f32cfcd4a08c2a9c5ef2e04c033174b07b1ee56bc51abf03602b2851eca7c42070d02ead6dc491e241273f641d4317c322705f86e7558de7faf75baf8b9c0ad8271cb0283d42027e251b62";
	
	
	/**
	 * test pubKey
	 */
	
	final String pubKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDamJ4HuJ7PXgB4tMSbqe4s0RsqGT5PxYutK53lDrQM/niQhLTHZapaLbZXq0TsTMsOWYp9MYXrJRicqImM13usUCfeUdMgP2yFFwowjop05fGzMFAUhFWMluJXN+aUWwRTfx4N6BkblC43xOmvwp50KFCKFPSeiL958pWgVW1TdQIDAQAB";
	
	
	
	public CertificateCoderTest(){
		
	}
	
	/**
	 * Runs only testSignLicense; any exception is logged at debug level, not rethrown.
	 */
	public static void testAll(){
		try{
			CertificateCoderTest cct = new CertificateCoderTest();
			cct.testSignLicense();
		}catch(Exception e){
			Log.d(TAG, " test error "+e);
		}
	}
	
	/**
	 * Byte pattern that searchEndSign looks for; the end of its first match marks the end of the
	 * signed region.
	 */
	private static byte[] Licensedata_End_Tag = {60,47,108,105,99,101,110,115,101,68,97,116,97,62};
	/**
	 * The hex-encoded signature sits between these two markers.
	 */
	static String SignValue_Start_Tag="<signatureValue>";
	static String SignValue_End_Tag="</signatureValue>";
	/**
	 * 校验签名
	 */
	public void testSignLicense(){
		try{
			byte[] data=null;
			FileInputStream inputStream=null;
			InputStreamReader inputStreamReader = null;
			
			// Reads through the Context held in LicController.controller, so that field must be
			// set before this runs.
			inputStream = LicController.controller.openFileInput("applicense.xml");
            
			
			int i=inputStream.available();
    		 Log.d(TAG, " length i "+i);
    		byte[] abyte0 = new byte[i];
            // Reads one byte at a time, up to the count that available() reported.
            for(int j = 0;j < i;j++){
            	  abyte0[j] = (byte)inputStream.read();
            }
            
            
            
            Log.d(TAG, " abyte0  "+abyte0.length);
        	 int endIndex=searchEndSign(abyte0);
        	 Log.d(TAG, " searchEndSign  finished   ");
        	 // data runs from the first byte of the file through the end tag, and it is the
        	 // content whose signature is checked.
        	 data=new byte[endIndex];
 				
        	 System.arraycopy(abyte0, 0, data, 0, endIndex);
        	 
        	 
        	 // The signature tags are looked up in the text of the whole file, not only in data.
        	 String lv_signnature = new String(abyte0);
        	 
            // start points just past the opening tag: if the tag begins at index 100, start is
            // 116, since the tag is 16 characters long.
            int start=lv_signnature.indexOf(SignValue_Start_Tag)+SignValue_Start_Tag.length();
            int end = lv_signnature.indexOf(SignValue_End_Tag);
            String svalue = lv_signnature.substring(start,end);
            Log.d(TAG, " svalue:\n"+svalue);  
            // Each pair of hex characters becomes one byte: "7f" gives 127, and "e1" gives 225,
            // stored as -31 after the cast; an odd trailing character is ignored.
            byte[] digest =new byte[svalue.length()/2];    
              for (int i1 = 0; i1 < (svalue.length()/2); i1++){   
                   String byteValue = svalue.substring(i1 * 2, i1* 2 + 2);   
                    int val = Integer.parseInt(byteValue, 16);   
                    digest[i1] = (byte) val;   
               }  
              Log.d(TAG, " pubkey:\n"+pubKey);
             // Checks digest as the signature over data, using the pubKey field.
             boolean result = CertificateCoder.verifyByPub2(data,pubKey,digest);
             
             Log.d(TAG, " verify result :"+result);
        	 
		} catch (Exception e) {
			Log.d(TAG, " testSignLicense:  error "+e);
			
		}
	}
	
	
	
	/**
	 * 公私匙加密解密
	 */
	public void testSignAll(){
		try{
			Map keyMap = CertificateCoder.initKey2();
			String privatekey = CertificateCoder.getPrivateKey2( keyMap);
			String publickey = CertificateCoder.getPublicKey2(keyMap);
			Log.d(TAG, " PrivateKey:  "+privatekey+"\n");
			Log.d(TAG, " publickey:  "+publickey+"\n");
			
			
			//test Private and public key
			byte[] data=null;
			FileInputStream inputStream=null;
			InputStreamReader inputStreamReader = null;
			
			inputStream = LicController.controller.openFileInput("applicense.xml");
			inputStreamReader = new InputStreamReader(inputStream);
			StringBuffer sb = new StringBuffer();  
			int ch = 0 ;  
			while ((ch = inputStreamReader.read()) != -1) {  
				sb.append((char) ch);  
			}  
			// The file is read as characters and encoded again with the default charset, so these
			// bytes can differ from the raw file.
			data = sb.toString().getBytes();  
			// The digest, not the file content, is what gets encrypted, decrypted and signed
			// below.
			byte[] digest =CertificateCoder.encryptMD5(data);//add md5
			Log.d(TAG, " md5digest:  "+ (new String(digest)) +"\n");
			
			byte[] encrypri = CertificateCoder.encryptByPriKey2(digest, privatekey);
			
			
			// Decrypting with the same private key should give back the digest, and the log shows
			// whether the round trip worked.
			byte[] dencrypri = CertificateCoder.decryptByPriKey2(encrypri, privatekey);
			Log.d(TAG, " en-de-data-Private:  "+(new String(dencrypri))+"\n");
			
			
			String signValuePri = CertificateCoder.signByPriKey2(digest, privatekey);
			Log.d(TAG, " sign original data:  "+ signValuePri+"\n");  
			
		}catch(Exception e){
			Log.d(TAG, " testSignAll "+e);
		}
	}
	
	
	/**
	 * 完全是公匙验证
	 */
	public void verifyPubSign(){
		try{
			String pub = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCs4pffQO2docqOiBKiwvx7+bSWQTsK221fjXWk+qjNyUXdka4NzXX3RMaDkl61qYHGg34PX1VpZRkz6+cSADgsQBnGD+3tLaJshuqkAy9SPNiyAp4ihNlig/NxMGOEDHLyL1jw1V8pM2ntpqrR+2rbVT1U++XFoBCOa042YGiX3QIDAQAB";
			String sign = "0cf122cf1d252308277a91556f7e24274222a29f2f0285e9943715b5f7e16d5fc00b03c9b7f2aec7c13ad5ee921d53b64fe90a4ebc363c3104b9e1dc3475e1f69887270ea7a3db0b556a2a7d0f13d2349bdb568f2153e0a995d861f002d877e5ae368b06289b3b3823dc251298cf6eaf925753aa48ef372aaec6a98d575eb900";
			byte[] data=null;
			FileInputStream inputStream=null;
			InputStreamReader inputStreamReader = null;
			
			inputStream = LicController.controller.openFileInput("applicense.xml");
			inputStreamReader = new InputStreamReader(inputStream);
			StringBuffer sb = new StringBuffer();  
			int ch = 0 ;  
			while ((ch = inputStreamReader.read()) != -1) {  
				sb.append((char) ch);  
			}  
			
			
			
		}catch(Exception e){
			
		}
	}
	
	
	
	/**
	 * Sends a fixed string through public-key encryption with the certificate file and private-key
	 * decryption with the keystore; matching in and out lines in the log show the pair works.
	 */
	public void test()throws Exception{
		Log.d(TAG, " cert Test begin ");  
		String inputStr = "test keyPair";  
		byte[] data = inputStr.getBytes();  
		//加密后的数据  
		byte[] encrypt = CertificateCoder.encryptByPublicKey(data, certificatePath);  
		Log.d(TAG, " ok1 "+(new String(encrypt)));
		//解密后的数据  
		byte[] decrypt = CertificateCoder.decryptByPrivateKey(encrypt, keyStorePath, alias, password);  
		Log.d(TAG, " ok2 ");
		String outputStr = new String(decrypt);  
		Log.d(TAG, "in: "+inputStr+"\n\r"+"out: "+outputStr);
		 
	}
	
	
	/**
	 * Encrypts with the keystore's private key and decrypts with the certificate. It then signs
	 * the ciphertext with the keystore and verifies that signature against the certificate.
	 */
	public void testSign() throws Exception{
		
		String inputStr = "sign";  
		byte[] data = inputStr.getBytes();  
		
		//加密后的数据  
		byte[] encodedData = CertificateCoder.encryptByPrivateKey(data, keyStorePath, alias, password);  
		//解密后的数据  
		byte[] decodedData = CertificateCoder.decryptByPublicKey(encodedData, certificatePath);  

		String outputStr = new String(decodedData);  
		Log.d(TAG, "testSign1: "+inputStr+"\n\r"+"out: "+outputStr);  
		
		
		//校验
		String sign = CertificateCoder.signByKS(encodedData,keyStorePath, alias, password);
		Log.d(TAG, "test sign: "+ sign);  
		boolean status = CertificateCoder.verifyByCert(encodedData, sign, certificatePath);  
		Log.d(TAG, "sign status: "+status);  
	}
	
	
	
	
	/**
	   * 返回签名域的字节数，即从正文开头到 Licensedata_End_Tag（</licenseData>）结尾的长度
	   * @param abyte0：xml正文 
	   * 
	   * @return  签名域的字节数
	   */
	  static int searchEndSign(byte[] abyte0)
	  {
	    // Tries each start index i in turn. The inner loop compares the tag bytes from i and sets
	    // flag at the first mismatch. On a full match i has already been incremented once, so i -
	    // 1 is the tag's start, and adding the 14-byte tag length gives the index just past it: a
	    // match starting at 20 returns 34.
	    boolean flag = false;
	    //当前尝试匹配 Licensedata_End_Tag 的起始坐标
	    int i = 0;
	    
	    do
	    {
	    	int j = i;
	    	flag = false;
	    	for (int k = 0; k < Licensedata_End_Tag.length; k++)
		      {
		        if (abyte0[j] == Licensedata_End_Tag[k])
		        {
		        	j++;
		        	continue;
		        } else
		        {
		          flag = true;
		          break;
		        }
		        
		      }
	    	// Incremented even after a full match, which the return expression undoes by
	    	// subtracting one.
	    	i++;
	    } while (flag && i < abyte0.length);
	    return i - 1 + Licensedata_End_Tag.length;
	  }
	  
	  /**
	   * Runs the same verification as testSignLicense on a java.io.File and returns the result;
	   * any exception is printed to standard output and gives false.
	   */
	  public static boolean isXMLValid(File file){
		  try{
			  int i=(int)file.length();
			  byte[]abyte0=new byte[i];
			  FileInputStream inputStream=new FileInputStream(file);
			  // A single read call is expected to fill all file.length() bytes.
			  inputStream.read(abyte0, 0, i);
			  int endIndex=searchEndSign(abyte0);
			  byte[] data=new byte[endIndex];
				
        	 System.arraycopy(abyte0, 0, data, 0, endIndex);
        	 
        	 
        	 String lv_signnature = new String(abyte0);
        	 
            int start=lv_signnature.indexOf(SignValue_Start_Tag)+SignValue_Start_Tag.length();
            int end = lv_signnature.indexOf(SignValue_End_Tag);
            String svalue = lv_signnature.substring(start,end);
            byte[] digest =new byte[svalue.length()/2];    
              for (int j= 0; j < (svalue.length()/2); j++){   
                   String byteValue = svalue.substring(j * 2, j* 2 + 2);   
                    int val = Integer.parseInt(byteValue, 16);   
                    digest[j] = (byte) val;   
               }  
            
			  
			  
            // A new instance is created only to reach the non-static pubKey field.
            return CertificateCoder.verifyByPub2(data, new CertificateCoderTest().pubKey, digest);
		  }catch(Exception e){
			  System.out.println(""+e);
		  }
		return false;
		  
	  }
	

}
