/*
 * Fetches a URL's response body as one string with a single blocking HTTP POST, returning null on
 * any failure; the private close helper releases whatever streams were opened and ignores nulls.
 */
package com.ixvelix.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class NetworkUtils
	{
		public static String getFromUrl(String urlString)
			{
                String result = null;
                HttpURLConnection conn = null;
                OutputStream os = null;
                BufferedWriter writer = null;
                BufferedReader inputReader = null;
                InputStream inputStream = null;

				try
					{
						URL url = new URL(urlString);
						conn = (HttpURLConnection) url.openConnection();
						// Both timeouts are 60 seconds; exceeding either surfaces as an
						// IOException, so the method returns null.
						conn.setReadTimeout(60000 /* milliseconds */);
						conn.setDefaultUseCaches(false);
						conn.setConnectTimeout(60000 /* milliseconds */);
						conn.setRequestMethod("POST");
						conn.setDoInput(true);
						conn.setDoOutput(true);

					// getInputStream triggers the request and throws an IOException for error
					// status codes, which also leads to a null result.
					inputStream = conn.getInputStream();
						inputReader = new BufferedReader(new InputStreamReader(inputStream ));

						StringBuilder buffer = new StringBuilder();
						String temp = null;
						// readLine drops line terminators, so a body "a\nb" comes back as "ab".
						while ((temp = inputReader.readLine()) != null)
                            {
                                buffer.append(temp);
                            }

                        result = buffer.toString();
					}
				catch (MalformedURLException e)
					{
                        Log.v( "Ixvelix", "MalformedURLException" );
                    }
				catch (IOException e)
					{
                        Log.v( "Ixvelix", "IOException" );
                    }
				catch (Throwable e)
					{
                        // Any other throwable is also swallowed and logged, so callers see either
                        // the body or null.
                        Log.v( "Ixvelix", "IOException" );
                    }
                finally
                    {
                        // close skips null entries, so each stream is released only if it was
                        // opened.
                        close( inputReader );
                        close( writer );
                        close( os );
                        close( inputStream );

                        if ( conn != null )
                            {
                                try
                                    {
                                        // Disconnect runs last, after the streams are closed, and
                                        // a failure here is only logged.
                                        conn.disconnect();
                                    }
                                catch(Throwable ex)
                                    {
                                        Log.v( "Ixvelix", "conn.disconnect failed" );
                                    }
                            }

                    }

				return result;
			}

        private static void close(Closeable closeable)
            {
                // Null-tolerant close: an IOException is logged with its message rather than
                // thrown.
                if ( closeable != null )
                    {
                        try
                            {
                                closeable.close();
                            }
                        catch ( IOException e )
                            {
                                Log.v( "Ixvelix", "IOException " + e.getMessage() );
                            }
                    }
            }
	}
