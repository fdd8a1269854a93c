package jp.co.renrivel.common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 文字列をハッシュ化するクラス
 */
public class Encryption {
	/** MessageDigest のアルゴリズム名 ("SHA-1", "SHA-256" など) */
	private String mAlgorithm;

	/**
	 * コンストラクタ
	 * @param algorithm
	 */
	public Encryption(String algorithm) {
		mAlgorithm = algorithm;
	}

	/**
	 * 文字列 (UTF-8) のハッシュ値を求めます
	 * @param text
	 * @return
	 */
	public byte[] toHashValue(String text) {
		try {
			// A new MessageDigest is fetched on each call, so no digest state is kept between
			// calls. The text is always hashed as UTF-8 bytes, and a null text throws
			// NullPointerException.
			return MessageDigest.getInstance(mAlgorithm).digest(text.getBytes(StandardCharsets.UTF_8));
		}
		catch(NoSuchAlgorithmException e) {
			// An unknown algorithm name is a programming error
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * 文字列のハッシュ値を16進文字列で返します
	 * @param text
	 * @return
	 */
	public String encrypt(String text) {
		// The result is lowercase hex with two characters per byte, so SHA-256 gives 64
		// characters.
		return Network.bytesToHex(toHashValue(text));
	}
}
