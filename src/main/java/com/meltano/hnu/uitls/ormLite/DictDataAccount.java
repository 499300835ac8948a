/*
 * Maps one row of the dictaccount table: a data-dictionary entry keyed by dictdataId and grouped
 * by dicttypeId. Besides the field constructor, it can be built from a loosely typed map, which is
 * how the Dao turns incoming data into rows. The known keys fill the columns, and every other key
 * is kept as JSON in the inherited otherInfo column. Fields without @DatabaseField, such as other
 * and icons, live in memory only and are not stored.
 */
package com.meltano.hnu.uitls.ormLite;

import com.meltano.hnu.uitls.StringUtil;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@DatabaseTable(tableName = "dictaccount")
public class DictDataAccount extends DBRecord {

	 public String other;

	// 数据字典名称
	@DatabaseField
	public String dictdataName;
	// 数据字典值
	@DatabaseField
	public String dictdataValue;
	// 数据字典排序号
	@DatabaseField
	public String dictdataOrder;
	// 数据字典描述
	@DatabaseField
	public String dictdataDesc;
	// 字典类型id
	@DatabaseField
	public String dicttypeId;
	// 数据字典id
	@DatabaseField(id = true)
	public String dictdataId;

	@DatabaseField
	public Boolean ischecked;

	
	private List<String> icons = new ArrayList<String>();
	
	/**
	 * ORMLite needs a no-argument constructor to build instances when it reads rows.
	 */
	DictDataAccount() {
		super();
	}
	
	public DictDataAccount(String dictdataId,String dicttypeId, String dictdataName,String dictdataValue,
			String dictdataOrder,String dictdataIsdefault,String dictdataDesc,Boolean ischecked) {
		
		this.dictdataName = dictdataName;
		this.dictdataValue = dictdataValue;
		this.dictdataOrder = dictdataOrder;
		this.dictdataDesc = dictdataDesc;
		this.dicttypeId = dicttypeId;
		this.dictdataId = dictdataId;
		
		this.ischecked = ischecked;
		
	}
	public DictDataAccount(Map<String, Object> mapcopy) {
		super();
		// Works on a copy, so the removals below do not change the caller's map.
		HashMap<String, Object> map = new HashMap<String, Object>(mapcopy);
		this.dictdataName = StringUtil.Object2String(map.get("dictdataName"));
		this.dictdataValue = StringUtil.Object2String(map.get("dictdataValue"));
		this.dictdataOrder = StringUtil.Object2String(map.get("dictdataOrder"));
		this.dictdataDesc = StringUtil.Object2String(map.get("dictdataDesc"));
		this.dicttypeId = StringUtil.Object2String(map.get("dicttypeId"));
		this.dictdataId = StringUtil.Object2String(map.get("dictdataId"));
		// A missing ischecked becomes false; a value that is present must already be a Boolean, or
		// the cast throws ClassCastException.
		if(map.get("ischecked")!=null){
			this.ischecked = (Boolean) map.get("ischecked");
		}else{
			this.ischecked=false;
		}
		
		// Removing the column keys leaves only the extras for otherInfo; e.g. {dictdataId: "7",
		// dictdataName: "A", color: "red"} stores otherInfo as {"color":"red"}.
		map.remove("dictdataId");
		map.remove("dictdataName");
		map.remove("dictdataValue");
		map.remove("dictdataOrder");
		map.remove("dictdataDesc");
		map.remove("dicttypeId");
		map.remove("ischecked");
		
		String info = gson.toJson(map);
		super.otherInfo = info;
	}
	public String getDictdataName() {
		return dictdataName;
	}
	public void setDictdataName(String dictdataName) {
		this.dictdataName = dictdataName;
	}
	public String getDictdataValue() {
		return dictdataValue;
	}
	public void setDictdataValue(String dictdataValue) {
		this.dictdataValue = dictdataValue;
	}
	public String getDictdataOrder() {
		return dictdataOrder;
	}
	public void setDictdataOrder(String dictdataOrder) {
		this.dictdataOrder = dictdataOrder;
	}
	public String getDictdataDesc() {
		return dictdataDesc;
	}
	public void setDictdataDesc(String dictdataDesc) {
		this.dictdataDesc = dictdataDesc;
	}
	public String getDicttypeId() {
		return dicttypeId;
	}
	public void setDicttypeId(String dicttypeId) {
		this.dicttypeId = dicttypeId;
	}
	public String getDictdataId() {
		return dictdataId;
	}
	public void setDictdataId(String dictdataId) {
		this.dictdataId = dictdataId;
	}
	public Boolean getIschecked() {
		return ischecked;
	}
	public void setIschecked(Boolean ischecked) {
		this.ischecked = ischecked;
	}
	public List<String> getIcons() {
		return icons;
	}
	public void setIcons(List<String> icons) {
		this.icons = icons;
	}
	
}
