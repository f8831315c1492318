/*
 * Application class that loads two native libraries, in order, when the class loads.
 */
package com.melraria.snail_bob4;

import com.ideateca.core.framework.IDTKApplication;

public class Snail_Bob_4Application extends IDTKApplication {
	static {
		System.loadLibrary("OpenAL_android");
		System.loadLibrary("CocoonJSLib");
	}
}
