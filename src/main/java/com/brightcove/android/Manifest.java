package com.brightcove.android;

/**
 * Convenience class for accessing strings in your Android Manifest.xml file.
 */
public final class Manifest {

	/**
	 * User Permission definitions.
	 */
	public static final class permission {
		public static final String	C2D_MESSAGE	= "com.example.medicaleducation.permission.C2D_MESSAGE";
	}
}
