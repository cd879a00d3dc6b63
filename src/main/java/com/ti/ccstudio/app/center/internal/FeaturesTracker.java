/*
 * Keeps an in-memory, process-wide list of apps pending installation, each stored as a JSON object
 * with an id, a repos array, an ius array and an isWare flag. Callers add entries, toggle them or
 * ask whether one is pending. Matching compares whole objects with isWare ignored, so entries that
 * differ only in that flag count as the same. getFeaturesPendingToInstall turns the stored objects
 * back into FeatureToInstall values, and clear starts a new empty list.
 */
package com.ti.ccstudio.app.center.internal;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility to track the following:
 * 1. Each app pending installation
 * 2. Repos to install from
 * 3. Each iu to install
 */
public class FeaturesTracker {

    public static class FeatureToInstall {

        public final String id;
        public final List<String> repos;
        public final List<String> ius;
        public final boolean isWare;

        public FeatureToInstall(String id, List<String> repos, List<String> ius) {
            this(id, repos, ius, false);
        }

        public FeatureToInstall(String id, List<String> repos, List<String> ius, boolean isWare) {
            this.id = id;
            this.repos = repos;
            this.ius = ius;
            this.isWare = isWare;
        }
    }

    /**
     * Shared by every method through this static field; it is not persisted and is replaced, not
     * emptied, by clear.
     */
    private static JSONArray pendingFeatures = new JSONArray();

    /**
     * repos and ius are each stored as a one-element array holding the whole string, e.g. "r1,r2"
     * becomes ["r1,r2"] without being split. A null argument becomes the text "null" through
     * String.valueOf.
     */
    private static JSONObject toJSonObject(String id, String repos, String ius, boolean isWare) throws JSONException {
        JSONObject feature = new JSONObject();
        feature.put("id", String.valueOf(id)); //$NON-NLS-1$
        feature.put("repos", new JSONArray().put(String.valueOf(repos))); //$NON-NLS-1$
        feature.put("ius", new JSONArray().put(String.valueOf(ius))); //$NON-NLS-1$
        feature.put("isWare", isWare); //$NON-NLS-1$
        return feature;
    }

    public static void clear() {
        pendingFeatures = new JSONArray();
    }

    public static List<FeatureToInstall> getFeaturesPendingToInstall(){
        List<FeatureToInstall> results = new ArrayList<FeaturesTracker.FeatureToInstall>();
        try {
            for (int i = 0; i < pendingFeatures.length(); i++) {
                // Each list read back has one element per stored array element, so an entry added
                // from "a,b" yields a single item "a,b".
                JSONObject feature = (JSONObject) pendingFeatures.get(i);
                String id = feature.getString("id"); //$NON-NLS-1$
                JSONArray repos = feature.getJSONArray("repos"); //$NON-NLS-1$
                JSONArray ius = feature.getJSONArray("ius"); //$NON-NLS-1$
                boolean isWare = false;
                try{
                	// A missing isWare value falls back to false instead of failing the whole
                	// entry.
                	isWare = feature.getBoolean("isWare"); //$NON-NLS-1$
                }catch(Throwable t){}
                List<String> iusList = new ArrayList<String>();
                for(int j=0;j<ius.length();j++){
                	iusList.add((String)ius.get(j));
                }
                List<String> reposList = new ArrayList<String>();
                for(int j=0;j<repos.length();j++){
                	reposList.add((String)repos.get(j));
                }
                results.add(new FeatureToInstall(id, reposList, iusList, isWare));
            }
            return results;
        }
        catch (Exception e) {
            // A bad entry stops the loop; the entries read before it are still returned.
            CCSAppCenter.log(e);
        }
        return results;
    }

    /**
     * Removes a matching entry and returns false; otherwise appends the entry and returns true. An
     * error also returns false.
     */
    public static boolean toggleFeaturesToTrack(String id, String repos, String ius, boolean isWare) {
        try {
            JSONObject feature = toJSonObject(id, repos, ius, isWare);

            for (int i = 0; i < pendingFeatures.length(); i++) {
                JSONObject object = (JSONObject) pendingFeatures.get(i);
                if (isEqual(feature, object)) {
                    pendingFeatures.remove(i);
                    return false;
                }
            }

            pendingFeatures.put(feature);

            return true;
        }
        catch (Exception e) {
            CCSAppCenter.log(e);
            return false;
        }
    }

    public static void addFeaturesToTracker(FeatureToInstall feature) {

        String ius = ""; //$NON-NLS-1$
        for (int i = 0, size = feature.ius.size(); i < size; i++) {
            // Joins with commas, e.g. ["a","b"] gives "a,b"; an empty list gives "".
            ius += feature.ius.get(i) + (i < size - 1 ? "," : ""); //$NON-NLS-1$ //$NON-NLS-2$
        }

        String repos = ""; //$NON-NLS-1$
        for (int i = 0, size = feature.repos.size(); i < size; i++) {
            repos += feature.repos.get(i) + (i < size - 1 ? "," : ""); //$NON-NLS-1$ //$NON-NLS-2$
        }

        addFeaturesToTracker(feature.id, repos, ius, feature.isWare);
    }

    private static void addFeaturesToTracker(String id, String repo, String ius, boolean isWare) {
        try {
            JSONObject feature = toJSonObject(id, repo, ius, isWare);
            for (int i = 0; i < pendingFeatures.length(); i++) {
                JSONObject object = (JSONObject) pendingFeatures.get(i);
                // A match that ignores isWare is not added again, so the first stored isWare value
                // is kept.
                if (isEqual(feature, object)) {
                    return;
                }
            }
            pendingFeatures.put(feature);
        }
        catch (Exception e) {
            CCSAppCenter.log(e);
        }
    }

    public static boolean isFeaturesPendingToInstall(String id, String repos, String ius) {
        try {
            // Passes false for isWare, which isEqual ignores anyway.
            JSONObject feature = toJSonObject(id, repos, ius, false);

            for (int i = 0; i < pendingFeatures.length(); i++) {
                JSONObject object = (JSONObject) pendingFeatures.get(i);
                if (isEqual(feature, object)) {
                    return true;
                }
            }
        }
        catch (Exception e) {
            CCSAppCenter.log(e);
        }
        return false;
    }

    private static boolean isEqual(JSONObject feature1, JSONObject feature2) {
        try {
            String feature1Str = feature1.toString();
            String feature2Str = feature2.toString();
            // Copies are made by reparsing so that removing isWare leaves the stored objects
            // intact. Equality is on serialised text, so "a,b" and "b,a" are different features.
            JSONObject newFeature1 = new JSONObject(feature1Str);
            JSONObject newFeature2 = new JSONObject(feature2Str);
            newFeature1.remove("isWare"); //$NON-NLS-1$
            newFeature2.remove("isWare"); //$NON-NLS-1$
            return newFeature1.toString().equals(newFeature2.toString());
        }
        catch (Throwable t) {
            return false;
        }
    }
}
