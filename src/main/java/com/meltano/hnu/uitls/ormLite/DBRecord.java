/*
 * Base for this package's ORMLite entities: it adds an update_time column and an otherInfo column
 * that holds a JSON object, which the methods here parse with a shared Gson. Every read parses
 * otherInfo afresh, so edits to a returned map are lost. Only putValue and putValues rewrite the
 * string, and a Dao must still save the entity for the change to persist.
 */
package com.meltano.hnu.uitls.ormLite;

import com.meltano.hnu.uitls.StringUtil;
import com.google.gson.Gson;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DBRecord extends BaseDaoEnabled {
	protected static Gson gson = new Gson();
	@DatabaseField
	public Date update_time;
	@DatabaseField
	public String otherInfo;//其他的信息，用json格式保存

	DBRecord() {

	}
	
	public Map<String,Object> getOtherInfoContentMap()
	{
		Map<String, Object> conetMap=null;
		if (StringUtil.isBlank(otherInfo))
		{
			return  null;
		}
		 else
		{
			if(conetMap==null)
			{
				conetMap= gson.fromJson(otherInfo, HashMap.class);	
			}
			
			
		}	
		return conetMap;
	}
	public Object getValue(String key) {
		Object result = null;
		if (StringUtil.isBlank(otherInfo))
			return null;
		// A raw HashMap target makes Gson return JSON numbers as Double, not as their original
		// types.
		Map<String, Object> conetMap = gson.fromJson(otherInfo, HashMap.class);
		result = conetMap.get(key);
		return result;
	}

	public void putValue(String key, Object value) {
		Map<String, Object> conetMap = null;
		if (StringUtil.isBlank(otherInfo))
			conetMap = new HashMap<String, Object>();
		else
			conetMap = gson.fromJson(otherInfo, HashMap.class);
		conetMap.put(key, value);
		otherInfo = gson.toJson(conetMap);
	}

	public void putValues(Map<String, Object> maps) {
		Map<String, Object> conetMap = null;
		// A null map leaves otherInfo unchanged; given keys overwrite stored keys of the same
		// name.
		if (maps != null) {
			if (StringUtil.isBlank(otherInfo))
				conetMap = new HashMap<String, Object>();
			else
				conetMap = gson.fromJson(otherInfo, HashMap.class);
			Iterator<Map.Entry<String, Object>> iter = maps.entrySet()
					.iterator();
			while (iter.hasNext()) {
				Map.Entry<String, Object> entry = iter.next();
				String key = entry.getKey();
				Object value = entry.getValue();
				conetMap.put(key, value);
			}
			otherInfo = gson.toJson(conetMap);
		}
	}
	
	public Date getUpdateTime()
	{
		return update_time;
	}
}
