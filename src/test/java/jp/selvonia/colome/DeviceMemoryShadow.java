// Stands in for the device's memory figures, which Robolectric does not have (its
// getProcessMemoryInfo gives null): this process's PSS is reported as the JVM's own heap use.
package jp.selvonia.colome;

import android.app.ActivityManager;
import android.os.Debug;
import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

@Implements(ActivityManager.class)
public class DeviceMemoryShadow extends ShadowActivityManager {

    /** The total PSS, in kilobytes, last reported for this process. */
    public static volatile long lastReportedPssKb;

    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        // One MemoryInfo per pid, in the same order. Pids other than this process keep all-zero
        // figures.
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            infos[i] = new Debug.MemoryInfo();
            if (pids[i] == Process.myPid()) {
                Runtime runtime = Runtime.getRuntime();
                // Used heap in bytes divided by 1024 gives kB: 52,428,800 bytes used gives 51,200.
                infos[i].dalvikPss = (int) ((runtime.totalMemory() - runtime.freeMemory()) / 1024);
                // The figure is read back through getTotalPss, so tests compare against what a
                // caller of the real API sees.
                lastReportedPssKb = infos[i].getTotalPss();
            }
        }
        return infos;
    }
}
