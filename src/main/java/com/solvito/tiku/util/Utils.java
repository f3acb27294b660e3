/*
 * Holds one shared DisplayImageOptions built with the library's simple defaults.
 */
package com.solvito.tiku.util;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class Utils {
	public static DisplayImageOptions options = DisplayImageOptions.createSimple();
}
