/*
 * Reports this app process's memory use to Unity callers as the total PSS from Android's memory
 * info, in kilobytes; it needs UnityPlayer.currentActivity to be set.
 */
package jp.selvonia.colome.lib;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import com.unity3d.player.UnityPlayer;

public class ColomeNativePlugin {
    public static long getUsedMemorySize() {

        // アクティビティ マネージャを取得
            ActivityManager activityManager =
                    (ActivityManager)UnityPlayer.currentActivity.getApplication().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);

        //todo : 自分だけのメモリでいいのか！？
            int[] pid = new int[] { android.os.Process.myPid() };
            // Only this process's pid is passed, so the loop sums a single entry.
            Debug.MemoryInfo[] memoryInfos = activityManager.getProcessMemoryInfo(pid);

            long sumMemories = 0;
            for (Debug.MemoryInfo mi : memoryInfos){
                sumMemories += mi.getTotalPss();
            }

            return sumMemories;

    }
}
