/*
 * Keeps the recent-conversation list (MessageSession rows) in step with stored Message rows, using
 * ORMLite DAOs obtained from getHelper(). An incoming message map goes through
 * updataDBwithSQLiteStatement in a fixed order. First a session id is derived from the message
 * type and parties. The session is then created or updated, and group senders are cached inside
 * it. Last, the message is saved and tagged with that session id. Creating or updating a session
 * picks its title, picture and preview text by message type (p2p, p2g or cmd), and unknown parties
 * are marked with "stranger" = "1" in otherInfo.
 */
package com.meltano.hnu.uitls.ormLite;

import com.meltano.hnu.constant.BusinessId;
import com.meltano.hnu.dataengine.DE;
import com.meltano.hnu.uitls.DateUtil;
import com.meltano.hnu.uitls.StringUtil;
import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageSessionDao extends DBArray{
	
	/**
	 * Builds the session key from messageType. For p2p and p2g it is the type plus "_" plus the
	 * opposite party. For the three validation business ids it is "cmd_" plus that business id,
	 * and for any other cmd it is "cmd_system". Any other messageType gives null. Example: a p2g
	 * message with groupId G1 gives "p2g_G1".
	 */
	private static String generatSessionId(Map<String, Object> message) {
		String session_id = null;
		if("p2p".equals(message.get("messageType")) || "p2g".equals(message.get("messageType"))){
			session_id= message.get("messageType")+ "_" +getOppositeId(message);
		}else if("cmd".equals(message.get("messageType"))){
			String businessId = (String) message.get("businessId");
			if(BusinessId.FRIEND_VALIDATE.equals(businessId) || 
					BusinessId.SEND_JOIN_GRP_REQUEST.equals(businessId) ||
					BusinessId.APPLY_TO_JOIN_GROUP.equals(businessId)){
				session_id = message.get("messageType")+ "_" +message.get("businessId");
			}else{
				session_id = message.get("messageType")+ "_" +"system";
			}
		}
		return session_id;
	}
	
	/**
	 * Expects the message map under "content", with "id" and "update_time" beside it for the
	 * Message row. The session is saved before the message so that the message can carry sess_id.
	 */
	public static Message updataDBwithSQLiteStatement(Map<String, Object> conetnt) throws SQLException{
		Dao<MessageSession, String> messageSessionDao = null;
		Dao<Message, String> messageDao = null;
		Map<String, Object> message = (Map<String, Object>) conetnt.get("content");
		if(messageSessionDao==null){
			messageSessionDao = getHelper().getMessageSessionDataDao();
		}
		String sessionId = generatSessionId(message);
		//更新MessageSession表
		MessageSession mesSession = messageSessionDao.queryForId(sessionId);
        if(mesSession == null){
        	//创建会话
        	mesSession = createSessionFromMessage(message);
        }else{
        	//更新已存在的会话信息
        	updateMessageSession(message, mesSession);
        }
        // Runs before createOrUpdate so that a newly cached group sender is stored together with
        // the session row.
        addGrupContact(mesSession,message);
        messageSessionDao.createOrUpdate(mesSession);
        //更新消息表
        if(messageDao==null){
        	messageDao = getHelper().getMessageDataDao();
        }
        // Copies the session's isremind into the map so the Message is constructed with the same
        // value.
        message.put("isremind", mesSession.isremind);
        Message msg = new Message(message, conetnt.get("id"),conetnt.get("update_time"));
        msg.setMessageSession(mesSession.sess_id);
        messageDao.createOrUpdate(msg);
        return msg;
	}
	@SuppressWarnings("unchecked")
	public static MessageSession createSessionFromMessage(Map<String, Object> message)throws SQLException {
		Dao<Contact, String> contactDao = null;
		Dao<PublicAccount, String> publicAccountDao = null;
		String session_id = generatSessionId(message);
		Map<String, Object> otherInfo = null;
	    String messageType = message.get("messageType").toString();
	    String sessionType = messageType;
	    String senderId = message.get("senderId").toString();
	    String receiverId = message.get("receiverId").toString();
	    String groupId = StringUtil.Object2String(message.get("groupId"));
	    String oppositeId =getOppositeId(message);
	    String isremind = "1";
	    String sessionPic ="";
	    String title = "";
	    //单聊消息
	    if(messageType.equals("p2p")){ //可能遇到公众号
	    	//没头像信息需要聊天功能获取，临时处理
	    	if(oppositeId.startsWith("PUB")){
	    		// Opposite ids starting with "PUB" are looked up as public accounts. A missing row
	    		// gives an empty picture, a stranger title and the stranger flag.
	    		if(publicAccountDao==null){
	    			publicAccountDao = getHelper().getPublicAccountDataDao();
	    		}
				PublicAccount publicAccount = publicAccountDao.queryForId(oppositeId);
				if(publicAccount == null){
					 sessionPic ="";
					 title = "陌生公众号消息";
					 otherInfo = new HashMap<String, Object>();
					 otherInfo.put("stranger", "1");
				}else{
					 sessionPic = publicAccount.headImg;
					 title = publicAccount.appName;
				}
			}else {
				// Any other p2p peer is looked up as a contact, with the same stranger fallback
				// when no contact is found.
				Contact contact = ContactDao.getContactById(oppositeId);
				if(contact != null){
					sessionPic = contact.HEAD_IMG;
					title = contact.NAME;
				}else{
					 sessionPic ="";
					 title = "陌生人消息";
					 otherInfo = new HashMap<String, Object>();
					 otherInfo.put("stranger", "1");
				}
			}
	    }else if(messageType.equals("p2g")){//群聊消息
	    	//判断群组id
	    	String myGroupID = null;
	    	// If the current user sent the message, the group is receiverId; otherwise it is the
	    	// groupId field. This id also replaces oppositeId further down.
	    	if(DE.getUserId().equals(senderId)){
	    		myGroupID = receiverId;
			}else{
				myGroupID = groupId;
			}
	    	//获取群组头像
	    	if(contactDao==null){
	    		contactDao = getHelper().getContactDataDao();
			}
	    	Contact contact = ContactDao.getContactById(myGroupID);
        	if(contact != null){
        		sessionPic = contact.HEAD_IMG;
        		title = contact.NAME;
			}else{
				 title = "陌生群组";
				otherInfo = new HashMap<String, Object>();
				otherInfo.put("stranger", "1");
			}
	    	if(contact!=null){
	    		// Group ids containing "usergrp" whose contact has IS_ACTIVATED "0" get isremind
	    		// "0".
	    		if(myGroupID.contains("usergrp") && "0".equals(contact.IS_ACTIVATED)){
	    			isremind = "0";
	    		}
	    	}
        	oppositeId = myGroupID;
	    }else if(messageType.equals("cmd")){
	    	// For validation business ids, the JSON in "detail" supplies headImg and a name. Join
	    	// invitations use groupName; the other two use userName. Example title: business name,
	    	// then "：", then userName.
	    	if(isValidateMessage((String)message.get("businessId"))){
	    		Map<String,Object> content_map  = DE.fromJson(message.get("detail").toString(), Map.class);
	    		//头像
	    		if (content_map.get("headImg") == null) {
	    			sessionPic = "";
	    		} else {
	    			sessionPic = content_map.get("headImg").toString();
	    		}
	    		//标题
	    		if(BusinessId.SEND_JOIN_GRP_REQUEST.equals((String)message.get("businessId"))){
	    			title = getBusinessName((String)message.get("businessId")) + "："+ content_map.get("groupName");
	    		}else{
	    			title = getBusinessName((String)message.get("businessId")) + "："+ content_map.get("userName");
	    		}
	    		sessionType = "friendValidate";
	    	}else{
	    		title = "系统消息";
	    	}
	    }
	    //最近列表内容lab
		String text;
	    // The preview shows the text only when mediaType is "text". Any other or missing mediaType
	    // shows the multimedia placeholder.
	    if(!"text".equals(message.get("mediaType"))){
        	text = "{多媒体消息}";
        }else{
        	text = StringUtil.Object2String(message.get("text"));
        }
		Date updatime =DateUtil.getServceiTime(message.get("sendTime"));
		return new MessageSession(session_id, sessionType,  oppositeId, title, text, sessionPic, isremind, updatime, otherInfo);
	}
	
	/**
	 * For p2g the result is groupId in both branches. For p2p it is whichever side is not the
	 * current user, or receiverId when neither side is. Example: U sends to V gives "V", and V
	 * sends to U also gives "V". Other types return the messageType itself, such as "cmd".
	 */
	private static String getOppositeId(Map<String, Object> message){
		String oppositeId;
		//消息方id (如果为此群发送的消息，则群组ID否则双方id为 对方id)
	    if(message.get("messageType").equals("p2g")){//群组聊天
	    	if(DE.getUserId().equals(message.get("senderId"))){
				oppositeId= message.get("groupId").toString();
			}else{
				oppositeId= message.get("groupId").toString();
			}
	    }else if(message.get("messageType").equals("p2p")){//单聊
	    	if(DE.getUserId().equals(message.get("senderId"))){//接收方id
	    		oppositeId= message.get("receiverId").toString();
			}else if(DE.getUserId().equals(message.get("receiverId"))){//发送方id
				oppositeId= message.get("senderId").toString();
			}else{
				oppositeId= message.get("receiverId").toString();
			}
	    }else{
	    	oppositeId = message.get("messageType").toString();
	    }
		return oppositeId;
	}
	/**
	 * 更新session记录
	 * @param message
	 * @param session
	 */
	@SuppressWarnings("unchecked")
	private static void updateMessageSession(Map<String, Object> message,MessageSession session) {
    	// The unread badge grows by one only for messages from a sender other than the current
    	// user.
    	if (!message.get("senderId").equals(DE.getUserID())){
    		//如果发送者不是自己，未读数目自加1
    		session.badgeNumber++;
    	}
    	if("cmd".equals(message.get("messageType"))){
    		// Here the validation title joins the business name and userName with no separator.
    		// Every cmd message takes its raw text whatever its mediaType.
    		if(isValidateMessage((String)message.get("businessId"))){//验证类消息
    			Map<String,Object> content_map  = DE.fromJson(StringUtil.Object2String(message.get("detail")), Map.class);
	    		session.text = StringUtil.Object2String(message.get("text"));
	    		//头像
	    		session.sessionPic = StringUtil.Object2String(content_map.get("headImg"));
	    		//标题
	    		session.title = getBusinessName((String)message.get("businessId")) + StringUtil.Object2String(content_map.get("userName"));
	    	}else{
	    		session.text = StringUtil.Object2String(message.get("text"));
	    	}
         }else if(!"text".equals(message.get("mediaType"))){
         	session.text = "{多媒体消息}";
         }else{
         	session.text = StringUtil.Object2String(message.get("text"));
         }
    	//设置时间节点
    	session.update_time = DateUtil.getServceiTime(message.get("sendTime") == null?message.get("update_time"):message.get("sendTime"));
	}
	public static MessageSession queryMsgSessionById(String id)throws SQLException {
		 Dao<MessageSession, String> messageSessionDao = null;
		  if(messageSessionDao==null){
		      messageSessionDao = getHelper().getMessageSessionDataDao();
		  }
		  // ORMLite's queryForId returns null when no row has this id.
		  return messageSessionDao.queryForId(id);
	}
	public static MessageSession insertMessageSeesion2DB(String session_id, String sessionType, String oppositeId, String title,
			String text, String sessionPic,String isremind, Date updatime, Map<String, Object> otherinfo) throws SQLException {
		Dao<MessageSession, String> messageSessionDao = null;
        if(messageSessionDao==null){
        	messageSessionDao = getHelper().getMessageSessionDataDao();
        }
        // createOrUpdate overwrites any existing row that has the same session_id.
        MessageSession ms = new MessageSession(session_id, sessionType, oppositeId, title, text, sessionPic, isremind, updatime,otherinfo);
        messageSessionDao.createOrUpdate(ms);
        return ms;
	}
	public static List<MessageSession> getAllMessageSession()throws SQLException {
		Dao<MessageSession, String> messageSessionDao = null;
        if(messageSessionDao==null){
            messageSessionDao = getHelper().getMessageSessionDataDao();
        }
        // Returns sessions newest first by update_time and drops those whose text equals "". Rows
        // with NULL text are dropped too, because the SQL comparison on NULL is not true.
        List<MessageSession>ccc= messageSessionDao.queryBuilder().orderBy("update_time", false).where().not().eq("text", "").query();
        return ccc;
	}
	/**
	 * 更新会话信息
	 * @param session
	 * @throws SQLException
	 */
	public static void updateMessageSession(MessageSession session)throws SQLException {
		Dao<MessageSession, String> messageSessionDao = null;
        if(messageSessionDao==null){
            messageSessionDao = getHelper().getMessageSessionDataDao();
        }
        // Writes the row matching the session's id; nothing is inserted if no such row exists.
        messageSessionDao.update(session);
	}
	/**
	 * 根据会话id删除会话
	 * @param sessionId
	 * @throws SQLException
	 */
	public static void deleteMessageSession(String sessionId) throws SQLException{
		Dao<MessageSession, String> messageSessionDao = null;
        if(messageSessionDao==null){
            messageSessionDao = getHelper().getMessageSessionDataDao();
        }
        AndroidDatabaseConnection connection = null;
        Dao<Contact, String> contactDao = null;
        if (contactDao == null) {
            contactDao = getHelper().getContactDataDao();
        }
        String pointName = "pointName";
        Savepoint savepoint = null;
        try {
            // Turns autocommit off on a connection to the writable database and sets a savepoint.
            // It then deletes the session's messages before the session row and commits. On
            // SQLException it rolls back to the savepoint, restores autocommit and rethrows.
            connection = new AndroidDatabaseConnection(getHelper().getWritableDatabase(), true);
            contactDao.setAutoCommit(connection, false);
            savepoint = connection.setSavePoint(pointName);
            // 删除会话同时更新消息表相关记录
            MessageDao.deleteMessageBySessId(sessionId);
            messageSessionDao.deleteById(sessionId);
            connection.commit(savepoint);
            contactDao.setAutoCommit(connection, true);
        } catch (SQLException e) {
            connection.rollback(savepoint);
            contactDao.setAutoCommit(connection, true);
            throw e;
        }
	}
	/**
	 * 删除整表
	 * @throws SQLException
	 */
	public static void deleteMessageSessionAll()throws SQLException{
		Dao<MessageSession, String> messageSessionDao = null;
        if(messageSessionDao==null){
            messageSessionDao = getHelper().getMessageSessionDataDao();
        }
        // Messages are cleared before the session rows.
        MessageDao.deleteMessageAll();
        messageSessionDao.deleteBuilder().delete();
	}
	/**
	 * Acts only on sessions whose sessionType is "p2g". The map under "grupContacts" is keyed by
	 * senderId and holds senderName and senderHeadImg. Each sender is added once, the current user
	 * never, and only when groupId is non-blank.
	 */
	@SuppressWarnings("unchecked")
	private static void addGrupContact(MessageSession msgSesion,
			Map<String, Object> message) throws SQLException {
		//添加群组聊天者
		Map<String, Map<String, Object>> grupContacts;
		if(msgSesion.sessionType.equals("p2g")){
			if(msgSesion.getValue("grupContacts")==null){
				grupContacts = new HashMap<String, Map<String,Object>>();
	    		msgSesion.putValue("grupContacts", grupContacts);
			}else{
				grupContacts = (Map<String, Map<String, Object>>) msgSesion.getValue("grupContacts");
			}
			
        	if(!grupContacts.containsKey(message.get("senderId")) && !DE.getUserId().equals(message.get("senderId"))){//是否记录联系人
        		if(!StringUtil.isObjectBlank(message.get("groupId"))){
        			// Sender details are taken from the message when both fields are present.
        			// Otherwise they come from the contact table, and nothing is added if no
        			// contact is found.
        			if(message.get("senderName") != null && message.get("senderHeadImg") != null){
            			Map<String,Object> contacInfo = new HashMap<String, Object>();
            			contacInfo.put("senderName",message.get("senderName"));
            			contacInfo.put("senderHeadImg",message.get("senderHeadImg"));
						grupContacts.put(message.get("senderId").toString(), contacInfo);
            		}else{
            			//消息未带发送者信息，需要查询联系人并添加
            			String senderId = message.get("senderId").toString();
            			Contact conta = ContactDao.getContactById(senderId);
            			if(conta!=null){
                			Map<String,Object> contacInfo = new HashMap<String, Object>();
                			contacInfo.put("senderName",conta.NAME);
                			contacInfo.put("senderHeadImg",conta.HEAD_IMG);
                			grupContacts.put(senderId, contacInfo);
                		}
            		}
            		// Stores the map back into the session values after an entry has been
            		// considered.
            		msgSesion.putValue("grupContacts", grupContacts);
        		}
        	}
		}
	}

	/**
	 * 重新更新最近列表所有公众号会话的名称
	 * @throws SQLException 
	 * 
	 */
	public static void updatePublicSession() throws SQLException {
		List<MessageSession> msgList=null;
		try {
			// A read failure is only printed, so msgList stays null and the loop does nothing.
			msgList = MessageSessionDao.getAllMessageSession();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		for(int i=0;msgList !=null && i<msgList.size();i++){
			MessageSession mSession = msgList.get(i);
			// Sessions whose oppositeId contains "PUB_" take the current public account name as
			// their title. Accounts with no local row are skipped, and each change is written
			// straight away.
			if(mSession.oppositeId.contains("PUB_")){
				PublicAccount publicAccount = PublicAccountDao.getPublicAccountById(mSession.oppositeId);
				if(publicAccount == null){
					continue;
				}
				mSession.title =publicAccount.appName;
				MessageSessionDao.updateMessageSession(mSession);
				mSession.refresh();
			}
		}
	}

    /**
     * Returns null for any business id other than the three validation ids.
     */
    private static String getBusinessName(String businessId){
    	String title = null;
    	if(BusinessId.FRIEND_VALIDATE.equals(businessId)){
			title = "好友验证";
		}else if(BusinessId.APPLY_TO_JOIN_GROUP.equals(businessId)){
			title = "入群申请";
		}else if(BusinessId.SEND_JOIN_GRP_REQUEST.equals(businessId)){
			title = "入群邀请";
		}
    	return title;
    }
    
    /**
     * True for the same three business ids that generatSessionId gives their own "cmd_" session.
     */
    private static boolean isValidateMessage(String businessId){
    	if(BusinessId.FRIEND_VALIDATE.equals(businessId)||
    			BusinessId.APPLY_TO_JOIN_GROUP.equals(businessId)||
    			BusinessId.SEND_JOIN_GRP_REQUEST.equals(businessId)){
    		return true;
    	}else{
    		return false;
    	}
    }
}
