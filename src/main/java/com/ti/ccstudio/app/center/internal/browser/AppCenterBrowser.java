/*
 * Shows the App Center page in a view and gives it Home, Back and Forward toolbar buttons.
 * createPartControl builds the browser, wraps it in AppCenterBrowserFunctions and calls init, adds
 * the three actions, records the part in a static field, and only then loads the page. Home
 * reloads the page through the functions object, while Back and Forward call the browser directly.
 * The static field lets the static evaluates method send scripts to the page, and dispose clears
 * that field.
 */
package com.ti.ccstudio.app.center.internal.browser;

import com.ti.browser.ITIBrowser;
import com.ti.browser.TIBrowser;
import com.ti.ccstudio.app.center.internal.Messages;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * The App Center part: the catalogue page in a browser, with Home, Back and Forward.
 */
public class AppCenterBrowser extends ViewPart {

    /**
     * Set at the end of createPartControl, so it holds the part created most recently; dispose
     * clears it only while it still refers to the part being disposed.
     */
    private static AppCenterBrowser openAppCenter;

    private ITIBrowser browser;
    private AppCenterBrowserFunctions functions;

    @Override
    public void createPartControl(Composite parent) {
        setPartName(Messages.AppCenterLabel);
        browser = new TIBrowser(parent);
        functions = new AppCenterBrowserFunctions(browser);
        functions.init();
        IToolBarManager toolBar = getViewSite().getActionBars().getToolBarManager();
        toolBar.add(new NavigationAction(Messages.HomeDesc, ISharedImages.IMG_ETOOL_HOME_NAV) {
            @Override
            public void run() {
                functions.reloadAppPage();
            }
        });
        toolBar.add(new NavigationAction(Messages.BackDesc, ISharedImages.IMG_TOOL_BACK) {
            @Override
            public void run() {
                browser.back();
            }
        });
        toolBar.add(new NavigationAction(Messages.ForwardDesc, ISharedImages.IMG_TOOL_FORWARD) {
            @Override
            public void run() {
                browser.forward();
            }
        });
        // Set only after the browser and functions exist, so a call to evaluates never reaches a
        // part whose browser field is still null.
        openAppCenter = this;
        functions.reloadAppPage();
    }

    /**
     * Runs the script in the open App Center's page; does nothing when none is open.
     */
    public static void evaluates(String script) {
        if (openAppCenter != null) {
            openAppCenter.browser.execute(script);
        }
    }

    @Override
    public void setFocus() {
        browser.getControl().setFocus();
    }

    @Override
    public void dispose() {
        // If a newer part has replaced this one in the field, it is left alone, so closing an
        // older part does not cut evaluates off from the newer one.
        if (openAppCenter == this) {
            openAppCenter = null;
        }
        super.dispose();
    }

    private abstract static class NavigationAction extends Action {
        /**
         * The text serves as both label and tooltip; image is a key into the workbench shared
         * images, for example ISharedImages.IMG_TOOL_BACK.
         */
        NavigationAction(String text, String image) {
            super(text);
            setToolTipText(text);
            setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(image));
        }
    }
}
