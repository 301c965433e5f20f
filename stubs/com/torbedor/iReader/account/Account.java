// Stand-in for the iReader host: the signed-in user (system property chatstory.user, default "reader").
package com.torbedor.iReader.account;

public class Account {

    private static final Account mInstance = new Account();

    public static Account getInstance() {
        return mInstance;
    }

    public String getUserName() {
        return System.getProperty("chatstory.user", "reader");
    }

    public String getUserAvatar() {
        return "";
    }
}
