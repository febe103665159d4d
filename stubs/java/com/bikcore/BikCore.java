package com.bikcore;

/**
 * Stand-in for the BikCore library, which is outside code that no registry serves. PctJni.init
 * calls init before it loads the engine; the stand-in engine needs no core, so this loads nothing.
 */
public class BikCore {
    public static void init(String path) {
    }
}
