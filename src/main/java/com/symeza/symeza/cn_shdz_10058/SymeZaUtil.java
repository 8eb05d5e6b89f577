/*
 * Static settings read and written by the screens, CoreService and the tests, with no instance
 * ever made. Failover walks socketUrl forward through socketUrls: couldChangeSocketUrl must be
 * asked before changeSocketUrl, and nothing here moves the cursor back or resets it.
 */
package com.symeza.symeza.cn_shdz_10058;

import java.util.ArrayList;
import java.util.List;

/**
 * App-wide state that the screens and the socket service share.
 */
public class SymeZaUtil {

    public static boolean isDebug = false;

    /**
     * The user who logged in; the app's login sets it, a logout clears it.
     */
    public static UserModel userModel = null;

    /**
     * The socket.io addresses, tried in this order. A setting: a run or a test points it at its
     * server and sets socketUrl to the first entry.
     */
    public static List<String> socketUrls = new ArrayList<String>();

    /**
     * The address the next connect uses, the current entry of socketUrls.
     */
    public static String socketUrl = null;

    /**
     * True while socketUrls holds an address after the current one.
     */
    public static boolean couldChangeSocketUrl() {
        // The position comes from indexOf. With socketUrls [a, b], socketUrl a gives 0 + 1 < 2,
        // true, and b gives 2 < 2, false. A socketUrl that is not in the list gives -1 + 1 = 0,
        // which is true whenever the list is non-empty.
        return socketUrls.indexOf(socketUrl) + 1 < socketUrls.size();
    }

    /**
     * Moves socketUrl to the next address of socketUrls.
     */
    public static void changeSocketUrl() {
        // Call this only after couldChangeSocketUrl returned true, because on the last entry get
        // throws IndexOutOfBoundsException. A socketUrl that is missing from the list moves to
        // index 0. With duplicates, indexOf finds the earliest match, so [a, b, a] cycles a, b, a,
        // b.
        socketUrl = socketUrls.get(socketUrls.indexOf(socketUrl) + 1);
    }

    /**
     * Throws NumberFormatException on a text that is no number.
     */
    public static double stringToDouble(String text) {
        // trim lets surrounding whitespace through, so " 31.2 " gives 31.2. A null text throws
        // NullPointerException from trim, not NumberFormatException.
        return Double.parseDouble(text.trim());
    }
}
