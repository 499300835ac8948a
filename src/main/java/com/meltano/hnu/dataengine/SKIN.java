/*
 * Keeps an application Context in a static field and uses it to read and write string values in
 * the private "skin" SharedPreferences file. setApplicationContext must run before either
 * accessor, or they throw NullPointerException. A missing key reads as null, and writes use
 * commit, which saves synchronously.
 */
package com.meltano.hnu.dataengine;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 皮肤引擎
 */
public class SKIN {

    private String skinId;//当前皮肤id

    private static Context applicationContext = null;
    public static void setApplicationContext(Context context){
        applicationContext = context;
    }
    public static Context getApplicationContext(){
        return applicationContext;
    }
    /**
     * 获取存储在本地的全局变量
     * @param key 全局变量key值
     * @return String 返回全局变量的值
     */
    public static String getGlobalVar(String key){
        SharedPreferences storage = getApplicationContext().getSharedPreferences("skin", android.content.Context.MODE_PRIVATE);
        return storage.getString(key,null);
    }

    /**
     * 设置本地存储的全局变量
     * @param key 全局变量key值
     * @param value 全局变量的值
     */
    public static void setGlobalVar(String key, String value){
        SharedPreferences.Editor storage = getApplicationContext().getSharedPreferences("skin", android.content.Context.MODE_PRIVATE).edit();
        storage.putString(key, value);
        storage.commit();
    }
}
