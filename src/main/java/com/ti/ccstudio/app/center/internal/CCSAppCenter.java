package com.ti.ccstudio.app.center.internal;

import com.ti.ccstudio.app.center.internal.browser.AppCenterBrowser;
import com.ti.ccstudio.app.center.p2.DirectorApplicationDelegate;
import com.ti.common.core.BaseTIPlugin;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.ui.PlatformUI;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.Version;

@SuppressWarnings("nls")
public class CCSAppCenter extends BaseTIPlugin {

    public final static String PLUGIN_ID = "com.ti.ccstudio.app.center"; //$NON-NLS-1$

    /**
     * Set in singletonInit and cleared in singletonDispose; initWebContent and the static log
     * methods dereference it, so they work only between those two calls.
     */
    private static CCSAppCenter plugin;

    /**
     * The method return the singleton instance of the plugin activator.
     *
     */
    public static CCSAppCenter getDefault() {
        return plugin;
    }

    @Override
    protected void singletonInit() {
        plugin = this;
        String appsJson = System.getProperty(PROP__APPSDOTJSON);
        initWebContent(appsJson);
    }

    @Override
    protected void singletonDispose() {
        plugin = null;
    }

    private static IPath indexDotHtml;
    private static String webContentDir;
    /**
     * Volatile because jobs write it and other threads read it through getAppJson. It is null
     * until the first job finishes, and it stays null if the catalogue cannot be read.
     */
    private volatile String appsJson;
    // Held by the job that reads apps.json and by the IU job it schedules, so that the IU job
    // starts only after the unresolved JSON is stored.
    private final ISchedulingRule appsJsonRule = new ISchedulingRule() {
        public boolean contains(ISchedulingRule rule) {
            return rule == this;
        }

        public boolean isConflicting(ISchedulingRule rule) {
            return rule == this;
        }
    };
    /**
     * Full location of the catalogue; basePath is its parent, against which relative import,
     * image, url, download and repo url values are resolved.
     */
    private String appsJsonLoc;
    private IPath basePath;

    public static String getIndexDotHtml() {
        return "file://" + indexDotHtml;
    }

    private static final String PROP__APPSDOTJSON                = "apps.json";
    private static final String PROP__APPSDOTJSON_BASEPATH       = "apps.json.basepath";
    private static final String PROP__APPSDOTJSON_FILENAME       = "apps.json.filename";

    private static final String PROP__SECTION_MANAGED            = "managed";

    private static final String PROP__REPOS                      = "repos";
    private static final String PROP__IUS                        = "ius";
    private static final String PROP__IU                         = "iu";

    private static final String PROP__URL                        = "url";
    private static final String PROP__RESOLVE                    = "resolve";
    private static final String PROP__IMAGE                      = "image";
    private static final String PROP__DOWNLOAD                   = "download";
    private static final String PROP__IMPORT                     = "import";

    /**
     * Builds "_" plus each repo, then "_" plus each IU, and returns the upper-case hex of that
     * string's hashCode. For repos {"a"} and ius {"b"} the key is "_a_b", the hash is 2926405 and
     * the result is "2CA745". A negative hash gives eight hex digits. The split between the two
     * arrays is not part of the key, so repos {"a","b"} with no IUs gives the same id.
     */
    public static String getUniqueId(Object[] repos, Object[] ius) {
        String hashedId = "";
        for (int i = 0; i < repos.length; i++) {
            hashedId = hashedId + "_" + repos[i].toString();
        }
        for (int i = 0; i < ius.length; i++) {
            hashedId = hashedId + "_" + ius[i].toString();
        }
        return Integer.toHexString(hashedId.hashCode()).toUpperCase();
    }

