/*
 * Connects an embedded web page to the p2 install machinery by registering named Java functions
 * that the page's JavaScript can call. The constructor reads the branding bundle version, the
 * product-family filters from the install location's properties file, and the installed root
 * units, and `init` then registers the functions. Status answers go back to the page by evaluating
 * `appCenter.appStatusChanged` or `appCenter.updateAppStatus` on the display thread, often from
 * worker threads or jobs. A static status cache keyed by app id and a shared thread pool are
 * shared by all instances. `installApp` chains a license prompt, a selection file write, a
 * profile-change job and a result callback.
 */
package com.ti.ccstudio.app.center.internal.browser;

import com.ti.browser.ITIBrowser;
import com.ti.browser.ITIBrowserFunction;
import com.ti.ccstudio.app.center.internal.CCSAppCenter;
import com.ti.ccstudio.app.center.internal.DebugTrace;
import com.ti.ccstudio.app.center.internal.FeaturesTracker;
import com.ti.ccstudio.app.center.internal.Messages;
import com.ti.ccstudio.app.center.internal.Utils;
import com.ti.ccstudio.app.center.internal.license.LicenseAgreementsDialog;
import com.ti.ccstudio.app.center.p2.DirectorApplicationDelegate;
import com.ti.common.ui.IStartupParticipant;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.operations.ProfileModificationJob;
import org.eclipse.equinox.p2.operations.ProvisioningJob;
import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.ui.ProvisioningUI;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.eclipse.ui.statushandlers.StatusManager;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

public class AppCenterBrowserFunctions {
	/**
	 * The four status words the page receives; `queryAppStatus` and `toggleAppsToIntall` choose
	 * among them and also store them in `statusCache`.
	 */
	private static final String STATUS_UPDATE = "update";
	private static final String STATUS_INSTALL = "install";
	private static final String STATUS_PENDING = "pending";
	private static final String STATUS_UPTO_DATE = "upto-date";

	private ITIBrowser browser;
	/**
	 * Branding bundle version, compared against page-supplied bounds in `isVersionAcceptable`; it
	 * stays null if the bundle lookup in the constructor fails.
	 */
	private Version version;
	/**
	 * Product families from the comma-separated `PF_FILTERS` value; empty when the key is absent.
	 * It stays null if the constructor throws before creating it, and `isProductSupported` then
	 * logs the exception and answers false.
	 */
	private Set<String> productFamilies;
	/**
	 * Snapshot of installed root units, replaced by `updateInstalledIUs` in the constructor and
	 * after a successful pending install; worker tasks and jobs read whichever array is current.
	 */
	private IInstallableUnit[] allInstalledIUs;

	/**
	 * Filesystem path of the platform install location, taken from the URL path; `ccs.properties`
	 * is read from it and the selection file is written into it.
	 */
	static IPath installLocation;
	static {
		URL url = Platform.getInstallLocation().getURL();
		installLocation = new Path(url.getPath());
	}

	/**
	 * Created lazily by the first `queryAppStatus` call as a 10-thread pool, and shared by every
	 * instance because it is static.
	 */
	private static ExecutorService queryExecutor;
	/**
	 * App id to status word. The map is synchronized because worker threads, jobs and the UI
	 * thread all write it; `flushStatusCache` empties it for all instances.
	 */
	private static Map<String, String> statusCache;
	static {
		statusCache = Collections.synchronizedMap(new HashMap<String, String>());
	}

	/**
	 * Wraps a p2 job so that one scheduled job runs it and then hands its status to a callback.
	 * The session is borrowed from the wrapped job because the superclass constructor requires
	 * one.
	 */
	static class AtomicProvisioningJob extends ProvisioningJob {
		private final ProvisioningJob wrappedJob;
		private final RunnableWithResult callback;
		private final String traceMessage;

		public AtomicProvisioningJob(String name, ProvisioningJob wrappedJob,
				RunnableWithResult callback, String traceMessage) {
			super(name, extractSession(wrappedJob));
			this.wrappedJob = wrappedJob;
			this.callback = callback;
			this.traceMessage = traceMessage;
		}

		/**
		 * Runs the wrapped job on the current job thread and then traces. The status is stored in
		 * `callback.result` before `run` is called, so the callback can read it; the same status
		 * is also returned to the scheduler.
		 */
		public IStatus runModal(IProgressMonitor monitor) {
			IStatus status = wrappedJob.runModal(monitor);
			if (traceMessage != null) {
				DebugTrace.trace("com.ti.ccstudio.app.center/p2director", traceMessage);
			}

			if (callback != null) {
				callback.result = status;
				callback.run();
			}
			return status;
		}

