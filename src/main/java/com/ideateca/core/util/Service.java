/*
 * Tracks the services the engine drives in one static list shared by all instances: init stores
 * the native pointer and adds the service, and end zeroes the pointer and removes it.
 * dispatchContent offers an activity result to listed services with the same activity, in the
 * order they were added, until one claims it.
 */
package com.ideateca.core.util;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A service that the native engine creates and drives. It is live from init, which keeps the
 * engine's pointer, until end, which clears it; while live it is offered its activity's results.
 */
public abstract class Service
{
	private static final List<Service> liveServices = new ArrayList<Service>();

	protected Activity activity;
	/**
	 * Zero means not live, so hasValidNativeServicePtr is true only between init and end.
	 */
	protected long nativeServicePtr = 0;

	public Service(Activity activity, Map<String, Object> properties)
	{
		this.activity = activity;
	}

	public void init(long nativeServicePtr)
	{
		this.nativeServicePtr = nativeServicePtr;
		synchronized (liveServices)
		{
			liveServices.add(this);
		}
	}

	public void start()
	{
	}

	/**
	 * Calling end twice is harmless, because removing a service that is not listed does nothing.
	 */
	public void end()
	{
		this.nativeServicePtr = 0;
		synchronized (liveServices)
		{
			liveServices.remove(this);
		}
	}

	public boolean hasValidNativeServicePtr()
	{
		return this.nativeServicePtr != 0;
	}

	/**
	 * Offered an activity result; returns true when the result is this service's and handled.
	 */
	public boolean handleContent(int requestCode, int resultCode, Intent data)
	{
		return false;
	}

	/**
	 * Offers an activity's result to the live services made with it until one claims it.
	 */
	public static boolean dispatchContent(Activity activity, int requestCode, int resultCode, Intent data)
	{
		List<Service> services;
		synchronized (liveServices)
		{
			// Iterating a copy lets handleContent call end, which changes the list, without
			// breaking the loop or holding the lock.
			services = new ArrayList<Service>(liveServices);
		}
		for (Service service : services)
		{
			if (service.activity == activity && service.handleContent(requestCode, resultCode, data))
			{
				return true;
			}
		}
		return false;
	}
}
