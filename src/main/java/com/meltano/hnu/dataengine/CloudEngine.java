/*
 * Holds the file-server address, client name and client key as static settings and sends file
 * requests with them. writeFile and createPath each build a RequestMap from the client key, client
 * name and save path, then pass it with the current requestURL and the caller's callback to
 * CouldHttpRequester. The host setters rebuild the URLs from hostIp, hostPort and fileHostNAME.
 * Settings are read when each request is made, so they must be set before the request. clientKey
 * stays null until setClientKey is called.
 */
package com.meltano.hnu.dataengine;

import java.io.File;

public class CloudEngine {
    private static String clientKey;
    private static String clientName = "hndjh";
    private static String requestURL = "172.16.33.42:8008/fe/FileServlet";

    private static String hostIp = "172.16.33.42";
    private static String hostPort = "8008";
    private static String fileHostNAME = "fe";
    private static String fileHostServlet = "/FileServlet";
    private static String requestHostURL = "http://172.16.33.42:8008";

    public static void setHostIp(String hostIp_) {
        hostIp = hostIp_;
        updatarequestURL();
    }
    public static void setHostPort(String hostPort_) {
        hostPort = hostPort_;
        updatarequestURL();
    }
    public static void setFileHostNAME(String fileHostNAME_) {
        fileHostNAME = fileHostNAME_;
        updatarequestURL();
    }
    /**
     * Recomputes requestURL from the given base and the current fileHostNAME; hostIp and hostPort
     * keep their old values.
     */
    public static void setRequestHostURL(String requestHostURL_) {
        requestHostURL = requestHostURL_;
        requestURL = requestHostURL+"/"+ fileHostNAME + fileHostServlet;
    }

    /**
     * Replaces only requestURL, so getfileHostURL still uses requestHostURL and the two can point
     * to different hosts.
     */
    public static void setRequestURL(String URL) {
        requestURL = URL;
    }

    /**
     * Builds a query fragment with height first, e.g. (100, 200) gives "?size=100*200".
     */
    public static String appendSizeParam(int hgt,int wdt) {
        return "?size="+hgt+"*"+wdt;
    }

    public static String getRequestURL() {
        return requestURL;
    }
    public static String getfileHostURL() {
        return requestHostURL+"/"+ fileHostNAME;
    }

    public static void setClientName(String name) {
        clientName = name;
    }

    public static void setClientKey(String key) {
        clientKey = key;
    }

    /**
     * localPath names a file on the device and path is passed as the save path; "writeFile" goes
     * to the requester as the first argument, ahead of request_object and the callback.
     */
    public static void writeFile(String localPath, String path, Object request_object, CloudCallback callback) {
        RequestMap params = new RequestMap();
        params.setClientKey(clientKey);
        params.setClientName(clientName);
        params.setSavePath(path);
        CouldHttpRequester.uploadFile("writeFile", new File(localPath), params, requestURL, request_object, callback);
    }

    /**
     * Sends the same client fields as writeFile but with no local file, using the "createPath"
     * tag.
     */
    public static void createPath(String path, Object request_object, CloudCallback callback) {
        RequestMap params = new RequestMap();
        params.setClientKey(clientKey);
        params.setClientName(clientName);
        params.setSavePath(path);
        CouldHttpRequester.createPath("createPath", params, requestURL, request_object, callback);
    }

    /**
     * Rebuilds both URLs from the host parts, so a value set through setRequestHostURL or
     * setRequestURL is lost on the next host setter call.
     */
    private static void updatarequestURL(){
        requestHostURL = "http://"+ hostIp +":"+ hostPort;
        requestURL = requestHostURL+"/"+ fileHostNAME + fileHostServlet;
    }
}
