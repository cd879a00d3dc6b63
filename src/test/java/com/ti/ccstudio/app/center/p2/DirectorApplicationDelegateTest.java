/*
 * Runs DirectorApplicationDelegate against the test repositories under apps.json.basepath/repos:
 * main, legacy and a none repository that cannot be loaded. resolveIU returns the
 * highest-versioned id for a pattern, leaves an exact id unchanged, and gives back the input when
 * nothing matches. listIUsFoundInRepos drops ids found nowhere, picks the newest version across
 * all the repositories and keeps the order of the requested ids. install2 refuses a list with a
 * missing id and installs from legacy into the running profile.
 */
package com.ti.ccstudio.app.center.p2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.operations.ProfileModificationJob;
import org.junit.Test;

public class DirectorApplicationDelegateTest {

    /**
     * BASE ends in "/", so repository names are appended directly.
     */
    static final String BASE = System.getProperty("apps.json.basepath") + "/repos/";
    static final String MAIN = BASE + "main";

    @Test
    public void resolveIUPicksTheNewestMatch() {
        assertEquals("com.example.sdk.2_0", DirectorApplicationDelegate.resolveIU("com.example.sdk.*", MAIN));
        assertEquals("com.example.analyzer", DirectorApplicationDelegate.resolveIU("com.example.analyzer", MAIN));
        assertEquals("com.example.none.*", DirectorApplicationDelegate.resolveIU("com.example.none.*", MAIN));
    }

    @Test
    public void listIUsFoundInReposGivesTheNewestOfEachFoundId() {
        IInstallableUnit[] ius = DirectorApplicationDelegate.listIUsFoundInRepos(BASE + "legacy," + MAIN,
                "com.example.analyzer,com.example.retired,com.example.flasher");
        // Three ids are requested and com.example.retired is found in neither repository, leaving
        // two.
        assertEquals(2, ius.length);
        // legacy has analyzer 1.0.0 (see the install test) and main has 1.1.0, so the newest
        // across both is 1.1.0; the analyzer comes first because it was requested first.
        assertEquals("1.1.0", ius[0].getVersion().toString());
        assertEquals("com.example.flasher", ius[1].getId());
        // The none repository fails to load, is logged and skipped, giving an empty array.
        assertEquals(0, DirectorApplicationDelegate.listIUsFoundInRepos(BASE + "none", "com.example.analyzer").length);
    }

    @Test
    public void install2InstallsIntoTheRunningProfile() {
        // Only 1 of the 2 ids is found, and 1 < 2, so install2 returns null before any planning.
        assertNull(DirectorApplicationDelegate.install2(MAIN, "com.example.analyzer,com.example.retired", new NullProgressMonitor()));
        ProfileModificationJob job = DirectorApplicationDelegate.install2(BASE + "legacy", "com.example.analyzer", new NullProgressMonitor());
        // runModal runs the install synchronously on this thread and returns its status.
        assertTrue(job.runModal(new NullProgressMonitor()).isOK());
        assertTrue(Arrays.stream(DirectorApplicationDelegate.listInstalledRootIUs())
                .anyMatch(iu -> iu.getId().equals("com.example.analyzer") && iu.getVersion().toString().equals("1.0.0")));
    }
}
