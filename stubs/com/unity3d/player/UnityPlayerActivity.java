// Stand-in for the Unity engine's player activity (the engine is not rebuilt here): a plain
// Activity that only records itself as UnityPlayer.currentActivity, as the engine does on start.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike Unity, this creates no player view.
        UnityPlayer.currentActivity = this;
    }
}
