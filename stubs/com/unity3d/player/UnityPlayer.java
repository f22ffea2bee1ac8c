// Stand-in for Unity, the engine that hosts this activity: only the member the project reads.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	public static Activity currentActivity;
}
