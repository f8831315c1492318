package com.ideateca.core.framework;

import android.app.Application;

/**
 * The application of an app that runs the native engine.
 */
public class IDTKApplication extends Application
{
}
