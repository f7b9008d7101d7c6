/*
 * Constants for an app-update flow: the APK file name, preference names and keys, a download
 * directory under public external storage, and a broadcast action.
 */
package com.zalrezo.lbs.resource;

import android.os.Environment;

import java.io.File;

public class Resources {
	
	public final static String APK_NAME = "TiantianIME.apk";
	public final static String UPDATE_KEY = "UPDATEINFO";
	
	public final static String APK_FILE_DIR_NAME = "appUpdate";
	/**
	 * 缓存文件目录
	 */
	public final static String APK_FILE_DIR = Environment.getExternalStoragePublicDirectory(
					APK_FILE_DIR_NAME).getPath()
					+ File.separator;
	
	/**
	 * 缓存文件名称
	 */
	public final static String TT_FILE_NAME = APK_FILE_DIR + "config";
	
	/**
	 * 共享文件名称
	 */
	public final static String SHARE_FILE_NAME = "versionCheck";
	
	/**
	 * 是否已经下载
	 */
	public static final String IS_DOWNED = "IS_DOWNED";
	
	public static final String DOWNLOAD_COM_ACTION = "com.zalrezo.lbs.cyjhdemo1.DOWNLOAD_COMPLETE";

}
