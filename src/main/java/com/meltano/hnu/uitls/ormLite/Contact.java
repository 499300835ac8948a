/*
 * Contact is the ORMLite row type for the contacts table. Each @DatabaseField is a String column,
 * while headImages, imageRId, isSplit, number and childContacts live only in memory and are never
 * stored. The map constructor fills every column from the upper-case key of the same name through
 * StringUtil.Object2String. It also keeps the whole map as JSON in the inherited otherInfo field.
 */
package com.meltano.hnu.uitls.ormLite;

import com.meltano.hnu.uitls.StringUtil;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@DatabaseTable(tableName="contacts")
public class Contact extends DBRecord implements Serializable {
	private static final long serialVersionUID = -1L;

	/**
	 * Primary key used by queryForId, deleteById and createOrUpdate; ID is not declared unique.
	 */
	@DatabaseField(id = true)
	 public String PK_ID; 
	@DatabaseField
	 public String ID; 
	@DatabaseField
	 public String PROF_NAME; 
	@DatabaseField
	 public String CLASS_NAME; 
	@DatabaseField
	 public String HEAD_IMG; 
	@DatabaseField
	 public String NAME; 
	@DatabaseField
	 public String SEX; 
	@DatabaseField
	 public String QP; 
	/**
	 * Indexed because ContactDao filters and groups on it; for member rows it holds the ID of the
	 * organisation row they belong to.
	 */
	@DatabaseField(index = true)
	 public String REF_ID; 
	@DatabaseField
	 public String TYPE; 
	@DatabaseField
	 public String DEPT; 
	@DatabaseField
	 public String OPERATE; 
	@DatabaseField(defaultValue="1")
	 public String IS_ACTIVATED; 
	@DatabaseField
	 public String ORG_TYPE; 
	@DatabaseField
	 public String HAS_CHILD; 
	@DatabaseField
	 public String NJ; 
	public String headImages;
	public int imageRId;
	public boolean isSplit = false;

	/**
	 * Not a column; queryContactTypes stores the per-REF_ID row count here as text.
	 */
	public String number;
	public List<Contact> childContacts = new ArrayList<Contact>();

	/**
	 * Keys must match the column names exactly; a map holding "userId" but no "ID" leaves ID as
	 * Object2String(null), which is why insertStrangerContactFromNet copies network keys first.
	 */
	public Contact(Map<String, Object> mapcopy)
	{
		// Works on a copy so the caller's map is not changed.
		Map<String, Object> map = new HashMap<String, Object>(mapcopy);
		PK_ID =StringUtil.Object2String( map.get("PK_ID")) ;
		ID =StringUtil.Object2String( map.get("ID")) ;
		PROF_NAME =StringUtil.Object2String( map.get("PROF_NAME")) ;
		CLASS_NAME =StringUtil.Object2String( map.get("CLASS_NAME")) ;
		HEAD_IMG =StringUtil.Object2String( map.get("HEAD_IMG")) ;
		NAME =StringUtil.Object2String( map.get("NAME")) ;
		SEX =StringUtil.Object2String( map.get("SEX")) ;
		QP =StringUtil.Object2String( map.get("QP")) ;
		REF_ID =StringUtil.Object2String( map.get("REF_ID")) ;
		TYPE =StringUtil.Object2String( map.get("TYPE")) ;
		DEPT =StringUtil.Object2String( map.get("DEPT")) ;
		OPERATE =StringUtil.Object2String( map.get("OPERATE")) ;
		IS_ACTIVATED =StringUtil.Object2String( map.get("IS_ACTIVATED")) ;
		ORG_TYPE =StringUtil.Object2String( map.get("ORG_TYPE")) ;
		HAS_CHILD =StringUtil.Object2String( map.get("HAS_CHILD")) ;
		NJ =StringUtil.Object2String( map.get("NJ")) ;
		
		// The whole row goes to otherInfo, so keys without a column (e.g. CREATE_USER) stay readable.
		String info = gson.toJson(map);
		otherInfo = info;
		
		
	}

	/**
	 * No-arg form needed by ORMLite to load rows and used by the raw-row mappers in ContactDao.
	 */
	public Contact() {
	}
	
}
