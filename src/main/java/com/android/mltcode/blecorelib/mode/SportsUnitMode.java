package com.android.mltcode.blecorelib.mode;

/**
 * Metric or imperial units for sport settings and pace reports.
 */
public enum SportsUnitMode {
    METRIC, IMPERIAL
}
