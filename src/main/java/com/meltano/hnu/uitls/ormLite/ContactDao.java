/*
 * Static read and write helpers over the contacts table, each using the Contact DAO from
 * DBArray.getHelper(). Rows with TYPE 'O' are organisations (groups, chats, the stranger list).
 * Other rows are people whose REF_ID holds the owning organisation's ID, and the count queries
 * join on that link. OPERATE 'U' marks live rows, and an OPERATE of "D" in an input map deletes
 * the row instead of storing it. Writes from maps go through updataDBwithSQLiteStatement, which
 * runs them inside one savepoint. Some methods print SQLException and return null or false, while
 * others throw it.
 */
package com.meltano.hnu.uitls.ormLite;

import com.meltano.hnu.dataengine.DE;
import com.meltano.hnu.uitls.StringUtil;
import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;

import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ContactDao extends DBArray{

	/**
	 * Looks up by the non-key ID column, so several rows can match (a stranger row shares its ID
	 * with other rows); only the first is returned, or null when none match.
	 */
	public static Contact getContactById(String id) throws SQLException {
		Dao<Contact, String> contactDao = null;
		Contact cc = null;
		if(false){
		}else {
			contactDao =getHelper().getContactDataDao();
		}
		List<Contact> ccc = contactDao.queryForEq("ID", id);
		if (ccc != null && ccc.size() > 0) {
			cc = ccc.get(0);
		}
		return cc;
		
	}

	/**
	 * Tries the argument as primary key first, then as ID; on SQLException it prints the error and
	 * returns whatever was found so far, possibly null.
	 */
	public static Contact getContactByPKId(String pkid) {
		Contact cc = null;
		try {
			if (false) {
			} else {
				cc = getHelper().getContactDataDao().queryForId(pkid);
			}
			if (cc == null) {
				cc = getContactById(pkid);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return cc;
	}

	/**
	 * Returns every non-organisation row, sorted by QP, with only the eight selected columns
	 * filled.
	 */
	public static List<Contact> queryAllUserList() throws SQLException {
		Dao<Contact, String> contactDao = null;
		List<Contact> contacts;
		if(false){
		}else {
			contactDao =getHelper().getContactDataDao();
		}
		GenericRawResults<String[]> rawResults = contactDao
				.queryRaw("select ID,PK_ID,NAME,HEAD_IMG,QP,REF_ID,TYPE,SEX from contacts where type!='O' order by qp asc");
		List<String[]> results = rawResults.getResults();
		contacts = new ArrayList<Contact>();
		for (String[] array : results) {
			Contact contact;
			contact = new Contact();
			int index = 0;
			// The read order must follow the select list exactly: ID, PK_ID, NAME, HEAD_IMG, QP,
			// REF_ID, TYPE, SEX.
			contact.ID = array[index++];
			contact.PK_ID = array[index++];
			contact.NAME = array[index++];
			contact.HEAD_IMG = array[index++];
			contact.QP = array[index++];
			contact.REF_ID = array[index++];
			contact.TYPE = array[index++];
			contact.SEX = array[index++];
			contacts.add(contact);
		}
		return contacts;
	}

	/**
	 * True only if a row has REF_ID exactly "Friend" and the given ID; errors print and yield
	 * false.
	 */
	public static boolean isMyFriend(String id) {
		boolean flag = false;
		Dao<Contact, String> contactDao;
		try {

			contactDao = getHelper().getContactDataDao();
			List<Contact> cc = contactDao.queryBuilder().where().eq("REF_ID", "Friend") // 关系用eq
					.and().eq("ID", id).query();
			if (cc.size() > 0) {
				flag = true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return flag;
	}

	/** Whether the person is a member of one of my user groups (REF_ID = a "usergrp" group id). */
	public static boolean isMyGroupMate(String id) {
		// countOf avoids loading rows; the LIKE matches any REF_ID containing "usergrp",
		// case-insensitive for ASCII under SQLite.
		try {
			return getHelper().getContactDataDao().queryBuilder().where().like("REF_ID", "%usergrp%")
					.and().eq("ID", id).countOf() > 0;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Picks one of four queries by which of proe_name and class_name are blank; REF_ID equality
	 * and NJ containment apply in all four. Example: proe_name "" and class_name "A1" gives REF_ID
	 * = refID AND CLASS_NAME LIKE '%A1%' AND NJ LIKE '%nj%'. Returns null if the query throws.
	 */
	public static List<Contact> searchStudent(String refID, String proe_name,
			String class_name, String nj) {
		List<Contact> cc = null;
		try {
			Dao<Contact, String> contactDao = null;
			if(false){
			}else {
				contactDao =getHelper().getContactDataDao();
			}

			if (StringUtil.isBlank(proe_name) && StringUtil.isBlank(class_name)) {
				cc = contactDao.queryBuilder().where()
						.eq("REF_ID", refID)
						.and().like("NJ", "%" + nj + "%").query();
			} else if (StringUtil.isBlank(proe_name)) {
				cc = contactDao.queryBuilder().where()
						.eq("REF_ID", refID)
						.and().like("CLASS_NAME", "%" + class_name + "%")
						.and().like("NJ", "%" + nj + "%").query();
			} else if (StringUtil.isBlank(class_name)) {
				cc = contactDao.queryBuilder().where()
						.eq("REF_ID", refID)
						.and().like("PROF_NAME", "%" + proe_name + "%")
						.and().like("NJ", "%" + nj + "%").query();
			} else {
				cc = contactDao.queryBuilder().where()
						.eq("REF_ID", refID)
						.and().like("PROF_NAME", "%" + proe_name + "%")
						.and().like("CLASS_NAME", "%" + class_name + "%")
						.and().like("NJ", "%" + nj + "%").query();
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}
		return cc;
	}

	/**
	 * ORMLite joins these clauses left to right, so this reads ((TYPE='T' OR TYPE='S') AND
	 * REF_ID=org_id) AND OPERATE='U', sorted by QP.
	 */
	public static List<Contact> getLeftNodeContact(String org_id) throws SQLException {
		Dao<Contact, String> contactDao;
		if(false){
		}else {
			contactDao =getHelper().getContactDataDao();
		}
		List<Contact> cc = contactDao.queryBuilder()
				.orderBy("QP", true).where().eq("TYPE", "T")//关系用eq
				.or().eq("TYPE", "S").and().eq("REF_ID", org_id).and().eq("OPERATE", "U").query();
		return cc;
	}

	/**
	 * Live rows of one organisation whose NAME contains key, sorted by QP.
	 */
	public static List<Contact> searcherNodeContact(String orgId, String key) throws SQLException {
		Dao<Contact, String> contactDao;
		if(false){
		}else {
			contactDao =getHelper().getContactDataDao();
		}
		List<Contact> cc = contactDao.queryBuilder()
				.orderBy("QP", true).where().eq("REF_ID", orgId).and().like("NAME", "%" + key + "%").and().eq("OPERATE", "U").query();
		return cc;
	}

	/**
	 * All live rows with the given TYPE, in no set order.
	 */
	public static List<Contact> getContactAllType(String type) throws SQLException {
		Dao<Contact, String> contactDao;
		List<Contact> cc = new ArrayList<Contact>();
		if(false){
		}else {
			contactDao =getHelper().getContactDataDao();
		}
		cc = contactDao.queryBuilder().where().eq("TYPE", type).and().eq("OPERATE", "U").query();
		return  cc;
	}

	/**
	 * Writes the stranger organisation row through the normal write path. Its ID "stranger"+userId
	 * is what stranger contacts use as REF_ID. REF_ID "msr" sorts it last in queryAllOrgWithCount.
	 */
	public static void insertStrangerOrg() throws SQLException{
		Map<String, Object> updates = new HashMap<String, Object>();
		updates.put("PK_ID", "stranger"+DE.getUserId());
		updates.put("ID", "stranger"+DE.getUserId());
		updates.put("NAME", "陌生人");
		updates.put("QP", "moshengren");
		updates.put("REF_ID", "msr");
		updates.put("TYPE", "O");
		updates.put("OPERATE", "U");

		updataDBwithSQLiteStatement(updates);

	}

	/**
	 * Maps network field names onto column keys in place, so the caller's map gains these keys.
	 * PROF_NAME is taken from the map's "profName" value.
	 */
	public static void insertStrangerContactFromNet(Map<String, Object> updates) throws SQLException{
		// The "stranger_" prefix keeps this key apart from any other row for the same user. ID
		// stays the raw userId, so ID lookups still find it.
		updates.put("PK_ID", "stranger_"+updates.get("userId"));
		updates.put("ID", updates.get("userId"));
		updates.put("NAME", updates.get("userName"));
		updates.put("QP", updates.get("qp"));
		// Links the person to the row made by insertStrangerOrg, so it counts toward that
		// organisation.
		updates.put("REF_ID", "stranger"+DE.getUserId());
		updates.put("TYPE", updates.get("type"));
		updates.put("PROF_NAME", updates.get("profName"));
		updates.put("CLASS_NAME", updates.get("className"));
		updates.put("HEAD_IMG", updates.get("headImg"));
		updates.put("SEX", updates.get("sex"));
		updates.put("DEPT", updates.get("dept"));
		updates.put("OPERATE", "U");

		updataDBwithSQLiteStatement(updates);
	}

	//update one
	public static void updataDBwithSQLiteStatement(Map<String, Object> updates) throws SQLException {
		AndroidDatabaseConnection connection = null;
		Dao<Contact, String> contactDao = null;
		if(false){
		}else {
			contactDao =getHelper().getContactDataDao();
		}
		final String pointName = "pointName";
		Savepoint savepoint = null;
		try {
			connection =new AndroidDatabaseConnection(getHelper().getWritableDatabase(), true);
			contactDao.setAutoCommit(connection, false);
			savepoint = connection.setSavePoint(pointName);

			// The constructor copies the map, so the stored otherInfo also carries every extra key
			// the map had.
			Contact contabctbean = new Contact(updates);
			
			// Only "D" deletes, by PK_ID; any other value, null included, inserts or replaces the
			// whole row.
			if ("D".equals(contabctbean.OPERATE)) {
				contactDao.deleteById(contabctbean.PK_ID);
			} else {
				contactDao.createOrUpdate(contabctbean);
			}
			connection.commit(savepoint);
			contactDao.setAutoCommit(connection, true);
		} catch (SQLException e) {
			connection.rollback(savepoint);
			contactDao.setAutoCommit(connection, true);
			throw e;
		}
	}

	//update all
	public static void updataDBwithSQLiteStatement(
			List<Map<String, Object>> updates, boolean cleasnFirst) throws SQLException {
		AndroidDatabaseConnection connection = null;
		Dao<Contact, String> contactDao = null;
		if(false){
		}else {
			contactDao =getHelper().getContactDataDao();
		}

		final String pointName = "pointName";
		Savepoint savepoint = null;
		try {
			connection = new AndroidDatabaseConnection(getHelper().getWritableDatabase(), true);
			contactDao.setAutoCommit(connection, false);
			savepoint = connection.setSavePoint(pointName);
			Contact contabctbean = null;
			// Clearing inside the same savepoint means a failure later in the loop also restores
			// the old rows.
			if (cleasnFirst) {
				contactDao.deleteBuilder().delete();
			}
			for (Map<String, Object> map : updates) {
				contabctbean = new Contact(map);
				if ("D".equals(contabctbean.OPERATE)) {
					contactDao.deleteById(contabctbean.PK_ID);
				} else {
					contactDao.createOrUpdate(contabctbean);
				}
			}
			connection.commit(savepoint);
			contactDao.setAutoCommit(connection, true);
		} catch (SQLException e) {
			connection.rollback(savepoint);
			contactDao.setAutoCommit(connection, true);
			throw e;
		}
	}

	
	/**
	 * Lists live 'Group' organisations with the number of live non-organisation rows whose REF_ID
	 * equals the group's ID. The inner join drops groups that have no such members.
	 */
	public static List<Contact> queryGroups() throws SQLException
	{
		
		Dao<Contact, String> contactDao = null;
		if(false){
		}else {
			contactDao =getHelper().getContactDataDao();
		}
		GenericRawResults<Contact> results = contactDao.queryRaw(
                "select t1.id,t1.name,t1.pk_id,t1.has_child,t1.ref_id,t1.head_img,t2.count from contacts t1 , " +
                " (select ref_id,count(*) count from contacts where type <> 'O' and operate='U'  group by ref_id) t2 " +
                " where t1.id = t2.ref_id and t1.type = 'O' and t1.operate='U' and t1.org_type='Group'",
                new RawRowMapper<Contact>() {
                    public Contact mapRow(String[] columnNames, String[] resultColumns) throws SQLException {
                    	 Contact message = new Contact();
                        message.ID = resultColumns[0];
                        message.NAME = resultColumns[1];
                        message.PK_ID = resultColumns[2];
                        message.HAS_CHILD =resultColumns[3];
                        message.REF_ID =resultColumns[4];
                        message.HEAD_IMG =resultColumns[5];
                        // The member count goes into otherInfo as text, in place of the JSON that
                        // the map constructor would store there.
                        message.otherInfo =resultColumns[6];
                        return message;
                    }
                });

        Iterator<Contact> iterator = results.iterator();
        List<Contact> conts = new ArrayList<Contact>();
        while (iterator.hasNext()) {
        	Contact message =  iterator.next();
        	conts.add(message);
        }
        return conts;
	}
	
	/**
	 * Same join as queryGroups but for org_type 'Chat'; column 5 is ORG_TYPE here instead of
	 * HEAD_IMG.
	 */
	public static List<Contact> queryChats() throws SQLException
	{
		
		Dao<Contact, String> contactDao = null;
		if(false){
		}else {
			contactDao =getHelper().getContactDataDao();
		}
		GenericRawResults<Contact> results = contactDao.queryRaw(
                "select t1.id,t1.name,t1.pk_id,t1.has_child,t1.ref_id,t1.org_type,t2.count from contacts t1 , " +
                " (select ref_id,count(*) count from contacts where type <> 'O' and operate='U'  group by ref_id) t2 " +
                " where t1.id = t2.ref_id and t1.type = 'O' and t1.operate='U' and t1.org_type='Chat'",
                new RawRowMapper<Contact>() {
                    public Contact mapRow(String[] columnNames, String[] resultColumns) throws SQLException {
                    	 Contact message = new Contact();
                        message.ID = resultColumns[0];
                        message.NAME = resultColumns[1];
                        message.PK_ID = resultColumns[2];
                        message.HAS_CHILD =resultColumns[3];
                        message.REF_ID =resultColumns[4];
                        message.ORG_TYPE =resultColumns[5];
                        message.otherInfo =resultColumns[6];
                        return message;
                    }
                });

        Iterator<Contact> iterator = results.iterator();
        List<Contact> conts = new ArrayList<Contact>();
        while (iterator.hasNext()) {
        	Contact message =  iterator.next();
        	conts.add(message);
        }
        return conts;
	}
	
	/**
	 * Lists every live organisation with its live member count in otherInfo. The CASE sorts REF_ID
	 * 'friend' as 'a01', 'virtual' as 'z98', 'usergrp' as 'z99' and 'msr' as 'zz9', and others by
	 * their own REF_ID. Example: dept1, msr, friend sort as friend (a01), dept1, msr (zz9). Under
	 * SQLite's default binary collation, REF_IDs starting with an upper-case letter sort before
	 * 'a01'.
	 */
	public static List<Contact> queryAllOrgWithCount() throws SQLException
	{
		
		Dao<Contact, String> contactDao = null;
		if(false){
		}else {
			contactDao =getHelper().getContactDataDao();
		}
		GenericRawResults<Contact> results = contactDao.queryRaw(
                "select t1.id,t1.name,t1.pk_id,t2.count from contacts t1 , " +
                " (select ref_id,count(*) count from contacts where type <> 'O' and operate='U'  group by ref_id) t2 " +
                " where t1.id = t2.ref_id and t1.type = 'O' and t1.operate='U' order by " +
                " (case t1.ref_id when 'virtual' then 'z98' when 'usergrp' then 'z99' when 'msr' then "+
                " 'zz9' when 'friend' then 'a01' else t1.ref_id end) ",
                new RawRowMapper<Contact>() {
                    public Contact mapRow(String[] columnNames, String[] resultColumns) throws SQLException {
                    	 Contact message = new Contact();
                        message.ID = resultColumns[0];
                        message.NAME = resultColumns[1];
                        message.PK_ID = resultColumns[2];
                        message.otherInfo =resultColumns[3];
                        return message;
                    }
                });

        Iterator<Contact> iterator = results.iterator();
        List<Contact> conts = new ArrayList<Contact>();
        while (iterator.hasNext()) {
        	Contact message =  iterator.next();
        	conts.add(message);
        }
        return conts;
	}

	/**
	 * Unlike the joined counts, this counts every row with this REF_ID regardless of TYPE or
	 * OPERATE, and it loads the full rows to do so.
	 */
	public static int queryChildCount(String orgid) throws SQLException
	{

		Dao<Contact, String> contactDao = null;
		if(false){
		}else {
			contactDao =getHelper().getContactDataDao();
		}
		List<Contact> cons = contactDao.queryBuilder()
				.where().eq("REF_ID", orgid)
				.query();
		return cons == null ? 0:cons.size();
	}

	/**
	 * Same as queryAllOrgWithCount but drops organisations whose PK_ID contains "stranger", such
	 * as the one insertStrangerOrg writes.
	 */
	public static List<Contact> queryAllOrgWithCountNoStranger() throws SQLException
	{

		Dao<Contact, String> contactDao = null;
		if(false){
		}else {
			contactDao =getHelper().getContactDataDao();
		}
		GenericRawResults<Contact> results = contactDao.queryRaw(
				"select t1.id,t1.name,t1.pk_id,t2.count from contacts t1 , " +
						" (select ref_id,count(*) count from contacts where type <> 'O' and operate='U'  group by ref_id) t2 " +
						" where t1.id = t2.ref_id and t1.type = 'O' and t1.operate='U' and t1.pk_id not like '%stranger%' order by " +
						" (case t1.ref_id when 'virtual' then 'z98' when 'usergrp' then 'z99' when 'msr' then "+
						" 'zz9' when 'friend' then 'a01' else t1.ref_id end) ",
				new RawRowMapper<Contact>() {
					public Contact mapRow(String[] columnNames, String[] resultColumns) throws SQLException {
						Contact message = new Contact();
						message.ID = resultColumns[0];
						message.NAME = resultColumns[1];
						message.PK_ID = resultColumns[2];
						message.otherInfo =resultColumns[3];
						return message;
					}
				});

		Iterator<Contact> iterator = results.iterator();
		List<Contact> conts = new ArrayList<Contact>();
		while (iterator.hasNext()) {
			Contact message =  iterator.next();
			conts.add(message);
		}
		return conts;
	}

	/**
	 * 更新联系人
	 * @param contact
	 * @throws SQLException
	 */
	public static void updateContact(Contact contact) throws SQLException
	{

		Dao<Contact, String> contactDao = null;
		if(false){
		}else {
			contactDao =getHelper().getContactDataDao();
		}
		// ORMLite matches the row by PK_ID and overwrites all columns; the returned row count is
		// ignored, so a missing row passes silently.
		contactDao.update(contact);
	}

	/**
	 * One Contact per REF_ID among non-organisation rows, with the row count in number; live and
	 * deleted-marked rows are both counted.
	 */
	public static List<Contact> queryContactTypes() throws SQLException
	{
		Dao<Contact, String> contactDao = null;
		if(false){
		}else {
			contactDao =getHelper().getContactDataDao();
		}
		GenericRawResults<Contact> results = contactDao.queryRaw(
				"select ref_id,count(1) from contacts t1 where t1.type!='O' group by ref_id",
				new RawRowMapper<Contact>() {
					public Contact mapRow(String[] columnNames, String[] resultColumns) throws SQLException {
						Contact contact = new Contact();
						contact.REF_ID = resultColumns[0];
						contact.number = resultColumns[1];
						return contact;
					}
				});

		List<Contact> contactTypes = new ArrayList<Contact>();
		while (results.iterator().hasNext()) {
			contactTypes.add(results.iterator().next());
		}
		return contactTypes;
	}

	/**
	 * key is joined into the SQL text as a column name, because a bound parameter cannot name a
	 * column, so it must be a contacts column. The result holds that column's distinct values
	 * among 'InstruStudent' rows.
	 */
	public static List<String> getListByKey(String key) throws SQLException
	{
		Dao<Contact, String> contactDao = null;
		if(false){
		}else {
			contactDao =getHelper().getContactDataDao();
		}
		GenericRawResults<String> results = contactDao.queryRaw(
				"select distinct "+key+" from contacts t1 where  t1.ref_id='InstruStudent' ",

				new RawRowMapper<String>() {
					public String mapRow(String[] columnNames, String[] resultColumns) throws SQLException {
						return resultColumns[0];
					}
				});

		List<String> profs = new ArrayList<String>();
		while (results.iterator().hasNext()) {
			profs.add(results.iterator().next());
		}
		return profs;
	}
	/**
	 * String.valueOf turns a null nj into the text "null", which is then matched literally against
	 * NJ.
	 */
	public static List<String> getProfByGrade(String nj) throws SQLException
	{
		Dao<Contact, String> contactDao = null;
		if(false){
		}else {
			contactDao =getHelper().getContactDataDao();
		}
		GenericRawResults<String> results = contactDao.queryRaw(
				"select distinct PROF_NAME from contacts t1 where  t1.ref_id='InstruStudent' and t1.NJ =? ",

				new RawRowMapper<String>() {
					public String mapRow(String[] columnNames, String[] resultColumns) throws SQLException {
						return resultColumns[0];
					}
				}, String.valueOf(nj));

		List<String> profs = new ArrayList<String>();
		while (results.iterator().hasNext()) {
			profs.add(results.iterator().next());
		}
		return profs;
	}

	/**
	 * Distinct CLASS_NAME values for 'InstruStudent' rows of one grade and profession, both bound
	 * as parameters.
	 */
	public static List<String> getClassByKey(String gradeName,String profName) throws SQLException
	{
		Dao<Contact, String> contactDao = null;
		if(false){
		}else {
			contactDao =getHelper().getContactDataDao();
		}
		GenericRawResults<String> results = contactDao.queryRaw(
				"select distinct CLASS_NAME from contacts t1 where  t1.ref_id='InstruStudent'"+
						"  and t1.NJ=? and t1.PROF_NAME=? ",

				new RawRowMapper<String>() {
					public String mapRow(String[] columnNames, String[] resultColumns) throws SQLException {
						return resultColumns[0];
					}
				}, String.valueOf(gradeName), String.valueOf(profName));

		List<String> Class = new ArrayList<String>();
		while (results.iterator().hasNext()) {
			Class.add(results.iterator().next());
		}
		return Class;
	}




    /**
     * Filters on REF_ID, not TYPE, and ignores OPERATE; results are sorted by QP.
     */
    public static List<Contact> queryContactsByType(String contactType)throws SQLException{

        Dao<Contact, String> contactDao = null;
        if(false){
        }else {
            contactDao =getHelper().getContactDataDao();
        }

       		return contactDao.queryBuilder().orderBy("QP",true).where().eq("REF_ID",contactType).query();

    }

    /**
     * Non-organisation contacts whose ID appears as oppositeId in messagesession. DISTINCT covers
     * all six columns, so rows differing in any column still appear twice.
     */
    public static List<Contact> queryRecentUsers() throws SQLException {
        Dao<Contact, String> contactDao = null;
        if(false){
        }else {
            contactDao =getHelper().getContactDataDao();
        }

        GenericRawResults<String[]> rawResults = contactDao
                .queryRaw("select distinct ID,NAME,HEAD_IMG,QP,TYPE,SEX from contacts t1,messagesession t2 where t1.type!='O'" +
                        " and t1.id=t2.oppositeId ");
        List<String[]> results = rawResults.getResults();
        List<Contact> contacts = new ArrayList<Contact>();
        for (String[] array : results) {
            Contact contact;
            contact = new Contact();
            int index = 0;
            contact.ID = array[index++];
            contact.NAME = array[index++];
            contact.HEAD_IMG = array[index++];
            contact.QP = array[index++];
            contact.TYPE = array[index++];
            contact.SEX = array[index++];
            contacts.add(contact);
        }
        return contacts;
    }

	/**
	 * The keyword is bound inside a LIKE pattern; results sort by TYPE, then QP. The sixth column
	 * is org_type for organisation rows and the text '0' for people.
	 */
	public static List<Contact> searchUserAndGrp(String keyword)throws SQLException
	{
		Dao<Contact, String> contactDao = null;
		if(false){
		}else {
			contactDao =getHelper().getContactDataDao();
		}
		GenericRawResults<Contact> results = contactDao.queryRaw(
				"select distinct t1.id,t1.name,t1.type,t1.head_img,t1.dept,case t1.type when 'O' then t1.org_type else '0' end from contacts t1 where t1.operate='U' and t1.name like ? "+
						"  order by type asc,qp asc",
				new RawRowMapper<Contact>() {
					public Contact mapRow(String[] columnNames, String[] resultColumns) throws SQLException {
						Contact message = new Contact();
						message.ID = resultColumns[0];
						message.NAME = resultColumns[1];
						message.TYPE = resultColumns[2];
						message.HEAD_IMG = resultColumns[3];
						message.DEPT = resultColumns[4];
						message.ORG_TYPE = resultColumns[5];
						return message;
					}
				}, "%"+keyword+"%");

		Iterator<Contact> iterator = results.iterator();
		List<Contact> conts = new ArrayList<Contact>();
		while (iterator.hasNext()) {
			Contact message =  iterator.next();
			conts.add(message);
		}
		return conts;
	}

	/**
	 * Joins up to four HEAD_IMG values of the group's rows with a trailing comma, e.g.
	 * "a.png,b.png,". With no ORDER BY, which four are picked is up to SQLite; a null image
	 * appends "null". Errors are printed, and the text built so far is returned, empty if none.
	 */
	public static String getChatIcons(String groupId) throws SQLException{
		StringBuffer sb=new StringBuffer();
		try {
			GenericRawResults<String[]> rawResults=getHelper().getContactDataDao().queryRaw("select HEAD_IMG from contacts where ref_id=? limit 0,4", String.valueOf(groupId));
			List<String[]> results=rawResults.getResults();
			for(String[] ss : results){
				sb.append(ss[0]).append(",");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	/**
	 * count(*) without GROUP BY always yields one row, so get(0) holds the count as text (e.g.
	 * "3"). It counts rows with this org_type of every TYPE and OPERATE.
	 */
	public static String queryGroupCounts(String groupType) throws SQLException
	{
		GenericRawResults<String[]> rawResults=getHelper().getContactDataDao().queryRaw(
				"select count(*) from contacts where org_type=?", String.valueOf(groupType));
		List<String[]> results=rawResults.getResults();
		return results.get(0)[0];
	}
}
