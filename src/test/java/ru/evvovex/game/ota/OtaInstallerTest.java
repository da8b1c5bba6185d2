/*
 * Drives the OtaInstaller plug-in as Unity's Boot object would, on Robolectric's shadow Android,
 * and reads back three kinds of result: sessions held by the shadow package installer, broadcasts
 * aimed at OtaInstaller.Receiver (counted as commits), and log lines under the tag "Unity". Tests
 * that install first write a small file into a temporary folder. Posted work and broadcasts wait
 * on the main looper, so nothing runs until a test calls idle; this lets tests check delayed
 * commits to the millisecond.
 */
package ru.evvovex.game.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

/** The plug-in's jobs, called as Unity's Boot object calls them, on Robolectric's Android. */
@RunWith(RobolectricTestRunner.class)
public class OtaInstallerTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    /** A small file standing for the downloaded APK. */
    private String apk() throws Exception {
        File f = tmp.newFile();
        // The four bytes are only a zip header; the tests need a readable file, not a real
        // package.
        Files.write(f.toPath(), new byte[] {'P', 'K', 3, 4});
        return f.getPath();
    }

    /** What the Unity stand-in was sent, in order. */
    private static List<String> unity() {
        // Only the message text is kept, so expectations compare as plain strings in send order.
        return ShadowLog.getLogsForTag("Unity").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    /** Status broadcasts aimed at OtaInstaller.Receiver, that is, commits. */
    private long commits() {
        // Intents sent by receive() also target Receiver, so they would be counted here too; no
        // test mixes the two.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> i.getComponent() != null
                        && i.getComponent().getClassName().equals(OtaInstaller.Receiver.class.getName()))
                .count();
    }

    private static void idle(long ms) {
        // Advances the looper clock by ms and runs whatever falls due; idle(0) runs only what is
        // already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private PackageInstaller installer() {
        return app.getPackageManager().getPackageInstaller();
    }

    private void receive(int status, String msg, Intent confirm) {
        Intent intent = new Intent(app, OtaInstaller.Receiver.class)
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, msg)
                .putExtra(Intent.EXTRA_INTENT, confirm);
        app.sendBroadcast(intent);
        // The broadcast is delivered only when the looper runs, so this lets Receiver act before
        // the caller asserts.
        idle(0);
    }

    @Test
    public void installNowCommitsASessionOfThisAppAndTheReceiverAnswersUnity() throws Exception {
        int id = OtaInstaller.install(app, apk(), true, false);
        // Needed so the status intent from the commit reaches Receiver and Unity is told.
        idle(0);

        assertEquals("ru.evvovex.game", installer().getSessionInfo(id).getAppPackageName());
        assertEquals(1, commits());
        // Robolectric's installer fires the status intent with no extras.
        assertEquals(List.of("Boot.OnOtaStatus: failure:-999:null"), unity());
    }

    @Test
    public void installLaterCommitsOnlyWhenTheScheduledCommitRuns() throws Exception {
        int id = OtaInstaller.install(app, apk(), false, true);
        assertEquals(0, commits());
        assertEquals(id, OtaInstaller.pendingSessionId(app));

        OtaInstaller.scheduleCommit(app, id, 100);
        OtaInstaller.cancelCommit();
        // The commit was cancelled, so even well past its 100 ms delay nothing commits.
        idle(1000);
        assertEquals(0, commits());

        OtaInstaller.scheduleCommit(app, id, 1000);
        // At 999 of 1000 ms the commit is still waiting; the next millisecond fires exactly one.
        idle(999);
        assertEquals(0, commits());
        idle(1);
        assertEquals(1, commits());
    }

    @Test
    public void scheduledCommitSkipsCommittedAndGoneSessions() throws Exception {
        int first = OtaInstaller.install(app, apk(), false, true);
        int second = OtaInstaller.install(app, apk(), false, true);
        // Sets the shadow session's field directly, so pendingSessionId skips the first and
        // returns the second.
        installer().getSessionInfo(first).isCommitted = true;
        assertEquals(second, OtaInstaller.pendingSessionId(app));

        OtaInstaller.scheduleCommit(app, first, 10);
        // The first session is already committed, so the scheduled commit does nothing.
        idle(10);
        assertEquals(0, commits());

        // second + 100 names no session, so Unity gets failure with code -2 and "session gone".
        OtaInstaller.scheduleCommit(app, second + 100, 10);
        idle(10);
        assertEquals(List.of("Boot.OnOtaStatus: failure:-2:session gone"), unity());
    }

    @Test
    public void housekeepingCountsAndAbandonsTheSessions() throws Exception {
        OtaInstaller.install(app, apk(), false, true);
        OtaInstaller.install(app, apk(), true, true);
        // Both sessions are counted, the one committed by install-now included.
        assertEquals(2, OtaInstaller.pendingSessions(app));

        OtaInstaller.abandonSessions(app);
        assertEquals(0, OtaInstaller.pendingSessions(app));
        // -1 is the answer when no session is left.
        assertEquals(-1, OtaInstaller.pendingSessionId(app));
    }

    @Test
    public void selfInstallerOnlyWhenTheAppRecordsItself() {
        assertFalse(OtaInstaller.isSelfInstaller(app));
        // An installer of record other than the app itself still counts as false.
        shadowOf(app.getPackageManager()).setInstallSourceInfo("ru.evvovex.game", null, "com.android.vending");
        assertFalse(OtaInstaller.isSelfInstaller(app));
        shadowOf(app.getPackageManager()).setInstallSourceInfo("ru.evvovex.game", null, "ru.evvovex.game");
        assertTrue(OtaInstaller.isSelfInstaller(app));
    }

    @Test
    public void receiverTurnsEachStatusIntoAUnityMessage() {
        receive(PackageInstaller.STATUS_SUCCESS, null, null);
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        receive(PackageInstaller.STATUS_PENDING_USER_ACTION, null, confirm);
        receive(PackageInstaller.STATUS_FAILURE_CONFLICT, "conflict", null);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        assertNotEquals(0, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertEquals(List.of("Boot.OnOtaStatus: success",
                "Boot.OnOtaStatus: pending_user_action",
                "Boot.OnOtaStatus: failure:" + PackageInstaller.STATUS_FAILURE_CONFLICT + ":conflict"),
                unity());
    }

    @Test
    public void missingApkReturnsMinusOneAndSendsTheError() {
        String missing = new File(tmp.getRoot(), "missing.apk").getPath();
        // With no file, install returns -1 and leaves no session behind.
        assertEquals(-1, OtaInstaller.install(app, missing, true, false));
        assertEquals(-1, OtaInstaller.pendingSessionId(app));
        List<String> sent = unity();
        assertEquals(1, sent.size());
        // Only the prefix is checked: "error:" and the path, with whatever text follows left free.
        assertTrue(sent.get(0), sent.get(0).startsWith("Boot.OnOtaStatus: error:" + missing));
    }
}
