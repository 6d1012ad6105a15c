package com.flurry.android;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the Flurry analytics client, a remote service that can't be had here. It keeps
 * what the app gives it in {@link #log}, one line a call (parameters in key order), and sends nothing anywhere.
 */
public final class a {
    /** Whether analytics is on; the app asks it through {@link #a()}. */
    public static boolean enabled = true;
    public static final List<String> log = new ArrayList<String>();

    private a() {
    }

    public static boolean a() {
        return enabled;
    }

    /** An event with its parameters. */
    public static void a(String event, Map<String, String> params) {
        log.add(event + " " + new TreeMap<String, String>(params));
    }

    /** A single value under a key. */
    public static void a(String key, String value) {
        log.add(key + "=" + value);
    }

    /** Registers the listener told when a session starts; the session starts here at once. */
    public static void a(b listener) {
        log.add("session_start");
        listener.a();
    }

    /** Ends the session. */
    public static void b() {
        log.add("session_end");
    }
}
