/*
 * Keeps a process-wide context set by initializeLibrary, which getContext returns as is (null
 * until then), and offers a helper that switches views to software rendering.
 */
package com.ixvelix.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

public class Utils
	{

		static Context mApplicationContext = null;

		public static void initializeLibrary(Context context)
			{
				mApplicationContext = context;
			}

		public static boolean isInitialized()
			{
				return mApplicationContext != null;
			}

		public static Context getContext()
			{
				return mApplicationContext;
			}

		@SuppressLint("NewApi")
		public static void disableHardwareRendering(View v)
			{
				// Recurses into every child; only leaf views get a software layer, and the groups
				// themselves keep their own.
				if (v instanceof ViewGroup)
					{
						ViewGroup group = (ViewGroup) v;
						int count = group.getChildCount();
						for (int i = 0; i < count; i += 1)
							disableHardwareRendering(group.getChildAt(i));
					}
				else
					{
						// setLayerType exists only from API 11.
						if (android.os.Build.VERSION.SDK_INT >= 11)
							v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
					}
			}
	}
