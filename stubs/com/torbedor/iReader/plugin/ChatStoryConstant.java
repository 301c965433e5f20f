// Stand-in for the iReader host: cover decode sizes in px (small cover, normal cover).
package com.torbedor.iReader.plugin;

public class ChatStoryConstant {
    public static final int IMAGE_WIDTH = 180;
    public static final int IMAGE_HEIGHT = 240;
    public static final int NORMAL_IMAGE_WIDTH = 540;
    public static final int NORMAL_IMAGE_HEIGHT = 720;
}
