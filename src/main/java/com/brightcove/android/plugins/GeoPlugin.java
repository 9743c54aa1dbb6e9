/*
 * Serves GetLocation by waiting for the next location fix. The first exec() lazily fetches the
 * system LocationManager and registers this plugin for network and GPS updates. Each GetLocation
 * call is queued in mPendingCommand. The next onLocationChanged stores the fix in the static
 * sLastLocation and answers every queued command at once through dispatchCallback, then empties
 * the queue. onStop and onStart remove and restore the updates, but only after the first exec()
 * has created the manager, so an unused plugin never listens.
 */
package com.brightcove.android.plugins;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.brightcove.android.BaseInternalPlugin;
import com.brightcove.android.Command;
import com.brightcove.android.CommandResult;
import com.brightcove.android.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoPlugin extends BaseInternalPlugin implements LocationListener {

	private static final Logger sLogger = new Logger(GeoPlugin.class);
	
	LocationManager mLocationManager;
	/**
	 * Static, so it is shared by all instances and holds the latest fix from any of them.
	 */
	public static Location sLastLocation;
	public static final String GET_LOCATION = "GetLocation";
	
	/**
	 * Read and changed only inside synchronized methods, because location callbacks and
	 * getLocation can run at the same time.
	 */
	public List<Command> mPendingCommand = new ArrayList<Command>();

	@Override
	public CommandResult exec(final Command pCommand) throws Exception {
		sLogger.d("exec(), command: " + pCommand.toString());
		CommandResult commandResult = null;
		
		// The manager is created on first use rather than in initialize().
		if(mLocationManager == null) {
			init();
		}
		
		if (pCommand.getAction().equalsIgnoreCase(GET_LOCATION)) {
			commandResult = getLocation(pCommand);
		} else {
			throw new IllegalArgumentException("Command is not supported: " + pCommand.getAction());
		}
		return commandResult;
	}

	/**
	 * This is called by exec() on first use. If the GeoPlugin is never called, the LocationListeners
	 * will never be registered.
	 */
	private synchronized void init() {
		sLogger.d("init()");
		if(mLocationManager == null) {
			// Acquire a reference to the system location manager
			mLocationManager = (LocationManager)getContext().getSystemService(Context.LOCATION_SERVICE);
		}
		 // register for updates from the NETWORK_PROVIDER and GPS_PROVIDER 
		 // but the two LocationListener are the same in this class
		if (locationServiceEnabled()) {
			startListener();
		}
	}
	
	@Override
	public void onStop() {
		if(mLocationManager != null) {
			stopListener();
		}
	}
	
	@Override
	public void onStart() {
		// Before the first exec() the manager is null, so activity lifecycle events alone never
		// start location updates.
		if(mLocationManager != null) {
			startListener();
		}
	}
	
	private void startListener() {
		//the minTime is 0ms, and minDistance is 0 meters
		mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
		// The same listener is passed for both providers, so whichever provider reports first
		// answers the queued commands.
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
	}
	
	private void stopListener() {
		// One call removes the registrations for both providers, because they share this listener.
		mLocationManager.removeUpdates(this);
	}

	/**
	 * This method is synchronized because getLocation() can be called at the same time 
	 * with onLocationChanged and they are both changing the pending list.
	 * 
	 * If neither the network nor the GPS provider is enabled, the command fails right away.
	 */
	private synchronized CommandResult getLocation(Command pCommand) {
		CommandResult commandResult = null;
		if(!locationServiceEnabled()) {
			// Returns at once with a failed result and queues nothing.
			commandResult = new CommandResult(false).setResult("Location services not enabled yet.");
		}
		else {
			/**
			 * The command waits in the pending list until the next location is received. The
			 * listeners are registered here too, as services may have been off when init ran.
			 */
			startListener();
			mPendingCommand.add(pCommand);
		}
		// Null when the command is queued; the real result is sent later by
		// sendingLocationToCallback.
		return commandResult;
	}
	
	private boolean locationServiceEnabled() {
		// True when at least one of the two providers is enabled.
		return mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
	
	@Override
	public void onLocationChanged(Location location) {
		sLogger.d("onLocationChanged(), location: %s", location);
		sLastLocation = location;
		
		// Every fix, including one that arrives with nothing queued, overwrites sLastLocation
		// before the queue is answered.
		sendingLocationToCallback();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		sLogger.d("onStatusChanged(), provider: %s, status: %s, extras: %s", provider, status, extras);
	}

	@Override
	public void onProviderEnabled(String provider) {
		sLogger.d("onProviderEnabled(), provider: %s", provider);
	}

	@Override
	public void onProviderDisabled(String provider) {
		sLogger.d("onProviderDisabled(), provider: %s", provider);
	}

	
	/**
	 * Sends the last known location to the callback of every pending command, then clears the list.
	 */
	public synchronized void sendingLocationToCallback() {
		CommandResult commandResult;
		try {
			JSONObject j = new JSONObject()
				.put("latitude", sLastLocation.getLatitude())
				.put("longitude", sLastLocation.getLongitude());
			
			commandResult = new CommandResult().setResult(j);
		} catch (JSONException e) {
			// A JSON error is still sent to every queued command, as a failed result holding the
			// message.
			commandResult = new CommandResult(false).setResult(e.getMessage());
		}
		
		for (Command c: mPendingCommand) {
			dispatchCallback(c, commandResult);
		}
		// Clearing after dispatch means each queued command gets exactly one answer, from the
		// first fix after it was queued.
		mPendingCommand.clear();
	}

	public LocationManager getLocationManager() {
		return mLocationManager;
	}

	public List<Command> getPendingCommands() {
		return mPendingCommand;
	}
	
}
