/*
 * Saves the current User in SharedPreferences as a Java-serialized, AES/CBC-encrypted string, and
 * reads it back, also from the same-named preference file of other installed packages. The key is
 * derived from a package name, so each other app's file is decrypted with the key built from that
 * app's package name. The value under "a" is the ciphertext and the IV, each encoded as letters
 * 'a' to 'p' and joined by ';'. Deserialization accepts only the User, HashMap and String classes.
 */
package com.oblavex.gamesdk_lib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.oblavex.gamesdk.User;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class UserManager {
	
	private final static String PREFERENCE_FILE_NAME_PREFIX = "__oblavex_user__";
	
	private Context mContext;
	
	public UserManager(Context context) {
		mContext = context;
	}
	
	@SuppressLint("WorldReadableFiles")
	public User restoreFromPreference() {
		// The file name is built from this package's name, which is the name restoreFromOtherApps
		// looks for in other packages.
		SharedPreferences pref = mContext.getSharedPreferences(getPreferenceFileName(), Context.MODE_WORLD_READABLE);
		
		return restoreFromPreference(pref, mContext.getPackageName());
	}
	
	@SuppressLint("WorldReadableFiles")
	public boolean storeToPreference(User user) {
		// userをバイト列にシリアライズ
		ObjectOutputStream oos;
		ByteArrayOutputStream bos;
		bos = new ByteArrayOutputStream();
        try {
			oos = new ObjectOutputStream(bos);
			oos.writeObject( user );
		} catch (IOException e) {
			// A serialization failure returns false without touching the preference file.
			return false;
		}
		byte[] data = bos.toByteArray();
		
	    String strAll;
		try {
			// 共通鍵を取得
			SecretKeySpec key = getSecretKeySpec(mContext.getPackageName());
			if (key == null) {
				return false;
			}
	        
	        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
	        // No IV is supplied, so the cipher generates one. It is stored after the ciphertext so
	        // restore can rebuild the IvParameterSpec. A 16-byte IV becomes 32 letters.
	        cipher.init(Cipher.ENCRYPT_MODE, key);
	        byte[] encrypted = cipher.doFinal(data);
	        
	        String encryptedStr = bytesToString( encrypted );
	        String ivStr = bytesToString( cipher.getIV() );
	        // Neither part can contain ';' because the encoding yields only 'a' to 'p', so
	        // restore's split gives exactly two parts.
	        strAll = encryptedStr + ";" + ivStr;
		} catch (Exception e) {
			return false;
		}
		
		// SharedPreferencesへ書き込み
		SharedPreferences pref = mContext.getSharedPreferences(getPreferenceFileName(), Context.MODE_WORLD_READABLE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("a", strAll);
		
		// commit writes synchronously and returns whether the write succeeded.
		return editor.commit();
	}	
	
	@SuppressLint("WorldReadableFiles")
	public boolean removeFromPreference() {
		SharedPreferences pref = mContext.getSharedPreferences(getPreferenceFileName(), Context.MODE_WORLD_READABLE);
		SharedPreferences.Editor editor = pref.edit();
		// Removes every key in this file, not only "a".
		editor.clear();
		
		return editor.commit();
	}
	
	@SuppressLint("WorldReadableFiles")
	public User restoreFromOtherApps() {
		String packageName = mContext.getPackageName();
		PackageManager pm = mContext.getPackageManager();
		List<ApplicationInfo> lai = pm.getInstalledApplications(0);

		// 全アプリを探索
		for (ApplicationInfo ai : lai) {
			String otherPackageName = ai.packageName;

			if (otherPackageName.equals(packageName)) {
				// 自Appだったらcontinue
				continue;
			}
			
			// preferenceを開く
			Context targetContext;
			try {
				targetContext = mContext.createPackageContext(otherPackageName, 0);
			} catch (PackageManager.NameNotFoundException e) {
				continue;
			}
			SharedPreferences pref = targetContext.getSharedPreferences(getPreferenceFileName(otherPackageName), Context.MODE_PRIVATE);
			if (pref == null) {
				continue;
			}
			
			User user = restoreFromPreference(pref, otherPackageName);
			if (user != null) {
				return user;
			}
		}
		
		return null;
	}	
	
	/**
	 * Every failure returns null instead of throwing: a missing value, a wrong part count, a
	 * missing key, a decryption error or a rejected class.
	 */
	private static User restoreFromPreference(SharedPreferences pref, String packageName) {
		String strAll = pref.getString("a", null);
		if (strAll == null) {
			return null;
		}
		
		String[] parts = strAll.split(";");
		if (parts.length != 2) {
			return null;
		}
		// An odd-length part loses its last character, because the byte count is length/2.
		byte[] encrypted = stringToBytes(parts[0]);
		byte[] iv = stringToBytes(parts[1]);
		
		SecretKeySpec key = getSecretKeySpec(packageName);
		if (key == null) {return null;};
        
		try {
	        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
	        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));

	        // 復号 (ここでのdoFinalメソッドの引数は暗号化された文字列のバイト配列)
	        byte[] userBytes = cipher.doFinal(encrypted);
	        
	        // バイト配列をオブジェクトにデシリアライズ
	        ByteArrayInputStream bis = new ByteArrayInputStream(userBytes);
	        // 保存したUserが持つクラス(User, HashMap, String)だけを復元する
	        ObjectInputStream ois = new ObjectInputStream(bis) {
	        	@Override
	        	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
	        		// resolveClass runs for each class descriptor in the stream. Any other class,
	        		// including a User subclass, throws InvalidClassException, and the catch below
	        		// turns that into null.
	        		if (!Arrays.asList(User.class.getName(), HashMap.class.getName(), String.class.getName()).contains(desc.getName())) {
	        			throw new InvalidClassException(desc.getName());
	        		}
	        		return super.resolveClass(desc);
	        	}
	        };
			return (User) ois.readObject();
		} catch (Exception e) {
			return null;
		}
	}
	
	/** 変換関数： byte⇒String (1バイトを'a'～'p'の2文字に) */
	private static String bytesToString(byte[] bytes) {
		// Each byte becomes its high and low 4-bit halves, each added to 'a'. For example, 0x3C is
		// 60, so 60/16=3 gives 'd' and 60%16=12 gives 'm', producing "dm".
		StringBuffer strb = new StringBuffer();
		for (byte b: bytes) {
			char c1 = (char)((b & 0xff) / 16 + 'a');
			char c2 = (char)((b & 0xff) % 16 + 'a');
			strb.append(c1);
			strb.append(c2);
		}
		return strb.toString();
	}	
	
	/** 変換関数： String⇒byte */
	private static byte[] stringToBytes(String str) {
		char[] stra = str.toCharArray();
		byte[] bytes = new byte[stra.length/2];
		// Reverses the encoding two characters at a time: 'd'=3 and 'm'=12 give 3<<4|12 = 60.
		for (int i=0, p=0; i<bytes.length; i++) {
			int c1 = stra[p++] - 'a';
			int c2 = stra[p++] - 'a';
			bytes[i] = (byte)(c1<<4 | c2);
		}
		return bytes;
	}
	
	/** 共通鍵取得 */
	private static SecretKeySpec getSecretKeySpec(String packageName) {
        // パッケージ名から32文字の鍵文字列を作る
        String seedStr ="KEY_PREFIX_HERE_" + packageName;
        
		// 暗号化・複号用のシークレットキーを生成
        String secret;
		try {
			// The secret is always 32 characters. Longer seeds are cut to 32, and shorter ones are
			// padded with the first 32-length characters of the guard string. An ASCII seed gives
			// 32 UTF-8 bytes, which is an AES-256 key.
			if (seedStr.length() > 32) {
				secret = seedStr.substring(0, 32);
			} else {
		        String guard = "KEY_PADDING_PLACEHOLDER_32_CHARS";
				secret = seedStr + guard.substring(0, 32-seedStr.length());
			}
	        
			return new SecretKeySpec(secret.getBytes("UTF-8"), "AES");
		} catch (Exception e) {
			// Callers treat a null key as failure.
			return null;
		}
	}	
	
	/**
	 * Static so that file names for other packages can be built without a context for them.
	 */
	private static String getPreferenceFileName(String packageName) {
		return PREFERENCE_FILE_NAME_PREFIX + packageName;
	}
	
	private String getPreferenceFileName() {
		return getPreferenceFileName(mContext.getPackageName());
	}
	

}
