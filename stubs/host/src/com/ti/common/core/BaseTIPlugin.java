/*
 * Stand-in for the host product's com.ti.common.core bundle, which no registry serves: the base
 * class of the host's plug-in activators.
 */
package com.ti.common.core;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public abstract class BaseTIPlugin extends AbstractUIPlugin {

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        singletonInit();
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        singletonDispose();
        super.stop(context);
    }

    protected abstract void singletonInit();

    protected abstract void singletonDispose();

    /**
     * @return this plug-in's own folder in the running configuration area
     */
    public IPath getConfigurationLocation() {
        return new Path(Platform.getConfigurationLocation().getURL().getPath()).append(getBundle().getSymbolicName());
    }

    public void doLog(Throwable t) {
        doLog(t.getMessage(), t);
    }

    public void doLog(String message, Throwable t) {
        getLog().log(new Status(IStatus.ERROR, getBundle().getSymbolicName(), String.valueOf(message), t));
    }
}
