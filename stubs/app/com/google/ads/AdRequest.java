/*
 * Stand-in for the banner-ad SDK's AdRequest: a request that names test devices and asks for
 * nothing.
 */
package com.google.ads;

public class AdRequest {
	public static final String TEST_EMULATOR = "TEST_EMULATOR";

	public AdRequest addTestDevice(String device) {
		return this;
	}
}
