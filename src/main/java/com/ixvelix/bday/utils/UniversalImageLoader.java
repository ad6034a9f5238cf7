package com.ixvelix.bday.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixvelix.bday.interfaces.ILoadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Downloads one url on its own thread and hands the decoded bitmap, or null on any failure, to the
 * listener registered for that url in _callbacks.
 */
public class UniversalImageLoader implements Runnable {
	public static String CACHE_DIRECTORY;

	/**
	 * Keyed by url, so at most one download per url runs; a later start() for the same url only
	 * swaps in its listener. Accessed from caller and download threads while holding its own lock.
	 */
	private static final HashMap<String, ILoadListener> _callbacks =
		new HashMap<>();

	private String _url;
	private ILoadListener _loader;
	private boolean _isCanceled = false;

	public UniversalImageLoader(String file) {
		_url = file;
	}

	public UniversalImageLoader(String file, ILoadListener loader){
		_loader = loader;
		_url = file;
	}

	private void removeTemporaryFile(String filePath) {
		File tmp = new File(filePath);
		if(tmp.exists())
			tmp.delete();
	}

	public void cancel() {
		_isCanceled = true;
	}

	@Override
	public void run() {
		HttpURLConnection conn = null;
		InputStream is = null;
		Bitmap bmp = null;
		try {
			URL url = new URL(_url);
			conn = (HttpURLConnection)url.openConnection();
			conn.setReadTimeout(60000);
			conn.setConnectTimeout(60000);
			is = conn.getInputStream();

			// The image is downloaded to a temporary file in the cache directory,
			// decoded from there and the file is deleted afterwards.
			String fileName = CACHE_DIRECTORY + File.separator +
				_url.substring(_url.lastIndexOf("/") + 1);

			FileOutputStream os = new FileOutputStream(new File(fileName));

			byte[] buf = new byte[1024];
			int read;
			while((read = is.read(buf)) > 0) {
				// Cancelling is checked only between 1024-byte chunks and reports null straight to
				// _loader rather than through _callbacks.
				if(_isCanceled) {
					_loader.onLoadComplete(null);
					os.flush();
					os.close();
					removeTemporaryFile(fileName);
					return;
				}

				os.write(buf, 0, read);
			}

			os.flush();
			os.close();

			bmp = BitmapFactory.decodeFile(fileName);
			removeTemporaryFile(fileName);
		} catch (Exception e) {
			Logger.log("Failed to load image", e);
		} finally{
			if(is != null) {
				try {
					is.close();
				} catch (IOException e) {
					Logger.log("Failed to close stream in UniversalImageLoader", e);
				}
			}
			if(conn != null)
				conn.disconnect();
			// Reached on success, failure and cancel alike; after cancel a registered listener is
			// called a second time with null.
			ILoadListener listener;
			synchronized (_callbacks) {
				listener = _callbacks.remove(_url);
			}
			if(listener != null) {
				listener.onLoadComplete(bmp);
			}
			_loader = null;
			_url = null;
		}
	}

	public void setListener(ILoadListener l) {
		_loader = l;
	}

	public void start(){
		synchronized (_callbacks) {
			// A load for this url is already running: only replace its listener.
			if(_callbacks.containsKey(_url)) {
				_callbacks.remove(_url);
				_callbacks.put(_url, _loader);
				return;
			}

			_callbacks.put(_url, _loader);
			new Thread(this).start();
		}
	}
}
