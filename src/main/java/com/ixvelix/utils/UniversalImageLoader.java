/*
 * Downloads an image on its own thread and hands the decoded Bitmap to a listener. start spawns a
 * thread running run, which fetches the URL and decodes it. Its finally block always calls
 * onLoadComplete, passing null on any failure, then clears the listener so that each instance
 * serves one load.
 */
package com.ixvelix.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixvelix.utils.interfaces.ILoadListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UniversalImageLoader implements Runnable
	{
		private ILoadListener _loader;
		private String _url;

		public UniversalImageLoader(String url, ILoadListener loader)
			{
				_loader = loader;
				_url = url;
			}

		public void start()
			{
				new Thread(this).start();
			}

		@Override
		public void run()
			{
				Bitmap bmp=null;
				InputStream is = null;
				HttpURLConnection connection = null;
				
				try
					{
						URL picUrl = new URL(_url);
						connection = (HttpURLConnection) picUrl.openConnection();
						connection.setReadTimeout(60000 /* milliseconds */);
						connection.setDefaultUseCaches(false);
						connection.setConnectTimeout(60000 /* milliseconds */);
						is = connection.getInputStream();

						// decodeStream returns null when the data is not a decodable image, and
						// that null also reaches the listener.
						bmp = BitmapFactory.decodeStream(is);
					}
				catch (Exception ex)
					{
						Logger.log("Failed to load image", ex);
					}
				finally
				{
					if(is!=null)
					{
						try
							{
								is.close();
							}
						catch (IOException e)
							{
								Logger.log("Failed to close stream in UniversalImageLoader", e);
							}						
					}
					if(connection!=null)
						connection.disconnect();
					
					// Called on the background thread, not the UI thread.
					_loader.onLoadComplete(bmp);
					_loader = null;
				}
			}
	}
