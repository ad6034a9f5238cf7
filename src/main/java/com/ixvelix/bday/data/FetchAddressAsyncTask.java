/*
 * Runs the lookup off the main thread and applies the result on the main thread. The first
 * Geocoder address for the location gives the country code, and if that yields nothing the server
 * is asked.
 */
package com.ixvelix.bday.data;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;

import com.ixvelix.bday.AppSettings;
import com.ixvelix.bday.communication.ServerCommunicator;
import com.ixvelix.bday.utils.Logger;

import java.util.List;
import java.util.Locale;

/**
 * Finds the user's country code: from the device location through Geocoder, else from the
 * server (by the request's address). The result goes to AppSettings.setLocation.
 */
public class FetchAddressAsyncTask extends AsyncTask<Void, Void, String> {
	private Context mContext;
	private Location mLocation;

	public FetchAddressAsyncTask(Context context, Location location) {
		mContext = context;
		mLocation = location;
	}

	@Override
	public String doInBackground(Void... params) {
		String country = null;
		// Without a location or a Geocoder backend, the server lookup is used directly.
		if (mLocation != null && Geocoder.isPresent()) {
			try {
				// Only one result is requested, and its country code may itself be null.
				List<Address> addresses = new Geocoder(mContext, Locale.getDefault()).getFromLocation(mLocation.getLatitude(), mLocation.getLongitude(), 1);
				if (addresses != null && addresses.size() > 0) {
					country = addresses.get(0).getCountryCode();
				}
			} catch (Exception e) {
				// Geocoder errors, such as an IOException when the service is unreachable, fall
				// through to the server lookup.
				Logger.log("Geocoder failed", e);
			}
		}
		if (country == null || country.length() == 0) {
			country = ServerCommunicator.retrieveLocation();
		}
		return country;
	}

	@Override
	public void onPostExecute(String country) {
		// An unknown country leaves the location unset, so a later launch tries again.
		if (country != null && country.length() > 0) {
			AppSettings.getInstance().setLocation(country);
		}
	}
}
