/*
 * Returns a device id that stays fixed across calls: it is read first from the DE global variable,
 * then from a file under the SD card path. Only when both are blank is a random UUID created,
 * written to that file and saved in the global variable.
 */
package com.meltano.hnu.uitls.UUID;

import android.content.Context;

import com.meltano.hnu.application.MSCApplication;
import com.meltano.hnu.dataengine.DE;
import com.meltano.hnu.uitls.FileUtil;
import com.meltano.hnu.uitls.StringUtil;
import com.meltano.hnu.uitls.ToastManager;

public class UUIDFactory {

	/**
	 * 根据java官方提供的类方法生成UUID - 产生后，将它序列化到文件系统 - 以后任何时候需要DeviceID时，都是从文件系统中反序列化回来
	 * 
	 * @param context
	 * @return
	 */
	public static String generateUUIDbyJava(Context context) {

		java.util.UUID uuid;
		String DEVICE_FILE_NAME = "deviceid";
		// Locking on the class stops two concurrent first calls from each creating and saving a
		// different id.
		synchronized (UUIDFactory.class) {

			// 判断是否已保存uuid
			String idshare = DE.getGlobalVar("PREFS_DEVICE_ID");
			if (StringUtil.isBlank(idshare)) {
				
				if (!FileUtil.checkSdcard()) {
					ToastManager.getInstance(context).showToast(
							"SD卡不能正常使用，可能引起错误，请先确定SD卡有效性！");
				}
				
				String idsdcard = FileUtil.readFileData(MSCApplication.DEVICEID_SD_PATH
						+ DEVICE_FILE_NAME);
				if (StringUtil.isBlank(idsdcard)) {
					// 使用java生成的uuid
					uuid = java.util.UUID.randomUUID();
					FileUtil
							.writeFileData(MSCApplication.DEVICEID_SD_PATH
									, DEVICE_FILE_NAME, uuid.toString());
				} else {
					uuid = java.util.UUID.fromString(idsdcard);
				}

				DE.setGlobalVar("PREFS_DEVICE_ID", uuid.toString());

			} else {
				
				uuid = java.util.UUID.fromString(idshare);
			}
		}
		
		return uuid.toString();
	}
}
