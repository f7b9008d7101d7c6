/*
 * Stores and reads values in named private SharedPreferences files. An object is saved by Java
 * serialization into bytes, Base64-encoded into a string and written with putSharePreString.
 * getClass reads that string back, and toClass reverses the encoding and the deserialization. Each
 * put method opens an editor and commits synchronously.
 */
package com.zalrezo.lbs.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SharepreferenceUtil {

	// 用于在sp中保存Class
	public static <T> void saveClass(Context context, String spname, String key, T classObject) {
		// Any failure, such as NotSerializableException for an object that is not Serializable, is
		// printed and swallowed, so nothing is stored.
		try {
			// 实例化ByteArrayOutputStream
			ByteArrayOutputStream byteArrayOutPut = new ByteArrayOutputStream();
			// 实例化ObjectOutputStream extends OutputStream
			ObjectOutputStream objOutPut = new ObjectOutputStream(byteArrayOutPut);
			// 保存基本类型或者结构
			objOutPut.writeObject(classObject);
			// 将序列化后的byte[]转为Base64字符串
			String str = new String(Base64.encode(byteArrayOutPut.toByteArray(), Base64.DEFAULT));
			objOutPut.close();
			// 保存到sharedPreferences中。
			putSharePreString(context, spname, key, str);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 返回一个未知类型的数据
	 * @param context
	 * @param spName
	 * @param key
	 * @param defValue
	 * @return
	 */
	public static <T> T getClass(Context context, String spName, String key,
                                 String defValue) {
		// defValue is treated as Base64 text as well; with a missing key and a null default,
		// toClass hits a NullPointerException inside its try and returns null.
		String value = getSharePreString(context, spName, key, defValue);
		return toClass(value);
	}

	/**
	 * 将Base64字符串反序列化为对象
	 * @param base64String
	 * @return
	 */
	@SuppressWarnings("unchecked")
    public static <T> T toClass(String base64String) {
		T t = null;
		try {
			byte[] base64Bytes = Base64.decode(base64String.getBytes(),
					Base64.DEFAULT);
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
					base64Bytes);
			ObjectInputStream objectInputStream = new ObjectInputStream(
					byteArrayInputStream);
			// Because of erasure this cast is unchecked, so a type mismatch surfaces as a
			// ClassCastException at the caller's assignment, not here.
			t = (T)objectInputStream.readObject();
			objectInputStream.close();
		} catch (Exception e) {
			// Any decode or deserialization error is swallowed and null is returned.
			e.printStackTrace();
		}
		return t;
	}

	public static SharedPreferences getSharedPreferences(Context context, String spname) {
		return context.getSharedPreferences(spname,
				Context.MODE_PRIVATE);
	}
	
	/**
     * 保存key-int 对到SharedPreferences
     * 
     * @param context
     * @param key
     * @param value
     */
    public static void putSharePreInt(Context context, String spname, String key, int value) {
        SharedPreferences.Editor editor = getSharedPreferences(context, spname).edit();
        // commit writes synchronously and returns whether it succeeded; that result is discarded
        // in these put methods.
        editor.putInt(key, value).commit();
    }

    public static void putSharePreBoolean(Context context, String spname, String key, boolean value) {
        SharedPreferences.Editor editor = getSharedPreferences(context, spname).edit();
        editor.putBoolean(key, value).commit();
    }

    public static void putSharePreString(Context context, String spname, String key, String value) {
        SharedPreferences.Editor editor = getSharedPreferences(context, spname).edit();
        editor.putString(key, value).commit();
    }

    public static String getSharePreString(Context context, String spname, String key, String defvalue) {
        SharedPreferences mSharedPreferences = getSharedPreferences(context, spname);
        // defvalue is returned only when the key is missing; a key holding a different type makes
        // getString throw ClassCastException.
        return mSharedPreferences.getString(key, defvalue);
    }

    public static boolean getSharePreBoolean(Context context, String spname, String key, boolean defvalue) {
        SharedPreferences mSharedPreferences = getSharedPreferences(context, spname);
        return mSharedPreferences.getBoolean(key, defvalue);
    }

    public static int getSharePreInt(Context context, String spname, String key, int defvalue) {
        SharedPreferences mSharedPreferences = getSharedPreferences(context, spname);
        return mSharedPreferences.getInt(key, defvalue);
    }

}
