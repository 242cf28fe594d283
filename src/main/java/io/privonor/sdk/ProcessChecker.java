/*
 * Tells whether this process is the host's main process (or the one named in
 * Privonor.Options.processName), where init and the backend calls may run.
 */
package io.privonor.sdk;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;

public final class ProcessChecker {

    private static volatile String expectedProcess;
    private static volatile String currentProcess;

    public static void setup(Context context, String processName) {
        expectedProcess = processName != null ? processName : context.getApplicationInfo().processName;
        currentProcess = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? Application.getProcessName() : null;
        if (currentProcess == null) {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
                if (info.pid == Process.myPid()) {
                    currentProcess = info.processName;
                }
            }
        }
    }

    /** True until setup ran, and afterwards when this process is the expected one. */
    public static boolean isMainProcess() {
        return expectedProcess == null || expectedProcess.equals(currentProcess);
    }
}
