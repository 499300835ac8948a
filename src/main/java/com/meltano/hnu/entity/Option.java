package com.meltano.hnu.entity;

import java.io.Serializable;

/**
 * 多选项：optionName为字典编码，optionValue为显示名称
 */
public class Option implements Serializable {

	private static final long serialVersionUID = 1L;
	private String optionName;
	private String optionValue;

	/**
	 * 是否选中
	 */
	private boolean selected;

	public Option(String optionName, String optionValue) {
		this.optionName = optionName;
		this.optionValue = optionValue;
	}

	public String getOptionName() {
		return optionName;
	}

	public String getOptionValue() {
		return optionValue;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
