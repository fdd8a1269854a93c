/*
 * Converts bytes to a lowercase hex string and uses it to report the hardware address of a named
 * network interface, giving an empty string when none can be read.
 */
package jp.co.renrivel.common;

import java.net.NetworkInterface;
import java.net.SocketException;

/**
 * ネットワーク関連のユーティリティ
 */
public class Network {
	/**
	 * ネットワークインターフェースの MAC アドレスを取得します
	 * @param interfaceName
	 * @return 16進文字列 (インターフェースが無い場合は空文字)
	 */
	public static String getMACAddress(String interfaceName) {
		String macAddress = "";

		try {
			NetworkInterface ni = NetworkInterface.getByName(interfaceName);
			// The hardware address can be null, for example on a loopback interface; that case
			// also leaves the empty string.
			if(ni != null && ni.getHardwareAddress() != null) {
				macAddress = bytesToHex(ni.getHardwareAddress());
			}
			Logger.v("--- MAC address: " + macAddress);
		}
		catch(SocketException e) {
			e.printStackTrace();
		}

		return macAddress;
	}

	/**
	 * バイト列を16進文字列 (小文字, 区切りなし) にします
	 * @param bytes
	 * @return
	 */
	public static String bytesToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for(byte b : bytes) {
			// Masking with 0xff turns a negative byte such as -1 into 255, so it prints as ff and
			// never as a sign-extended value.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
