package com.meltano.hnu.entity;

/**
 * 群标签视图中的一个标签：code为字典编码，name为显示名称；x、y、r为绘制后的圆心和半径
 */
public class Tag {

	private String code;
	private String name;
	private float x;
	private float y;
	private float r;

	public Tag(String code, String name) {
		this.code = code;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setX(float x) {
		this.x = x;
	}

	public void setY(float y) {
		this.y = y;
	}

	public void setR(float r) {
		this.r = r;
	}
}
