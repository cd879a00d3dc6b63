/*
 * Drives the App Center page through JavaScript run in its browser. button builds a script that
 * finds an app card by its h3 text and then one of its buttons. status reads the class name of the
 * card's first button. waitForStatus polls that class until it matches or about 30 seconds pass.
 * The tests open the view, call the page's helper functions, toggle an app pending, install
 * pending apps through the license dialog, install a ware, and try an install-now that fails.
 * Dialogs opened by the page are answered with UI.press.
 */
package com.ti.ccstudio.app.center.internal.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ti.ccstudio.app.center.internal.CCSAppCenter;
import com.ti.ccstudio.app.center.internal.Messages;
import com.ti.ccstudio.app.center.p2.DirectorApplicationDelegate;
import com.ti.ccstudio.app.center.tests.UI;

import java.io.File;
import java.util.Arrays;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The App Center opened as the Help menu opens it, driven through its page. The tests run in order:
 * each goes on from the statuses that the one before left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppCenterBrowserTest {

    /** Script that finds the button of the app with the label, or its status button. */
    static String button(String app, String label) {
        // For example, button("Flasher", "Select") finds the .app element whose h3 text is exactly
        // 'Flasher', then its button whose text is exactly 'Select'; a null label takes the card's
        // first button. Names are pasted into single-quoted JS strings, so a name containing a
        // quote would break the script.
        return "Array.from(Array.from(document.querySelectorAll('.app')).find(a => a.querySelector('h3').textContent == '"
                + app + "').querySelectorAll('button')).find(b => " + (label == null ? "true" : "b.textContent == '" + label + "'") + ")";
    }

    static String status(String app) {
        return String.valueOf(UI.evaluate("return " + button(app, null) + ".className"));
    }

    static void waitForStatus(String app, String status) throws InterruptedException {
        String now = null;
        // The condition assigns now on every pass, so the assertion reports the last status seen;
        // 300 tries 100 ms apart is about 30 s.
        for (int i = 0; i < 300 && !status.equals(now = status(app)); i++) {
            Thread.sleep(100);
        }
        assertEquals(app, status, now);
    }

    static void click(String app, String button) {
        // Clicked through UI.execute so that a dialog the click opens does not block the test
        // thread, which must go on to press it.
        UI.execute(button(app, button) + ".click()");
    }

    @Test
    public void test1_helpMenuOpensThePageWithTheAcceptedEntries() throws Exception {
        UI.call(() -> {
            ICommandService commands = PlatformUI.getWorkbench().getService(ICommandService.class);
            // Runs the showView command with the App Center view id on the UI thread through
            // UI.call.
            return PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(ParameterizedCommand.generateCommand(
                    commands.getCommand("org.eclipse.ui.views.showView"),
                    java.util.Map.of("org.eclipse.ui.views.showView.viewId", "com.ti.ccstudio.app.center.view")), null);
        });
        // The cards are built after the page loads, so the test waits for the first one to appear.
        UI.waitFor("the page", () -> Boolean.TRUE.equals(UI.evaluate("return document.querySelectorAll('.app').length > 0")));
        String shown = (String) UI.evaluate("return Array.from(document.querySelectorAll('h3')).map(h => h.textContent).sort().join()");
        // The names are sorted and comma-joined, so this checks the exact set of eight entries the
        // page lists.
        assertEquals("Analyzer,Examples,Flasher,Graph Viewer,Retired Add-on,SDK,Serial Terminal,Variable Plotter", shown);
        assertEquals(Messages.AppCenterLabel, UI.call(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow()
                .getActivePage().findView("com.ti.ccstudio.app.center.view").getTitle()));
    }

    @Test
    public void test2_browserFunctionsCheckVersionsProductsAndArguments() {
        // isVersionAcceptable is true for equal versions and false when either argument is empty
        // or missing.
        assertEquals(Boolean.TRUE, UI.evaluate("return isVersionAcceptable('12.8.0', '12.8.0')"));
        assertEquals(Boolean.FALSE, UI.evaluate("return isVersionAcceptable('12.8.1', '')"));
        assertEquals(Boolean.FALSE, UI.evaluate("return isVersionAcceptable('', '12.7.9')"));
        assertEquals(Boolean.FALSE, UI.evaluate("return isVersionAcceptable('12.0.0')"));
        // isProductSupported gives true for the two-product array and false for a single-product
        // array or a plain string.
        assertEquals(Boolean.TRUE, UI.evaluate("return isProductSupported(['MSP430', 'C2000'])"));
        assertEquals(Boolean.FALSE, UI.evaluate("return isProductSupported(['MSP430'])"));
        assertEquals(Boolean.FALSE, UI.evaluate("return isProductSupported('C2000')"));
        // A string where an array is expected gives this fixed value, while arrays give the same
        // id as CCSAppCenter.getUniqueId in Java.
        assertEquals("BADF00D", UI.evaluate("return getUniqueId('r', ['a'])"));
        assertEquals(CCSAppCenter.getUniqueId(new Object[] {"r"}, new Object[] {"a"}), UI.evaluate("return getUniqueId(['r'], ['a'])"));
    }

    @Test
    public void test3_toggleMarksPendingAndBack() throws Exception {
        // DirectorApplicationDelegateTest installed the Analyzer 1.0.0; the page's repository has 1.1.0.
        waitForStatus("Analyzer", "update");
        waitForStatus("Flasher", "install");
        // Select turns the card to pending, and clicking its Pending status button turns it back
        // to install.
        click("Flasher", "Select");
        waitForStatus("Flasher", "pending");
        click("Flasher", "Pending");
        waitForStatus("Flasher", "install");
    }

    @Test
    public void test4_installPendingAppsAsksForTheLicenses() throws Exception {
        // This selection file must stay absent after the declined install and exist after the
        // accepted one.
        File selection = new File(Platform.getInstallLocation().getURL().getPath(), "ccs_appcenter_selection.properties");
        click("Flasher", "Select");
        click("Analyzer", "Select update");
        waitForStatus("Analyzer", "pending");
        UI.execute("installPendingApps()");
        // OK is pressed with neither radio selected, which counts as a decline, so Flasher stays
        // pending and no selection file is written; the 2-second sleep gives a wrongly started
        // install time to show.
        UI.press(Messages.LicenseAgreementDialogTitle, "OK");
        Thread.sleep(2000);
        assertEquals("pending", status("Flasher"));
        assertFalse(selection.exists());

        UI.execute("installPendingApps()");
        // press only selects the radio, with no event; okPressed then reads the selection when OK
        // is pressed.
        UI.press(Messages.LicenseAgreementDialogTitle, "I accept");
        UI.press(Messages.LicenseAgreementDialogTitle, "OK");
        waitForStatus("Flasher", "upto-date");
        waitForStatus("Analyzer", "upto-date");
        // A Software Updates dialog appears after the install and is answered No.
        UI.press("Software Updates", "No");
        assertTrue(selection.exists());
        // Flasher is now a root IU of the running profile.
        assertTrue(Arrays.stream(DirectorApplicationDelegate.listInstalledRootIUs()).anyMatch(iu -> iu.getId().equals("com.example.flasher")));
    }

    @Test
    public void test5_installingAWareShowsTheResourceExplorerMessage() throws Exception {
        click("Examples", "Select");
        waitForStatus("Examples", "pending");
        UI.execute("installPendingApps()");
        // The ware's install reports through the progress dialog, which is dismissed with OK
        // before the status is checked.
        UI.press(Messages.InstallProgressDialogTitle, "OK");
        waitForStatus("Examples", "upto-date");
        UI.press("Software Updates", "No");
    }

    @Test
    public void test6_installNowOfAMissingIdShowsTheError() throws Exception {
        // The install fails, shows its error in the progress dialog, and the card goes back to
        // install.
        click("Retired Add-on", "Install now");
        UI.press(Messages.InstallProgressDialogTitle, "OK");
        waitForStatus("Retired Add-on", "install");
    }
}
