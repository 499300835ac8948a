/*
 * Static reads and writes over the PublicAccount table, each method fetching the DAO from
 * getHelper() on every call and keeping no state between calls. Reads match flag columns stored as
 * the strings "1" or "0" and sort by stored order columns. Writes either upsert one record built
 * from a map or replace the whole table inside a savepoint. getMaxSort reads the highest userSort
 * through a raw query and falls back to 2000.
 */
package com.meltano.hnu.uitls.ormLite;

import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.List;
import java.util.Map;

public class PublicAccountDao extends DBArray {
	
	/**
	 * Returns null when no row has this primary key, as OrmLite's queryForId does.
	 */
	public static PublicAccount getPublicAccountById(String id)throws SQLException{
		
		Dao<PublicAccount, String> publicDao = null;
		if (publicDao == null) {
			publicDao = getHelper().getPublicAccountDataDao();
		}
		PublicAccount contabct = publicDao.queryForId(id);
		return contabct;
	}
	
	
	/**
	 * Matches the row by the object's id; if no row has that id, nothing is inserted.
	 */
	public static void updatePublicAccount(PublicAccount con)throws SQLException {
		Dao<PublicAccount, String> publicDao = null;
		if (publicDao == null) {
			publicDao = getHelper().getPublicAccountDataDao();
		}
		publicDao.update(con);
	}
	
	public static List<PublicAccount> getAllPublicAccount()throws SQLException{
		
		Dao<PublicAccount, String> publicDao = null;
		if (publicDao == null) {
			publicDao = getHelper().getPublicAccountDataDao();
		}
		return publicDao.queryBuilder().query();
	}
	public static List<PublicAccount> getAllBannerPublic()throws SQLException{
		Dao<PublicAccount, String> publicDao = null;
		if (publicDao == null) {
			publicDao = getHelper().getPublicAccountDataDao();
		}
		// The flag is stored as a string, so the match is on "1"; results run by sort ascending.
		return publicDao.queryBuilder().orderBy("sort", true).where().eq("isBanner", "1").query();
	}
	
	
	public static List<PublicAccount> getSubscribePublicAccount(Boolean isSubsvrib)throws SQLException{
		Dao<PublicAccount, String> publicDao = null;
		if (publicDao == null) {
			publicDao = getHelper().getPublicAccountDataDao();
		}
		// Home accounts come first (isHome descending), then accounts sort alphabetically by
		// appName; a null Boolean throws NullPointerException on unboxing.
		List<PublicAccount> ccc = publicDao.queryBuilder().orderBy("isHome", false).orderBy("appName", true).where().eq("subscribeStatus", isSubsvrib ? "1" : "0").query();
		return ccc;
	}
	
	public static List<PublicAccount> getRecomendPublicAccount()throws SQLException{
		Dao<PublicAccount, String> publicDao = null;
		if (publicDao == null) {
			publicDao = getHelper().getPublicAccountDataDao();
		}
		List<PublicAccount> ccc = publicDao.queryBuilder().orderBy("userSort", true).where().eq("isRecommend", "1").query();
		return ccc;
	}
	
	public static List<PublicAccount> getHomePublicAccount()throws SQLException{
		Dao<PublicAccount, String> publicDao = null;
		if (publicDao == null) {
			publicDao = getHelper().getPublicAccountDataDao();
		}
		List<PublicAccount> ccc = publicDao.queryBuilder().orderBy("userSort", true).where().eq("isHome", "1").query();
		return ccc;
	}
	
	//在一个事务中清除全部表数据，再用listmap重新写入
	public static void updataDBwithSQLiteStatement(List<Map<String, Object>> listmap)throws SQLException {
		AndroidDatabaseConnection conn = null;
		Dao<PublicAccount, String> publicDao = null;
		if (publicDao == null) {
			publicDao = getHelper().getPublicAccountDataDao();
		}
	    String pointName = "pointName";
		Savepoint savePoint = null;
		try {
			conn = new AndroidDatabaseConnection(getHelper()
					.getWritableDatabase(), true);
			// Autocommit goes off before the savepoint so the delete and every insert form one
			// unit; both the commit path and the rollback path turn it back on.
			publicDao.setAutoCommit(conn, false);//关闭autocommint
			savePoint = conn.setSavePoint(pointName);
			// Clearing first means accounts absent from listmap disappear; an empty listmap leaves
			// the table empty.
			publicDao.deleteBuilder().delete();
			for (Map<String, Object> map : listmap) {
				PublicAccount contabctbean=new PublicAccount(map);
				 // createOrUpdate rather than create, so a repeated id in listmap overwrites the
				 // earlier entry instead of failing.
				 publicDao.createOrUpdate(contabctbean);

			}
			conn.commit(savePoint);
			publicDao.setAutoCommit(conn, true);

		} catch (SQLException e) {
			// A failure also undoes the delete, so the previous rows remain, and the exception is
			// rethrown.
			conn.rollback(savePoint);
			publicDao.setAutoCommit(conn, true);
			throw e;
		}
	}
	
	
	public static void insertPublicAccount(Map<String, Object> mapInfo)throws SQLException{
		Dao<PublicAccount, String> publicDao = null;
		if (publicDao == null) {
			publicDao = getHelper().getPublicAccountDataDao();
		}
		PublicAccount contabctbean=new PublicAccount(mapInfo);
		 // Inserts a new row, or replaces the row that has the same id.
		 publicDao.createOrUpdate(contabctbean);
	}
	
	 public static List<PublicAccount> searcherNodePublicAccount(String name,boolean isSubscribed) throws SQLException {

			Dao<PublicAccount, String> contactDao = null;
			if (contactDao == null) {
				contactDao = getHelper().getPublicAccountDataDao();
			}
			// The two name matches are grouped inside the and(), so both keep the subscribe filter.
			Where<PublicAccount, String> where = contactDao.queryBuilder().where();
			List<PublicAccount> cc = where.and(where.eq("subscribeStatus", isSubscribed?"1":"0"), where.like("appName", "%"+name+"%").or().like("funcDesc", "%"+name+"%")).query();
			return cc;
		}

		public static List<PublicAccount> searcherOutPublicAccount(String name) throws SQLException {

			Dao<PublicAccount, String> contactDao = null;
			if (contactDao == null) {
				contactDao = getHelper().getPublicAccountDataDao();
			}
			Where<PublicAccount, String> where = contactDao.queryBuilder().where();
			// In LIKE an underscore matches any single character, so any appId containing PUB
			// followed by at least one character is excluded; any % or _ in name also acts as a
			// wildcard.
			List<PublicAccount> cc = where.and(where.not().like("appId", "%PUB_%"), where.like("appName", "%" + name + "%").or().like("funcDesc", "%" + name + "%")).query();
			return cc;

		}
		
		public static int getMaxSort() {
			int sort = 2000;
			try {
				GenericRawResults<String[]> result = getHelper().getContactDataDao().queryRaw("select max(userSort) from publicaccount");
				// max() over an empty table gives null, which makes parseFloat throw, so the
				// method returns 2000; a stored "15.0" becomes 15.
				String s = result.getResults().get(0)[0];
				sort = (int) Float.parseFloat(s);
			} catch (Exception e) {
				sort = 2000;
			}

			return sort;
		}
}
