/*
 * Holds the compile-time flags for guitar, bass and demo builds, plus
 * ACTIVE_NR_OF_FRETS_DEMO_VERSION. Here the bass and demo flags are on.
 */
package com.lantatia.android.guitarnotetrainer;

public class AppVersion {

    public static final boolean GUITAR_VERSION           = Define.OFF;
    public static final boolean BASS_GUITAR_VERSION      = Define.ON;
    public static final boolean DEMO_VERSION             = Define.ON;

    public static final int     ACTIVE_NR_OF_FRETS_DEMO_VERSION
                                                         =    3;

}
