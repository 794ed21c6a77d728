/*
 * Computes MD5 digests as lowercase hex strings, either from a string's UTF-8 bytes or from a file
 * read in chunks. Each digest byte becomes exactly two hex digits, giving 32 characters.
 */
package com.db.android.api.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Md5Util {

	public static String md5(String str) {
		String result = "";
		try {
			// 获取md5摘要对象
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			// 重置
			messageDigest.reset();
			// 计算md5函数
			messageDigest.update(str.getBytes("utf-8"));
			byte[] digest = messageDigest.digest();

			// 将摘要结果转换为十六进制字符串
			StringBuilder sb = new StringBuilder();
			int i;
			for (byte b : digest) {
				// 获取低8位有效值
				i = b;
				// Bytes are signed; adding 256 maps -16 to 240, giving f0 instead of fffffff0.
				if (i < 0)
					i += 256;
				// Values below 16 get a leading zero, so 5 becomes 05 and the length stays 32.
				if (i < 16)
					sb.append("0");
				sb.append(Integer.toHexString(i));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// A missing MD5 provider is rethrown unchecked, while an encoding failure is only
			// printed and falls through to return the empty result.
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
		}

		return result;
	}

	private static String toHexString(byte[] bytes) {
		// 将字节数组转换为十六进制字符串
		StringBuilder sb = new StringBuilder();
		int i;
		for (byte b : bytes) {
			// 获取低8位有效值
			i = b;
			if (i < 0)
				i += 256;
			if (i < 16)
				sb.append("0");
			sb.append(Integer.toHexString(i));
		}
		return sb.toString();
	}

	/**
	 * 获取文件的md5值
	 */
	private static String fileMd5(String path) {
		try {
			File f = new File(path);
			MessageDigest digest = MessageDigest.getInstance("md5");
			FileInputStream fis = new FileInputStream(f);
			byte[] buffer = new byte[1024 * 10];
			int len;
			// Updates with only len bytes, so a short final read adds no stale data from the 10 KB
			// buffer.
			while ((len = fis.read(buffer)) != -1) {
				digest.update(buffer, 0, len);
			}
			byte[] bytes = digest.digest();
			StringBuffer strBuffer = new StringBuffer();
			for (byte b1 : bytes) {
				String temp = Integer.toHexString(b1 & 0xff);
				if (temp.length() == 1) {
					strBuffer.append("0");
				}
				strBuffer.append(temp);
			}
			try {
				fis.close();
			}catch (Exception e){
				
			}
		    return strBuffer.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

}
