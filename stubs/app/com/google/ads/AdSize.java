/*
 * Stand-in for the banner-ad SDK's AdSize: only the BANNER constant MainDrawer passes.
 */
package com.google.ads;

public class AdSize {
	public static final AdSize BANNER = new AdSize();
}
