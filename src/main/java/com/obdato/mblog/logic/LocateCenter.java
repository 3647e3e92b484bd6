package com.obdato.mblog.logic;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.obdato.mblog.BlogApplication;
import com.obdato.mblog.entity.LocationEntity;
import com.obdato.mblog.lbs.utils.ReverseGeocode;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Finds where the device is, through LocationManager, and names the place.
 */
public class LocateCenter {
	/** How long getLocation waits for a new fix. */
	private static final long FIX_TIMEOUT = 30 * 1000;

	/**
	 * Blocks until the position is known, so it must run off the main thread. With refresh false the
	 * newest last known fix of the enabled providers is used if there is one; otherwise a new fix is
	 * asked of every enabled provider and the first to answer wins. Returns null when no fix comes
	 * within FIX_TIMEOUT. Address, province, city and county come from reverse geocoding and stay
	 * null when it finds nothing.
	 */
	public LocationEntity getLocation(boolean refresh) {
		Context context = BlogApplication.getContext();
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = lm.getProviders(true);
		Location fix = null;
		if (!refresh) {
			for (String provider : providers) {
				Location last = lm.getLastKnownLocation(provider);
				if (last != null && (fix == null || last.getTime() > fix.getTime())) {
					fix = last;
				}
			}
		}
		if (fix == null && !providers.isEmpty()) {
			fix = requestFix(lm, providers);
		}
		if (fix == null) {
			return null;
		}
		LocationEntity location = new LocationEntity();
		location.setLatitude(fix.getLatitude());
		location.setLongitude(fix.getLongitude());
		List<Address> addresses = ReverseGeocode.getAddressFromLocation(context, fix.getLatitude(),
				fix.getLongitude());
		if (addresses != null && !addresses.isEmpty()) {
			Address address = addresses.get(0);
			location.setProvince(address.getAdminArea());
			location.setCity(address.getLocality());
			location.setCounty(address.getSubLocality());
			// Named as LBSInfoCenter names a place: locality, sub-locality and street, missing parts left out.
			String name = address.getLocality() + address.getSubLocality() + address.getThoroughfare();
			location.setAddress(name.replace("null", ""));
		}
		return location;
	}

	private Location requestFix(LocationManager lm, List<String> providers) {
		final Location[] fix = new Location[1];
		final CountDownLatch latch = new CountDownLatch(1);
		LocationListener listener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				fix[0] = location;
				latch.countDown();
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		// The updates arrive on the main thread while this worker thread waits.
		for (String provider : providers) {
			lm.requestSingleUpdate(provider, listener, Looper.getMainLooper());
		}
		try {
			latch.await(FIX_TIMEOUT, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			lm.removeUpdates(listener);
		}
		return fix[0];
	}
}
