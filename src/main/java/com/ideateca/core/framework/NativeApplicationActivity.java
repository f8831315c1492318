/*
 * Routes activity results, such as the purchase screen's answer, to the live services made with
 * this activity through Service.dispatchContent. Only results that no service claims go on to the
 * default handling.
 */
package com.ideateca.core.framework;

import android.app.Activity;
import android.content.Intent;

import com.ideateca.core.util.Service;

/**
 * The activity the native engine runs in. Results of activities it starts for the engine's
 * services (such as a purchase) are handed to those services.
 */
public class NativeApplicationActivity extends Activity
{
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (!Service.dispatchContent(this, requestCode, resultCode, data))
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
