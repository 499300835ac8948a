/*
 * Maps the keybooks table: a keyword string stored under a primary-key ID, plus optional extras
 * serialized into otherInfo.
 */
package com.meltano.hnu.uitls.ormLite;

import com.google.gson.Gson;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Map;

@DatabaseTable(tableName = "keybooks")
public class KeyBook extends DBRecord {
	
	/**
	 * ID is both the primary key and indexed; createOrUpdate in KeyBookDao matches rows by it.
	 */
	@DatabaseField(index = true, id = true)
	String ID;                                                 //与之对应的企业或者个人的ID
	
	@DatabaseField
	String words;                                              //关键字部分
	 
	KeyBook() {
		
	}
	public KeyBook(String id, String keys,Map<String,Object> otherInfo) {
		super();
		this.ID = id;
		this.words = keys;
		
		if (otherInfo != null) 
		{
			Gson gson = new Gson();
			String info = gson.toJson(otherInfo);
			super.otherInfo = info;
	
		}else 
		{
			super.otherInfo = "";
		}
	}

}
