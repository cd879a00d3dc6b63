/*
 * Tests the static pending list in FeaturesTracker. The @After method clears that shared list so
 * that no test sees another's entries. The tests show that toggling adds an entry and returns
 * true, and that toggling again removes it and returns false. Matching depends on the order of the
 * comma-joined lists, and isWare plays no part in matching. An entry built from lists matches the
 * comma strings the browser passes, and adding the same entry twice keeps only one.
 */
package com.ti.ccstudio.app.center.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ti.ccstudio.app.center.internal.FeaturesTracker.FeatureToInstall;

import java.util.List;

import org.junit.After;
import org.junit.Test;

public class FeaturesTrackerTest {

    @After
    public void clear() {
        FeaturesTracker.clear();
    }

    @Test
    public void toggleAddsThenRemoves() {
        assertTrue(FeaturesTracker.toggleFeaturesToTrack("A1", "r1,r2", "a,b", false));
        assertTrue(FeaturesTracker.isFeaturesPendingToInstall("A1", "r1,r2", "a,b"));
        // The same items in a different order do not match.
        assertFalse(FeaturesTracker.isFeaturesPendingToInstall("A1", "r1,r2", "b,a"));
        assertFalse(FeaturesTracker.toggleFeaturesToTrack("A1", "r1,r2", "a,b", false));
        assertFalse(FeaturesTracker.isFeaturesPendingToInstall("A1", "r1,r2", "a,b"));
    }

    @Test
    public void pendingCheckIgnoresIsWare() {
        FeaturesTracker.toggleFeaturesToTrack("W1", "r", "w", true);
        assertTrue(FeaturesTracker.isFeaturesPendingToInstall("W1", "r", "w"));
        assertTrue(FeaturesTracker.getFeaturesPendingToInstall().get(0).isWare);
        // The second toggle passes isWare false and still finds the entry, then removes it.
        assertFalse(FeaturesTracker.toggleFeaturesToTrack("W1", "r", "w", false));
    }

    @Test
    public void entriesFromTheInstallersListsMatchTheBrowsers() {
        FeatureToInstall feature = new FeatureToInstall("I1", List.of("r1", "r2"), List.of("a", "b"));
        FeaturesTracker.addFeaturesToTracker(feature);
        // Adding the same entry a second time leaves the list at one entry.
        FeaturesTracker.addFeaturesToTracker(feature);
        assertEquals(1, FeaturesTracker.getFeaturesPendingToInstall().size());
        // Utils.arrayToString joins without spaces, giving "r1,r2" and "a,b", the same form as the
        // strings in the toggle tests.
        assertTrue(FeaturesTracker.isFeaturesPendingToInstall("I1", Utils.arrayToString(new Object[] {"r1", "r2"}),
                Utils.arrayToString(new Object[] {"a", "b"})));
    }
}
