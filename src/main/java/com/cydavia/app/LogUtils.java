/*
 * Wraps android.util.Log and clears a log folder on external storage. The d, i, w and e methods
 * forward only while ISDEBUG is true; it starts as false, so they print nothing. Each logs under
 * the fixed TAG and ignores its tag argument. init empties the folder at logPath, and writeToFile
 * appends one timestamped line per call to log.log in that folder.
 */
package com.cydavia.app;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 错误日志管理类
 *
 */

public class LogUtils {
	private static boolean ISDEBUG = false;
	private static String TAG = "CydaVia";
	private static String logPath ="/sdcard/Logs";//日志文件路径
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
	private static Date date = new Date();

	private static final char VERBOSE = 'v';
	private static final char DEBUG = 'd';
	private static final char INFO = 'i';
	private static final char WARN = 'w';
	private static final char ERROR = 'e';

	/**
	 * Deletes every file under logPath, recursing into subfolders; the folders themselves stay in
	 * place.
	 */
	public static void init(Context context) {
		deleteFile(new File(logPath));
	}

	/**
	 * Directories are walked, plain files are deleted, and a path that does not exist is ignored.
	 */
	private static void deleteFile(File file) {
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			// listFiles can return null for a directory that cannot be read; it is then skipped.
			for (int i = 0; files != null && i < files.length; i++) {
				deleteFile(files[i]);
			}
		} else if (file.exists()) {
			file.delete();
		}
	}

	private static String getFilePath(Context context) {
		File file = context.getExternalFilesDir(null);
		return file.getPath();
	}


	public static void d(String tag, String message) {
		if (ISDEBUG) {
			Log.d(TAG, message);
		}
	}

	public static void v(String tag, String msg) {
	}

	public static void i(String tag, String msg) {
		if (ISDEBUG) {
			Log.e(TAG, msg);
		}
	}


	public static void w(String tag, String msg) {
		if (ISDEBUG) {
			Log.w(TAG, msg);
		}
	}


	public static void e(String tag, String msg) {
		if (ISDEBUG) {
			Log.e(TAG, msg);
		}
	}

	private static void writeToFile(char logLevel, String tag, String msg) {
		if (logPath == null) {
			Log.e(TAG, "logPath == null ，未初始化LogToFile");
			return;
		}

		String filename = logPath + "/log.log";//log日志名
		// Each line is the dateFormat timestamp, the level letter, the tag and the message, ending
		// in a newline.
		String log = dateFormat.format(new Date()) + " " + logLevel + " " + tag + " " + msg + "\n";//log日志内容

		//如果父路径不存在
		File file = new File(logPath);
		if (!file.exists()) {
			file.mkdirs();//创建父路径
		}

		FileOutputStream fos = null;
		BufferedWriter bw = null;
		try {
			// Append mode keeps earlier lines; closing bw in the finally block also closes fos and
			// flushes the buffered text.
			fos = new FileOutputStream(filename, true);//这里的第二个参数代表追加还是覆盖，true为追加，false为覆盖
			bw = new BufferedWriter(new OutputStreamWriter(fos));
			bw.write(log);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {//关闭输出流
			try {
				if (bw != null) {
					bw.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}
}
