/*
 * Robolectric test that starts one chat story screen from system property values, then prints the
 * screen text and the latest toast.
 */
package com.torbedor.iReader.ChatStory;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the plug-in as the iReader host does and prints the first screen:
 * mvn -q test -Dtest=ChatStoryLauncher -Dtype=N [-Dparam.KEY=VALUE ...]
 */
@RunWith(RobolectricTestRunner.class)
public class ChatStoryLauncher {

    @Test
    public void launch() throws Exception {
        ChatStoryTests.reset();
        Bundle param = new Bundle();
        // Each param.KEY property becomes a Bundle entry named KEY, since substring(6) drops the
        // prefix. "true" and "false" are stored as booleans and anything else as a string, so
        // -Dparam.tid=42 gives tid "42".
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("param.")) {
                String value = System.getProperty(key);
                if ("true".equals(value) || "false".equals(value)) {
                    param.putBoolean(key.substring(6), Boolean.parseBoolean(value));
                } else {
                    param.putString(key.substring(6), value);
                }
            }
        }
        // type defaults to 1 when it is not given.
        ChatStoryTests.start(Integer.parseInt(System.getProperty("type", "1")), param);
        System.out.print(ChatStoryTests.screenText());
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
    }
}
