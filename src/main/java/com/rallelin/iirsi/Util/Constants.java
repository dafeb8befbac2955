package com.rallelin.iirsi.Util;

public class Constants {

    // Sent as "identifier" so the server can tell which conference the app belongs to.
    public static final String tags = "conf2016";
}
