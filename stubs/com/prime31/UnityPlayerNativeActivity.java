// A plain stand-in for prime31's UnityPlayerNativeActivity, the Unity player that StartActivity
// hands over to: an engine, not rebuilt here. It is an Activity and nothing more.
package com.prime31;

import android.app.Activity;

/**
 * Empty body, so launching it in a test runs no game code.
 */
public class UnityPlayerNativeActivity extends Activity {
}
