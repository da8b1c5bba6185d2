package ru.evvovex.game.ota;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * Plays the game's Boot object after it has downloaded an update, with Robolectric as the
 * Android host. Reads the APK path from -Dapk, the mode from -Dcommit (now, the default, or
 * later) and, if given, the installer of record from -Dinstaller. Prints what OtaInstaller
 * logs and what Unity is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class BootExample {

    @Test
    public void boot() {
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        String apk = System.getProperty("apk", "");
        boolean now = !"later".equals(System.getProperty("commit", "now"));
        String installer = System.getProperty("installer");
        if (installer != null) {
            // The device's part: the package manager records who installed the app.
            shadowOf(context.getPackageManager())
                    .setInstallSourceInfo(context.getPackageName(), installer, installer);
        }

        System.out.println("sdkInt=" + OtaInstaller.sdkInt());
        boolean self = OtaInstaller.isSelfInstaller(context);
        System.out.println("isSelfInstaller=" + self);
        int id = OtaInstaller.install(context, apk, now, !self);
        if (!now) {
            // The game goes to the background: commit the written session shortly after.
            int pending = OtaInstaller.pendingSessionId(context);
            OtaInstaller.scheduleCommit(context, pending, 500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("session id=" + id);
        System.out.println("pendingSessions=" + OtaInstaller.pendingSessions(context));
    }
}
