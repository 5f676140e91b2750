/*
 * Starts the manifest's application afresh, with its property and log singletons emptied first so
 * that onCreate has to build them itself. It then checks three things. The bundled asset
 * properties were copied in before logging began. A later non-forced initialization keeps a user's
 * change, while a forced one writes the bundled value back. Log tags carry the app's package
 * prefix once start-up is done.
 */
package de.dravafen.lottoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import de.dravafen.lottoapp.application.LottoApplication;
import de.dravafen.lottoapp.utils.Log;
import de.dravafen.lottoapp.utils.PropertyManager;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationCopiesBundledSettingsOnceAndStartsLogging() {
        // the application from the manifest starts again, with no singletons of earlier tests
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof LottoApplication);
        // The named static fields are cleared before onCreate, so getInstance and the log prefix
        // are created by this start rather than left over from an earlier test in the same run.
        TestSupport.clear("de.dravafen.lottoapp.utils.PropertyManager", "cInstance");
        TestSupport.clear("de.dravafen.lottoapp.utils.Log", "cPrefix");
        ShadowLog.clear();
        app.onCreate();
        // the properties were loaded before logging started
        assertFalse(ShadowLog.getLogs().stream().anyMatch(item -> item.tag.contains("PropertyManager")));

        PropertyManager properties = PropertyManager.getInstance(app);
        // The copy marks itself in internal/appdata, and the checks after it read from several
        // asset files: base/statemapping with its 16 entries, base/connectionpool and
        // strings/errors.
        assertEquals("true", properties.getProperty("internal/appdata", "asset.properties.initialized"));
        assertEquals("lotto-stlg-app", properties.getProperty("internal_appdata", "etracker.accountkey"));
        assertEquals("Hessen", properties.getProperty("base/statemapping", "7"));
        assertEquals(16, properties.getAllProperties("base/statemapping").size());
        assertTrue(properties.getProperty("base/connectionpool", "base.config.location").startsWith("http://localhost:"));
        assertTrue(properties.getProperty("strings/errors", "error.code.-2").length() > 0);
        // A key that is absent gives the cKEY_NOT_EXIST constant rather than null.
        assertEquals(PropertyManager.cKEY_NOT_EXIST, properties.getProperty("internal/appdata", "no.such.key"));

        // once copied, a user's value survives the next start
        properties.setProperty("internal/appdata", "etracker.prefix", "changed");
        // With false, values already in the user's store are kept, so the changed prefix survives;
        // with true the bundled value is written again and the prefix returns to its asset value.
        properties.initializeProperties(false);
        assertEquals("changed", properties.getProperty("internal/appdata", "etracker.prefix"));
        properties.initializeProperties(true);
        assertEquals("STLG - ", properties.getProperty("internal/appdata", "etracker.prefix"));

        // logging was started after the properties were loaded
        ShadowLog.clear();
        // The short tag comes out prefixed: AppStartTest is logged as
        // de.dravafen.lottoapp.stlg.AppStartTest.
        Log.d("AppStartTest", "written");
        assertTrue(ShadowLog.getLogs().stream().anyMatch(item -> item.msg.equals("written")
                && item.tag.equals("de.dravafen.lottoapp.stlg.AppStartTest")));
    }
}
