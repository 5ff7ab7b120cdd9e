/*
 * Fetches data over HTTP and reports it through a Downloadable callback. Callers set the request
 * fields with the setters and then call run, directly or on a thread, since the class implements
 * Runnable. run calls getData, which builds a GET URL from the fields and reads a 200 response
 * fully into a byte array; any other status yields null. run then waits timeout milliseconds and
 * passes the bytes and a status of 1, or 0 after an exception, to getDownloadDate.
 */
package com.bn.app.license;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;

public class LicDownload implements Runnable, LicCons {
    private static final String TAG = "LicenseDownload";

    /**
     * Callback target; it must be supplied through the one-argument constructor, because run calls
     * it unconditionally.
     */
    Downloadable obj;

    String proline = "";

    String appname = "";

    String appversion = "";

    String phonenumber = "";

    String imei = "";

    String url = "";

    boolean useProxy = false;

    /**
     * Milliseconds that run sleeps after a download before reporting; the default is 10 seconds.
     */
    Long timeout = 10000l;

    private int responsecode = 0;

    public LicDownload() {

    }

    public LicDownload(Downloadable obj) {
        this.obj = obj;
    }

    public void run() {
        byte[] result_data = null;
        responsecode = 0;
        try {
            LicUtil.Debug(TAG, " LicenseDownload is running ! ");
            result_data = getData();
            // If the sleep is interrupted, the status becomes 0, but the bytes already fetched are
            // still passed to the callback.
            Thread.sleep(timeout);
            // Status 1 only means no exception occurred; a non-200 response also reaches this
            // line, with null data.
            responsecode = 1;
        } catch (Exception e) {
            responsecode = 0;
        }
        // The callback runs on whichever thread called run.
        obj.getDownloadDate(result_data, responsecode);
    }

    public void setPhonenumber(String phonenumber) {
        this.phonenumber = phonenumber;
    }

    public void setProline(String proline) {
        this.proline = proline;
    }

    public void setAppName(String appName) {
        this.appname = appName;
    }

    public void setAppVersion(String appVersion) {
        this.appversion = appVersion;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUseProxy(boolean useProxy) {
        this.useProxy = useProxy;
    }

    public void setTimeout(Long timeout) {
        this.timeout = timeout;
    }

    public byte[] getData() throws Exception {

        byte[] result_data = null;

        InputStream is = null;

        HttpResponse response = null;

        HttpGet httpget = null;

        try {

            LicUtil.Debug(TAG, "begint to getdata: ");
            HttpClient httpclient = new DefaultHttpClient();

            if (useProxy) {
                // The proxy host and port are fixed; useProxy only decides whether they are
                // applied.
                HttpHost proxy = new HttpHost("proxy.example", 8080);
                httpclient.getParams().setParameter(
                        ConnRoutePNames.DEFAULT_PROXY, proxy);

                LicUtil.Debug(TAG, "use proxy:" + proxy.getHostName());
            }
            LicUtil.Debug(TAG, "req: " + createRequestUrl());
            httpget = new HttpGet(createRequestUrl());
            response = httpclient.execute(httpget);
            int status = response.getStatusLine().getStatusCode();

            LicUtil.Debug(TAG, "Get Status: " + status);
            if (HttpStatus.SC_OK == status) {
                // A fixed 2 MiB pool caps the response. For example, reads of 1000, 1000 and 500
                // bytes give content_len 2500 and a 2500-byte result array.
                byte[] contentpool = new byte[2 * 1024 * 1024];
                int content_len = 0;
                byte[] buf = new byte[1000];
                is = response.getEntity().getContent();
                int len;
                while ((len = (is.read(buf))) > 0) {
                    // A chunk that would overflow the pool is rejected rather than truncated, so
                    // getData throws and run reports status 0.
                    if (len > contentpool.length - content_len) {
                        throw new IOException("Response larger than "
                                + contentpool.length + " bytes");
                    }
                    System.arraycopy(buf, 0, contentpool, content_len, len);
                    content_len += len;
                }
                result_data = new byte[content_len];
                System.arraycopy(contentpool, 0, result_data, 0, content_len);
                return result_data;

            } else {
                LicUtil.Debug(TAG, "Response Status: " + status);
            }

        } finally {
            // Only closing the stream has an effect here; nulling the locals changes nothing
            // outside this method.
            try {
                if (null != httpget)
                    httpget = null;
                if (null != response)
                    response = null;
                if (null != is) {
                    is.close();
                    is = null;
                }
            } catch (Exception e) {
                LicUtil.Debug(TAG, " Close Download Stream error : " + e);
            }
        }
        // Reached only for a non-200 status, so this returns null.
        return result_data;
    }

    public String createRequestUrl() {
        // Fields are joined without URL encoding, so each one must already be valid in a query
        // string. For example, url "u" with all fields empty gives
        // "u?pl=&pn=&pv=&mpnumber=&imei=".
        String req = url + "?" 
                    + "pl=" + proline + "&"
                    + "pn=" + appname + "&" 
                    + "pv=" + appversion + "&" 
                    + "mpnumber=" + phonenumber + "&" 
                    + "imei=" + imei;
        return req;
    }

}
