// Stand-in for zxing-android-embedded's camera scanner screen (a device): a plain activity. The
// scan's result comes back as the activity result that the camera would give.
package com.journeyapps.barcodescanner;

import android.app.Activity;

public class CaptureActivity extends Activity {}
