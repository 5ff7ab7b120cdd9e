/*
 * Uploads a byte array with user, file, station and description fields to McuUtil.uploadurl
 * through HttpCommUtil, and reports the outcome as text in msg. Writing the request body comes
 * before opening the response stream, and the finally block closes the connection and streams.
 */
package com.zj.pub.mcu.util;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class ImgUpload {
    /**
     * Status of the latest upload call, overwritten by each call.
     */
    public String msg = "";

    public void upload(String filename, String StationName, String userName, String description, byte[] data) {

        HttpCommUtil hc = null;
        HttpURLConnection httpConn = null;
        DataOutputStream outputStream = null;
        InputStream inputStream = null;
        try {
            hc = new HttpCommUtil();
            httpConn = hc.getHttpURLConn(McuUtil.uploadurl);
            System.out.println("httpConn=" + httpConn);
            if (null == httpConn) {
                msg = "向服务器请求查询监控数据通讯失败";
            } else {
                outputStream = hc.openConnectionOutputStream(httpConn);

                // The int 8 and the four writeUTF fields must be read in this same order by the
                // receiver; each writeUTF string is limited to 65535 encoded bytes, and a longer
                // one throws into the catch below.
                outputStream.writeInt(8);
                outputStream.writeUTF(userName);
                outputStream.writeUTF(filename);
                outputStream.writeUTF(StationName);
                outputStream.writeUTF(description);
                System.out.println("data.length=" + data.length);
                // No length prefix goes before the raw bytes.
                outputStream.write(data, 0, data.length);
                msg = "正常";
                if (null == outputStream) {
                    msg = "向服务器请求查询监控数据输出流通讯失败";
                } else {
                    inputStream = hc.openConnectionInputStream(httpConn);
                    if (null == inputStream) {
                        msg = "获取监控数据查询的数据输入流通讯失败";
                    }
                }
                System.out.println("msg1=" + msg);
            }
        } catch (Exception e) {
            // The exception text replaces any status set earlier in this call.
            msg = e.getMessage();
            System.out.println("msg=" + msg);
        } finally {
            hc.closeConnection(httpConn, outputStream, inputStream);
            hc = null;
        }
    }
}
