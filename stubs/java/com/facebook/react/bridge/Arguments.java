/*
 * Stand-in for React Native (react-android), which is not served here and whose JS engine is
 * Android-native: the real class and member names, only those the app calls, doing the host's part.
 */
package com.facebook.react.bridge;

import java.util.ArrayList;

public class Arguments {
    /** A list that JS receives as an array. */
    static class JavaOnlyArray extends ArrayList<Object> implements WritableArray {
        @Override
        public void pushString(String value) {
            add(value);
        }
    }

    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }
}
