/*
 * Runs InstallerPendingFeaturesMonitor on ccs_appcenter.properties in the install location. The
 * file lists numbered ius_N and repos_N pairs: 1, 2 and 4. The test answers No to the
 * pending-installation question and checks the two entries left pending. One is the SDK pattern,
 * resolved through its ":resolve" suffix to com.example.sdk.2_0. The other is the ware, keyed by
 * getUniqueId of its repository and id. A second startup with the file unchanged must finish
 * without asking again.
 */
package com.ti.ccstudio.app.center.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ti.ccstudio.app.center.tests.UI;
import com.ti.common.ui.IStartupParticipant.StartupGroup;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.junit.After;
import org.junit.Test;

public class InstallerPendingFeaturesMonitorTest {

    private final File file = new File(Platform.getInstallLocation().getURL().getPath(), "ccs_appcenter.properties");

    @After
    public void clear() {
        FeaturesTracker.clear();
        // The file is deleted so that later tests and runs start without it.
        file.delete();
    }

    private Thread startup() {
        // startup runs on its own thread because it waits for an answer in a dialog, which the
        // test thread then presses.
        Thread thread = new Thread(() -> new InstallerPendingFeaturesMonitor().startup(StartupGroup.APP_CENTER));
        thread.start();
        return thread;
    }

    @Test
    public void noKeepsTheInstallersAppsPendingOncePerChangeOfTheFile() throws Exception {
        String repo = System.getProperty("apps.json.basepath") + "/repos/main";
        Files.writeString(file.toPath(), "ius_1=com.example.sdk.*:resolve\nrepos_1=" + repo
                + "\nius_2=com.example.ware\nrepos_2=" + repo + "\nius_4=com.example.flasher\nrepos_4=" + repo + "\n");
        Thread thread = startup();
        UI.press("CCS App Center - Pending Installation", "No");
        // The 30-second limit keeps a monitor that never returns from hanging the test run.
        thread.join(30000);

        List<FeaturesTracker.FeatureToInstall> pending = FeaturesTracker.getFeaturesPendingToInstall();
        assertEquals(2, pending.size());
        assertEquals(List.of("com.example.sdk.2_0"), pending.get(0).ius);
        assertEquals(CCSAppCenter.getUniqueId(new Object[] {repo}, new Object[] {"com.example.ware"}), pending.get(1).id);

        // Nothing presses the dialog this time, so the thread can end only if the monitor does not
        // ask again.
        thread = startup();
        thread.join(30000);
        assertFalse("asked again for the same file", thread.isAlive());
    }
}
