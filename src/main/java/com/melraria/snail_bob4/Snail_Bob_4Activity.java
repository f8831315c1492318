/*
 * Launch activity that first runs the inherited native application setup, then passes itself to
 * u5104.三.
 */
package com.melraria.snail_bob4;

import android.os.Bundle;

import com.ideateca.core.framework.NativeApplicationActivity;

import unnamed.u5104;

public class Snail_Bob_4Activity extends NativeApplicationActivity {
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);
		// Called only after the parent onCreate has finished.
		u5104.三(this);
	}

}
