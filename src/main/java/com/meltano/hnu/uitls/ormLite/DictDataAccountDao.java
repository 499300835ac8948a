/*
 * Static data-access helpers for DictDataAccount rows, each getting its Dao from the helper
 * inherited from DBArray. The bulk method replaces the whole table with a new set of maps inside
 * one savepoint. The single insert adds or overwrites one entry by dictdataId.
 */
package com.meltano.hnu.uitls.ormLite;

import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.List;
import java.util.Map;

public class DictDataAccountDao extends DBArray {

	public static List<DictDataAccount> queryDictDataAccount(String dictType)
			throws SQLException {
		Dao<DictDataAccount, String> contabctDao = null;
		if (contabctDao == null) {
			contabctDao = getHelper().getDictDataDao();
		}
		List<DictDataAccount> contabctlist = null;
		// Returns the entries whose dicttypeId equals dictType.
		contabctlist = contabctDao.queryBuilder().where()
				.eq("dicttypeId", dictType).query();
		return contabctlist;

	}
	
	public static void updataDBwithSQLiteStatement(
			List<Map<String, Object>> updates) throws SQLException {
		AndroidDatabaseConnection conn = null;
		Dao<DictDataAccount, String> dictDataDao = null;
		if (dictDataDao == null)
			dictDataDao = getHelper().getDictDataDao();
		boolean readWrite = true;
		Savepoint savePoint = null;
		String pointName = "pointName";
		try {
			conn = new AndroidDatabaseConnection(getHelper()
					.getWritableDatabase(), readWrite);
			// Auto-commit is turned off before the savepoint so that the delete and all inserts
			// commit or roll back together; an empty updates list therefore leaves the table
			// empty.
			dictDataDao.setAutoCommit(conn, false);
			savePoint = conn.setSavePoint(pointName);
			
			dictDataDao.deleteBuilder().delete();
				
			for (Map<String, Object> map : updates) {
				DictDataAccount contabctbean = new DictDataAccount(map);
			    dictDataDao.createOrUpdate(contabctbean);
					
			}
			conn.commit(savePoint);
			dictDataDao.setAutoCommit(conn, true);

		} catch (SQLException | RuntimeException e) {
			// On failure the table returns to its state before the delete, auto-commit is restored
			// and the exception is rethrown.
			conn.rollback(savePoint);
			dictDataDao.setAutoCommit(conn, true);
			throw e;
		}
		return;

	}
	
	public static void insertDictDataAccount(Map<String, Object> mapInfo)
			throws SQLException {
		Dao<DictDataAccount, String> dictDataDao = null;
		if (dictDataDao == null)
			dictDataDao = getHelper().getDictDataDao();
		DictDataAccount contabctbean = new DictDataAccount(mapInfo);
		dictDataDao.createOrUpdate(contabctbean);
	}
}
