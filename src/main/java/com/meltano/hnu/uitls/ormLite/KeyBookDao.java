/*
 * Keeps the keybooks table as a single keyword record: writing clears the table first, and reading
 * returns the words for one ID. Both methods print SQLExceptions instead of throwing them.
 */
package com.meltano.hnu.uitls.ormLite;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;

public class KeyBookDao extends DBArray {

	public static void updateKeyBooks(String id, String keys)
	{
		
		Dao<KeyBook, String> keybookDao = null;
		if(keybookDao ==null)
			try {
			
			keybookDao = getHelper().getKeyBookDataDao();	
			DeleteBuilder<KeyBook, String> db=keybookDao.deleteBuilder();
			db.delete();
			KeyBook kb = new KeyBook(id, keys,null);
			keybookDao.createOrUpdate(kb);
		}catch(SQLException ex)
		{
			ex.printStackTrace();
		}
		
	}
	
	public static String queryKeyBooksById(String id)
	{
		String aa="";
		Dao<KeyBook, String> keybookDao = null;
		if (keybookDao == null)
			try {

				keybookDao = getHelper().getKeyBookDataDao();
				// An unknown id makes kb null, so reading words throws, and the catch leaves the
				// empty-string result.
				KeyBook kb=keybookDao.queryForId(id);
				aa=kb.words;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return aa;
	}
}
