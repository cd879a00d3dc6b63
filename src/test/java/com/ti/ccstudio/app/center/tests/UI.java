/*
 * Test helpers that reach the SWT UI thread from the test thread. call runs work synchronously on
 * that thread and hands back the result. waitFor polls a condition for about 30 seconds and then
 * asserts it. press uses both to find a visible shell by title and a button by label prefix, then
 * selects or clicks it. browser finds the first Browser in the active workbench window. evaluate
 * runs a script and waits for its result, while execute queues the script and returns at once.
 * find is the depth-first widget search they share.
 */
package com.ti.ccstudio.app.center.tests;

import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.junit.Assert;

/**
 * Test helpers: work on the UI thread from the test thread, and waits.
 */
public class UI {

    public static <T> T call(Callable<T> callable) {
        // A one-element array because a lambda cannot assign a local variable; syncExec returns
        // only after the runnable has finished, so the read below sees the write.
        Object[] result = new Object[1];
        Display.getDefault().syncExec(() -> {
            try {
                result[0] = callable.call();
            } catch (Exception e) {
                // Checked exceptions are wrapped because Runnable cannot throw them; the failure
                // then surfaces through syncExec instead of being dropped.
                throw new RuntimeException(e);
            }
        });
        @SuppressWarnings("unchecked")
        T value = (T) result[0];
        return value;
    }

    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Up to 300 tries 100 ms apart, about 30 s; the condition is checked once more for the
        // assertion, so success on the last try still passes.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        Assert.assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /**
     * Waits for a shell with this title and a button whose label starts with the text, then selects
     * the button, and presses it when it is a push button.
     */
    public static void press(String title, String label) throws InterruptedException {
        Button[] button = new Button[1];
        // Each poll searches the shells on the UI thread and stores the match in button[0], where
        // it is used after the wait.
        waitFor(label + " in " + title, () -> (button[0] = call(() -> {
            for (Shell shell : Display.getDefault().getShells()) {
                if (shell.isVisible() && title.equals(shell.getText())) {
                    Button found = find(shell, Button.class, b -> b.getText().replace("&", "").startsWith(label));
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        })) != null);
        call(() -> {
            // Radio and check buttons only get their selection, with no event, and dialogs read it
            // later; push buttons also need the Selection event, because selecting them alone does
            // nothing.
            button[0].setSelection(true);
            if ((button[0].getStyle() & SWT.PUSH) != 0) {
                button[0].notifyListeners(SWT.Selection, new Event());
            }
            return null;
        });
    }

    public static Browser browser() {
        // Returns the first Browser found depth-first under the active window's shell, so with
        // several browsers open the first one wins.
        return call(() -> find(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), Browser.class, b -> true));
    }

    public static Object evaluate(String script) {
        // The lookup and the script run in one syncExec, so the call blocks until the script
        // returns.
        return call(() -> browser().evaluate(script));
    }

    /** Runs the script in the page without waiting for it, e.g. one that opens a dialog. */
    public static void execute(String script) {
        // asyncExec returns at once, so a modal dialog that the script opens does not hold up the
        // caller.
        Display.getDefault().asyncExec(() -> browser().execute(script));
    }

    static <T extends Control> T find(Composite parent, Class<T> type, Predicate<T> match) {
        for (Control child : parent.getChildren()) {
            // Each child is tested before its own descendants, and those are searched before the
            // next sibling, which is a depth-first pre-order search.
            if (type.isInstance(child) && match.test(type.cast(child))) {
                return type.cast(child);
            }
            if (child instanceof Composite) {
                T found = find((Composite) child, type, match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
