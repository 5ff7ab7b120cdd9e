/*
 * Receives the bytes a download fetched plus a status flag.
 */
package com.bn.app.license;

public interface Downloadable {
    public void getDownloadDate(byte[] data, int status);
}
