// Stand-in for Unity's player, which Unity itself brings: only the field that the plug-ins read.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    /** The game's Activity; Unity sets it, the start sets it here. */
    public static Activity currentActivity;
}
