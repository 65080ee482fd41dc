/*
 * Reads the display metrics once and uses the screen height to decide when the activity window
 * goes fullscreen or when layout separators collapse. Heights under 720 pixels count as low
 * resolution and get fullscreen from adjustActivityToScreenResolution. Heights from 720 to 767 get
 * fullscreen only in the seven-string cases chosen by adjustActivityToScreenResolution7strings.
 * adjustOutsidedActivity measures the activity view, shrinks it step by step until it fits, and
 * records in outsidedActivity whether the content overflowed.
 */
package com.lantatia.android.guitarnotetrainer;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class ActivityConfig {

    private final float   displayDensity;
    private final int     height;
    private final boolean lowScreenResolution;
    private final boolean lowScreenResolution7strings;
    /**
     * Counts the shrink steps taken by adjustOutsidedActivity. It is reset to 0 on a first call,
     * and once it is above 2 no further work is done.
     */
    private       int     recursionCnt;
    private final boolean isTablet;
    private boolean       outsidedActivity;


    public ActivityConfig(Context context, WindowManager windowManager) {

        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        displayDensity                  = displayMetrics.density;
        height                          = displayMetrics.heightPixels;

        // Example: a 600-pixel-tall display sets both low-resolution flags, while a 740-pixel one
        // sets only lowScreenResolution7strings.
        lowScreenResolution             = (height < 720) ?
            Define.ON :
            Define.OFF;

        lowScreenResolution7strings     = (height < 768) ?
            Define.ON  : 
            Define.OFF;

        isTablet                        = context.getResources().getBoolean(R.bool.isTablet);

        outsidedActivity                = Define.OFF;
        recursionCnt                    = 0;

    }


    public void adjustActivityToScreenResolution(Window window) {

        if (lowScreenResolution == Define.ON) {

            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);

        }

    }


    public void adjustActivityToScreenResolution7strings(
            Window window,
            boolean maximaModeDone,
            boolean isLargeFretboardView) {

        if (lowScreenResolution          == Define.OFF &&
            lowScreenResolution7strings  == Define.ON) {

            // Because && binds tighter than ||, fullscreen is set when maximaModeDone is true and
            // the device is either a tablet showing the large fretboard or any non-tablet. With
            // maximaModeDone false the flag is cleared.
            if (maximaModeDone && isLargeFretboardView && isTablet ||
                maximaModeDone &&                         isTablet == Define.OFF) {

                window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                WindowManager.LayoutParams.FLAG_FULLSCREEN);

            } else {

                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            }

        }

    }


    public void readjustActivityToScreenResolution7strings(
            Window window,
            int nrOfStringsTotal,
            boolean isLargeFretboardView) {

        // Seven strings pass true as maximaModeDone and any other count passes false. In the 720
        // to 767 pixel range, false makes the fullscreen flag be cleared.
        if (nrOfStringsTotal == 7) {

            adjustActivityToScreenResolution7strings(
                window,
                Define.ON,
                isLargeFretboardView);

        } else {

            adjustActivityToScreenResolution7strings(
                window,
                Define.OFF,
                isLargeFretboardView);

        }

    }

    public boolean getIsTablet() {

        return isTablet;

    }


    public float getDisplayDensity() {

        return displayDensity;

    }


    public void adjustOutsidedActivity(Activity activity,
                                       DrawFretboard drawFretBoard,
                                       boolean firstCall) {

        // A first call resets the step counter, so each layout pass starts again from the footer
        // separator.
        if (firstCall == Define.FIRST_CALL)
            recursionCnt = 0;

        if (recursionCnt <= 2) {

            final View activityView = activity.findViewById(R.id.activityView);

            if (null != activityView) {

                // measure(0, 0) uses unspecified measure specs, which gives the view's full
                // natural height rather than the height it is clipped to.
                activityView.measure(0, 0);

                int measuredHeight = activityView.getMeasuredHeight();

                // The 3-pixel margin counts near-fits as overflow. For example, 718 measured on a
                // 720-pixel screen gives 721 > 720.
                if (measuredHeight + 3 > height) {

                    // Steps run in order: collapse the footer separator, then the middle
                    // separator, then go fullscreen. Each step recurses so the view is measured
                    // again.
                    if (recursionCnt == 0) {

                        View v = activity.findViewById(R.id.footerSeparator);
                        v.getLayoutParams().height = 0;
                        v.requestLayout();

                    } else if (recursionCnt == 1) {

                        View v = activity.findViewById(R.id.middleSeparator);

                        if (v != null) {

                            v.getLayoutParams().height = 0;
                            v.requestLayout();

                        }

                        // On low-resolution screens the fullscreen step is skipped. Setting
                        // recursionCnt to 3 ends the recursion, and outsidedActivity stays as the
                        // first step set it.
                        if (lowScreenResolution == Define.ON ||
                            lowScreenResolution7strings == Define.ON) {

                            recursionCnt = 3;

                            return;

                        }

                    } else if (recursionCnt == 2) {

                        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                                      WindowManager.LayoutParams.FLAG_FULLSCREEN);

                    }

                    outsidedActivity = Define.ON;
                    ++recursionCnt;

                    adjustOutsidedActivity(activity, drawFretBoard, Define.RECURSIVE_CALL);

                } else { // measuredHeight + 3 <= height

                    // Only content that fits with no shrinking at all clears the overflow flag and
                    // has DrawFretboard size the footer separator.
                    if (recursionCnt == 0) {

                        outsidedActivity = Define.OFF;

                        drawFretBoard.setFooterSeparatorSize(activity);

                    }

                }

            }

        }

    }


    public boolean getOutsidedActivity() {

        return outsidedActivity;

    }

}
