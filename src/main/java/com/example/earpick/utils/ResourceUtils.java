/*
 * Looks up a string resource by id through the given context's resources.
 */
package com.example.earpick.utils;

import android.content.Context;

public class ResourceUtils {
    public static String getString(Context context, int resId) {
        return context.getResources().getString(resId);
    }
}
