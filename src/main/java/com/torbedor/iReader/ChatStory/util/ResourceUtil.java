/*
 * Looks up a resource id by name and type in the application's own package through
 * Resources.getIdentifier.
 */
package com.torbedor.iReader.ChatStory.util;

import android.content.Context;

import com.torbedor.iReader.app.APP;

public class ResourceUtil {

    /**
     * 按名字获取插件资源id,没有时返回0
     */
    public static int getResourceId(String name, String type) {
        Context context = APP.getAppContext();
        // It searches only the app context's package name, so resources in other packages are not
        // found.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
