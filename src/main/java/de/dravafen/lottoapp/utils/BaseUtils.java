/*
 * Static helpers for resource lookup, unit conversion, network state, app and OS version details,
 * and building addresses from PropertyManager settings. getUrl joins a user domain with a path
 * taken from any property section; the domain is read from a cache in internal/appdata or rebuilt
 * from the stored federal state id. getCustomAgent appends the installed version name to a stored
 * agent text. The version and OS helpers read PackageManager, Build fields or the
 * Build.VERSION_CODES constants through reflection.
 */
package de.dravafen.lottoapp.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import java.lang.reflect.Field;

public class BaseUtils {

    private static final String TAG = "BaseUtils";

    /**
     * Will return the resource id from the specified R-class.
     *
     * @param aResName
     *            resource name
     * @param aRClass
     *            R class
     * @return resource id or -1
     */
    public static int getResourceId(final String aResName, final Class<?> aRClass) {
        try {
            // getDeclaredField finds only fields declared on that class itself; a missing name or
            // any access failure goes to the catch and returns -1.
            final Field idField = aRClass.getDeclaredField(aResName);
            // For a static int field the argument to getInt is ignored, so passing the Field
            // itself works.
            return idField.getInt(idField);
        } catch (final Exception e) {
            Log.d(TAG, "No resource ID found for: " + aResName + " / " + aRClass);
            return -1;
        }
    }

    public static int getViewId(String aIdName, Context aContext) {
        // getIdentifier returns 0, not -1, when no id with that name exists in the app's package.
        final int iViewId = aContext.getResources().getIdentifier(aIdName, "id", aContext.getPackageName());
        return iViewId;
    }

    public static float convertDpToPixel(float dp, Context context) {
        final Resources resources = context.getResources();
        final DisplayMetrics metrics = resources.getDisplayMetrics();
        // densityDpi divided by 160 gives the scale, so at 480 dpi, 10 dp becomes 10 × 3 = 30 px.
        final float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    public static float convertPixelsToDp(float px, Context context) {
        final Resources resources = context.getResources();
        final DisplayMetrics metrics = resources.getDisplayMetrics();
        // Reverses convertDpToPixel: 30 px at 480 dpi gives 10 dp.
        final float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    public static float getDisplayDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static boolean isNetworkAvailable(Activity activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        // A network that is still connecting also counts, so the method returns true before the
        // connection is complete.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Runs the same check as the Activity overload, for callers that hold any Context.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    public static String getUrl(final Context aCtx, final String aPropSection, final String aPropKey) {
        final PropertyManager pm = PropertyManager.getInstance(aCtx.getApplicationContext());
        final String iUserHomepage = pm.getProperty("internal/appdata", "user.federalstate.domain");

        String iHomeDomain = "";

        // A cached domain is reused; otherwise the domain is rebuilt once and stored, so later
        // calls take this first branch.
        if (!iUserHomepage.equals(PropertyManager.cKEY_NOT_EXIST)) {
            iHomeDomain = iUserHomepage;
        } else {
            Log.d(TAG, "could not get Domain. rebuild from scratch.");
            final String iFedId = PropertyManager.getInstance(aCtx.getApplicationContext())
                    .getProperty("internal/appdata", "user.federalstate.id");
            // The key is built from the state id, so id "5" reads "GBN.5.domain" from
            // base/connectionpool.
            iHomeDomain = PropertyManager.getInstance(aCtx.getApplicationContext())
                    .getProperty("base/connectionpool", "GBN." + iFedId + ".domain");
            pm.setProperty("internal/appdata", "user.federalstate.domain", iHomeDomain);
        }

        String iUrlPath = pm.getProperty(aPropSection, aPropKey);
        // Domain and path are joined with no separator, so the stored path must carry any leading
        // slash.
        String iConnectionURL = iHomeDomain + iUrlPath;
        Log.d(TAG, "build url: " + iConnectionURL);
        return iConnectionURL;
    }

    public static String getAppVersionCode(Context context) {
        String ret = null;
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            ret = String.valueOf(packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // When the app's own package is not found, the checked exception is rethrown as an
            // unchecked one and no null is returned.
            throw new RuntimeException("Could not get package name: " + e);
        }

        return ret;
    }

    public static String getAppVersionName(Context context) {
        String ret = null;
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // String.valueOf turns a null version name into the text "null", which getCustomAgent
            // then uses.
            ret = String.valueOf(packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }

        return ret;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getOsVersionName() {
        String ret = "";
        int THISSDK = Build.VERSION.SDK_INT;
        // Every public constant of VERSION_CODES is scanned, and the first one equal to SDK_INT
        // supplies the name; if none matches, the result stays empty.
        for (Field field : Build.VERSION_CODES.class.getFields()) {
            String fieldName = field.getName();
            int fieldValue = -1;
            try {
                // The constants are static, so the object passed to getInt is ignored.
                fieldValue = field.getInt(new Object());
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            if (fieldValue == THISSDK) {
                ret = fieldName;
                break;
            }
        }

        return ret;
    }

    public static int getOsApiLvl() {
        int THISSDK = Build.VERSION.SDK_INT;
        int ret = -1;

        // Returns SDK_INT itself when some VERSION_CODES constant equals it, and -1 otherwise.
        for (Field field : Build.VERSION_CODES.class.getFields()) {
            int fieldValue = -1;

            try {
                fieldValue = field.getInt(new Object());
            } catch (IllegalArgumentException e) {
                Log.d(TAG, "IllegalArgumentException raised: " + e.getMessage());
            } catch (IllegalAccessException e) {
                Log.d(TAG, "IllegalAccessException raised: " + e.getMessage());
            } catch (NullPointerException e) {
                Log.d(TAG, "NullPointerException raised: " + e.getMessage());
            }

            if (fieldValue == THISSDK) {
                ret = fieldValue;
                break;
            }
        }

        return ret;
    }

    /**
     * Return the custom user agent.
     * @param aContext
     * @return
     */
    public static String getCustomAgent(final Context aContext) {
        final String agentFromProperties = PropertyManager.getInstance(aContext)
                .getProperty("internal/appdata", "app.useragent");

        String iAppVersionName = getAppVersionName(aContext);

        // A version name containing a space keeps only its second word, so "beta 2.1.0" becomes
        // "2.1.0" before the dots are replaced.
        if (iAppVersionName.contains(" ")) {
            iAppVersionName = iAppVersionName.split(" ")[1];
        }
        iAppVersionName = iAppVersionName.replace(".", "-");

        // With agent "App" and version "2.0.0" the result is "App_2-0-0".
        return agentFromProperties.concat("_").concat(iAppVersionName);
    }


}
