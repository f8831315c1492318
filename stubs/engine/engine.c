/* Stand-in: the native engine's libraries (OpenAL_android, CocoonJSLib), empty so the app can load them. */