    public void initWebContent(String appsDotJson) {
        try {
            IPath destDir = getConfigurationLocation();
            indexDotHtml = destDir.append("index.html");
            // The directory must exist before copyAndReplaceTokens opens index.html for writing
            // there.
            destDir.toFile().mkdirs();
            URL url = CCSAppCenter.getDefault().getBundle().getEntry("webcontent");
            // Converted to a file URL so the web content has a file-system path that can be
            // written into the copied page.
            url = FileLocator.toFileURL(url);
            IPath srcDir = new Path(url.getPath());
            webContentDir = srcDir.toPortableString();

            appsJsonLoc = "https://downloads.example/appcenter/";

            // apps.json location: explicit argument, then apps.json.filename, then the CCS version
            String appsJsonFilename = System.getProperty(PROP__APPSDOTJSON_FILENAME);
            if (appsDotJson != null) {
                appsJsonLoc = appsDotJson;
            }
            else if (appsJsonFilename != null) {
                // Appended to the default base folder, so this property names a file under it
                // rather than a full location.
                appsJsonLoc += appsJsonFilename;
            }
            else {
                Location loc = Platform.getInstallLocation();
                IPath path = new Path(loc.getURL().getPath()).append("ccs.properties");
                Properties properties = Utils.loadProperties(path);
                Version CCSVersion = new Version(properties.getProperty("ccs_buildid")); //$NON-NLS-1$
                appsJsonLoc += "apps_" + CCSVersion.getMajor() + "." + CCSVersion.getMinor() + "." + CCSVersion.getMicro() + ".json";
            }

            // Dropping the file name leaves the folder, so relative entries resolve next to the
            // catalogue file.
            basePath = new Path(appsJsonLoc).removeLastSegments(1);
            // The page is rewritten on every start, with its two tokens replaced by the catalogue
            // location and the web-content folder.
            copyAndReplaceTokens(srcDir.append("index.html"), destDir.append("index.html"),
                    new String[]{"${apps.json}", "${web_content_dir}"},
                    new String[]{appsJsonLoc, webContentDir});
            // Loading runs in a system job so that reading a possibly remote catalogue does not
            // hold up startup.
            new Job("AppCenter Server Request") {
                {
                    setSystem(true);
                    setPriority(Job.LONG);
                    setRule(appsJsonRule);
                }

                @Override
                protected IStatus run(IProgressMonitor monitor) {
                    // Stores the JSON with imports inlined and full paths but unresolved IUs. The
                    // job scheduled inside loadAppsJson later overwrites this field with the
                    // resolved version, as it starts after this job.
                    appsJson = loadAppsJson(appsJsonLoc);
                    return Status.OK_STATUS;
                }
            }.schedule();
        } catch (Throwable t) {
            // Any failure before the job is scheduled is only logged; the job is then not
            // scheduled and getAppJson keeps returning null.
            log(t);
        }
    }

    /**
     * 
     * @param jsonFileLoc - url of the file to read
     * @return the file content, or null if it could not be read
     */
    private String readFile(String jsonFileLoc) {
        // Reads the whole stream as UTF-8, one character at a time; try-with-resources closes it
        // on both the success and failure paths.
        try (Reader reader = new InputStreamReader(new URL(jsonFileLoc).openStream(), StandardCharsets.UTF_8)) {
            StringWriter sw = new StringWriter();
            int c = reader.read();
            while (c != -1) {
                sw.write(c);
                c = reader.read();
            }
            // Drops the first "apps = " so that a file written as a script assignment "apps =
            // {...}" parses as plain JSON; text without that prefix passes through unchanged.
            return sw.toString().replaceFirst("apps = ", ""); //$NON-NLS-1$ //$NON-NLS-2$
        } catch (Exception e) {
            log("Unable to read " + jsonFileLoc + " file.", e);
            return null;
        }
    }

    /**
     * The order of steps matters. Comments must be gone before any JSON parsing. Imports are
     * inlined before path conversion so that relative paths in imported entries are converted as
     * well, against this catalogue's basePath.
     */
    private String loadAppsJson(String jsonFileLoc) {
        String appsJson = readFile(jsonFileLoc);
        if (appsJson == null) {
            return null;
        }

        appsJson = removeComments(appsJson);
        appsJson = processImports(appsJson);

        // step-3, try to update pathnames
        String basePath = System.getProperty(PROP__APPSDOTJSON_BASEPATH);
        // Without this property, ${base_path} tokens stay literal and convertToFullpaths treats
        // them as relative paths.
        if (basePath != null) {
            appsJson = appsJson.replace("${base_path}", basePath);
        }

        // step-4, convert paths from relative to full
        appsJson = convertToFullpaths(appsJson);

        final String finalAppsJson = appsJson;
        // Resolving IUs has its own job, so the unresolved catalogue can be stored before any
        // resolveIU calls are made.
        new Job("Replace IU Job") {
            {
                setSystem(true);
                setPriority(Job.INTERACTIVE);
                setRule(appsJsonRule);
            }

            @Override
            protected IStatus run(IProgressMonitor monitor) {
                _replaceIusWithLatest(finalAppsJson);
                return Status.OK_STATUS;
            }
        }.schedule();

        // This is the value the outer job stores; the IU job works on its own final copy of the
        // same text.
        return appsJson;
    }

