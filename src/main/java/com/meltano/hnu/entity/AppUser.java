package com.meltano.hnu.entity;

/**
 * 用户首页应用设置，作为setHomeApps的apps列表项由Gson序列化，字段名即请求的键名
 */
public class AppUser {

	/**
	 * 应用id
	 */
	private String appId;

	/**
	 * 是否显示在首页，"1"是，"0"否
	 */
	private String isHome;

	/**
	 * 首页排序
	 */
	private int sort;

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setIsHome(String isHome) {
		this.isHome = isHome;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}
}
