/*
 * Applies server replies and pushed messages to the local database and tells the UI through
 * broadcast Intents. serverCallback reacts to the "loginCheck" and "queryKewordsList" replies.
 * dealAndJudgeCheckinData and dealAfterReceiveMqtt save each incoming record and pass the result
 * to dealRecvMessage. They then acknowledge the record IDs with one "receipt" call through
 * recepitMsg, and a "login_destory" message ends the loop early. dealRecvMessage dispatches "cmd"
 * messages by businessId; contact-related ones call getContactFromService, whose callback hands
 * the fresh "txl" block to updateLocalDBContacts together with the session and business IDs, so
 * the "ContactChangeMessage" broadcast can carry them.
 */
package com.meltano.hnu.dataengine;

import android.content.Intent;
import android.util.Log;

import com.meltano.hnu.entity.MQTTContent;
import com.meltano.hnu.entity.MQTTRecord;
import com.meltano.hnu.uitls.DateUtil;
import com.meltano.hnu.uitls.GsonUtil;
import com.meltano.hnu.uitls.StringUtil;
import com.meltano.hnu.uitls.ormLite.ContactDao;
import com.meltano.hnu.uitls.ormLite.DictDataAccountDao;
import com.meltano.hnu.uitls.ormLite.KeyBookDao;
import com.meltano.hnu.uitls.ormLite.Message;
import com.meltano.hnu.uitls.ormLite.MessageSession;
import com.meltano.hnu.uitls.ormLite.MessageSessionDao;
import com.meltano.hnu.uitls.ormLite.PublicAccountDao;
import com.meltano.msc.pwdjni.StoreJNI;
import com.google.gson.Gson;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 说明数据层所用到的一些功能方法
 */
public class DataEngine implements ServerCallback {

    /**
     * 更新本地java服务层的联系人、群组数据
     * @param data 服务返回的数据
     */
    public void updateLocalDBContacts(Map<String,Object> data){
    	// Broadcasts on change, with no session or business ID extras.
    	updateLocalDBContacts(data, true,null,null);
    }
    
    /**
     * 更新本地java服务层的联系人、群组数据
     * @param data 服务返回的数据
     */
    public void updateLocalDBContacts(Map<String,Object> data,String sessionID,String businessID){
    	// Broadcasts on change and forwards both IDs so they can be added to the Intent as extras.
    	updateLocalDBContacts(data, true,sessionID,businessID);
    }

