package com.torvirex.taximan;

import java.io.InputStream;
import java.util.Scanner;

/**
 * Base of the server connections: helpers shared by the callers that read a server reply.
 */
public class SrvUrlConnection {

    public static String convertStreamToString(InputStream is) {
        Scanner s = new Scanner(is, "UTF-8").useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }
}
