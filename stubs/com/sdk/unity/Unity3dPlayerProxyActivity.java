// Stand-in for the game's screen, which the Unity engine supplies in a built game.
package com.sdk.unity;

import android.app.Activity;

public class Unity3dPlayerProxyActivity extends Activity {
}
