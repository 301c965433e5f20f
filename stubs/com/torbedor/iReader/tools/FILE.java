// Stand-in for the iReader host: file helpers.
package com.torbedor.iReader.tools;

import java.io.File;

public class FILE {

    public static boolean isExist(String path) {
        return new File(path).exists();
    }

    public static boolean rename(String from, String to) {
        return new File(from).renameTo(new File(to));
    }
}
