/*
 * Static queries, inserts and deletes for the message table, each getting the Message Dao from the
 * helper inherited from DBArray. Messages are found by primary-key ID or by their
 * mesSesion_sess_id session column, paged newest first by update_time, and deleted one at a time,
 * per session, all at once or by day. The otherInfo updates merge into the message's JSON via
 * DBRecord and then save the whole row with createOrUpdate. Some methods print SQLExceptions and
 * return a default value; the rest throw them.
 */
package com.meltano.hnu.uitls.ormLite;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class MessageDao extends DBArray {
	/**
	 * @param id 会话的ID
	 * @return 会话对应的消息的数目
	 */
	public static int queryMsgCountBySeesion(String id)
	{
		Dao<Message, String> messageDataDao = null;
		int count = 0;
		if (messageDataDao == null)
			try {
				messageDataDao = getHelper().getMessageDataDao();
				// Loads every message of the session to count them; on an SQLException the count
				// stays 0.
				List<Message> ml = messageDataDao.queryBuilder().where()
						.eq("mesSesion_sess_id", id).query();
				count = ml.size();
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
		return count;
	}
	public static void insertMessage(Message message) throws SQLException {
		Dao<Message, String> messageDataDao = null;
		if (messageDataDao == null)
			messageDataDao = getHelper().getMessageDataDao();
		messageDataDao.createOrUpdate(message);
	}
	
	public static Message queryMsgByID(String msg_id,String seesion_id) throws SQLException {
		Dao<Message, String> messageDataDao = null;
		if (messageDataDao == null)
			messageDataDao = getHelper().getMessageDataDao();
		List<Message> ml=null;
		// With a null session ID the lookup uses the message ID alone; the first match or null is
		// returned.
		if(seesion_id!=null)
		ml = messageDataDao.queryBuilder().where().eq("ID", msg_id).and().eq("mesSesion_sess_id", seesion_id).query();
		else
		ml = messageDataDao.queryBuilder().where().eq("ID", msg_id).query();
		return (ml!=null&&ml.size()>0)?ml.get(0):null;
	}
	/**根据指定的sessionid，查询会话对应的消息
	 * @param seesion_id
	 * @return
	 * @throws SQLException
	 */
	public static List<Message> queryMessageBySessionId(String seesion_id) throws SQLException {
		Dao<Message, String> messageDataDao = null;
		if (messageDataDao == null)
			messageDataDao = getHelper().getMessageDataDao();

		List<Message> ml = messageDataDao.queryBuilder().where()
				.eq("mesSesion_sess_id", seesion_id).query();
		return ml;
	}
	
	/**根据指定的sessionid和起始位置，按更新时间倒序查询会话对应的消息
	 * @param seesion_id
	 * @param begin 起始偏移
	 * @param end 最多返回的条数
	 * @return
	 * @throws SQLException
	 */
	 
	public static List<Message> queryMessageBySessionId(String   seesion_id, int begin,int end) throws SQLException
	{
			Dao<Message, String> messageDataDao = null;
			 if (messageDataDao == null)
				  messageDataDao = getHelper().getMessageDataDao();
			 // For example, begin=20 and end=10 skip the 20 newest messages of the session and
			 // return the next 10.
			 List<Message> messageList =messageDataDao.queryBuilder().limit(end)
					 .offset(begin).orderBy("update_time", false).where().eq("mesSesion_sess_id", seesion_id).query();
			return messageList;
	}
	
	public static Message queryMsgByID(String msg_id)
	{
		Dao<Message, String> messageDataDao = null;
		Message msg = null;
		if (messageDataDao == null)
			try {
				messageDataDao = getHelper().getMessageDataDao();

				// Returns null both when no row has this ID and when the query fails.
				msg = messageDataDao.queryForId(msg_id);
			} catch (SQLException ex) {
				ex.printStackTrace();
				msg = null;
			}
		return msg;
	}
	
	
	public static void deleteMessageById(String   msg_id)
			throws SQLException {
		Dao<Message, String> messageDataDao = null;
		if (messageDataDao == null)
			messageDataDao = getHelper().getMessageDataDao();
		messageDataDao.deleteById(msg_id);
	}
	public static void deleteMessageBySessId(String   sess_id)
			throws SQLException {
		Dao<Message, String> messageDataDao = null;
		if (messageDataDao == null)
			messageDataDao = getHelper().getMessageDataDao();

		DeleteBuilder<Message, String> deleteBuilder = messageDataDao
				.deleteBuilder();
		deleteBuilder.where().eq("mesSesion_sess_id", sess_id);
		deleteBuilder.delete();
	}
	
	
	public static void updataMessageAddOtherInfo(Message message, String key,
			String value,Date updateTime) throws SQLException {
		Dao<Message, String> messageDataDao = null;
		if (messageDataDao == null)
			messageDataDao = getHelper().getMessageDataDao();

		// putValue changes only the in-memory JSON; createOrUpdate below writes the whole row,
		// including the optional new update_time.
		message.putValue(key, value);
		if(updateTime!=null)
			message.update_time=updateTime;
		messageDataDao.createOrUpdate(message);
	}

	public static void updataMessageAddOtherInfo(Message message,
			Map<String, Object> otherInfo,Date updateTime) throws SQLException {
		Dao<Message, String> messageDataDao = null;
		if (messageDataDao == null)
			messageDataDao = getHelper().getMessageDataDao();
		// A null map leaves otherInfo as it was, but the row is still saved.
		message.putValues(otherInfo);
		if(updateTime!=null)
			message.update_time=updateTime;
		messageDataDao.createOrUpdate(message);
	}
	public static void deleteMessageAll() throws SQLException {
		Dao<Message, String> messageDataDao = null;
		if (messageDataDao == null)
			messageDataDao = getHelper().getMessageDataDao();

		DeleteBuilder<Message, String> deleteBuilder = messageDataDao
				.deleteBuilder();
		deleteBuilder.delete();
	}
	
	public static void deleteMessageByTime(String   time)
			throws SQLException {
		Dao<Message, String> messageDataDao = null;
		if (messageDataDao == null)
			messageDataDao = getHelper().getMessageDataDao();

		// Compares the date part of update_time as text, so time should be a yyyy-MM-dd string,
		// and rows from that day onward are kept. This relies on update_time being stored in a
		// form that SQLite's strftime can parse.
		messageDataDao.executeRaw( "delete from message  where strftime('%Y-%m-%d',update_time)<?", time);
	}
	
	
	public static void deleteMessageByTime(String   time,String sessionId)
			throws SQLException {
		Dao<Message, String> messageDataDao = null;
		if (messageDataDao == null)
			messageDataDao = getHelper().getMessageDataDao();

		// Same day cutoff, limited to one session.
		messageDataDao.executeRaw( "delete from message  where strftime('%Y-%m-%d',update_time)<? and mesSesion_sess_id= ?", time, sessionId);
	}
}
