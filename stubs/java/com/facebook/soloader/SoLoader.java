/*
 * Stand-in for com.facebook.soloader: the real SoLoader.init throws under Robolectric (the host
 * leaves ApplicationInfo.nativeLibraryDir null), and the React Native stand-in loads no native
 * code, so init has nothing to do.
 */
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
    public static void init(Context context, boolean nativeExopackage) {
    }
}
