/*
 * Shared constants. ON/OFF and FIRST_CALL/RECURSIVE_CALL are plain boolean aliases, so ON equals
 * FIRST_CALL and either is accepted where the other is expected.
 */
package com.lantatia.android.guitarnotetrainer;

public class Define {

    public static final boolean ON  = true;
    public static final boolean OFF = false;

    public static final boolean FIRST_CALL       = true;
    public static final boolean RECURSIVE_CALL   = false;

    public static final int     ZERO_INDEX       = 0;
    public static final int     NULL             = -1;

    public static final double  ZERO             = 0.0;

    public static final String  REPLY_MESSAGE    =  "REPLY_MESSAGE";

}
