package com.ti.ccstudio.app.center.p2;

import com.ti.ccstudio.app.center.internal.CCSAppCenter;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.engine.query.IUProfilePropertyQuery;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.expression.SimplePattern;
import org.eclipse.equinox.p2.operations.ProfileModificationJob;
import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.planner.IPlanner;
import org.eclipse.equinox.p2.planner.IProfileChangeRequest;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * The App Center's p2 work: repositories and IUs are given as comma-joined strings.
 */
@SuppressWarnings("nls")
public class DirectorApplicationDelegate {

    private static IProvisioningAgent getAgent() {
        BundleContext context = FrameworkUtil.getBundle(DirectorApplicationDelegate.class).getBundleContext();
        ServiceReference<IProvisioningAgent> reference = context.getServiceReference(IProvisioningAgent.class);
        return reference == null ? null : context.getService(reference);
    }

    private static List<URI> toURIs(String repos) throws Exception {
        List<URI> uris = new ArrayList<URI>();
        for (String repo : repos.split(",")) {
            if (repo.trim().length() > 0) {
                uris.add(new URI(repo.trim()));
            }
        }
        return uris;
    }

    /**
     * @return the IUs matching the query in each repository that can be loaded
     */
    private static List<IInstallableUnit> query(String repos, IQuery<IInstallableUnit> query) {
        List<IInstallableUnit> found = new ArrayList<IInstallableUnit>();
        try {
            IMetadataRepositoryManager manager = getAgent().getService(IMetadataRepositoryManager.class);
            for (URI uri : toURIs(repos)) {
                try {
                    found.addAll(manager.loadRepository(uri, null).query(query, null).toUnmodifiableSet());
                } catch (Exception e) {
                    CCSAppCenter.log("Unable to load the repository " + uri, e);
                }
            }
        } catch (Exception e) {
            CCSAppCenter.log("Unable to query the repositories " + repos, e);
        }
        return found;
    }

    private static IInstallableUnit newest(List<IInstallableUnit> ius) {
        IInstallableUnit newest = null;
        for (IInstallableUnit iu : ius) {
            if (newest == null || iu.getVersion().compareTo(newest.getVersion()) > 0) {
                newest = iu;
            }
        }
        return newest;
    }

    /**
     * @param iu an IU id, or a pattern such as "com.example.sdk.*"
     * @return the id of the matching IU with the highest version, or iu when none matches
     */
    public static String resolveIU(String iu, String repos) {
        IInstallableUnit newest = newest(query(repos, QueryUtil.createMatchQuery("id ~= $0", SimplePattern.compile(iu))));
        return newest == null ? iu : newest.getId();
    }

    /**
     * @return the newest IU of each listed id found in the repositories; empty when none is found
     */
    public static IInstallableUnit[] listIUsFoundInRepos(String repos, String ius) {
        List<IInstallableUnit> found = new ArrayList<IInstallableUnit>();
        for (String id : ius.split(",")) {
            IInstallableUnit newest = newest(query(repos, QueryUtil.createIUQuery(id.trim())));
            if (newest != null) {
                found.add(newest);
            }
        }
        return found.toArray(new IInstallableUnit[0]);
    }

    /**
     * @return the root IUs of the running installation's profile
     */
    public static IInstallableUnit[] listInstalledRootIUs() {
        try {
            IProfile profile = getAgent().getService(IProfileRegistry.class).getProfile(IProfileRegistry.SELF);
            if (profile != null) {
                return profile.query(new IUProfilePropertyQuery(IProfile.PROP_PROFILE_ROOT_IU, Boolean.TRUE.toString()), null)
                        .toArray(IInstallableUnit.class);
            }
        } catch (Exception e) {
            CCSAppCenter.log(e);
        }
        return new IInstallableUnit[0];
    }

    /**
     * Resolves an install of the newest IUs of the given ids into the running profile.
     *
     * @return the job that performs the install, or null when it does not resolve (the reason is logged)
     */
    public static ProfileModificationJob install2(String repos, String ius, IProgressMonitor monitor) {
        try {
            IInstallableUnit[] toInstall = listIUsFoundInRepos(repos, ius);
            if (toInstall.length < ius.split(",").length) {
                CCSAppCenter.log("Not all of " + ius + " were found in " + repos);
                return null;
            }
            IProvisioningAgent agent = getAgent();
            ProvisioningContext context = new ProvisioningContext(agent);
            URI[] uris = toURIs(repos).toArray(new URI[0]);
            context.setMetadataRepositories(uris);
            context.setArtifactRepositories(uris);
            IProfile profile = agent.getService(IProfileRegistry.class).getProfile(IProfileRegistry.SELF);
            IPlanner planner = agent.getService(IPlanner.class);
            // Other versions of the ids are replaced, and the new IUs are the profile's roots.
            IProfileChangeRequest request = planner.createChangeRequest(profile);
            for (IInstallableUnit iu : toInstall) {
                request.removeAll(profile.query(QueryUtil.createIUQuery(iu.getId()), null).toUnmodifiableSet());
                request.add(iu);
                request.setInstallableUnitProfileProperty(iu, IProfile.PROP_PROFILE_ROOT_IU, Boolean.TRUE.toString());
            }
            IProvisioningPlan plan = planner.getProvisioningPlan(request, context, monitor);
            if (plan.getStatus().getSeverity() != IStatus.ERROR) {
                return new ProfileModificationJob("Install " + ius, new ProvisioningSession(agent), profile.getProfileId(), plan, context);
            }
            CCSAppCenter.log("Unable to install " + ius + " from " + repos, new CoreException(plan.getStatus()));
        } catch (Exception e) {
            CCSAppCenter.log(e);
        }
        return null;
    }
}
