/*
 * Encrypts a string with AES in CBC mode with PKCS5 padding and returns the ciphertext as
 * uppercase hex; MapUtils uses it to pack request parameters.
 */
package com.db.android.api.utils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesEncryptor {
	private static byte[] iv = {0x01, 0x02, 0x03, 0x04, 0x05, 
        0x06, 0x07, 0x08, 0x01, 0x02, 
        0x03, 0x04, 0x05, 0x06, 0x07, 0x08};
	
	private static String charsetName = "UTF-8";
	
	public static String encrypt(String key, String cleartext)
			throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, 
			NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException  {
		
		// iv is the same on every call, so the same key and cleartext always give the same hex
		// string.
		IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
		// The key's bytes, taken in the platform default charset, must be 16, 24 or 32 long, or
		// init throws InvalidKeyException.
		SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(), "AES");
		Cipher cipher= Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
		// Padding always adds 1 to 16 bytes, so a 5-byte cleartext gives 16 bytes, or 32 hex
		// characters, and a 16-byte one gives 32 bytes.
		byte[] result = cipher.doFinal(cleartext.getBytes(charsetName));
        return new String(toHexUpper(result));
    }
	
	private static String toHexUpper(byte[] b){   
		StringBuilder sb = new StringBuilder();
	      for (int i = 0; i < b.length; i++) { 
	        // Masking with 0xFF turns a negative byte such as -1 into 255, or ff; a single digit
	        // such as a is padded to 0a before uppercasing.
	        String s = Integer.toHexString(b[i] & 0xFF); 
	        if(s.length() == 1){
	        	s = '0' + s;
	        }
	        sb.append(s.toUpperCase());
	      }
	      return sb.toString();
	}
}
