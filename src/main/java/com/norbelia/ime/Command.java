/*
 * Shared constants for the input method: a log tag, a default port, buffer sizes, broadcast action
 * names and the intent extra keys used with them.
 */
package com.norbelia.ime;

public interface Command {

    public static final String TAG = "Tiantian";
    /**
     * Interface fields are implicitly public static final, so this port is a constant even without
     * those modifiers.
     */
    public int SERVERPORT = 6321;
    public static final int BUFFER_LENGTH = 512;
    public static final int MAX_BUFFER_LENGTH = 4 * 1024;
    
    public final static String ACTION_IME_START = "com.kaopu001.tiantianserver.action.IME_START";
    public final static String ACTION_IME_INPUT = "com.kaopu001.ttime.action.INPUT";
    
    public final static String KEY_INTENT = "input_status";
    
    public final static String EXTRA_CONTENT = "input_content";
    
    public final static int PACK_LEN = 1000;
}