    /**
     * Replaces each entry that has an "import" property with the content of the imported file,
     * keeping the entry's own properties.
     */
    private String processImports(String appsJson) {
        try {
            JSONObject  root  = new JSONObject(appsJson);     // root
            String [] names = JSONObject.getNames(root); // APP_CATEGORY
            // Every top-level value must be an array of objects. Any other shape, or an empty root
            // (for which getNames gives null), throws, and the input text is returned unchanged.
            for (String name : names) {
                JSONArray catArray = root.getJSONArray(name);
                for (int catIndex = 0; catIndex < catArray.length(); catIndex++) {
                    JSONObject obj = catArray.getJSONObject(catIndex);
                    if (!obj.isNull(PROP__IMPORT)) {
                        // The import path is itself resolved against basePath before the file is
                        // read.
                        convertPath(basePath, obj, PROP__IMPORT);
                        String importPath = obj.getString(PROP__IMPORT);
                        String importJsonString = readFile(importPath);
                        // The import key is removed before the keys are copied, so it never
                        // reaches the imported object; if the read failed, the entry stays in
                        // place without it.
                        obj.remove(PROP__IMPORT);
                        if (importJsonString != null) {
                            JSONObject importedObj = new JSONObject(importJsonString);
                            Iterator<?> keys = obj.keys();
                            while( keys.hasNext() ){
                                String key = keys.next().toString();
                                Object val = obj.get(key);
                                // The entry's own keys override same-named imported ones, e.g.
                                // {"import":"x.json","name":"A"} over an imported
                                // {"name":"B","url":"u"} gives {"name":"A","url":"u"}.
                                importedObj.put(key, val);
                            }
                            catArray.put(catIndex, importedObj);
                        }
                    }
                }
            }
            // Re-serialised with a four-space indent, so later steps always receive normalised
            // text.
            return root.toString(4);
        } catch (Throwable t) {
            log(t);
        }
        return appsJson;
    }

    private String removeComments(String appsJson) {
        int start = -1;
        while ((start = appsJson.indexOf("/*")) > -1) {
            int end = appsJson.indexOf("*/", start);
            if (end > start) {
                appsJson = appsJson.substring(0, start).trim() + appsJson.substring(end + 2);
            } else {
                // unterminated comment
                break;
            }
        }
        return appsJson;
    }

    /**
     * Checks whether the specified path is a relative path or full path.
     * Pathnames with the protocol specified (i.e. file:, http: or https:) are considered full paths.
     * @param path
     * @return TRUE if 'path' is a relative path
     */
    private boolean isRelativePath(String path) {
        // Only these three prefixes count as full; a path such as "/opt/x" is treated as relative
        // and gets basePath prepended.
        path = path.trim();
        return path.startsWith("file:") || path.startsWith("http:") || path.startsWith("https:") ? false : true;
    }

    /**
     * Checks if the property value is a relative path - if so, converts it to a full path.
     * @param basePath - the basePath of the json file
     * @param obj - the object containing the property to convert.
     * @param property - the name of the property to convert.
     * @throws JSONException
     */
    private void convertPath(IPath basePath, JSONObject obj, String property) throws JSONException {
        if (!obj.isNull(property)) {
            String value = obj.getString(property);
            if (isRelativePath(value)) {
                // For example, basePath "/data/appcenter" with "img/a.png" gives
                // "/data/appcenter/img/a.png".
                value = basePath.append(value).toString();
                obj.put(property, value);
            }
        }
    }

    /**
     * Converts relative paths to full paths used in the json.
     * @param appsJson
     * @return json w/full paths
     */
    private String convertToFullpaths(String appsJson) {
        try {
            JSONObject  root  = new JSONObject(appsJson);     // root
            String [] names = JSONObject.getNames(root);      // APP_CATEGORY
            for (String name : names) {
                JSONArray catArray = root.getJSONArray(name);
                for (int catIndex = 0; catIndex < catArray.length(); catIndex++) {
                    JSONObject obj = catArray.getJSONObject(catIndex);
                    convertPath(basePath, obj, PROP__IMAGE);
                    convertPath(basePath, obj, PROP__URL);
                    convertPath(basePath, obj, PROP__DOWNLOAD);
                    // Only each repo's url is converted; IU ids are left untouched.
                    if (!obj.isNull(PROP__REPOS)) {
                        JSONArray reposArray = obj.getJSONArray(PROP__REPOS);
                        for (int j = 0; j < reposArray.length(); j++) {
                            JSONObject repoObject = reposArray.getJSONObject(j);
                            convertPath(basePath, repoObject, PROP__URL);
                        }
                    }
                }
            }
            return root.toString(4);
        }
        catch (Throwable t) {
            log(t);
        }
        return appsJson;
    }

