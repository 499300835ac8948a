/*
 * Callback that receives the tag, caller object, result text, success flag, id and file of a cloud
 * request.
 */
package com.meltano.hnu.dataengine;

public interface CloudCallback {
    boolean cloudCallback(String request_tag, Object request_object, String request_result, boolean request_success, int request_id, String upload_file);
}