		/**
		 * Delegated so any restart decision follows the real provisioning job, not this wrapper.
		 */
		public int getRestartPolicy() {
			return wrappedJob.getRestartPolicy();
		}

		/**
		 * Stored on both jobs so the property is visible whichever job is queried.
		 */
		public void setProperty(QualifiedName key, Object value) {
			super.setProperty(key, value);
			wrappedJob.setProperty(key, value);
		}

		/**
		 * Reads the session through the declared `getSession` method by reflection. On any
		 * exception it logs and returns null, and the superclass is then built with a null
		 * session.
		 */
		private static ProvisioningSession extractSession(ProvisioningJob job) {
			try {
				Method m_getSession = ProvisioningJob.class.getDeclaredMethod("getSession");
				m_getSession.setAccessible(true);
				return (ProvisioningSession)m_getSession.invoke(job);
			} catch (Exception e) {
				CCSAppCenter.log(e);
			}
			return null;
		}
	}

	/**
	 * Inner, non-static class, so each instance belongs to an enclosing
	 * `AppCenterBrowserFunctions`. The private constructor limits subclasses to this file.
	 * `result` is empty until `AtomicProvisioningJob` fills it.
	 */
	public abstract class RunnableWithResult implements Runnable {
		IStatus result;

		private RunnableWithResult() {}
	}

	/**
	 * Any throwable here is logged and swallowed, so the object is still created but the fields
	 * after the failure point stay unset.
	 */
	public AppCenterBrowserFunctions(ITIBrowser browser) {
		this.browser = browser;
		try {
			Bundle bundle = Platform.getBundle("com.ti.ccstudio.branding");
			version = bundle.getVersion();

			productFamilies = new HashSet<String>();
			IPath path = installLocation.append("ccs.properties");
			Properties properties = Utils.loadProperties(path);
			String filters = (String)properties.get("PF_FILTERS");
			if (filters != null) {
				// Tokens are not trimmed and empty tokens are skipped: `"a,,b"` gives {"a","b"}
				// and `"a, b"` gives {"a"," b"}.
				StringTokenizer st = new StringTokenizer(filters, ",");
				while (st.hasMoreTokens()) {
					String productFamily = st.nextToken();
					productFamilies.add(productFamily);
				}
			}

			updateInstalledIUs();
		} catch (Throwable t) {
			CCSAppCenter.log(t);
		}
	}

	/**
	 * Clears the cache first, so the reloaded page's status queries recompute instead of getting
	 * old answers.
	 */
	void reloadAppPage() {
		flushStatusCache();
		browser.setUrl(CCSAppCenter.getIndexDotHtml());
	}

