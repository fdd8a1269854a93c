/*
 * Offers the same d/e/i/v/w and heap overloads as FileLogger, but every body is empty, so calls
 * such as Logger.v in Identifier or Logger.e in the map fragment produce no output. heap() only
 * forwards TAG to the empty heap(String). Because the signatures match, a call site can switch to
 * FileLogger without other changes.
 */
package jp.co.renrivel.common;

/**
 * ログ出力ユーティリティ (出力は無効化されており、何もしない)
 *
 */
public class Logger {
	/** ログ出力 タグ */
	private static final String TAG					= "NailMovie";
	
    public static final void d( String msg ) {
    }

    public static final void d( String tag, String msg ) {
    }

    public static final void d( String tag, String msg, Throwable tr ) {
    }

    public static final void e( String msg ) {
    }

    public static final void e( String tag, String msg ) {
    }

    public static final void e( String tag, String msg, Throwable tr ) {
    }
    
    public static final void i( String msg ) {
    }

    public static final void i( String tag, String msg ) {
    }

    public static final void i( String tag, String msg, Throwable tr ) {
    }

    public static final void v( String msg ) {
    }

    public static final void v( String tag, String msg ) {
    }

    public static final void v( String tag, String msg, Throwable tr ) {
    }

    public static final void w( String msg ) {
    }

    public static final void w( String tag, String msg ) {
    }

    public static final void w( String tag, String msg, Throwable tr ) {
    }

    public static final void heap() {
    	heap(TAG);
    }

    public static final void heap(String tag) {
    }
}
