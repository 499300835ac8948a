package com.meltano.hnu.uitls.ormLite;

import com.meltano.hnu.uitls.StringUtil;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.HashMap;
import java.util.Map;

/**
 * A public account stored in the "publicaccount" table, keyed by appId. Its flag fields are
 * strings holding "1" or "0".
 */
@DatabaseTable(tableName = "publicaccount")
public class PublicAccount extends DBRecord {
	@DatabaseField(id = true)
    public  String appId; //ID
    @DatabaseField
    public String appName;//名称
    @DatabaseField
    public String type;//公众号类型
    @DatabaseField
    public String sort;
    @DatabaseField
    public String qp;//全拼
    @DatabaseField
    public String disableChat;//聊天权限
    @DatabaseField
    public String initialWord;//搜索用
    @DatabaseField
    public String funcDesc;//功能简介
    @DatabaseField
    public String headImg; //头像URL
    @DatabaseField
    public String subscribeStatus;//是否订阅  "1"已订阅     "0" 未订阅
    @DatabaseField
    public String isRecommend;//是否热门推荐
    @DatabaseField
    public String isReceive;//是否接收消息
    @DatabaseField
    public String isHome;//是否置顶
    @DatabaseField
    public String appType;//应用类型
    @DatabaseField
    public String isBanner;//是否轮播
    @DatabaseField
    public String bannerPic;//轮播图
    @DatabaseField
    public String indexUrl;//工作台回调地址
    @DatabaseField
    public int userSort;//用户排序

	//以下属性在本地
	public Boolean isAttention;//是否订阅
	
	
	
