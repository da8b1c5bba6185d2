/*
 * Installs an APK update of the running app through PackageInstaller and reports progress as
 * strings to a Unity object via UnitySendMessage. install streams the file into a new session and
 * either commits it at once or leaves it written for later. scheduleCommit then reopens that
 * session by id on the main-thread handler and commits it, and cancelCommit removes any queued
 * commit through the shared pendingCommit field. Each commit passes an IntentSender from
 * statusSender, so the system's result reaches Receiver, which turns it into a status string for
 * Unity. The remaining methods find, count or abandon sessions this app owns.
 */
package ru.evvovex.game.ota;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * APK installer used by the OTA updater. Writes the APK into a PackageInstaller
 * session, commits it now or later, and reports the status to Unity.
 */
public class OtaInstaller {

    private static final String TAG = "OTA";
    /** Unity GameObject that receives the status messages. */
    private static final String UNITY_OBJECT = "Boot";
    private static final String UNITY_METHOD = "OnOtaStatus";
    /**
     * Deferred commits run on the main looper no matter which thread calls scheduleCommit.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Holds at most one queued commit: scheduleCommit replaces it, and the Runnable clears it when
     * it runs, so a later cancelCommit does nothing.
     */
    private static Runnable pendingCommit;

    /** SDK level of the running OS (Build.VERSION.SDK_INT). */
    public static int sdkInt() { return Build.VERSION.SDK_INT; }

