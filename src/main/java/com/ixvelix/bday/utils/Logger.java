/*
 * Wraps Android's Log calls so the app writes under one shared tag, and can also append
 * timestamped text to a file. Every typed log overload, scalar or varargs, turns its argument into
 * a string and passes it to log(String), which writes at verbose level. The Intent dump,
 * debug(String), warn and the Throwable overload write at error, debug, warning and info level
 * instead. logHeap gathers native and Java heap figures and sends the same lines both to logToFile
 * and to logcat. All methods are static and share only the tag constant.
 */
package com.ixvelix.bday.utils;

import android.content.Intent;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.Date;

/**
 * Оболочка для логгирования
 * 
 */

public class Logger {

	/**
	 * Tag passed to every Log call in this class, so filtering logcat on it shows all of this
	 * output.
	 */
	private static final String _LOG_TAG = "application_log";

	/**
	 * Просмотр Intent`а
	 */
	public static void debug(Intent intent) {
    	
		// Extras are null when the Intent carries none, and then nothing at all is logged.
		Bundle extras = intent.getExtras();

		if(extras != null) {
			String debug = "Dumping Intent start";
			// Each pass logs the previous line before building the next one. The header therefore
			// comes out first, and the last extra is left for the call after the loop. With an
			// empty bundle the loop is skipped and only the header and footer appear.
			for (String key: extras.keySet()) {
				Log.e(_LOG_TAG, debug);
				debug = "[" + key + "=" + extras.get(key) + "]";
			}
			Log.e(_LOG_TAG, debug);
			Log.e(_LOG_TAG, "Dumping Intent end");
		}
	}
	
	public static void debug(String message) {
		Log.d(_LOG_TAG, message);		
	}
	
	public static void log(double logMessage) {
		log(Double.toString(logMessage));		
 	}

	public static void log(int logMessage) {
		log(Integer.toString(logMessage));		
	}

	public static void log(long logMessage) {
		log(Long.toString(logMessage));		
	}

	public static void log(String logMessage) {
		Log.v(_LOG_TAG, logMessage);
	}
	
	/**
	 * Prints the stack trace to standard error rather than logcat, then logs the message at info
	 * level. Concatenating with an empty string turns a null message into the text null.
	 */
	public static void log(String message, Throwable e) {
		e.printStackTrace();
		Log.i(_LOG_TAG, "" + message);
	}

	public static void log(boolean logMessage) {
		log(Boolean.toString(logMessage));		
	}

	/**
	 * Adds a space after each value, so {1.5, 2.0} logs as "1.5 2.0 " with a trailing space, and
	 * an empty array logs an empty string.
	 */
	public static void log(double... logMessage) {
		StringBuilder message = new StringBuilder();
		for (double value : logMessage)
			message.append(value).append(" ");
		log(message.toString());
	}

	public static void log(int... logMessage) {
		StringBuilder message = new StringBuilder();
		for (int value : logMessage)
			message.append(value).append(" ");
		log(message.toString());
	}

	public static void log(long... logMessage) {
		StringBuilder message = new StringBuilder();
		for (long value : logMessage)
			message.append(value).append(" ");
		log(message.toString());		
	}

	public static void log(String... logMessage) {
		StringBuilder message = new StringBuilder();
		for (String value : logMessage)
			message.append(value + " ");
		log(message.toString());
		
	}

	public static void log(boolean... logMessage) {
		StringBuilder message = new StringBuilder();
		for (boolean value : logMessage)
			message.append(value).append(" ");
		log(message.toString());
	}

	public static void logHeap() {
		// Byte counts are divided by 1048576, the number of bytes in a megabyte, so 3670016 bytes
		// become 3.5.
		Double allocated = new Double(Debug.getNativeHeapAllocatedSize())/new Double((1048576));
	    Double max = new Double(Debug.getNativeHeapSize())/1048576.0;
	    Double free = new Double(Debug.getNativeHeapFreeSize())/1048576.0;
	    DecimalFormat df = new DecimalFormat();
	    // Minimum and maximum are both two, so 3.5 prints as 3.50 and 3.14159 as 3.14.
	    df.setMaximumFractionDigits(2);
	    df.setMinimumFractionDigits(2);
	    // The same four lines go to the file in append mode first and then to logcat. The Java
	    // heap line reads total, max and free memory from the Runtime again for each output, so
	    // the two copies can differ.
	    logToFile("debug. =================================", true);
	    logToFile("debug.heap native: allocated "+df.format(allocated)+"MB of "+df.format(max)+"MB ("+df.format(free)+"MB free)", true);
	    logToFile("debug.memory: allocated: "+df.format(new Double(Runtime.getRuntime().totalMemory()/1048576.0))+"MB of "+df.format(new Double(Runtime.getRuntime().maxMemory()/1048576.0))+"MB (" + df.format(new Double(Runtime.getRuntime().freeMemory()/1048576.0))+"MB free)", true);
	    logToFile("debug. =================================", true);

	    log("debug. =================================");
	    log("debug.heap native: allocated "+df.format(allocated)+"MB of "+df.format(max)+"MB ("+df.format(free)+"MB free)");
	    log("debug.memory: allocated: "+df.format(new Double(Runtime.getRuntime().totalMemory()/1048576.0))+"MB of "+df.format(new Double(Runtime.getRuntime().maxMemory()/1048576.0))+"MB (" + df.format(new Double(Runtime.getRuntime().freeMemory()/1048576.0))+"MB free)");
	    log("debug. =================================");
	
	}
	
	/**
	 * Запись отладки в log.txt в корне внешней памяти
	 * 
	 * @param debug - текст для записи
	 * @param needToAdd - нужно ли дополнять уже существующий файл или создавать с нуля
	 */

	public static void logToFile(String debug, boolean needToAdd) {
    	
		try {
			// Concatenation turns the external storage File into its path string. mkdirs does
			// nothing when the directory already exists, and the isDirectory check catches both a
			// failed creation and a path that is not a directory.
			String extStorageDirectory = "" + Environment.getExternalStorageDirectory();
			File logfile = new File(extStorageDirectory);
			logfile.mkdirs();
			if (!logfile.isDirectory()) {
				log("can not create directory " + extStorageDirectory);
				return;
			}
			// needToAdd true appends to log.txt; false truncates it, so the file holds only this
			// entry.
			FileOutputStream fstream = new FileOutputStream(new File(logfile, "log.txt"), needToAdd);
			// Each entry is the current date, a separator, the text in the platform default
			// charset and two line breaks, so a blank line divides entries.
			fstream.write(new Date().toString().getBytes());
			fstream.write(" -- ".getBytes());
			fstream.write(debug.getBytes());
			fstream.write("\r\n".getBytes());
			fstream.write("\r\n".getBytes());
			fstream.flush();
			// Any Throwable, including one from a null text, is swallowed, so the caller never
			// sees an exception and gets no signal that a write failed.
			fstream.close();
		} catch (Throwable t) {
		}
		
	}
	
	/**
	 * Вывод системного сообщения
	 */
	public static void warn(String warning) {
		// Writes at warning level under the shared tag.
		Log.w(_LOG_TAG, warning);
	}
	
}
