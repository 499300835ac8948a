/*
 * Downloads the body of a URL by one HTTP GET into memory, giving null instead of throwing when
 * the status is not 200 or the request fails.
 */
package com.meltano.hnu.uitls.download;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 文件下载
 */
public class DownloadFile {

	/**
	 * GET下载url的内容
	 * 
	 * @return 文件内容，下载失败时为null
	 */
	public byte[] download(String url) {
		HttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(new HttpGet(url));
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return null;
			}
			return EntityUtils.toByteArray(response.getEntity());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// A fresh client is made on each call, so its connections are released here on every
			// path, including both early returns.
			client.getConnectionManager().shutdown();
		}
	}
}