    /** Whether this app is recorded as its own installer. */
    public static boolean isSelfInstaller(Context context) {
        try {
            String pkg = context.getPackageName();
            String installer;
            // API 30+ reads the installer from InstallSourceInfo, older releases use
            // getInstallerPackageName; a null installer or any exception (such as an unknown
            // package) yields false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                InstallSourceInfo info = context.getPackageManager().getInstallSourceInfo(pkg);
                installer = info.getInstallingPackageName();
            } else {
                installer = context.getPackageManager().getInstallerPackageName(pkg);
            }
            Log.i(TAG, "installer of record: " + installer);
            return pkg.equals(installer);
        } catch (Exception e) {
            Log.w(TAG, "isSelfInstaller: " + e);
            return false;
        }
    }

    /**
     * @param allowCommit true -> commit the session right away; false -> only write it.
     * @param userAction on API 31+, whether the session is created with
     *        USER_ACTION_REQUIRED (true) or USER_ACTION_NOT_REQUIRED (false).
     * Returns the sessionId, or -1 on failure.
     */
    public static int install(Context context, String apkPath, boolean allowCommit,
                              boolean userAction) {
        PackageInstaller.Session session = null;
        try {
            PackageInstaller installer = context.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params =
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            // Ties the session to this app's package name, so the session installs an update of
            // the running app.
            params.setAppPackageName(context.getPackageName());
            // setRequireUserAction exists only from API 31, so below that the userAction argument
            // has no effect.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                params.setRequireUserAction(userAction
                        ? PackageInstaller.SessionParams.USER_ACTION_REQUIRED
                        : PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
            }

            int sessionId = installer.createSession(params);
            session = installer.openSession(sessionId);

            File apk = new File(apkPath);
            // The single entry is named base.apk and declared with the file's exact length; the
            // loop copies 64 KiB chunks until read signals end of file.
            try (InputStream in = new FileInputStream(apk);
                 OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                // fsync needs the stream still open; try-with-resources closes both streams only
                // after this call.
                session.fsync(out);
            }

            // When deferred, the written session stays uncommitted on the device and can be found
            // again through pendingSessionId and then committed with scheduleCommit.
            if (allowCommit) {
                session.commit(statusSender(context, sessionId));
                Log.i(TAG, "session " + sessionId + " committed now (userAction=" + userAction + ")");
            } else {
                Log.i(TAG, "session " + sessionId + " written, commit deferred until background");
            }
            // Closing only releases this handle; the session itself persists until it is committed
            // or abandoned.
            session.close();
            return sessionId;
        } catch (Exception e) {
            Log.w(TAG, "install failed: " + e);
            if (session != null) {
                // A session that failed part way is dropped, so it is never found or committed.
                session.abandon();
                session.close();
            }
            // A null exception message reaches Unity as "error:null".
            send("error:" + e.getMessage());
            return -1;
        }
    }

    private static IntentSender statusSender(Context context, int sessionId) {
        // Using sessionId as the request code gives each session its own PendingIntent, and
        // FLAG_UPDATE_CURRENT reuses it for a repeated id; FLAG_MUTABLE lets the system add the
        // status extras, and Android 12+ requires a mutability flag to be given.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        return PendingIntent.getBroadcast(context, sessionId,
                new Intent(context, Receiver.class), flags).getIntentSender();
    }

    /**
     * Schedules a commit of the given session after delayMs. When it fires,
     * nothing is done if the session is gone or already committed.
     */
    public static void scheduleCommit(final Context ctx, final int sessionId, long delayMs) {
        // Drops any earlier queued commit so only the newest one can fire.
        cancelCommit();
        pendingCommit = new Runnable() {
            @Override public void run() {
                pendingCommit = null;
                try {
                    PackageInstaller installer = ctx.getPackageManager().getPackageInstaller();
                    // A null SessionInfo means the id no longer refers to a live session, for
                    // example after abandonSessions, and Unity gets "failure:-2:session gone".
                    PackageInstaller.SessionInfo info = installer.getSessionInfo(sessionId);
                    if (info == null) {
                        Log.w(TAG, "session " + sessionId + " gone");
                        send("failure:-2:session gone");
                        return;
                    }
                    // An already committed session sends nothing here; its result comes through
                    // Receiver.
                    if (info.isCommitted()) {
                        Log.i(TAG, "session " + sessionId + " already committed");
                        return;
                    }
                    PackageInstaller.Session session = installer.openSession(sessionId);
                    session.commit(statusSender(ctx, sessionId));
                    session.close();
                    Log.i(TAG, "session " + sessionId + " committed in background");
                } catch (Exception e) {
                    Log.w(TAG, "deferred commit failed: " + e);
                    send("error:" + e.getMessage());
                }
            }
        };
        // postDelayed counts delay in uptime, so time the device spends in deep sleep does not
        // count toward delayMs.
        MAIN.postDelayed(pendingCommit, delayMs);
        Log.i(TAG, "commit of session " + sessionId + " scheduled in " + delayMs + " ms");
    }

    public static void cancelCommit() {
        if (pendingCommit != null) {
            MAIN.removeCallbacks(pendingCommit);
            pendingCommit = null;
            Log.i(TAG, "deferred commit cancelled");
        }
    }

    /** sessionId of the first still-uncommitted (pending) session, or -1. */
    public static int pendingSessionId(Context context) {
        try {
            PackageInstaller installer = context.getPackageManager().getPackageInstaller();
            // "First" follows the order getMySessions returns; -1 comes back both when every
            // session is committed or none exist and when the query throws.
            for (PackageInstaller.SessionInfo info : installer.getMySessions()) {
                if (!info.isCommitted()) return info.getSessionId();
            }
        } catch (Exception e) {
            Log.w(TAG, "pendingSessionId: " + e);
        }
        return -1;
    }

    /** Logs and counts this app's installer sessions; 0 on error. */
    public static int pendingSessions(Context context) {
        int count = 0;
        try {
            PackageInstaller installer = context.getPackageManager().getPackageInstaller();
            // Every session of this app is counted, committed or not.
            for (PackageInstaller.SessionInfo info : installer.getMySessions()) {
                Log.i(TAG, "session " + info.getSessionId() + " active=" + info.isActive()
                        + " committed=" + info.isCommitted() + " pkg=" + info.getAppPackageName());
                count++;
            }
            return count;
        } catch (Exception e) {
            Log.w(TAG, "pendingSessions: " + e);
            return 0;
        }
    }

    /** Abandons all of this app's installer sessions. */
    public static void abandonSessions(Context context) {
        try {
            PackageInstaller installer = context.getPackageManager().getPackageInstaller();
            // Each abandon has its own try, so one failing session does not stop the rest from
            // being abandoned.
            for (PackageInstaller.SessionInfo info : installer.getMySessions()) {
                try {
                    installer.abandonSession(info.getSessionId());
                    Log.i(TAG, "abandoned session " + info.getSessionId());
                } catch (Exception e) {
                    Log.w(TAG, "abandon " + info.getSessionId() + ": " + e);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "abandonSessions: " + e);
        }
    }

    /**
     * Catching Throwable also covers linkage errors when the Unity runtime is absent, so a status
     * is only logged, never thrown.
     */
    private static void send(String status) {
        try {
            UnityPlayer.UnitySendMessage(UNITY_OBJECT, UNITY_METHOD, status);
        } catch (Throwable t) {
            Log.w(TAG, "unity not reachable: " + status);
        }
    }

    /** Receives the commit status and forwards it to Unity. */
    public static class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing status extra defaults to -999, which falls to the failure branch as
            // "failure:-999:" followed by the message.
            int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999);
            String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            Log.i(TAG, "status " + status + " " + msg);
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                // The system asks for user confirmation; launch its confirmation activity.
                Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirm != null) {
                    // The receiver context is not an Activity, so starting another activity from
                    // it requires FLAG_ACTIVITY_NEW_TASK.
                    confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(confirm);
                }
                send("pending_user_action");
            } else if (status == PackageInstaller.STATUS_SUCCESS) {
                send("success");
            } else {
                // For example, STATUS_FAILURE_ABORTED arrives as "failure:3:" followed by the
                // system message, which becomes "null" when absent.
                send("failure:" + status + ":" + msg);
            }
        }
    }
}
