/*
 * Checks what plug-in activation produces. It reads the index.html written to the configuration
 * location and checks that its script tag points at the apps.json system property and that no "${"
 * placeholder is left unreplaced. It then waits until the catalogue JSON has been read and checks
 * the result: comments are stripped, the imported Tools entry has its fields merged in and its
 * paths prefixed with apps.json.basepath, and the managed SDK entry names the newest matching IU.
 */
package com.ti.ccstudio.app.center.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ti.ccstudio.app.center.tests.UI;

import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

public class ActivationTest {

    @Test
    public void activationWritesThePageAndReadsTheCatalogue() throws Exception {
        CCSAppCenter appCenter = CCSAppCenter.getDefault();
        String html = Files.readString(appCenter.getConfigurationLocation().append("index.html").toFile().toPath());
        assertTrue(html.contains("<script src=\"" + System.getProperty("apps.json") + "\">"));
        assertFalse(html.contains("${"));

        // String.valueOf turns a catalogue that is not loaded yet (null) into "null", so polling
        // continues instead of throwing.
        UI.waitFor("the newest SDK", () -> String.valueOf(appCenter.getAppJson()).contains("com.example.sdk.2_0"));
        String json = appCenter.getAppJson();
        assertFalse(json.contains("/*"));
        JSONObject apps = new JSONObject(json);
        String base = System.getProperty("apps.json.basepath");
        JSONObject imported = apps.getJSONArray("Tools").getJSONObject(1);
        assertEquals("Variable Plotter", imported.getString("name"));
        assertEquals("Plots variables while the target runs.", imported.getString("description"));
        // After the merge, the entry must no longer carry its "import" key.
        assertFalse(imported.has("import"));
        assertEquals(base + "/images/app.svg", imported.getString("image"));
        assertEquals(base + "/docs/plotter.zip", imported.getString("download"));
        assertEquals(base + "/images/app.svg", apps.getJSONArray("Tools").getJSONObject(2).getString("image"));
        JSONObject sdk = apps.getJSONArray("managed").getJSONObject(2);
        assertEquals(base + "/repos/main", sdk.getJSONArray("repos").getJSONObject(0).getString("url"));
        // The IU is given as the resolved id com.example.sdk.2_0, not as a pattern.
        assertEquals("{\"iu\":\"com.example.sdk.2_0\"}", sdk.getJSONArray("ius").getJSONObject(0).toString());
    }
}