    private void _replaceIusWithLatest(String appsJson) {
        try {
            JSONObject  root  = new JSONObject(appsJson);     // root
            // A missing "managed" array, or a managed object without "ius", throws to the outer
            // catch, which ends processing of all remaining objects.
            JSONArray managedArray = root.getJSONArray(PROP__SECTION_MANAGED);
            for(int i=0;i<managedArray.length();i++){
                JSONObject managedObject  = managedArray.getJSONObject(i);
                JSONArray iusArray = managedObject.getJSONArray(PROP__IUS);
                boolean resolve = false;
                for(int j=0;j<iusArray.length();j++){
                    JSONObject iuObject  = iusArray.getJSONObject(j);
                    try {
                        // getBoolean throws when "resolve" is absent; the inner catch then leaves
                        // that IU as it is and also swallows failures in the repo lookup.
                        boolean useLatest = iuObject.getBoolean(PROP__RESOLVE);
                        if(useLatest) {
                            resolve = true;
                            // resolveIU receives the id with ".*" appended, together with all repo
                            // urls of the same managed object.
                            String iu = iuObject.getString(PROP__IU)+".*";
                            JSONArray reposArray = managedObject.getJSONArray(PROP__REPOS);
                            List<String> listOfRepos = new ArrayList<String>();
                            for (int k = 0; k < reposArray.length(); k++) {
                                JSONObject repoObject = reposArray.getJSONObject(k);
                                String url = repoObject.getString(PROP__URL);
                                listOfRepos.add(url);
                            }
                            String reposStr = Utils.arrayToString(listOfRepos.toArray(new String[ 0]));
                            long t = System.currentTimeMillis();
                            DebugTrace.trace("com.ti.ccstudio.app.center/p2director", "C - DirectorApplicationDelegate.resolveIU::CCSAppCenter", iu, reposStr);
                            iu = DirectorApplicationDelegate.resolveIU(iu,reposStr);
                            DebugTrace.trace("com.ti.ccstudio.app.center/p2director", "R - DirectorApplicationDelegate.resolveIU::CCSAppCenter", (System.currentTimeMillis() - t) + "ms");
                            iuObject.put(PROP__IU, iu);
                            // Removing the flag leaves only the resolved id in the JSON the
                            // browser reads.
                            iuObject.remove(PROP__RESOLVE);
                        }
                    } catch (JSONException e) {
                    }
                }
                // Published after each managed object that had a flagged IU. Because root
                // accumulates all changes, each snapshot includes the earlier ones, and the page
                // may be reloaded once per such object.
                if (resolve) {
                    this.appsJson = root.toString(4);
                    // syncExec runs the scripts on the UI thread and blocks this job until they
                    // finish; queryApps runs before appCenter.init.
                    PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
                        @Override
                        public void run() {
                            AppCenterBrowser.evaluates("queryApps()"); //$NON-NLS-1$
                            AppCenterBrowser.evaluates("appCenter.init()"); //$NON-NLS-1$
                        }
                    });
                }
            }
        } catch (Throwable t) {
            log(t);
        }
    }

    /**
     * Returns null until the first job finishes; it may later change once more, to the version
     * with resolved IUs.
     */
    public String getAppJson() {
        return appsJson;
    }

    /**
     * Copies line by line, applying each token pair in order up to the shorter array's length;
     * every line is written with "\n", whatever the source line endings were.
     */
    private void copyAndReplaceTokens(IPath srcDir, IPath destDir,
            String[] fromTokens, String[] toTokens) throws IOException {
        try (BufferedReader htmlReader = new BufferedReader(new FileReader(srcDir.toFile()));
                BufferedWriter htmlWriter = new BufferedWriter(new FileWriter(destDir.toFile()))) {
            String line = htmlReader.readLine();
            while (line != null) {
                for (int i = 0; i < fromTokens.length && i < toTokens.length; i++) {
                    line = line.replace(fromTokens[i], toTokens[i]);
                }
                htmlWriter.write(line + "\n");
                line = htmlReader.readLine();
            }
        }
    }

    /**
     * Each log overload needs the plugin singleton to be set.
     */
    public static void log(Throwable t) {
        plugin.doLog(t);
    }

    public static void log(String message) {
        plugin.doLog(message, null);
    }

    public static void log(String message, Throwable t) {
        plugin.doLog(message, t);
    }

}
