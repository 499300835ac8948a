package com.meltano.hnu.ui.listener;

/**
 * 功能：  点击方法集合
 */
public interface OnClickOKListener {
	
	/**
	 *  点击确定方法以及参数
	 */
	public void doOK();
	
	/**
	 *  点击取消方法以及参数
	 */
	public void doCancel();
	
}
