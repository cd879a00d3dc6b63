/*
 * Runs at workbench startup and reads add-ons listed in ccs_appcenter.properties in the install
 * folder. It acts only when that file is newer than the timestamp kept in config.properties under
 * the configuration location, and it updates that timestamp at once. It reads numbered ius_N and
 * repos_N pairs, resolves IUs marked ":resolve", and asks the user on the UI thread whether to
 * install now. Yes installs everything in one call; No adds each app to FeaturesTracker and
 * updates its status in the app-center page.
 */
package com.ti.ccstudio.app.center.internal;

import com.ti.ccstudio.app.center.internal.FeaturesTracker.FeatureToInstall;
import com.ti.ccstudio.app.center.internal.browser.AppCenterBrowser;
import com.ti.ccstudio.app.center.internal.browser.AppCenterBrowserFunctions;
import com.ti.ccstudio.app.center.p2.DirectorApplicationDelegate;
import com.ti.common.ui.IStartupParticipant;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

@SuppressWarnings("nls")
public class InstallerPendingFeaturesMonitor implements IStartupParticipant {

    private static final String LAST_MODIFY_PROP = "lastModify";
    private static final String IUS_PREFIX_PROP = "ius_";
    private static final String REPOS_PREFIX_PROP = "repos_";
    private static final String RESOLVE_IU = ":resolve";

    private IPath ccsAppCenterPath;
    private IPath configPath;

    @Override
    public void startup(StartupGroup group) {
        URL url = Platform.getInstallLocation().getURL();
        ccsAppCenterPath = new Path(url.getPath()).append("ccs_appcenter.properties");
        configPath = CCSAppCenter.getDefault().getConfigurationLocation().append("config.properties");

        boolean needUpdate = requiredUpdate();
        if (needUpdate) {
            final List<FeatureToInstall> features = new ArrayList<FeatureToInstall>();
            Properties properties = Utils.loadProperties(ccsAppCenterPath);
            // Numbering starts at 1 and stops at the first number where either key is missing. For
            // example, with pairs 1 and 3 only pair 1 is read.
            int i = 1;
            while (true) {
                try {
                    String ius = (String) properties.get(IUS_PREFIX_PROP + i);
                    String repos = (String) properties.get(REPOS_PREFIX_PROP + i);

                    if (ius != null && repos != null) {
                        List<String> reposList = new ArrayList<String>();
                        // StringTokenizer skips empty tokens, so "a,,b" yields "a" and "b".
                        StringTokenizer reposST = new StringTokenizer(repos, ",");
                        while (reposST.hasMoreTokens()) {
                            reposList.add(reposST.nextToken());
                        }

                        List<String>   iusList = new ArrayList<String>();
                        StringTokenizer iusST = new StringTokenizer(ius, ",");
                        while (iusST.hasMoreTokens()) {
                            String iu = iusST.nextToken();
                            // The ":resolve" marker is removed, and the id is resolved against the
                            // raw comma-separated repos string of the same pair.
                            if (iu.endsWith(RESOLVE_IU)) {
                                iu = iu.replace(RESOLVE_IU, "");
                                long t = System.currentTimeMillis();
                                DebugTrace.trace("com.ti.ccstudio.app.center/p2director", "C - DirectorApplicationDelegate.resolveIU::InstallerPendingFeaturesMonitor", iu, repos);
                                iu = DirectorApplicationDelegate.resolveIU(iu, repos);
                                DebugTrace.trace("com.ti.ccstudio.app.center/p2director", "R - DirectorApplicationDelegate.resolveIU::InstallerPendingFeaturesMonitor", (System.currentTimeMillis() - t) + "ms");
                            }
                            iusList.add(iu);
                        }

                        // The id is computed from the resolved IUs, so the same pair resolving to
                        // a newer version gets a different id.
                        String id = CCSAppCenter.getUniqueId(reposList.toArray(), iusList.toArray());
                        features.add(new FeatureToInstall(id, reposList, iusList));
                    } else {
                        break;
                    }
                } catch (Exception e) {
                }
                i++;
            }

            if (features.size() > 0) {
                // ask user whether to download & install them now or later
                PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
                    @Override
                    public void run() {
                        Shell shell = PlatformUI.getWorkbench().getDisplay().getActiveShell();
                        boolean ok = MessageDialog.openQuestion(shell,
                                "CCS App Center - Pending Installation",
                                "You have selected to install additional 'Add-ons' to CCS.\n\n" +
                                "Click 'Yes' if you would like to download and install them now.\n" +
                                "Click 'No' to install them later from the CCS App Center (Help->CCS App Center).");
                        if (!ok) {
                            for (FeatureToInstall feature : features) {
                                FeaturesTracker.addFeaturesToTracker(feature);
                            }
                            updateAppsStatus(features);
                        } else {
                            installFeatures(shell, features);
                        }
                    }
                });
            }
        }
    }

    private void installFeatures(Shell shell, List<FeatureToInstall> features) {
        // All features are merged into one repo list and one IU list, with duplicates kept, for a
        // single installApp call; a failure is only logged.
        List<String> repos = new ArrayList<String>();
        List<String> ius = new ArrayList<String>();
        for (FeatureToInstall feature : features) {
            repos.addAll(feature.repos);
            ius.addAll(feature.ius);
        }
        try {
            AppCenterBrowserFunctions.installApp(repos, ius, false, null);
        }catch(Throwable t) {
            CCSAppCenter.log(t);
        }
    }

    private void updateAppsStatus(List<FeatureToInstall> features) {
        for (FeatureToInstall feature : features) {
            String id = feature.id;
            // repos are passed inside quotes as one string argument, while ius are passed as a
            // bare bracketed array literal.
            String repos = "[" + Utils.arrayToString(feature.repos.toArray(new String[0]),true) + "]";
            String ius = "[" + Utils.arrayToString(feature.ius.toArray(new String[0]),true) + "]";
            AppCenterBrowser.evaluates("appCenter.updateAppStatus('" + id + "', '" + repos + "', " + ius + ")");
        }
    }

    /**
     * TRUE if the 'ccs_appcenter.properties' file exists and is newer than the saved timestamp in
     * the config.properties file.
     *
     * @return TRUE if the 'ccs_appcenter.properties' file exists and is newer than the saved timestamp
     * in the config.properties file.
     */
    private boolean requiredUpdate() {
        File appCenterFile = ccsAppCenterPath.toFile();
        if (appCenterFile.exists()) {
            // The new timestamp is stored before the pairs are processed, so the prompt appears
            // once per change of the file. For example, stored 1500 and file 2000 store 2000 and
            // return true; on the next start 2000 is not greater than 2000, so the result is
            // false. A missing file returns false and stores nothing.
            long appCenterTimestamp = appCenterFile.lastModified();
            Properties configProperties = Utils.loadProperties(configPath);
            Object prop = configProperties.get(LAST_MODIFY_PROP);
            if (prop == null) {
                configProperties.put(LAST_MODIFY_PROP, Long.toString(appCenterTimestamp));
                Utils.storeProperties(configPath, configProperties);
                return true;
            } else {
                long lastModify = Long.parseLong((String) prop);
                if (appCenterTimestamp > lastModify) {
                    configProperties.put(LAST_MODIFY_PROP, Long.toString(appCenterTimestamp));
                    Utils.storeProperties(configPath, configProperties);
                    return true;
                }
            }
        }
        return false;
    }
}
