/*
 * Reads three port numbers from a fixed INI-style file and falls back to built-in defaults when
 * the file is absent. Each getter checks that the file exists, then runs load, read and parseLine,
 * which update the matching string field, and finally parses that string into the int field it
 * returns. Comment lines and section headers are skipped, so a key is matched whatever section it
 * sits in.
 */
package com.norbelia.ime;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class ConfigReader {

	String tag="ConfigReader";
	// 记住当前的名字
	public String currentSection = null;
	private static  String TianTianPortConfigfile="/mnt/shared/TianTian/TianTian.ini";
	
	/**
	 * The string fields keep their last parsed value between loads, so a key missing from the file
	 * yields the previous or default string, for example "9873".
	 */
	private String AppChangePort="9873";
	private String TianTianAdbPort="9874";
	private String InputMethodPort="6321";
	/**
	 * These int defaults are returned unchanged whenever the config file does not exist.
	 */
	private int AppChangePortInt=9873;
	private int TianTianAdbPortInt=9874;
	private int InputMethodPortInt=6321;
	
	/**
	 * 初始化
	 * 
	 * @param file
	 *            配置文件
	 */
    private void load(String file) {
		// Each getter calls it again, so the file is reread on every call. IO errors become a
		// RuntimeException.
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			// 读取文件
			read(reader);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException("IO Exception:" + e);
		}
	}

	/**
	 * 从配置文件中读取
	 * 
	 * @param reader
	 *            The reader
	 * @throws IOException
	 */
	private void read(BufferedReader reader) throws IOException {
		String line;
		// Lines are handled one at a time until end of file, with no state carried between them.
		while ((line = reader.readLine()) != null) {
			parseLine(line);
		}
	}

	/**
	 * 解析每一行的内容
	 * 
	 * @param line
	 *            The line
	 */
	private void parseLine(String line) {
		// 去除两遍多余的空格
		line = line.trim();
		// 匹配注释
		if (line.matches("^\\#.*$")) {
			return;
		}
		// 匹配[aa] 形式
		if (line.matches("^\\[\\S+\\]$")) {
			// Headers such as "[ports]" are skipped, so keys are matched regardless of their
			// section.
			return;

		}
		// 匹配name=value形式
		if (line.matches("^\\S+=.*$")) {
			// 去除key value
			int i = line.indexOf("=");
			String keystr = line.substring(0, i).trim();
			String valuestr = line.substring(i + 1).trim();
			
			if ("AppChangePort".equals(keystr)) {
				AppChangePort=valuestr;
			}else if ("TianTianAdbPort".equals(keystr)) {
				TianTianAdbPort=valuestr;
			}else if ("InputMethodPort".equals(keystr)) {
				InputMethodPort=valuestr;
			}
		}

	}

	public boolean FileIsExist(String filepath){
		File file = new File(filepath);  
		return file.exists();
		
	}
	public int getTianTianAdbPort(){
		if(FileIsExist(TianTianPortConfigfile)){
		load(TianTianPortConfigfile);
		// parseInt throws NumberFormatException if the file holds a non-numeric value, such as
		// "abc".
		TianTianAdbPortInt=Integer.parseInt(TianTianAdbPort);
		}
		return TianTianAdbPortInt;
	}
	
	public int getAppChangePort(){
		if(FileIsExist(TianTianPortConfigfile)){
		load(TianTianPortConfigfile);
		AppChangePortInt=Integer.parseInt(AppChangePort);
		}
		return AppChangePortInt;
	}
	
	public int getInputMethodPort(){
		if(FileIsExist(TianTianPortConfigfile)){
		load(TianTianPortConfigfile);
		InputMethodPortInt=Integer.parseInt(InputMethodPort);
		}
		return InputMethodPortInt;
	}
}
