/*
 * Stand-in for the host product's browser implementation, on the SWT Browser: each function
 * becomes a BrowserFunction of the page.
 */
package com.ti.browser;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class TIBrowser implements ITIBrowser {

    private final Browser browser;

    public TIBrowser(Composite parent) {
        browser = new Browser(parent, SWT.NONE);
    }

    @Override
    public void addFunction(String name, ITIBrowserFunction function) {
        new BrowserFunction(browser, name) {
            @Override
            public Object function(Object[] arguments) {
                return function.execute(arguments);
            }
        };
    }

    @Override
    public void setUrl(String url) {
        browser.setUrl(url);
    }

    @Override
    public boolean execute(String script) {
        return browser.execute(script);
    }

    @Override
    public boolean back() {
        return browser.back();
    }

    @Override
    public boolean forward() {
        return browser.forward();
    }

    @Override
    public Control getControl() {
        return browser;
    }

    @Override
    public Display getDisplay() {
        return browser.getDisplay();
    }
}
