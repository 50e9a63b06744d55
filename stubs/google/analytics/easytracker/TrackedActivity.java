package google.analytics.easytracker;

import android.app.Activity;

/**
 * Stand-in for the analytics library's TrackedActivity: a plain Activity that tracks nothing.
 */
public class TrackedActivity extends Activity {}
