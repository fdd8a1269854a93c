/*
 * Appends log lines to one UTF-8 text file on external storage. Every d/e/i/v/w overload filters
 * out null or empty messages and hands the message, plus an optional Throwable, to putFile.
 * putFile prefixes the calling method, file and line, ensures the log directory exists with
 * mkdir_p, opens the file in append mode, writes one timestamped line and closes it, so the file
 * is reopened on every call. heap() and heap(String) do nothing.
 */
package jp.co.renrivel.common;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Date;

/**
 * ログ出力ユーティリティ (ファイルへ書き込む)
 *
 */
public class FileLogger {
	/** ログ出力 タグ */
	private static final String TAG					= "Logger";
	/** ログ出力 有効/無効 */
	private static final Boolean IS_WRITE_TO_FILE	= true;
	/** ログファイルの保存先 ディレクトリ */
	private static final String LOG_DIR					= Environment.getExternalStorageDirectory().getPath() + "/.jp.co.renrivel.common/";
	/**
	 * Every line goes to this single file; nothing in the class rotates or trims it, so it grows
	 * with each call.
	 */
	private static final String LOG_FILE_PATH			= LOG_DIR + "log.txt";

    /**
     * All fifteen level overloads share one guard: the file is touched only while writing is
     * enabled and msg is non-null and non-empty, so d("") or e(null) writes nothing.
     */
    public static final void d( String msg ) {
        if( IS_WRITE_TO_FILE == true && msg != null && msg.length() > 0 ) { 
        	putFile(msg, null);
        }
    }

    public static final void d( String tag, String msg ) {
        if( IS_WRITE_TO_FILE == true && msg != null && msg.length() > 0 ) { 
        	putFile(msg, null);
        }
    }

    /**
     * In the three-argument forms tr is only used by putFile to pick which stack frame names the
     * call site.
     */
    public static final void d( String tag, String msg, Throwable tr ) {
        if( IS_WRITE_TO_FILE == true && msg != null && msg.length() > 0 ) { 
        	putFile(msg, tr);
        }
    }

    public static final void e( String msg ) {
        if( IS_WRITE_TO_FILE == true && msg != null && msg.length() > 0 ) { 
        	putFile(msg, null);
        }
    }

    public static final void e( String tag, String msg ) {
        if( IS_WRITE_TO_FILE == true && msg != null && msg.length() > 0 ) { 
        	putFile(msg, null);
        }
    }

    public static final void e( String tag, String msg, Throwable tr ) {
        if( IS_WRITE_TO_FILE == true && msg != null && msg.length() > 0 ) { 
        	putFile(msg, tr);
        }
    }
    
    public static final void i( String msg ) {
        if( IS_WRITE_TO_FILE == true && msg != null && msg.length() > 0 ) { 
        	putFile(msg, null);
        }
    }

    public static final void i( String tag, String msg ) {
        if( IS_WRITE_TO_FILE == true && msg != null && msg.length() > 0 ) { 
        	putFile(msg, null);
        }
    }

    public static final void i( String tag, String msg, Throwable tr ) {
        if( IS_WRITE_TO_FILE == true && msg != null && msg.length() > 0 ) { 
        	putFile(msg, tr);
        }
    }

    public static final void v( String msg ) {
        if( IS_WRITE_TO_FILE == true && msg != null && msg.length() > 0 ) { 
        	putFile(msg, null);
        }
    }

    public static final void v( String tag, String msg ) {
        if( IS_WRITE_TO_FILE == true && msg != null && msg.length() > 0 ) { 
        	putFile(msg, null);
        }
    }

    public static final void v( String tag, String msg, Throwable tr ) {
        if( IS_WRITE_TO_FILE == true && msg != null && msg.length() > 0 ) { 
        	putFile(msg, tr);
        }
    }

    public static final void w( String msg ) {
        if( IS_WRITE_TO_FILE == true && msg != null && msg.length() > 0 ) { 
        	putFile(msg, null);
        }
    }

    public static final void w( String tag, String msg ) {
        if( IS_WRITE_TO_FILE == true && msg != null && msg.length() > 0 ) { 
        	putFile(msg, null);
        }
    }

    public static final void w( String tag, String msg, Throwable tr ) {
        if( IS_WRITE_TO_FILE == true && msg != null && msg.length() > 0 ) { 
        	putFile(msg, tr);
        }
    }

    public static final void heap() {
    	heap(TAG);
    }

    /**
     * ヒープサイズ出力 (何もしない)
     * @param tag				ログのタグ
     */
    public static final void heap(String tag) {
    }
    
	/**
	 * ログファイルへの書き込み実行
	 * @param msg
	 * @param tr
	 */
	protected static void putFile(String msg, Throwable tr) {
        Date date = null;
        BufferedWriter bw = null;
        
        int at = ( null == tr ) ? 2 : 1;
        if( null == tr )
            tr = new Throwable(); 
        // The timestamp is taken before any directory or file work, so it records when the call
        // was made.
        date = new Date();
        StackTraceElement[] ste = tr.getStackTrace();
        // In a fresh Throwable frame 0 is putFile and frame 1 the d/e/i/v/w wrapper, so the code
        // that logged is frame 2. A Throwable passed in by the caller has its own trace used
        // instead, so the prefix then names frame 1 of that exception.
        msg = ste[ at ].getMethodName() + "(" + ste[ at ].getFileName() + ":" + ste[ at ].getLineNumber() + ") " + msg;

        try {
			// When the directory cannot be created, or a non-directory already sits at that path,
			// the line is dropped after the stack trace is printed.
			mkdir_p(LOG_DIR);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		try {
            // true opens the file in append mode so earlier lines are kept; if opening throws, bw
            // stays null and the check below returns without writing.
            FileOutputStream file = new FileOutputStream(LOG_FILE_PATH, true);
            bw = new BufferedWriter(new OutputStreamWriter(file, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

        // ファイルを開けなかった場合は書き込まない
        if( bw == null ) {
            return;
        }
        
        try {
			// Date counts years from 1900 and months from 0, hence the +1900 and +1; fields are
			// not zero-padded, so a time of 9:05:03 is written as 9:5:3, followed by a tab, the
			// prefixed message and a newline.
			bw.append(new StringBuilder()
							.append(date.getYear() + 1900).append("/")
							.append(date.getMonth() + 1).append("/")
							.append(date.getDate()).append(" ")
							.append(date.getHours()).append(":")
							.append(date.getMinutes()).append(":")
							.append(date.getSeconds()).append("\t") 
							.append(msg).append("\n")
							.toString()
						  );
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        try {
			// Closing flushes the buffered line to disk; it runs even when append failed, because
			// that exception is caught above.
			bw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Returns true only when this call created the directory along with any missing parents, false
     * when it already existed as a directory; throws IOException when mkdirs fails or the path
     * exists as a file.
     */
    public static boolean mkdir_p(File dir) throws IOException {

        boolean created = false;

        if ( !dir.exists() ) {
            if ( dir.mkdirs() ) {
                created = true;
            } else {
                throw new IOException("File.mkdirs() failed.");
            }
        } else if ( !dir.isDirectory() ) {
            throw new IOException("Cannot create path. " + dir.toString() +
                " already exists and is not a directory.");
        }

        return created;
    }

    public static boolean mkdir_p(String path) throws IOException {

        // String form of mkdir_p, used by putFile with LOG_DIR.
        return mkdir_p(new File(path));
    }
}
