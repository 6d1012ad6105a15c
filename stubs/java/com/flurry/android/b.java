package com.flurry.android;

/** Stand-in for Flurry's session listener: told when a session starts (see {@link a}). */
public interface b {
    void a();
}
