/*
 * Stand-in for the host product's com.ti.browser bundle, which no registry serves: a Java function
 * that the page calls by name.
 */
package com.ti.browser;

public interface ITIBrowserFunction {

    Object execute(Object[] arguments);
}
