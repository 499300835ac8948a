/*
 * Serializable name and value pair with optional extras: a split flag, an image resource id and
 * one free attribute. Each constructor sets a different subset of these.
 */
package com.meltano.hnu.entity;

import java.io.Serializable;

public class Dict implements Serializable {

	private static final long serialVersionUID = 1L;
	private String dictName;
	private String dictValue;

	/**
	 * 字典是否分隔
	 */
	private boolean isSplit;

	/**
	 * 头像的图片资源唯一标识id
	 */
	private int headImgRes;

	/**
	 * 字典的第一个属性
	 */
	private String attr1;

	
	/**
	 * With this constructor isSplit stays false, headImgRes stays 0 and attr1 stays null unless
	 * set later.
	 */
	public Dict(String dictName, String dictValue) {
		this.dictName = dictName;
		this.dictValue = dictValue;
	}

	/*构造函数，初始化dictName、dictValue、headImgRes*/
	public Dict(String dictName, String dictValue, int headImgRes) {
		this.dictName = dictName;
		this.dictValue = dictValue;
		this.headImgRes = headImgRes;
	}

	/*构造函数，初始化dictName、dictValue、isSplit*/
	public Dict(String dictName, String dictValue, boolean isSplit) {
		this.dictName = dictName;
		this.dictValue = dictValue;
		this.isSplit = isSplit;
	}

	public String getDictName() {
		return dictName;
	}

	public void setDictName(String dictName) {
		this.dictName = dictName;
	}

	public String getDictValue() {
		return dictValue;
	}

	public void setDictValue(String dictValue) {
		this.dictValue = dictValue;
	}

	public boolean isSplit() {
		return isSplit;
	}

	public void setSplit(boolean isSplit) {
		this.isSplit = isSplit;
	}

	public int getHeadImgRes() {
		return headImgRes;
	}

	public void setHeadImgRes(int headImgRes) {
		this.headImgRes = headImgRes;
	}

	public String getAttr1() {
		return attr1;
	}

	/**
	 * attr1 has no constructor parameter, so this setter is the only way to fill it.
	 */
	public void setAttr1(String attr1) {
		this.attr1 = attr1;
	}
}
