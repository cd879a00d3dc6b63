/*
 * Holds the app center's localized UI strings, which Eclipse NLS fills in once, when the class
 * loads, from the "plugin" properties bundle.
 */
package com.ti.ccstudio.app.center.internal;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS
{
    /**
     * NLS matches each field name to a bundle key, so renaming a field requires renaming its key.
     */
    public static String pluginName;
    public static String providerName;
    public static String AppCenterLabel;
    public static String HomeDesc;
    public static String BackDesc;
    public static String ForwardDesc;

    public static String InstallProgressDialogTitle;
    public static String LicenseAgreementDialogTitle;
    public static String ErrorDialogTitle;
    public static String InstallFailed;
    public static String SeeErrorLog;
    public static String Reason;
    public static String PermissionRequired;
    public static String OpenTiRex;

    static {
        // initialize resource bundle
        NLS.initializeMessages("plugin", Messages.class);
    }

    /**
     * Blocks instances, since callers only read the static fields.
     */
    private Messages() {}
}