	/**
	 * Registers every page-callable function on `browser`. Each one traces a "C -" call entry and
	 * an "R -" return in `finally`, and catches throwables so the page gets a fallback value
	 * instead of an exception.
	 */
	public void init() {
		/**
		 * parameter: minVer, maxVer
		 * return: boolean - true/false
		 */
		browser.addFunction("isVersionAcceptable", new ITIBrowserFunction() {
			public Object execute(Object[] arguments) {
				try {
					DebugTrace.trace("com.ti.ccstudio.app.center/browserFunction", "C - BrowserFunction.isVersionAcceptable");
					// Both bounds are inclusive, and a blank or non-string bound is ignored. With
					// version 7.2.0, min "7.0" and max "7.1.5", the max comparison is positive, so
					// the result is false. A bad version string throws, is logged, and gives
					// false, and so does any argument count other than two.
					if (arguments.length == 2) {
						if ((arguments[0] instanceof String) && (arguments[0].toString().trim().length() > 0)) {
							Version min = new Version((String)arguments[0]);
							if (version.compareTo(min) < 0) {
								return false;
							}
						}

						if ((arguments[1] instanceof String) && (arguments[1].toString().trim().length() > 0)) {
							Version max = new Version((String)arguments[1]);
							if (version.compareTo(max) > 0) {
								return false;
							}
						}

						return true;
					}
				} catch (Throwable t) {
					CCSAppCenter.log(t);
				} finally {
					DebugTrace.trace("com.ti.ccstudio.app.center/browserFunction", "R - BrowserFunction.isVersionAcceptable");
				}
				return false;
			}
		});

		/**
		 * parameter: productFamilies
		 * return: boolean - true/false
		 */
		browser.addFunction("isProductSupported", new ITIBrowserFunction() {
			public Object execute(Object[] arguments) {
				try {
					DebugTrace.trace("com.ti.ccstudio.app.center/browserFunction", "C - BrowserFunction.isProductSupported");
					// True when any element's string form is one of the product families, for
					// example ["x","y"] with the family set {"y"}. An empty array or a non-array
					// argument gives false.
					if ((arguments.length == 1) && (arguments[0] instanceof Object[])) {
						Object[] products = (Object[])arguments[0];
						for (Object obj: products) {
							String product = obj.toString();
							if (productFamilies.contains(product)) {
								return true;
							}
						}
					}
				} catch (Throwable t) {
					CCSAppCenter.log(t);
				} finally {
					DebugTrace.trace("com.ti.ccstudio.app.center/browserFunction", "R - BrowserFunction.isProductSupported");
				}
				return false;
			}
		});

		/**
		 * return: String - Current OS (win32, linux, or macosx)
		 */
		browser.addFunction("getOS", new ITIBrowserFunction() {
			public Object execute(Object[] arguments) {
				try {
					DebugTrace.trace("com.ti.ccstudio.app.center/browserFunction", "C - BrowserFunction.getOS");
					return Platform.getOS();
				} catch (Throwable t) {
					CCSAppCenter.log(t);
				} finally {
					DebugTrace.trace("com.ti.ccstudio.app.center/browserFunction", "R - BrowserFunction.getOS");
				}
				return "Undefined";
			}
		});

		/**
		 * parameters: repositoies (Object[]), features (Object[])
		 * return: String
		 */
		browser.addFunction("getUniqueId", new ITIBrowserFunction() {
			public Object execute(Object[] arguments) {
				try {
					DebugTrace.trace("com.ti.ccstudio.app.center/browserFunction", "C - BrowserFunction.getUniqueId");
					// Returns a fixed fallback string when either argument is not an array. With
					// fewer than two arguments the index throws, is logged, and reaches the same
					// fallback below.
					if (!(arguments[0] instanceof Object[]) || !(arguments[1] instanceof Object[])) {
						return "BADF00D";
					}
					return CCSAppCenter.getUniqueId((Object[])arguments[0], (Object[])arguments[1]);
				} catch (Throwable t) {
					CCSAppCenter.log(t);
				} finally {
					DebugTrace.trace("com.ti.ccstudio.app.center/browserFunction", "R - BrowserFunction.getUniqueId");
				}
				return "BADF00D";
			}
		});

		/**
		 * return: String JSON
		 */
		browser.addFunction("getAppsJson", new ITIBrowserFunction() {
			public Object execute(Object[] arguments) {
				try {
					DebugTrace.trace("com.ti.ccstudio.app.center/browserFunction", "C - BrowserFunction.getAppsJson");
					// The JSON comes from the plugin singleton; on failure the page receives null.
					return CCSAppCenter.getDefault().getAppJson();
				} catch (Throwable t) {
					CCSAppCenter.log(t);
				} finally {
					DebugTrace.trace("com.ti.ccstudio.app.center/browserFunction", "R - BrowserFunction.getAppsJson");
				}
				return null;
			}
		});

		/**
		 * param: none
		 * return: boolean, true/false
		 */
		browser.addFunction("reloadAppPage", new ITIBrowserFunction() {
			public Object execute(Object[] arguments) {
				try {
					DebugTrace.trace("com.ti.ccstudio.app.center/browserFunction", "C - BrowserFunction.reloadAppPage");
					reloadAppPage();
					return true;
				} catch (Throwable t) {
					CCSAppCenter.log(t);
				} finally {
					DebugTrace.trace("com.ti.ccstudio.app.center/browserFunction", "R - BrowserFunction.reloadAppPage");
				}
				return false;
			}
		});

		/**
		 * param: None
		 * return: boolean, true/false
		 */
		browser.addFunction("browserLocalAppsDotJson", new ITIBrowserFunction() {
			public Object execute(Object[] arguments) {
				try {
					DebugTrace.trace("com.ti.ccstudio.app.center/browserFunction", "C - BrowserFunction.browserLocalAppsDotJson");
					// Lets the user pick a local JSON file, points the web content at it and
					// reloads. Cancelling the dialog returns false.
					FileDialog dlg = new FileDialog(browser.getControl().getShell(), SWT.OPEN);
					dlg.setText("Browser AppCenter Configuration File");
					dlg.setFilterExtensions(new String[] {"*.json", "*"});
					dlg.setFilterNames(new String[] {"Configuration (*.json)", "All Files (*)"});
					String path = dlg.open();
					if (path != null) {
						//XXX: Check if the json file exists!
						CCSAppCenter app = CCSAppCenter.getDefault();
						// A portable path uses forward slashes, so on Windows `C:\x\apps.json`
						// becomes `file:C:/x/apps.json`.
						app.initWebContent("file:" + new Path(path).toPortableString());
						reloadAppPage();
						return true;
					}
				} catch (Throwable t) {
					CCSAppCenter.log(t);
				} finally {
					DebugTrace.trace("com.ti.ccstudio.app.center/browserFunction", "R - BrowserFunction.browserLocalAppsDotJson");
				}
				return false;
			}
		});

		/**
		 * param1: waredId
		 * param2: repositories
		 * param3: installUnits
		 * return: boolean, true/false
		 */
		browser.addFunction("queryAppStatus",  new ITIBrowserFunction() {
			public Object execute(Object[] arguments) {
				try {
					DebugTrace.trace("com.ti.ccstudio.app.center/browserFunction", "C - BrowserFunction.queryAppStatus");
					// Always answers true right away. The real status arrives later through
					// `notifyAppStatusChanged`, either from the cache or from a pool task; wrong
					// argument shapes produce no callback at all.
					if (arguments.length == 3 && (arguments[0] instanceof String) && (arguments[1] instanceof Object[]) && (arguments[2] instanceof Object[])) {
						final String id = arguments[0].toString();
						final Object[] repos = (Object[])arguments[1];
						final Object[] ius = (Object[])arguments[2];

						if (queryExecutor == null) {
							queryExecutor = Executors.newFixedThreadPool(10);
						}

						// On a cache hit no repositories are contacted, but the answer is still
						// delivered asynchronously on the display thread.
						String cachedStatus = statusCache.get(id);
						if (cachedStatus != null) {
							notifyAppStatusChanged(id, cachedStatus);
						} else {
							queryExecutor.execute(new Runnable() {
								@Override
								public void run() {
									// Requested ids are matched case-insensitively against the
									// installed roots. The `break` keeps at most one match per
									// requested id, so the count can be compared with `ius.length`
									// below.
									List<IInstallableUnit> installedIUs = new ArrayList<IInstallableUnit>();
									for (Object iu: ius) {
										for (IInstallableUnit allIU: allInstalledIUs) {
											if (allIU.getId().equalsIgnoreCase(iu.toString())) {
												installedIUs.add(allIU);
												break;
											}
										}
									}

									// Decision order: pending in the tracker gives pending.
									// Otherwise, when every requested id is installed, the status
									// is up-to-date unless a newer remote exists, which gives
									// update. Anything else stays install. For example, with ius
									// [a,b] and only a installed, 1 ≠ 2, so the status is install.
									String status = STATUS_INSTALL;
									if (FeaturesTracker.isFeaturesPendingToInstall(id, Utils.arrayToString(repos), Utils.arrayToString(ius))) {
										status = STATUS_PENDING;
									} else if (installedIUs.size() == ius.length) {
										status = STATUS_UPTO_DATE;
										boolean updateRequired = false;

										final String reposStr = Utils.arrayToString(repos);
										final String iusString = Utils.arrayToString(ius);

										DebugTrace.trace("com.ti.ccstudio.app.center/p2director", "C - DirectorApplicationDelegate.listIUsFoundInRepos", reposStr);
										// This repository query runs on the pool thread, which
										// keeps the UI thread free while repositories are
										// contacted.
										IInstallableUnit[] remoteIUs = DirectorApplicationDelegate.listIUsFoundInRepos(reposStr, iusString);
										DebugTrace.trace("com.ti.ccstudio.app.center/p2director", "R - DirectorApplicationDelegate.listIUsFoundInRepos");

										for (IInstallableUnit installedIU: installedIUs) {
											for (IInstallableUnit remoteIU: remoteIUs) {
												// One installed unit with a newer same-id remote
												// unit is enough. Installed 1.0.0 and remote 1.1.0
												// stops both loops with the status update.
												if (isSameIU(remoteIU, installedIU) && isGreaterThen(remoteIU, installedIU)) {
													updateRequired = true;
													break;
												}

											}
											if (updateRequired) {
												status = STATUS_UPDATE;
												break;
											}
										}
									}
									// Cached before the page is notified, so later queries for
									// this id take the cache path until a flush or a toggle
									// removes it.
									statusCache.put(id, status);

									notifyAppStatusChanged(id, status);
								}
							});
						}
					}
				} catch (Throwable t) {
					CCSAppCenter.log(t);
				} finally {
					DebugTrace.trace("com.ti.ccstudio.app.center/browserFunction", "R - BrowserFunction.queryAppStatus");
				}
				return true;
			}
		});

		/**
		 * param1: waredId
		 * param2: repositories
		 * param3: installUnits
		 * param4: isWare
		 * return: null
		 */
		browser.addFunction("toggleAppsToIntall",  new ITIBrowserFunction() {
			public Object execute(Object[] arguments) {
				try {
					DebugTrace.trace("com.ti.ccstudio.app.center/browserFunction", "C - BrowserFunction.toggleAppsToIntall");
					// Needs exactly a string id, two arrays and a Boolean; otherwise nothing
					// happens. The page always receives null.
					if (arguments.length == 4 && (arguments[0] instanceof String) && (arguments[1] instanceof Object[]) && (arguments[2] instanceof Object[]) && (arguments[3] instanceof Boolean)) {
						final String id = arguments[0].toString();
						final Object[] reposArray = (Object[])arguments[1];
						final Object[] iusArray = (Object[])arguments[2];
						boolean isWare = (Boolean)arguments[3];
						final String repos = Utils.arrayToString(reposArray);
						final String ius = Utils.arrayToString(iusArray);

						// True means the app was added to the pending set. The cache then says
						// pending; otherwise the entry is dropped so the next query recomputes it.
						final boolean added = FeaturesTracker.toggleFeaturesToTrack(id, repos, ius, isWare);
						if (added) {
							statusCache.put(id, STATUS_PENDING);
						} else {
							statusCache.remove(id);
						}

						// A system job, so it is hidden from the progress UI. It computes the page
						// status off the UI thread.
						new Job("Toggle Apps to Install") {
							{setSystem(true);}
							protected IStatus run(IProgressMonitor monitor) {
								boolean exist = false;
								// Ids are compared with `equals` here, so case matters. `exist`
								// becomes true as soon as any requested id is installed.
								for (IInstallableUnit installedIU: allInstalledIUs) {
									for (Object iu: iusArray) {
										if (installedIU.getId().equals(iu.toString())) {
											exist = true;
											break;
										}
									}
								}
								try {
									// Added gives pending. Removed gives update if any requested
									// unit is installed, otherwise install, without comparing
									// versions. For example, removing [a,b] with a installed
									// yields update.
									final String status =  added ? STATUS_PENDING : exist ? STATUS_UPDATE : STATUS_INSTALL;
									// `syncExec` keeps this job waiting until the page has
									// evaluated the call. Failures, such as a disposed display,
									// are ignored.
									browser.getDisplay().syncExec(new Runnable() {
										public void run() {
											AppCenterBrowser.evaluates("appCenter.appStatusChanged('" + escapeJsString(id) + "', '" + escapeJsString(status) + "')");
										}
									});
								} catch (Throwable t) {
								}
								return Status.OK_STATUS;
							}
						}.schedule();
					}
				} catch (Throwable t) {
					CCSAppCenter.log(t);
				} finally {
					DebugTrace.trace("com.ti.ccstudio.app.center/browserFunction", "R - BrowserFunction.toggleAppsToIntall");
				}
				return null;
			}
		});

		/**
		 * param: none
		 * return: null
		 */
		browser.addFunction("installPendingApps",  new ITIBrowserFunction() {
			public Object execute(Object[] arguments) {
				try {
					DebugTrace.trace("com.ti.ccstudio.app.center/browserFunction", "C - BrowserFunction.installPendingApps");
					// All pending features are merged into one install. `isWare` is OR-ed, so a
					// single ware feature is enough for the information dialog after success.
					List<FeaturesTracker.FeatureToInstall> featuresPendingToInstall = FeaturesTracker.getFeaturesPendingToInstall();
					List<String> repos = new ArrayList<String>();
					List<String> ius = new ArrayList<String>();
					boolean isWare = false;
					for (FeaturesTracker.FeatureToInstall feature: featuresPendingToInstall) {
						isWare |= feature.isWare;
						repos.addAll(feature.repos);
						ius.addAll(feature.ius);
					}

					final boolean finalIsWare = isWare;
					// Runs on the provisioning job thread after it finishes. Only an OK status
					// refreshes the state and tells the page, feature by feature, to recompute its
					// status.
					installApp(repos, ius, true, new RunnableWithResult() {
						public void run() {
							if (result.isOK()) {
								if (finalIsWare) {
									try {
										browser.getDisplay().syncExec(new Runnable() {
											public void run() {
												MessageDialog.openInformation(browser.getControl().getShell(),Messages.InstallProgressDialogTitle, Messages.OpenTiRex);
											}
										});
									} catch (Throwable t) {
									}
								}
								// Refreshing before the page is told means the `queryAppStatus`
								// calls that the page's update may trigger see the new installed
								// units; the cache is flushed for the same reason.
								updateInstalledIUs();
								FeaturesTracker.clear();
								flushStatusCache();
								for (FeaturesTracker.FeatureToInstall feature: featuresPendingToInstall) {
									final String id = feature.id;
									// The repos go to the page as one bracketed string, escaped as
									// a single-quoted literal. The ius go as a real JavaScript
									// array literal from `toJsArray`.
									final String repos = "[" + Utils.arrayToString(feature.repos.toArray(new String[0]), true) + "]";
									final String ius = toJsArray(feature.ius);
									try {
										browser.getDisplay().syncExec(new Runnable() {
											public void run() {
												AppCenterBrowser.evaluates("appCenter.updateAppStatus('" + escapeJsString(id) + "', '" + escapeJsString(repos) + "', " + ius + ")");
											}
										});
									} catch (Throwable t) {
									}
								}
							}
						}
					});
				} catch (Throwable t) {
					CCSAppCenter.log(t);
				} finally {
					DebugTrace.trace("com.ti.ccstudio.app.center/browserFunction", "R - BrowserFunction.installPendingApps");
				}
				return null;
			}
		});

		browser.addFunction("installApp",  new ITIBrowserFunction() {
			public Object execute(Object[] arguments) {
				try {
					DebugTrace.trace("com.ti.ccstudio.app.center/browserFunction", "C - BrowserFunction.installApp");
					// Both arguments are comma-separated lists, so "r1,r2" and "x,y" become two
					// repos and two units. Empty tokens are dropped.
					if (arguments.length == 2 && (arguments[0] instanceof String) && (arguments[1] instanceof String)) {
						final String reposStr = (String)arguments[0];
						final String iusStr = (String)arguments[1];
						List<String> repos = new ArrayList<String>();
						List<String> ius = new ArrayList<String>();
						StringTokenizer reposST = new StringTokenizer(reposStr, ",");
						while (reposST.hasMoreTokens()) {
							repos.add(reposST.nextToken());
						}
						StringTokenizer iusST = new StringTokenizer(iusStr, ",");
						while (iusST.hasMoreTokens()) {
							ius.add(iusST.nextToken());
						}

						installApp(repos, ius, true, new RunnableWithResult() {
							public void run() {
								// Only failure is handled. The dialog gives the status message if
								// present, otherwise the exception message, otherwise a pointer to
								// the error log.
								if (!result.isOK()) {
									logInstallFailure(iusStr, reposStr, null);
									try {
										browser.getDisplay().syncExec(new Runnable() {
											public void run() {
												String message = Messages.InstallFailed;
												if (result.getMessage() != null) {
													message += "\n" + Messages.Reason + ' ' + result.getMessage();
												} else if (result.getException() != null) {
													message += "\n" + Messages.Reason + ' ' + result.getException().getMessage();
												} else {
													message += " " + Messages.SeeErrorLog;
												}

												MessageDialog.openError(browser.getControl().getShell(), Messages.ErrorDialogTitle, message);
											}
										});
									} catch (Throwable t) {
									}
								}
							}
						});
					}
				} catch (Throwable t) {
					CCSAppCenter.log(t);
				}finally {
					DebugTrace.trace("com.ti.ccstudio.app.center/browserFunction", "R - BrowserFunction.installApp");
				}
				return null;
			}
		});

		/**
		 * param 1: external URL
		 */
		browser.addFunction("openExternalBrowser",  new ITIBrowserFunction() {
			public Object execute(Object[] arguments) {
				try {
					DebugTrace.trace("com.ti.ccstudio.app.center/browserFunction", "C - BrowserFunction.openExternalBrowser");
					if (arguments.length == 1 && (arguments[0] instanceof String)) {
						// The local `browser` here is the workbench's external browser, not the
						// embedded one held in the field. A malformed URL throws, and the
						// exception is logged.
						IWorkbenchBrowserSupport browserSupport = PlatformUI.getWorkbench().getBrowserSupport();
						IWebBrowser browser = browserSupport.getExternalBrowser();
						if (browser != null) {
							browser.openURL(new URL((String)arguments[0]));
						}
					}
				} catch (Throwable t) {
					CCSAppCenter.log(t);
				} finally {
					DebugTrace.trace("com.ti.ccstudio.app.center/browserFunction", "R - BrowserFunction.openExternalBrowser");
				}
				return null;
			}
		});

		browser.addFunction("log",  new ITIBrowserFunction() {
			public Object execute(Object[] arguments) {
				try {
					DebugTrace.trace("com.ti.ccstudio.app.center/browserFunction", "C - BrowserFunction.log");
					// Each argument's string form is traced under the `browserTrace` option. A
					// null argument throws, and the exception is logged. The page always gets
					// true.
					String[] args = new String[arguments.length];
					for (int i = 0; i < arguments.length; i++) {
						args[i] = arguments[i].toString();
					}

					DebugTrace.trace("com.ti.ccstudio.app.center/browserTrace", "BrowserLog", args);
				} catch (Throwable t) {
					CCSAppCenter.log(t);
				} finally {
					DebugTrace.trace("com.ti.ccstudio.app.center/browserFunction", "R - BrowserFunction.log");
				}
				return true;
			}
		});

		// Only traces the call; the page always receives true.
		browser.addFunction("browserReady", new ITIBrowserFunction() {
			public Object execute(Object[] arguments) {
				try {
					DebugTrace.trace("com.ti.ccstudio.app.center/browserFunction", "C - BrowserFunction.browserReady");
				} finally {
					DebugTrace.trace("com.ti.ccstudio.app.center/browserFunction", "R - BrowserFunction.browserReady");
				}
				return true;
			}
		});
	}

