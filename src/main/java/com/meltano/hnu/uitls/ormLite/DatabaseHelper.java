/*
 * Keeps one OrmLite SQLite helper for the current user's database file, msc.db under the data path
 * DE gives, and hands out a DAO with String ids for each table. getHelper builds it lazily after
 * preparing the user's folder; destroyDatabaseHelper closes it, so the next getHelper opens the
 * file of whoever is then logged in. Creating the database makes the tables in TABLES, and a
 * version change drops them all and recreates them empty.
 */
package com.meltano.hnu.uitls.ormLite;

import java.sql.SQLException;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.meltano.hnu.dataengine.DE;

/**
 * The database of the logged-in user, a file in that user's DATA folder; one shared helper,
 * destroyed when the user changes.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
	/**
	 * Raising this makes onUpgrade run on existing files, which drops every table and loses all
	 * stored rows.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final Class<?>[] TABLES = { Contact.class, DictDataAccount.class, KeyBook.class,
			Message.class, MessageSession.class, PublicAccount.class };

	private static DatabaseHelper helper;

	private DatabaseHelper(String path) {
		super(DE.getApplicationContext(), path, null, DATABASE_VERSION);
	}

	public static synchronized DatabaseHelper getHelper() {
		if (helper == null) {
			// The user's folder has to exist before SQLite can create the file inside it.
			DE.initUserDir();
			helper = new DatabaseHelper(DE.getDataPath() + "msc.db");
		}
		return helper;
	}

	public static synchronized void destroyDatabaseHelper() {
		if (helper != null) {
			helper.close();
			helper = null;
		}
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			for (Class<?> table : TABLES) {
				TableUtils.createTable(connectionSource, table);
			}
		} catch (SQLException e) {
			// onCreate's signature cannot declare SQLException, so a failed table creation escapes
			// unchecked and opening the database fails.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			for (Class<?> table : TABLES) {
				TableUtils.dropTable(connectionSource, table, true);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		onCreate(database, connectionSource);
	}

	public Dao<Contact, String> getContactDataDao() throws SQLException {
		return getDao(Contact.class);
	}

	public Dao<DictDataAccount, String> getDictDataDao() throws SQLException {
		return getDao(DictDataAccount.class);
	}

	public Dao<KeyBook, String> getKeyBookDataDao() throws SQLException {
		return getDao(KeyBook.class);
	}

	public Dao<Message, String> getMessageDataDao() throws SQLException {
		return getDao(Message.class);
	}

	public Dao<MessageSession, String> getMessageSessionDataDao() throws SQLException {
		return getDao(MessageSession.class);
	}

	public Dao<PublicAccount, String> getPublicAccountDataDao() throws SQLException {
		return getDao(PublicAccount.class);
	}
}
