package com.meltano.hnu.resp;

import com.meltano.hnu.entity.Group;

import java.util.List;

/**
 * searchGrp返回的data，由Gson按服务端的键名填充
 */
public class SearchGrpResponse {

	/**
	 * 查询到的群组（当前页）
	 */
	private List<Group> grps;

	public List<Group> getGrps() {
		return grps;
	}
}