    /**
     * 更新本地java服务层的联系人、群组数据
     * @param data 服务返回的数据
     * @param shoudBroadcast 是否要发送通知广播
     */
    public void updateLocalDBContacts(Map<String,Object> data,boolean shoudBroadcast,String sessionID,String businessID){
        // Read before the null check; a non-String "version" value throws ClassCastException here.
        String version = (String) data.get("version");
        List<Map<String,Object>> updates = (List<Map<String, Object>>) data.get("updates");
        // A missing "updates" list leaves everything untouched, including the stored version. An
        // empty list still saves the version and runs the DAO call, but sends no broadcast.
        if(updates != null){
            //成功后更新通讯录版本号全局变量
            DE.setGlobalVar(DE.getUserRealId() + "AddressBookVersion", version);
            //直接插入数据库,进行非重复处理
            try {
                ContactDao.updataDBwithSQLiteStatement(updates, false);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // Needs both the caller's flag and at least one updated row, so an empty delta causes
            // no UI refresh.
            if(shoudBroadcast && updates.size()>0){
                //发送自定义通讯录广播
                Intent i = new Intent("ContactChangeMessage");
                // Extras are added only when non-null, so receivers must handle their absence.
                if(null!=sessionID){
                	 //群消息id
                    i.putExtra("sessionID", sessionID);
                }
                if (businessID!=null) {
                	//业务id
                    i.putExtra("businessId", businessID);
				}
               
                DE.getApplicationContext().sendBroadcast(i);
            }
        }
    }

    @Override
    public boolean serverCallback(String name, Map<String, Object> data,
                                  boolean success, int code, String desc,
                                  Map<String, Object> request_params) {
        // Only two call names are acted on; every other name falls through to return true.
        if(name.equals("loginCheck")){//验证登录用户名密码
            if (success) {
                // On success "userinfo" must be present, since the next line dereferences it.
                Map<String,Object> userinfo = (Map<String, Object>) data.get("userinfo");
                DE.setUserId(DE.getStringFromNumber(userinfo.get("userId")));//用户id
                DE.setUserPassword(DE.getStringFromNumber(userinfo.get("pwd")));//用户密码
                DE.setOrgId(DE.getStringFromNumber(userinfo.get("refId")));//用户的组织id
                //保持用户的真实userId，作为通讯录版本号部分key值
                DE.setGlobalVar("USER_REALID",StringUtil.Object2String(request_params.get("USER_NAME")));
                //处理通讯录相关
                Map<String, Object> txl = (Map<String, Object>) data.get("txl");
                if(txl!=null){
                    // Logs the request parameters, not the txl block itself.
                    Log.d("", "FLAG  updateLocalDBContacts txl=" + request_params);
                    // No broadcast during login: the contact tables are filled before any screen
                    // that listens for the change.
                    updateLocalDBContacts(txl, false,null,null);
                }
                // One try covers apps, dict, the public-session update and the timestamp, so a
                // failure in any DAO call also skips setting LAST_REFRESH_PUBLIC_TIME.
                try {
                    List<Map<String, Object>> apps = (List<Map<String, Object>>) data.get("apps");
                    List<Map<String, Object>> dict = (List<Map<String, Object>>) data.get("dict");
                    PublicAccountDao.updataDBwithSQLiteStatement(apps);
                    DictDataAccountDao.updataDBwithSQLiteStatement(dict);
                    //更新公众号会话
                    MessageSessionDao.updatePublicSession();
                    DE.setGlobalVar("LAST_REFRESH_PUBLIC_TIME", DateUtil.getCurrentDateTime());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }else if(name.equals("queryKewordsList")){
            if(success){
                try {
                    Gson gson = new Gson();
                    // Gson turns the "list" value into JSON, which goes to DES.encryptDES along
                    // with StoreJNI.stringFromJNI2(). The result and keywordMaxVersion are handed
                    // to KeyBookDao. A missing keywordMaxVersion throws NullPointerException,
                    // which the catch logs.
                    KeyBookDao.updateKeyBooks(data.get("keywordMaxVersion").toString(), DES.encryptDES(gson.toJson(data.get("list")), StoreJNI.stringFromJNI2()));
                    // Saved only after updateKeyBooks returns, so if storing fails the old version
                    // stays. The next check-in comparison then requests the list again.
                    // dealAndJudgeCheckinData reads the same key.
                    DE.setGlobalVar(DE.getUserId() + "keyBookVersion", data.get("keywordMaxVersion").toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Returns true for every name and outcome.
        return true;
    }

    /**
     * 发送消息
     * @param messageMap 消息数据Map
     * @param callback 回调
     */
    public void sendMessage(HashMap<String,Object> messageMap, ServerCallback callback){
        String cmd = "sendMessage";
        // With no user ID nothing is sent and the callback is never invoked.
        if(DE.getUserId() != null){
            Message message = null;
            try {
                // The request is issued before the local save; if serverCall throws, the message
                // is neither saved nor broadcast.
                ServerEngine.serverCall(cmd,(Map<String,Object>)messageMap.get("content"),callback);
                message = MessageSessionDao.updataDBwithSQLiteStatement(messageMap);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A failed or null save produces no broadcast.
            if (message == null) {
                return;
            }
            // Unlike sendMessageToUI, this broadcast carries no "isremind" extra and takes its
            // session ID from the message itself.
            Intent i = new Intent(DE.getMessageBroadcastName());
            i.putExtra("messageId", message.ID);
            i.putExtra("messageType", message.messageType);
            i.putExtra("messageText",message.text);
            i.putExtra("senderId", message.senderId);
            i.putExtra("receiverId", message.receiverId);
            i.putExtra("sessionId",message.mesSesion_sess_id);
            DE.getApplicationContext().sendBroadcast(i);
        }

    }


    /**
     * 处理签到返回的数据,并且处理其他多种情况 如:在其他设备上修改了密码或重置了帐户等,本设备需要处理安全退出
     */
    public void dealAndJudgeCheckinData(Map<String,Object> data) throws SQLException {

        // Null data is ignored without any broadcast.
        if(data != null){
            // String.valueOf accepts either a Boolean true or the string "true". A missing
            // "result" becomes "null" and triggers the sign-out broadcast.
            if(!"true".equals(String.valueOf(data.get("result")))){
                //通知安全退出  code=1
                Intent i = new Intent("OTHER_CHANGE_BROADCAST");
                i.putExtra("code", "1");
                i.putExtra("desc", "登录状态已经失效，请重新登录！");
                DE.getApplicationContext().sendBroadcast(i);
            }else{
                Map<String, Object> txl = (Map<String, Object>) data.get("txl");
                if(txl!=null){
                    // Logs only the address-book version of the incoming block.
                    Log.d("", "FLAG  dealAndJudgeCheckinData  txl=" + txl.get("version"));
                    //更新本地联系人与群组数据库表
                    updateLocalDBContacts(txl,true,null,null);
                }

                List<Map<String,Object>> msgs = (List<Map<String, Object>>) data.get("msg");
                if (msgs != null) {
                    List<String> receiptMsgIDs = new ArrayList<String>();
                    for (int i = 0; i < msgs.size(); i++) {
                        Message msg = null;
                        Map<String, Object> record = msgs.get(i);
                        try{
                            // A record that fails to save is logged and skipped, so it is neither
                            // dispatched nor acknowledged.
                            msg = MessageSessionDao.updataDBwithSQLiteStatement(record);
                        }catch (SQLException e) {
                            e.printStackTrace();
                        }
                        if(msg != null){
                            dealRecvMessage(msg);
                            // Only saved messages are acknowledged here, unlike
                            // dealAfterReceiveMqtt, which acknowledges every record.
                            receiptMsgIDs.add(msg.ID);
                            // Acknowledges what has been processed so far, then returns. The
                            // remaining records and the keyword-version check are skipped.
                            if("login_destory".equals(msg.getValue("businessId"))){
                                recepitMsg(receiptMsgIDs);
                                return;
                            }
                        }
                    }
                    recepitMsg(receiptMsgIDs);
                }
                //本地词库版本为空或与服务端不一致时重新获取词库
                if (StringUtil.isBlank(DE.getGlobalVar(DE.getUserId() + "keyBookVersion")) || !DE.getGlobalVar(DE.getUserId() + "keyBookVersion").equals(data.get("keywordMaxVersion"))) {
                    // Issued when the stored keyword version is blank or not equal to
                    // keywordMaxVersion. For example, stored "3" against server "4" triggers it,
                    // while "4" against "4" does not. No callback is passed.
                    ServerEngine.serverCall("queryKewordsList",new HashMap<String,Object>(), null);
                }
            }
        }
    }

    /**
     * "data" and its "RECORDS" list must both be present; either missing throws
     * NullPointerException before any receipt is sent.
     */
    public void dealAfterReceiveMqtt(Map<String,Object> response){
        Map<String,Object> data = (Map<String, Object>) response.get("data");
        List<Map<String,Object>> msgs = (List<Map<String, Object>>) data.get("RECORDS");
        List<String> receiptMsgIDs = new ArrayList<>();
        for (int i = 0; i < msgs.size(); i++) {
            Map<String,Object> record = msgs.get(i);
            MQTTRecord mqttRecord = GsonUtil.fromMap(record,MQTTRecord.class);
            // The ID is recorded before the group filter and the save, so skipped and failed
            // records are acknowledged as well.
            receiptMsgIDs.add(mqttRecord.getId());
            // Drops group messages for groups that are not in the local contacts.
            if(isStrangeGroupMsg(mqttRecord.getContent())){
                continue;
            }
            Message msg = null;
            try{
                // Saves the raw map; the parsed MQTTRecord serves only the ID and the group check.
                msg = MessageSessionDao.updataDBwithSQLiteStatement(record);
            }catch (Exception e) {
                e.printStackTrace();
            }
            if(msg != null){
                dealRecvMessage(msg);
                if("login_destory".equals(msg.getValue("businessId"))){
                    recepitMsg(receiptMsgIDs);
                    return;
                }
            }
        }
        recepitMsg(receiptMsgIDs);
    }

    /**
     * True only for a "p2g" message whose group ID has no local contact. A SQLException counts as
     * known, so the message is kept.
     */
    private boolean isStrangeGroupMsg(MQTTContent mqttContent){
        boolean strange = false;
        if("p2g".equals(mqttContent.getMessageType())){
            try {
                if(ContactDao.getContactById(mqttContent.getGroupId())==null){
                    strange = true;
                }
            } catch (SQLException throwables) {
                throwables.printStackTrace();
            }
        }
        return strange;
    }

    /**
     * 处理接收的消息
     * @param message 消息实体
     */
    public void dealRecvMessage(Message message){
        // Drops null messages, messages with no type, and group messages the user sent.
        if(message==null || message.getMessageType()==null || (message.isSendMine()&&message.getMessageType().equals("p2g"))){
            Log.e("", "FLAG  DE--recvMessage--message date  err!---");
        }else{
            // Non-"cmd" messages skip this block and go straight to the broadcast at the end.
            if (message.getMessageType().equals("cmd")) {
                Object businessId = message.getValue("businessId");
                if ("new_version".equals(businessId)) {//新版本升级通知
                    String versionCode = StringUtil.Object2String(message.getValue("detail"));
                    if (!StringUtil.isBlank(DE.getGlobalVar("look_version"))) {
                        // The update notice is suppressed when "detail" equals the stored
                        // look_version.
                        if (versionCode.equals(DE.getGlobalVar("look_version"))) {//已查看过该版本则不再通知
                            return;
                        }
                    }
                    // Returns so the message is not broadcast a second time below.
                    sendMessageToUI(message,"new_version");
                    return;
                } else if("login_destory".equals(businessId)||"login_out".equals(businessId)){//其他设备登录
                    // The businessId itself is used as the broadcast session ID.
                    sendMessageToUI(message,businessId.toString());
                    return;
                }else if(("addGrpMember".equals(businessId))||("exitGrp".equals(businessId))||("createGrp".equals(businessId))||("virtualGrpUpdateNotify".equals(businessId))||("becomeFriend".equals(businessId))){//通讯录变更
                    // Refreshes contacts with no IDs, then falls through to the normal broadcast.
                    getContactFromService(null,null);
                }else if("updateGrpName".equals(businessId)){
                    //修改群组名称
                    String sessionId = null;
                    try{
                        if(message.getValue("detail")!=null){
                            // Parses "detail" by commas. Part 0 is replaced by the user ID inside
                            // part 1 to form the session ID. The new name runs from the first
                            // occurrence of part 2 to the end, so commas in the name survive. With
                            // user "u", "7,7_g1,Team,X" gives session "p2g_u_g1" and name
                            // "Team,X".
                            String detial = message.getValue("detail").toString();
                            String [] session = detial.split(",");
                            sessionId = "p2g_" + session[1].replace(session[0], DE.getUserId());
                            int index = detial.indexOf(session[2]);
                            String name = detial.substring(index, detial.length());
                            // A missing session throws NullPointerException on the next line; the
                            // catch logs it and the title stays unchanged.
                            MessageSession mesSession = MessageSessionDao.queryMsgSessionById(sessionId);
                            mesSession.title = name;
                            MessageSessionDao.updateMessageSession(mesSession);   
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Runs even when "detail" is absent or parsing failed. sessionId is then null,
                    // or set if only the name step failed.
                    getContactFromService(sessionId,"updateGrpName");
                }else if("notifyAppRefresh".equals(businessId)){
                    //取消关注通知
                    if(message.getValue("detail")!=null){
                        String detial = message.getValue("detail").toString();
                        // Deletes the one-to-one session named "p2p_" plus the detail.
                        String s = "p2p_"+detial;
                        try {
                            MessageSessionDao.deleteMessageSession(s);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        
                    }
                    Map<String, Object> paraMap = new HashMap<String, Object>();
                    paraMap.put("user_id", DE.getUserId());
                    ServerEngine.serverCall("queryApps", paraMap, new ServerCallback() {
                        
                        @Override
                        public boolean serverCallback(String name, Map<String, Object> data, boolean success, int code, String desc, Map<String, Object> request_params) {
                            try {
                                // Unlike loginCheck, the timestamp and both refresh broadcasts are
                                // sent even when the DAO writes throw, because those writes have
                                // their own inner try.
                                if(success){
                                        List<Map<String, Object>> apps = (List<Map<String, Object>>) data.get("apps");
                                        List<Map<String, Object>> dict = (List<Map<String, Object>>) data.get("dict");
                                        // 直接插入数据库
                                        try {
                                            PublicAccountDao.updataDBwithSQLiteStatement(apps);
                                            DictDataAccountDao.updataDBwithSQLiteStatement(dict);
                                            //更新会话列表
                                            MessageSessionDao.updatePublicSession();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        DE.setGlobalVar("LAST_REFRESH_PUBLIC_TIME", DateUtil.getCurrentDateTime());
                                        //更新公众号列表界面
                                        DE.getApplicationContext().sendBroadcast(new Intent("APP_REFRESH_BROADCAST"));
                                        //更新首页会话列表
                                        DE.getApplicationContext().sendBroadcast(new Intent("HOME_APP_REFRESH_BROADCAST"));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return true;
                        }
                    },false);
                }else if("endFriendship".equals(businessId)){
                    //解除好友关系
                    String sessionId = null;
                    try{
                        if(message.getValue("detail")!=null){
                            String session = message.getValue("detail").toString();
                            // Session ID is "p2p_" plus the detail; the deletion happens before
                            // the contact refresh.
                            sessionId = "p2p_" + session;
                            MessageSessionDao.deleteMessageSession(sessionId);
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                    getContactFromService(sessionId,"endFriendship");
                }else if("dropGrp".equals(businessId)){
                    //解散群组
                    String sessionId = null;
                    try{
                        if(message.getValue("detail")!=null){
                            String detial = message.getValue("detail").toString();
                            String [] session = detial.split(",");
                            // Same session ID derivation as updateGrpName; fewer than two comma
                            // parts throws and leaves sessionId null.
                            sessionId = "p2g_" + session[1].replace(session[0], DE.getUserId());
                            MessageSessionDao.deleteMessageSession(sessionId);
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                    getContactFromService(sessionId,"dropGrp");
                }
            }
            // Every message that was not returned from above is broadcast under its own session
            // ID, including "cmd" messages.
            sendMessageToUI(message,message.mesSesion_sess_id);
        }
    }
    /**
     *  回执消息
     */
    public void recepitMsg(List<String> msgIds){
        // A null or empty list sends no request.
        if (msgIds != null && msgIds.size()>0) {
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("MSGS", msgIds);
            ServerEngine.serverCall("receipt",data,null);
        }
    }
    /**
     *  从服务端获取联系人、群组信息
     * @param sessionID 会话id
     * @param businessID 业务id
     */
    public void getContactFromService(final String sessionID,final String businessID){
        Map<String, Object> paraMap = new HashMap<String, Object>();
        // The version saved by updateLocalDBContacts goes out under the same key name.
        paraMap.put("AddressBookVersion", StringUtil.Object2String(DE.getGlobalVar(DE.getUserRealId()+"AddressBookVersion")));
        ServerEngine.serverCall("refreshAdBook", paraMap, new ServerCallback() {
            @Override
            public boolean serverCallback(String name, Map<String, Object> data, boolean success, int code, String desc, Map<String, Object> request_params) {
                if(success){
                    try {
                        // A reply without "txl" makes updateLocalDBContacts throw on null data;
                        // the catch logs it.
                        Map<String, Object> txl = (Map<String, Object>) data.get("txl");
                            // Always broadcasts, carrying the session and business IDs given to
                            // this method.
                            updateLocalDBContacts(txl,true,sessionID,businessID);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                return true;
            }
        },false);
    }
    
    /**
     * 发送消息到Ui
     */
    public void sendMessageToUI(Message message,String sessionId){
        Intent i = new Intent(DE.getMessageBroadcastName());
        i.putExtra("messageId", message.ID);
        i.putExtra("messageType", message.messageType);
        i.putExtra("messageText", message.text);
        i.putExtra("senderId", message.senderId);
        i.putExtra("receiverId", message.receiverId);
        //消息@提醒
        i.putExtra("isremind",message.getValue("isremind")+"");
        // The caller chooses the session ID, which may differ from the message's own, as with the
        // sign-out commands.
        i.putExtra("sessionId",sessionId);
        DE.getApplicationContext().sendBroadcast(i);
    }

}