    PublicAccount() {
	}
    /**
     * indexUrl and userSort are not set by this constructor, and otherInfo is taken as a ready
     * string.
     */
    public PublicAccount(String appId, String appName, String type,
			String sort, String qp, String disableChat, String initialWord,
			String funcDesc, String headImg, String subscribeStatus,
			String isRecommend,String isHome, String isReceive, String otherInfo,String appType,String isBanner,String bannerPic) {
		super();
		this.appId = appId;
		this.appName = appName;
		this.type = type;
		this.sort = sort;
		this.qp = qp;
		this.disableChat = disableChat;
		this.initialWord = initialWord;
		this.funcDesc = funcDesc;
		this.headImg = headImg;
		this.subscribeStatus = subscribeStatus;
		this.isRecommend = isRecommend;
		this.isReceive = isReceive;
		this.isHome = isHome;
		this.appType = appType;
		this.isBanner = isBanner;
		this.bannerPic = bannerPic;
		this.otherInfo = otherInfo;
	}
    /**
     * Copies the known keys into fields and stores every remaining key as JSON in otherInfo. The
     * copy keeps the caller's map unchanged. indexUrl is not removed, so it also stays in
     * otherInfo.
     */
    public PublicAccount(Map<String, Object> mapcopy) {
		super();
		HashMap<String, Object> map = new HashMap<String, Object>(mapcopy);
		this.appId = StringUtil.Object2String(map.get("appId"));
		this.appName = StringUtil.Object2String(map.get("appName"));
		this.type = StringUtil.Object2String(map.get("type"));
		this.sort = StringUtil.Object2String(map.get("sort"));
		this.qp = StringUtil.Object2String(map.get("qp"));
		this.disableChat = StringUtil.Object2String(map.get("disableChat"));
		this.initialWord = StringUtil.Object2String(map.get("initialWord"));
		this.funcDesc = StringUtil.Object2String(map.get("funcDesc"));
		this.headImg = StringUtil.Object2String(map.get("headImg"));
		this.subscribeStatus = StringUtil.Object2String(map.get("subscribeStatus"));
		this.isRecommend = StringUtil.Object2String(map.get("isRecommend"));
		this.isReceive =  StringUtil.Object2String(map.get("isReceive"));
		this.isHome = StringUtil.Object2String(map.get("isHome"));
		this.appType = StringUtil.Object2String(map.get("appType"));
		this.isBanner = StringUtil.Object2String(map.get("isBanner"));
		this.bannerPic = StringUtil.Object2String(map.get("bannerPic"));
		this.indexUrl = StringUtil.Object2String(map.get("indexUrl"));
		int defaultSort = 0;
		try {
			// userSort is parsed as a float and truncated, e.g. "3.7" gives 3. A blank value gives
			// 0. An unparseable value prints the error and leaves the field at 0.
			this.userSort = StringUtil.isBlank(StringUtil.Object2String(map.get("userSort")))?defaultSort:(int)Float.parseFloat(StringUtil.Object2String(map.get("userSort")));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		map.remove("appId");
		map.remove("appName");
		map.remove("type");
		map.remove("sort");
		map.remove("qp");
		map.remove("disableChat");
		map.remove("initialWord");
		map.remove("funcDesc");
		map.remove("headImg");
		map.remove("subscribeStatus");
		map.remove("isRecommend");
		map.remove("isReceive");
		map.remove("isHome");
		map.remove("appType");
		map.remove("isBanner");
		map.remove("bannerPic");
		map.remove("userSort");
		String info = gson.toJson(map);
		this.otherInfo = info;
	}
	
	/**
	 * Stores the flag as "1" when true and "0" when false.
	 */
	public void setSubscribeStatus(boolean b) {
		this.subscribeStatus = b ? "1" : "0";
	}
	/**
	 * This getter, and isRecommend, isHome and isBanner below it, throw when the field is null.
	 * isReceive alone treats null as false.
	 */
	public boolean isSubscribeStatus() {
		return subscribeStatus.equals("1");
	}
	public boolean isRecommend() {
		return isRecommend.equals("1");
	}
	public boolean isHome() {
		return isHome.equals("1");
	}
	public boolean isBanner() {
		return isBanner.equals("1");
	}
	public void setIsReceive( boolean b){
		this.isReceive = b ? "1" : "0";
	}
	public boolean isReceive() {
		return isReceive == null ? false : isReceive.equals("1") ;
	}
	
    //以下属性皆为非表属性
    //***********************************************************
    
	public boolean isMyItem = false;//是否我的关注、“我的热门”,true为是，false为否 
    public int imageResource;
	
	
	//属性访问器
	/**
	 * @return the appId
	 */
	public String getAppId() {
		return appId;
	}

	/**
	 * @param appId the appId to set
	 */
	public void setAppId(String appId) {
		this.appId = appId;
	}

	/**
	 * @return the appName
	 */
	public String getAppName() {
		return appName;
	}

	/**
	 * @param appName the appName to set
	 */
	public void setAppName(String appName) {
		this.appName = appName;
	}
	/**
	 * @return the appType
	 */
	public String getAppType() {
		return appType;
	}
	/**
	 * @param appType the appType to set
	 */
	public void setAppType(String appType) {
		this.appType = appType;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @return the sort
	 */
	public String getSort() {
		return sort;
	}

	/**
	 * @param sort the sort to set
	 */
	public void setSort(String sort) {
		this.sort = sort;
	}

	/**
	 * @return the qp
	 */
	public String getQp() {
		return qp;
	}

	/**
	 * @param qp the qp to set
	 */
	public void setQp(String qp) {
		this.qp = qp;
	}

	/**
	 * @return the initialWord
	 */
	public String getInitialWord() {
		return initialWord;
	}

	/**
	 * @param initialWord the initialWord to set
	 */
	public void setInitialWord(String initialWord) {
		this.initialWord = initialWord;
	}

	/**
	 * @return the funcDesc
	 */
	public String getFuncDesc() {
		return funcDesc;
	}

	/**
	 * @param funcDesc the funcDesc to set
	 */
	public void setFuncDesc(String funcDesc) {
		this.funcDesc = funcDesc;
	}

	/**
	 * @return the headImg
	 */
	public String getHeadImg() {
		return headImg;
	}

	/**
	 * @param headImg the headImg to set
	 */
	public void setHeadImg(String headImg) {
		this.headImg = headImg;
	}

	/**
	 * @return the subscribeStatus
	 */
	public String getSubscribeStatus() {
		return subscribeStatus;
	}

	/**
	 * @param subscribeStatus the subscribeStatus to set
	 */
	public void setSubscribeStatus(String subscribeStatus) {
		this.subscribeStatus = subscribeStatus;
	}

	/**
	 * @return the isRecommend
	 */
	public String getIsRecommend() {
		return isRecommend;
	}

	/**
	 * @param isRecommend the isRecommend to set
	 */
	public void setIsRecommend(String isRecommend) {
		this.isRecommend = isRecommend;
	}

	/**
	 * @return the isReceive
	 */
	public String getIsReceive() {
		return isReceive;
	}

	/**
	 * @param isReceive the isReceive to set
	 */
	public void setIsReceive(String isReceive) {
		this.isReceive = isReceive;
	}

	/**
	 * @return the isHome
	 */
	public String getIsHome() {
		return isHome;
	}

	/**
	 * @param isHome the isHome to set
	 */
	public void setIsHome(String isHome) {
		this.isHome = isHome;
	}
	/**
	 * @return the disableChat
	 */
	public String getDisableChat() {
		return disableChat;
	}
	/**
	 * @param disableChat the disableChat to set
	 */
	public void setDisableChat(String disableChat) {
		this.disableChat = disableChat;
	}
	/**
	 * @return the isBanner
	 */
	public String getIsBanner() {
		return isBanner;
	}
	/**
	 * @param isBanner the isBanner to set
	 */
	public void setIsBanner(String isBanner) {
		this.isBanner = isBanner;
	}
	/**
	 * @return the bannerPic
	 */
	public String getBannerPic() {
		return bannerPic;
	}
	/**
	 * @param bannerPic the bannerPic to set
	 */
	public void setBannerPic(String bannerPic) {
		this.bannerPic = bannerPic;
	}
	/**
	 * @return the isAttention
	 */
	public Boolean getIsAttention() {
		return isAttention;
	}
	/**
	 * @param isAttention the isAttention to set
	 */
	public void setIsAttention(Boolean isAttention) {
		this.isAttention = isAttention;
	}
	
	/**
	 * 获取userSort
	 * @return the userSort
	 */
	public int getUserSort() {
		return userSort;
	}
	/**
	 * 设置userSort
	 * @param userSort the userSort to set
	 */
	public void setUserSort(int userSort) {
		this.userSort = userSort;
	}
	/**
	 * 是否我的关注、“我的热门”
	 */
	public boolean isMyItem() {
		return isMyItem;
	}
	/***
	 * 设置 用于标记“我的关注”、“我的热门”中子项
	 * @param isMyItem  true/false
	 */
	public void setMyItem(boolean isMyItem) {
		this.isMyItem = isMyItem;
	}
	public int getImageResource() {
		return imageResource;
	}
	public void setImageResource(int imageResource) {
		this.imageResource = imageResource;
	}
}
