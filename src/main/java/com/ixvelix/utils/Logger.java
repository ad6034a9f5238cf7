/*
 * Static logging helpers that write to logcat under one tag and, through logToFile, append
 * timestamped entries to a text file on external storage. The typed and varargs overloads all
 * convert their input to a string and funnel into log(String); the varargs forms follow each value
 * with a space. logHeap reports native and VM heap figures to both destinations. logToFile needs
 * Utils to have been initialized with a context, since it reads the app name from resources.
 */
package com.ixvelix.utils;

import android.os.Debug;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.Date;

public class Logger
	{

		private static final String _LOG_TAG = "application_log";

		public static void log(String msg, Throwable throwable)
			{
				// The stack trace goes to standard error rather than to the tag, and throwable
				// must be non-null; appending "" turns a null msg into the text "null".
				throwable.printStackTrace();
				Log.i(_LOG_TAG, msg + "");
			}

		public static void log(String msg)
			{
                // Both branches make the same verbose-level call.
                if (msg == null)
                    {
                        Log.v(_LOG_TAG, msg );
                        return;
                    }
                Log.v(_LOG_TAG, msg );
			}

		public static void log(int msg)
			{
				log( Integer.toString( msg ) );
			}

		public static void log(int... msg)
			{
                StringBuilder result = new StringBuilder();
                // Each value is followed by a space, so log(1, 2) logs "1 2 "; a single int
                // resolves to log(int) instead.
                for ( int m : msg )
                    {
                        result.append( m );
                        result.append( " " );
                    }

                log( result.toString() );
			}

		public static void log(long msg)
			{
				log( Long.toString( msg ) );
			}

		public static void log(long... msg)
			{
                StringBuilder result = new StringBuilder();
                for ( long m : msg )
                    {
                        result.append( m );
                        result.append( " " );
                    }

                log( result.toString() );
			}

		public static void log(boolean msg)
			{
				log( Boolean.toString( msg ) );
			}

		public static void log(boolean... msg)
			{
                StringBuilder result = new StringBuilder();
                for ( boolean m : msg )
                    {
                        result.append( m );
                        result.append( " " );
                    }

                log( result.toString() );
			}

		public static void log(double msg)
			{
				log( Double.toString( msg ) );
			}

		public static void log(double... msg)
			{
                StringBuilder result = new StringBuilder();
                for ( double m : msg )
                    {
                        result.append( m );
                        result.append( " " );
                    }

                log( result.toString() );
			}

        public static void log(String... msg)
			{
                StringBuilder result = new StringBuilder();
                for ( String m : msg )
                    {
                        result.append( m + " " );
                    }

                // Resolves to log(String), not back to this varargs overload, because non-varargs
                // matches are preferred.
                log( result.toString() );
			}
        public static void logToFile(String msg, boolean continueLog)
            {
                try
                    {
                        // The app name is appended to the storage path after a separator.
                        final String SDCARD_ROOT_DIR = Environment.getExternalStorageDirectory().toString() + File.separator + Utils.getContext().getString(R.string.app_name);
                        File rootFolder = new File(SDCARD_ROOT_DIR);

                        // mkdirs returns false when the folder already exists, so the isDirectory
                        // check decides instead.
                        rootFolder.mkdirs();
                        if ( !rootFolder.isDirectory() )
                            {
                                log( "can not create directory " + SDCARD_ROOT_DIR );
                            }
                        else
                            {
                                // A continueLog of true appends to log.txt; false truncates the
                                // file first.
                                FileOutputStream out = new FileOutputStream( new File( rootFolder, "log.txt" ), continueLog );
                                try
                                    {
                                        // Entry layout is Date.toString(), then " -- ", then the
                                        // message, then two CRLF pairs, leaving a blank line
                                        // between entries; the bytes use the platform default
                                        // charset.
                                        out.write( new Date( ).toString().getBytes() );
                                        out.write( " -- ".getBytes() );
                                        out.write( msg.getBytes() );
                                        out.write( "\r\n".getBytes() );
                                        out.write( "\r\n".getBytes() );
                                        out.flush();
                                        out.close();
                                    }
                                catch ( Throwable th )
                                    {
                                        //nop
                                    }
                            }

                    }
                catch ( Throwable th )
                    {
                        //nop
                    }
            }
        protected static void logHeap()
            {
                // Dividing byte counts by 1048576 gives mebibytes; for example, 3145728 bytes
                // formats as "3.00" after the two-decimal DecimalFormat below.
                double allocated = Debug.getNativeHeapAllocatedSize() / 1048576.0;
                double available = Debug.getNativeHeapSize() / 1048576.0;
                Double free = Debug.getNativeHeapFreeSize() / 1048576.0;
                DecimalFormat df = new DecimalFormat();
                df.setMaximumFractionDigits( 2 );
                df.setMinimumFractionDigits( 2 );
                // Each line opens the file separately in append mode.
                logToFile( "debug. =================================", true );
                logToFile( "debug.heap native: allocated " + df.format( allocated ) + "MB of " + df.format( available ) + "MB (" + df.format( free ) + "MB free)", true );
                // The Runtime figures are read again for the logcat lines below, so the file and
                // logcat can show slightly different values.
                logToFile( "debug.memory: allocated: " + df.format( Runtime.getRuntime().totalMemory() / 1048576.0 ) + "MB of " + df.format( Runtime.getRuntime().maxMemory() / 1048576.0 ) + "MB (" + df.format( Runtime.getRuntime().freeMemory() / 1048576.0 ) + "MB free)", true );
                logToFile( "debug. =================================", true );

                Log.v( _LOG_TAG, "debug. =================================" );
                Log.v( _LOG_TAG, "debug.heap native: allocated " + df.format( allocated ) + "MB of " + df.format( available ) + "MB (" + df.format( free ) + "MB free)" );
                Log.v( _LOG_TAG, "debug.memory: allocated: " + df.format( Runtime.getRuntime().totalMemory() / 1048576.0 ) + "MB of " + df.format( Runtime.getRuntime().maxMemory() / 1048576.0 ) + "MB (" + df.format( Runtime.getRuntime().freeMemory() / 1048576.0 ) + "MB free)" );
                Log.v( _LOG_TAG, "debug. =================================" );

            }


	}
