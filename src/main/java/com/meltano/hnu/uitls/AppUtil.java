/*
 * Filters stored public accounts by category: calculation loads every account through
 * PublicAccountDao and keeps those whose comma-separated appType holds the requested type, and
 * getAppTypeNumber turns the size of that list into a string.
 */
package com.meltano.hnu.uitls;

import com.meltano.hnu.uitls.ormLite.PublicAccount;
import com.meltano.hnu.uitls.ormLite.PublicAccountDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 应用数量统计中间层
 */
public class AppUtil {

	public static Map<String, String> appMap =new HashMap<String, String>();;

	public static Map<String, List<PublicAccount>> appList =new HashMap<String, List<PublicAccount>>();;


	/**
	 * 根据不同应用类型，计算跟类型的应用数量
	 * @param appType 需要跟据数据库中返回类型指定
	 * @return 根据应用类型返回该应用分类包含的应用数量集合
	 */
	public static List<PublicAccount> calculation(String appType) {
		List<PublicAccount> datalist = new ArrayList<PublicAccount>();
		try {
			List<PublicAccount> accountList = PublicAccountDao.getAllPublicAccount();
			for(PublicAccount account:accountList){
				String type = account.appType;
				if(type!=null && !"".equals(type)){
					// Matching is exact per token, so "news,study" matches "study" but "news,
					// study" with a space does not; the break adds an account once even if its
					// type list repeats the value.
					String[] arr = type.split(",");
					for(String tp:arr){
						if(tp.equals(appType)){
							datalist.add(account);
							break;
						}
					}
				}
			}
		} catch (SQLException e) {
			// On SQLException the stack trace is printed and the list built so far is returned,
			// never null.
			e.printStackTrace();
		}
		return datalist;
	}

	/**
	 * 获取应用分类包含的应用数量
	 * @param appType 应用分类
	 * @return 该分类下的应用数量
	 */
	public static String getAppTypeNumber(String appType) {
		// 获取应用列表
		List<PublicAccount> appList = calculation(appType);
		// Since calculation never returns null, an empty category simply yields "0".
		return appList == null || appList.size() == 0 ? "0" : appList.size() + "";
	}

}