	/**
	 * The cache is static, so this clears statuses for every instance, not just this one.
	 */
	public void flushStatusCache() {
		statusCache.clear();
	}

	/**
	 * `asyncExec` lets pool threads post the answer without waiting for the UI thread. Both values
	 * are escaped for a single-quoted JavaScript literal.
	 */
	private void notifyAppStatusChanged(final String id, final String status) {
		try {
			browser.getDisplay().asyncExec(new Runnable() {
				public void run() {
					AppCenterBrowser.evaluates("appCenter.appStatusChanged('" + escapeJsString(id) + "', '" + escapeJsString(status) + "')");
				}
			});
		} catch (Throwable t) {
		}
	}

	/**
	 * Runs the steps in a forked, non-cancelable progress dialog. The callback is attached only to
	 * the scheduled provisioning job, so it never runs when the license is declined, the selection
	 * file cannot be written, or no job is produced.
	 */
	public static void installApp(final List<String> repos, final List<String> ius, final boolean licensePrompt, final RunnableWithResult callback) throws InvocationTargetException, InterruptedException {
		final Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		IRunnableWithProgress r = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				// This runs on the forked thread; `licensePrompt` moves its dialog to the UI
				// thread itself.
				if (licensePrompt && !licensePrompt(shell, repos, ius)) {
					return;
				}
				/*
				 * Record the selection in the install location before installing
				 */
				final String reposStr = Utils.arrayToString(repos.toArray(new String[0]));
				final String iusString = Utils.arrayToString(ius.toArray(new String[0]));

				// Any old selection file is deleted, then two lines are written: `ius=…` and
				// `repos=…`. A failure, for example missing write permission, is logged, reported
				// as a permission error, and stops the install.
				File outfile = installLocation.append("ccs_appcenter_selection.properties").toFile();
				try {
					if (outfile.exists()) {
						outfile.delete();
					}
					try (BufferedWriter writer = new BufferedWriter(new FileWriter(outfile))) {
						writer.write("ius=" + iusString);
						writer.write("\n");
						writer.write("repos=" + reposStr);
					}
				} catch (Throwable t) {
					logInstallFailure(iusString, reposStr, t);
					shell.getDisplay().syncExec(new Runnable() {
						public void run() {
							MessageDialog.openError(shell, Messages.ErrorDialogTitle, Messages.InstallFailed + " " + Messages.PermissionRequired);
						}
					});
					return;
				}

				DebugTrace.trace("com.ti.ccstudio.app.center/p2director", "C - DirectorApplicationDelegate.install2", reposStr, iusString);
				// A null job means no install could be prepared; the failure is logged and an
				// error dialog is shown instead.
				ProfileModificationJob job = DirectorApplicationDelegate.install2(reposStr, iusString, monitor);
				if (job != null) {
					AtomicProvisioningJob atomicJob = new AtomicProvisioningJob("CCS App Center - Installing Components...", job, callback, "R - DirectorApplicationDelegate.install2");
					atomicJob.setRule(IStartupParticipant.StartupGroup.APP_CENTER);
					// The provisioning UI logs the resulting status, shows it, and shows it in a
					// blocking way.
					ProvisioningUI.getDefaultUI().schedule(atomicJob, StatusManager.LOG | StatusManager.SHOW | StatusManager.BLOCK);
				} else {
					try {
						logInstallFailure(iusString, reposStr, null);
						shell.getDisplay().syncExec(new Runnable() {
							public void run() {
								MessageDialog.openError(shell, Messages.InstallProgressDialogTitle, Messages.InstallFailed + ' ' + Messages.SeeErrorLog);
							}
						});
					} catch (Throwable t) {
					}
				}
			}
		};

		ProgressMonitorDialog dlg = new ProgressMonitorDialog(shell) {
			protected void configureShell(Shell shell) {
				super.configureShell(shell);
				shell.setText(Messages.InstallProgressDialogTitle);
			}
		};
		// `fork` is true so the runnable leaves the UI thread, which is why every dialog inside it
		// goes through `syncExec`. `cancelable` is false.
		dlg.run(true, false, r);
	}

	/**
	 * Returns true without a dialog when the repositories list no matching units or none of them
	 * carries a license. Otherwise the answer is true only when the dialog closes with OK and the
	 * licenses were accepted.
	 */
	static boolean licensePrompt(final Shell parent, final List<String> repos, final List<String> ius) {
		String reposStr = Utils.arrayToString(repos.toArray(new String[0]));
		String iusStr = Utils.arrayToString(ius.toArray(new String[0]));
		DebugTrace.trace("com.ti.ccstudio.app.center/p2director", "C - DirectorApplicationDelegate.listIUsFoundInRepos", reposStr, iusStr);
		final IInstallableUnit[] installableUnits = DirectorApplicationDelegate.listIUsFoundInRepos(reposStr, iusStr);
		DebugTrace.trace("com.ti.ccstudio.app.center/p2director", "R - DirectorApplicationDelegate.listIUsFoundInRepos");
		if (installableUnits.length > 0) {
			boolean hasLicense = false;
			for (IInstallableUnit iu: installableUnits) {
				hasLicense = iu.getLicenses().size() > 0;
				if (hasLicense) {
					break;
				}
			}

			if (!hasLicense) {
				return true;
			}

			// The one-element array lets the UI-thread runnable pass its answer back to this
			// thread after `syncExec` returns.
			final boolean[] result = new boolean[1];
			parent.getDisplay().syncExec(new Runnable() {
				public void run() {
					LicenseAgreementsDialog dlg = new LicenseAgreementsDialog(parent, installableUnits);
					result[0] = (dlg.open() == Window.OK) ? dlg.isLicensesAccepted() : false;
				}
			});

			return result[0];
		}
		return true;
	}

	/**
	 * `synchronized` serializes refreshes on this instance; each call replaces the array reference
	 * rather than editing the array.
	 */
	private synchronized void updateInstalledIUs() {
		DebugTrace.trace("com.ti.ccstudio.app.center/p2director", "C - DirectorApplicationDelegate.listInstalledRootIUs");
		allInstalledIUs = DirectorApplicationDelegate.listInstalledRootIUs();
		DebugTrace.trace("com.ti.ccstudio.app.center/p2director", "R - DirectorApplicationDelegate.listInstalledRootIUs");
	}

	private static boolean isSameIU(IInstallableUnit iuA, IInstallableUnit iuB) {
		return iuA.getId().equalsIgnoreCase(iuB.getId());
	}

	/**
	 * Strictly newer only: remote 2.0.0 against installed 1.9.9 gives true, and equal versions
	 * give false. Errors are logged and give false.
	 */
	private static boolean isGreaterThen(IInstallableUnit remoteIU, IInstallableUnit installedIU) {
		try {
			org.eclipse.equinox.p2.metadata.Version remoteVersion = remoteIU.getVersion();
			org.eclipse.equinox.p2.metadata.Version installedVersion = installedIU.getVersion();
			if (installedVersion.compareTo(remoteVersion) < 0) {
				return true;
			}
		} catch (Throwable t) {
			CCSAppCenter.log(t);
		}
		return false;
	}

	private static String escapeJsString(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' || c == '\'' || c == '"') {
				sb.append('\\').append(c);
			} else if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029' || c == 0x7f) {
				sb.append(String.format("\\u%04x", (int)c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Builds a double-quoted, escaped array literal such as `["x","y"]`; an empty list gives `[]`.
	 */
	private static String toJsArray(List<String> values) {
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < values.size(); i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append('"').append(escapeJsString(values.get(i))).append('"');
		}
		return sb.append(']').toString();
	}

	/**
	 * Writes one log entry naming the units and repositories; `t` may be null when there is no
	 * exception to attach.
	 */
	static void logInstallFailure(String installIUs, String repos, Throwable t) {
		CCSAppCenter.log(Messages.InstallFailed + " installIUs=" + installIUs + " repos=" + repos, t);
	}
}
