/*
 * Wraps platform cryptography: salted SHA-256 hashing to lowercase hex, and AES in CBC mode with
 * PKCS5 padding whose ciphertext travels as Base64 text. The AES methods return null instead of
 * throwing when any step fails. sha256Hex returns null only when the SHA-256 algorithm is
 * unavailable.
 */
package com.valvirio.android_googleplay.dqportal_gp;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {
	
	/**
	 * SHA256ハッシュ
	 */
	public static String sha256Hex(String original, String salt) {
		StringBuffer result_sb = new StringBuffer();
		String encrypted = null;
		
		//-- ハッシュ生成
		MessageDigest sha256;
		try {
			sha256 = MessageDigest.getInstance("SHA-256");
		} catch (Exception e) {
			return encrypted;
		}
		// Uses the platform default charset. The salt, when given, is hashed right after the
		// original, so the result equals the hash of original followed by salt.
		sha256.update(original.getBytes());
		if(salt != null)
			sha256.update(salt.getBytes());
		byte[] encrypted_byte = sha256.digest();
		
		//-- 16進文字列化
		for (int i = 0; i < encrypted_byte.length; i++) {
			// Masking with 0xff turns a signed byte into 0..255. Single-digit values get a leading
			// zero, so byte 0x0A becomes "0a", and the output is always 64 characters.
			String s = Integer.toHexString(encrypted_byte[i] & 0xff);
			if ((s).length() == 1) {
				result_sb.append('0').append(s);
			} else {
				result_sb.append(s);
			}
		}
		encrypted = result_sb.toString();
		
		return encrypted;
	}
    
    
	/**
	 * AES暗号化・Base64
	 */
	public static String aesEncrypt(String original, String key, String vec) {
		String encrypted = null;
		  
		// AES needs a key of 16, 24 or 32 bytes and a 16-byte IV, both taken in the default
		// charset; other sizes make init throw and the method return null. Base64.DEFAULT wraps
		// lines and ends the text with a newline.
		try {
			// 暗号化
			byte[] clearBytes = original.getBytes("UTF-8");
			SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");
			IvParameterSpec iv = new IvParameterSpec(vec.getBytes());
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
			byte[] encryptedBytes = cipher.doFinal(clearBytes);
			
			// Base64文字化
			encrypted = android.util.Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
		  
		} catch (Exception e) {
		  
		}
		
		return encrypted;
	}
      
	
	/**
	 * AES暗号解除・Base64
	 */
	public static String aesDecrypt(String encriptedBase64, String key, String vec) {
		String decrypted = null;
		
		// A wrong key, wrong IV or damaged input usually fails the padding check in doFinal, which
		// also yields null.
		try {
			// Base64バイト列化
			byte[] encryptedBytes = android.util.Base64.decode(encriptedBase64, Base64.DEFAULT);
			
			// 複合化
			SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");
			IvParameterSpec iv = new IvParameterSpec(vec.getBytes());
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
			byte[] clearBytes = cipher.doFinal(encryptedBytes);
			
			// 文字列化
			decrypted = new String(clearBytes, "UTF-8");
		  
		} catch (Exception e) {
		  
		}
		return decrypted;
	}
}
