/*
 * Runs five JUnit test classes on a thread of its own, started from the startup hook. A listener
 * prints each failure's header and trace as it happens, the run then prints a count, and the last
 * step queues the workbench's close on the display thread.
 */
package com.ti.ccstudio.app.center.tests;

import com.ti.ccstudio.app.center.internal.ActivationTest;
import com.ti.ccstudio.app.center.internal.FeaturesTrackerTest;
import com.ti.ccstudio.app.center.internal.InstallerPendingFeaturesMonitorTest;
import com.ti.ccstudio.app.center.internal.browser.AppCenterBrowserTest;
import com.ti.ccstudio.app.center.p2.DirectorApplicationDelegateTest;
import com.ti.common.ui.IStartupParticipant;

import org.eclipse.ui.PlatformUI;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;

/**
 * Runs the tests in the started workbench once the startup participants before it are done,
 * prints "N passed, N failed" and closes the workbench.
 */
public class WorkbenchTestRunner implements IStartupParticipant {

    @Override
    public void startup(StartupGroup group) {
        // The tests run off the calling thread, so startup() returns at once and does not hold the
        // group's job for the length of the run.
        new Thread(() -> {
            JUnitCore junit = new JUnitCore();
            junit.addListener(new RunListener() {
                @Override
                public void testFailure(Failure failure) {
                    System.out.println("FAILED " + failure.getTestHeader() + "\n" + failure.getTrace());
                }
            });
            // JUnitCore runs the classes in the order given and gathers them into one Result, so a
            // failing class does not stop the later ones.
            Result result = junit.run(ActivationTest.class, FeaturesTrackerTest.class,
                    DirectorApplicationDelegateTest.class, InstallerPendingFeaturesMonitorTest.class,
                    AppCenterBrowserTest.class);
            // Passed is the run count less the failures; for example, 12 run with 2 failures
            // prints "10 passed, 2 failed".
            System.out.println((result.getRunCount() - result.getFailureCount()) + " passed, " + result.getFailureCount() + " failed");
            // Closing the workbench has to happen on the display thread, so this thread queues it
            // with asyncExec rather than calling it directly.
            PlatformUI.getWorkbench().getDisplay().asyncExec(() -> PlatformUI.getWorkbench().close());
        }, "App Center tests").start();
    }
}
