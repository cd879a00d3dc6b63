/*
 * Stand-in for the host product's com.ti.browser bundle, which no registry serves: the embedded
 * browser that the host's pages run in.
 */
package com.ti.browser;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public interface ITIBrowser {

    void addFunction(String name, ITIBrowserFunction function);

    void setUrl(String url);

    boolean execute(String script);

    boolean back();

    boolean forward();

    Control getControl();

    Display getDisplay();
}
