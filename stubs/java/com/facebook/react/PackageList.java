/*
 * Stand-in for React Native (react-android), which is not served here and whose JS engine is
 * Android-native: the real class and member names, only those the app calls, doing the host's part.
 */
package com.facebook.react;

import java.util.ArrayList;
import java.util.List;

/** The autolinked packages: this project links none. */
public class PackageList {
    public PackageList(ReactNativeHost reactNativeHost) {
    }

    public ArrayList<ReactPackage> getPackages() {
        return new ArrayList<>();
    }
}
