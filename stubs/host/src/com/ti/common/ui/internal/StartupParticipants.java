/*
 * Stand-in for the host product's part that starts the startup participants registered in the
 * startupParticipants extension point, each in a job of its group, once the workbench is up. It
 * also gives the host installation the p2 profile (eclipse.p2.profile) that a real install has.
 */
package com.ti.common.ui.internal;

import com.ti.common.ui.IStartupParticipant;
import com.ti.common.ui.IStartupParticipant.StartupGroup;

import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.ui.IStartup;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

public class StartupParticipants implements IStartup {

    @Override
    public void earlyStartup() {
        createHostProfile();
        for (IConfigurationElement element : Platform.getExtensionRegistry()
                .getConfigurationElementsFor("com.ti.ccstudio.branding.startupParticipants")) {
            StartupGroup group = StartupGroup.valueOf(element.getAttribute("group"));
            Job job = new Job("Startup " + element.getAttribute("class")) {
                @Override
                protected IStatus run(IProgressMonitor monitor) {
                    try {
                        ((IStartupParticipant) element.createExecutableExtension("class")).startup(group);
                        return Status.OK_STATUS;
                    } catch (Exception e) {
                        return Status.error("Startup participant failed: " + element.getAttribute("class"), e);
                    }
                }
            };
            job.setRule(group);
            job.setSystem(true);
            job.schedule();
        }
    }

    private static void createHostProfile() {
        String profileId = System.getProperty("eclipse.p2.profile");
        BundleContext context = FrameworkUtil.getBundle(StartupParticipants.class).getBundleContext();
        IProvisioningAgent agent = context.getService(context.getServiceReference(IProvisioningAgent.class));
        IProfileRegistry registry = agent.getService(IProfileRegistry.class);
        try {
            if (profileId != null && registry.getProfile(profileId) == null) {
                registry.addProfile(profileId, Map.of());
            }
        } catch (Exception e) {
            Platform.getLog(StartupParticipants.class).error("Unable to create the profile " + profileId, e);
        }
    }
}
