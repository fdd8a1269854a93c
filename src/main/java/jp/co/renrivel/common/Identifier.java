/*
 * Builds a per-device identifier by joining the Android ID, the wlan0 MAC address and the IMEI, in
 * that order, and hashing the result with SHA-1. Each part shorter than two characters is treated
 * as absent and becomes empty. When both the MAC address and the IMEI are absent, a random UUID
 * kept in the default shared preferences takes the IMEI's place, so later calls see the same
 * value. Lookup errors inside getAndroidId and getImei are caught and turn into empty strings.
 */
package jp.co.renrivel.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

/**
 * 自分のアプリ内でユーザーを識別するためのIDを生成するクラス
 * 流れとしては、
 * 
 * - 端末の状態に応じてUUIDを生成する
 * 	（一応端末のユニークIDをサブフラグごちゃまぜで使ってみて 
 *   ダメだった場合アプリのインストール時に生成されたものを使う）
 * 
 * のような流れ。
 */
public class Identifier {
	/**
	 * クライアント識別情報を生成します
	 * @param context
	 * @return
	 */
	public static String getUDID(Context context) throws IdentifierException {
		// A null context returns this empty string without throwing.
		String udid = "";

		if(context == null) {
			return udid;
		}
		
		/* MACアドレスを取得 */
		String macAddress = Network.getMACAddress("wlan0");
		// Values of length 0 or 1 are discarded as if no value were available.
		if(macAddress == null || macAddress.length() <= 1) {
			macAddress = "";
		}
		
		/* IMEI取得 */
		String imei = getImei(context);
		if(imei == null || imei.length() <= 1) {
			imei = "";
		}

		/* MACアドレスもIMEIも取れなかったら仕方ないので、
		 * アプリインストール時に生成したUUIDを用いる */
		if(macAddress.equals("") && imei.equals("")) {
			imei = getApplicationUUID(context);
		}
		
		/* ANDROID_ID を取得し、区切り文字なしで連結する */
		String androidID= getAndroidId(context);
		if(androidID == null || androidID.length() <= 1) {
			androidID = "";
		}
		
		// The parts are joined with no separator, so changing their order or any part changes the
		// hash and therefore the id.
		udid = androidID + macAddress + imei;
		Logger.v("--- Created UDID: " + udid);
		
		/* 生成できていなかったらエラーを投げなければ */
		if(udid.length() == 0) {
			throw new IdentifierException("failed to create UDID");
		}
		else {
			// 生成したUDIDをハッシュ
			Encryption e = new Encryption("SHA-1");
			// Only the SHA-1 digest of the joined string, converted by Network.bytesToHex, is
			// returned.
			udid = Network.bytesToHex(e.toHashValue(udid));

			Logger.v("--- Hashed UDID: " + udid);
		}
		
		return udid;
	}

	/**
	 * Android 端末固有のIDを取得
	 * @param context
	 * @return
	 */
	public static String getAndroidId(Context context) {
		String androidId = "";
		
		if(context == null) {
			return androidId;
		}
		
		try {
			androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			Logger.v("--- Android-ID: " + androidId);
		}
		catch(Exception e) {
			e.printStackTrace();
			androidId = "";
		}

		return androidId;
	}

	/**
	 * 固有の端末IDを取得
	 * @param context
	 * @return
	 */
	public static String getImei(Context context) {
		String deviceId = "";
		
		try {
			// A null context, a missing telephony service or a SecurityException from getDeviceId
			// all land in the catch and yield an empty string.
			TelephonyManager telephonyMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = telephonyMgr.getDeviceId();
			Logger.v("--- deviceId(IMEI): " + deviceId);
		}
		catch(Exception e) {
			e.printStackTrace();
			deviceId = "";
		}
		
		return deviceId;
	}

	/**
	 * アプリケーション固有のUUIDを取得します
	 * @param context
	 * @return
	 */
	public static String getApplicationUUID(Context context) {
		// UUIDを取得
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		// The "ApplicationUUID" key ties every call to the same stored value; renaming it would
		// produce a new UUID on the next call.
		String uuid = pref.getString("ApplicationUUID", "");
		
		// UUIDが保存されていなければ生成して保存
		if(uuid.equals("")) {
			UUID u = UUID.randomUUID();
			uuid = u.toString();
			// commit() writes synchronously, so the UUID is stored before it is returned and later
			// calls read it back unchanged.
			pref.edit().putString("ApplicationUUID", uuid).commit();
		}
		
		Logger.v("--- UUID: " + uuid);
		
		return uuid;
	}

	/**
	 * Thrown by getUDID when the joined string is empty; through ExceptionWithNotify it can carry
	 * a separate message for the user.
	 */
	@SuppressWarnings("serial")
	public static class IdentifierException extends ExceptionWithNotify {
		public IdentifierException(String detailMessage) {
			super(detailMessage);
		}
		
		public IdentifierException(String detailMessage, String messageNotified) {
			super(detailMessage, messageNotified);
		}
	}
}
