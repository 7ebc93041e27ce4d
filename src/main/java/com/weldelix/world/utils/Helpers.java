/*
 * Gathers the app's static helpers: it reads the map server's base address from the default shared
 * preferences and opens connections with fixed timeouts, copies raw resources and zip archives
 * into app storage, maps country names to codes and codes back to names and flag bitmaps, tints
 * and scales pin and flag images, and formats distances, hex strings and plain-ASCII names. All
 * state is static. The two country maps are filled once by static initializers that run in textual
 * order, so the reverse map is built from a finished forward map. flagCache and pinCache hold
 * string-keyed WeakReferences, so a bitmap is returned from cache only while something else still
 * keeps it alive, and is otherwise rebuilt.
 */
package com.weldelix.world.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.icu.util.ULocale;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import com.google.android.gms.wearable.Wearable;
import com.weldelix.world.data.MapData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

public class Helpers {
    /**
     * Connect timeout in milliseconds, applied only by getURLConnection.
     */
    private static final int TIMEOUT_CONNECT = 10000;
    /**
     * Read timeout in milliseconds, applied only by getURLConnection.
     */
    private static final int TIMEOUT_READ = 5000;
    /**
     * Name of the single map file in the app's files folder, resolved by getMapFile.
     */
    private static final String MAPFILE = "content.map";
    /** The maps the watch half holds, one MapData row each (the phone's list is citiesList.csv). */
    public static final String WATCH_MAPS_FILE = "watchMaps.csv";
    /** The map server's base address; runs and tests point it at their own server. */
    public static final String SERVER_URL_PREF = "serverUrlPref";
    private static final String DEFAULT_SERVER_URL = "http://203.0.113.10/";

    /**
     * The URL is built by plain concatenation, as in checkIfServerOnline with "city_maps_gh.csv",
     * so a stored address should end with a slash the way the default one does.
     */
    public static String getServerUrl(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(SERVER_URL_PREF, DEFAULT_SERVER_URL);
    }

    /**
     * File.delete reports failure through its return value, which is ignored here.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public static void deleteRecursive(File fileOrDirectory) {
        // A directory is emptied child by child, depth first, before its own delete, because
        // File.delete removes only empty directories.
        if (fileOrDirectory.isDirectory() && fileOrDirectory.exists()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }
        // A missing path or a failed delete is ignored without any signal to the caller.
        fileOrDirectory.delete();
    }

    /**
     * Keys are display names. Values are lower-case codes, two letters for countries and three for
     * continents, e.g. "Europe" gives "eur". Because getBitmapForCode accepts only two-letter
     * codes, continent codes always get the earth flag. A repeated key would overwrite the earlier
     * put, so each name must be unique.
     */
    private final static Map<String, String> country2CountryCode = new HashMap<String, String>();

    static {
        // Continents come first, followed by "United Kingdom", which shares this map with "Great
        // Britain" further down under its own code.
        country2CountryCode.put("Europe", "EUR".toLowerCase());
        country2CountryCode.put("North America", "NAM".toLowerCase());
        country2CountryCode.put("South America", "SAM".toLowerCase());
        country2CountryCode.put("Asia", "ASI".toLowerCase());
        country2CountryCode.put("Australia & Oceania", "AUS".toLowerCase());
        country2CountryCode.put("Africa", "AFR".toLowerCase());
        country2CountryCode.put("United Kingdom", "UK".toLowerCase());

        // Antarctica, then the European countries. The grouping is only for reading, because
        // lookups go through the HashMap and ignore insertion order.
        country2CountryCode.put("Antarctica", "AQ".toLowerCase());
        country2CountryCode.put("Albania", "AL".toLowerCase());
        country2CountryCode.put("Andorra", "AD".toLowerCase());
        country2CountryCode.put("Austria", "AT".toLowerCase());
        country2CountryCode.put("Belarus", "BY".toLowerCase());
        country2CountryCode.put("Belgium", "BE".toLowerCase());
        country2CountryCode.put("Bosnia and Herzegovina", "BA".toLowerCase());
        country2CountryCode.put("Bulgaria", "BG".toLowerCase());
        country2CountryCode.put("Croatia", "HR".toLowerCase());
        country2CountryCode.put("Cyprus", "CY".toLowerCase());
        country2CountryCode.put("Czech Republic", "CZ".toLowerCase());
        country2CountryCode.put("Denmark", "DK".toLowerCase());
        country2CountryCode.put("Estonia", "EE".toLowerCase());
        country2CountryCode.put("Faroe Islands", "FO".toLowerCase());
        country2CountryCode.put("Finland", "FI".toLowerCase());
        country2CountryCode.put("France", "FR".toLowerCase());
        country2CountryCode.put("Germany", "DE".toLowerCase());
        country2CountryCode.put("Gibraltar", "GI".toLowerCase());
        country2CountryCode.put("Greece", "GR".toLowerCase());
        country2CountryCode.put("Hungary", "HU".toLowerCase());
        country2CountryCode.put("Iceland", "IS".toLowerCase());
        country2CountryCode.put("Ireland", "IE".toLowerCase());
        country2CountryCode.put("Italy", "IT".toLowerCase());
        country2CountryCode.put("Latvia", "LV".toLowerCase());
        country2CountryCode.put("Liechtenstein", "LI".toLowerCase());
        country2CountryCode.put("Lithuania", "LT".toLowerCase());
        country2CountryCode.put("Luxembourg", "LU".toLowerCase());
        country2CountryCode.put("Macedonia", "MK".toLowerCase());
        country2CountryCode.put("Malta", "MT".toLowerCase());
        country2CountryCode.put("Moldova", "MD".toLowerCase());
        country2CountryCode.put("Monaco", "MC".toLowerCase());
        country2CountryCode.put("Netherlands", "NL".toLowerCase());
        country2CountryCode.put("Norway", "NO".toLowerCase());
        country2CountryCode.put("Poland", "PL".toLowerCase());
        country2CountryCode.put("Portugal", "PT".toLowerCase());
        country2CountryCode.put("Romania", "RO".toLowerCase());
        country2CountryCode.put("Russia", "RU".toLowerCase());
        country2CountryCode.put("San Marino", "SM".toLowerCase());
        country2CountryCode.put("Serbia", "RS".toLowerCase());
        country2CountryCode.put("Slovakia", "SK".toLowerCase());
        country2CountryCode.put("Slovenia", "SI".toLowerCase());
        country2CountryCode.put("Spain", "ES".toLowerCase());
        country2CountryCode.put("Sweden", "SE".toLowerCase());
        country2CountryCode.put("Switzerland", "CH".toLowerCase());
        country2CountryCode.put("Ukraine", "UA".toLowerCase());
        country2CountryCode.put("Great Britain", "GB".toLowerCase());
        country2CountryCode.put("Vatican city", "VA".toLowerCase());
        country2CountryCode.put("Isle of Man", "IM".toLowerCase());
        country2CountryCode.put("Montenegro", "ME".toLowerCase());

        // North America, Central America and the Caribbean.
        country2CountryCode.put("Anguilla", "AI".toLowerCase());
        country2CountryCode.put("Antigua and Barbuda", "AG".toLowerCase());
        country2CountryCode.put("Aruba", "AW".toLowerCase());
        country2CountryCode.put("Bahamas", "BS".toLowerCase());
        country2CountryCode.put("Barbados", "BB".toLowerCase());
        country2CountryCode.put("Belize", "BZ".toLowerCase());
        country2CountryCode.put("Bermuda", "BM".toLowerCase());
        country2CountryCode.put("British Virgin Islands", "VG".toLowerCase());
        country2CountryCode.put("Canada", "CA".toLowerCase());
        country2CountryCode.put("Cayman Islands", "KY".toLowerCase());
        country2CountryCode.put("Costa Rica", "CR".toLowerCase());
        country2CountryCode.put("Cuba", "CU".toLowerCase());
        country2CountryCode.put("Dominica", "DM".toLowerCase());
        country2CountryCode.put("Dominican Republic", "DO".toLowerCase());
        country2CountryCode.put("El Salvador", "SV".toLowerCase());
        country2CountryCode.put("Greenland", "GL".toLowerCase());
        country2CountryCode.put("Grenada and Carriacuou", "GD".toLowerCase());
        country2CountryCode.put("Guadeloupe", "GP".toLowerCase());
        country2CountryCode.put("Guatemala", "GT".toLowerCase());
        country2CountryCode.put("Haiti", "HT".toLowerCase());
        country2CountryCode.put("Honduras", "HN".toLowerCase());
        country2CountryCode.put("Jamaica", "JM".toLowerCase());
        country2CountryCode.put("Martinique", "MQ".toLowerCase());
        country2CountryCode.put("Mexico", "MX".toLowerCase());
        country2CountryCode.put("Montserrat", "MS".toLowerCase());
        country2CountryCode.put("Netherlands Antilles", "CW".toLowerCase());
        country2CountryCode.put("Nicaragua", "NI".toLowerCase());
        country2CountryCode.put("Panama", "PA".toLowerCase());
        country2CountryCode.put("Puerto Rico", "PR".toLowerCase());
        country2CountryCode.put("St. Kitts", "KN".toLowerCase());
        country2CountryCode.put("St. Lucia", "LC".toLowerCase());
        country2CountryCode.put("St. Pierre and Miquelon", "PM".toLowerCase());
        country2CountryCode.put("St. Vincent", "VC".toLowerCase());
        country2CountryCode.put("Trinidad and Tobago", "TT".toLowerCase());
        country2CountryCode.put("Turks and Caicos Islands", "TC".toLowerCase());
        country2CountryCode.put("US Virgin Islands", "VI".toLowerCase());
        country2CountryCode.put("United States", "US".toLowerCase());
        country2CountryCode.put("Sint Maarten", "SX".toLowerCase());
        country2CountryCode.put("Bonaire", "BQ".toLowerCase());

        // South America.
        country2CountryCode.put("Argentina", "AR".toLowerCase());
        country2CountryCode.put("Bolivia", "BO".toLowerCase());
        country2CountryCode.put("Brazil", "BR".toLowerCase());
        country2CountryCode.put("Chile", "CL".toLowerCase());
        country2CountryCode.put("Colombia", "CO".toLowerCase());
        country2CountryCode.put("Ecuador", "EC".toLowerCase());
        country2CountryCode.put("Falkland Islands", "FK".toLowerCase());
        country2CountryCode.put("French Guiana", "GF".toLowerCase());
        country2CountryCode.put("Guiana", "GY".toLowerCase());
        country2CountryCode.put("Paraguay", "PY".toLowerCase());
        country2CountryCode.put("Peru", "PE".toLowerCase());
        country2CountryCode.put("Suriname", "SR".toLowerCase());
        country2CountryCode.put("Uruguay", "UY".toLowerCase());
        country2CountryCode.put("Venezuela", "VE".toLowerCase());

        // Asia and the Middle East.
        country2CountryCode.put("Afghanistan", "AF".toLowerCase());
        country2CountryCode.put("Armenia", "AM".toLowerCase());
        country2CountryCode.put("Azerbaijan", "AZ".toLowerCase());
        country2CountryCode.put("Bahrain", "BH".toLowerCase());
        country2CountryCode.put("Bangladesh", "BD".toLowerCase());
        country2CountryCode.put("Bhutan", "BT".toLowerCase());
        country2CountryCode.put("Brunei", "BN".toLowerCase());
        country2CountryCode.put("Cambodia", "KH".toLowerCase());
        country2CountryCode.put("China", "CN".toLowerCase());
        country2CountryCode.put("Christmas Island", "CX".toLowerCase());
        country2CountryCode.put("Cocos Islands", "CC".toLowerCase());
        country2CountryCode.put("Diego Garcia", "IO".toLowerCase());
        country2CountryCode.put("Georgia", "GE".toLowerCase());
        country2CountryCode.put("Hong Kong", "HK".toLowerCase());
        country2CountryCode.put("India", "IN".toLowerCase());
        country2CountryCode.put("Indonesia", "ID".toLowerCase());
        country2CountryCode.put("Iran", "IR".toLowerCase());
        country2CountryCode.put("Iraq", "IQ".toLowerCase());
        country2CountryCode.put("Israel", "IL".toLowerCase());
        country2CountryCode.put("Japan", "JP".toLowerCase());
        country2CountryCode.put("Jordan", "JO".toLowerCase());
        country2CountryCode.put("Kazakhstan", "KZ".toLowerCase());
        country2CountryCode.put("North Korea", "KP".toLowerCase());
        country2CountryCode.put("South Korea", "KR".toLowerCase());
        country2CountryCode.put("Kuwait", "KW".toLowerCase());
        country2CountryCode.put("Kyrgyzstan", "KG".toLowerCase());
        country2CountryCode.put("Laos", "LA".toLowerCase());
        country2CountryCode.put("Lebanon", "LB".toLowerCase());
        country2CountryCode.put("Macau", "MO".toLowerCase());
        country2CountryCode.put("Malaysia", "MY".toLowerCase());
        country2CountryCode.put("Maldives", "MV".toLowerCase());
        country2CountryCode.put("Mongolia", "MN".toLowerCase());
        country2CountryCode.put("Myanmar", "MM".toLowerCase());
        country2CountryCode.put("Nepal", "NP".toLowerCase());
        country2CountryCode.put("Oman", "OM".toLowerCase());
        country2CountryCode.put("Pakistan", "PK".toLowerCase());
        country2CountryCode.put("Philippines", "PH".toLowerCase());
        country2CountryCode.put("Qatar", "QA".toLowerCase());
        country2CountryCode.put("Saudi Arabia", "SA".toLowerCase());
        country2CountryCode.put("Singapore", "SG".toLowerCase());
        country2CountryCode.put("Sri Lanka", "LK".toLowerCase());
        country2CountryCode.put("Syria", "SY".toLowerCase());
        country2CountryCode.put("Taiwan", "TW".toLowerCase());
        country2CountryCode.put("Tajikistan", "TJ".toLowerCase());
        country2CountryCode.put("Thailand", "TH".toLowerCase());
        country2CountryCode.put("Turkey", "TR".toLowerCase());
        country2CountryCode.put("Turkmenistan", "TM".toLowerCase());
        country2CountryCode.put("United Arab Emirates", "AE".toLowerCase());
        country2CountryCode.put("Uzbekistan", "UZ".toLowerCase());
        country2CountryCode.put("Vietnam", "VN".toLowerCase());
        country2CountryCode.put("Yemen", "YE".toLowerCase());
        country2CountryCode.put("Palestine", "PS".toLowerCase());

        // Oceania and the Pacific islands.
        country2CountryCode.put("American Samoa", "AS".toLowerCase());
        country2CountryCode.put("Australia", "AU".toLowerCase());
        country2CountryCode.put("Cook Islands", "CK".toLowerCase());
        country2CountryCode.put("Fiji Islands", "FJ".toLowerCase());
        country2CountryCode.put("French Polynesia", "PF".toLowerCase());
        country2CountryCode.put("Guam", "GU".toLowerCase());
        country2CountryCode.put("Kiribati", "KI".toLowerCase());
        country2CountryCode.put("Mariana Islands", "MP".toLowerCase());
        country2CountryCode.put("Marshall Islands", "MH".toLowerCase());
        country2CountryCode.put("Federated States of Micronesia", "FM".toLowerCase());
        country2CountryCode.put("Nauru", "NR".toLowerCase());
        country2CountryCode.put("New Caledonia", "NC".toLowerCase());
        country2CountryCode.put("New Zealand", "NZ".toLowerCase());
        country2CountryCode.put("Niue", "NU".toLowerCase());
        country2CountryCode.put("Norfolk Island", "NF".toLowerCase());
        country2CountryCode.put("Palau", "PW".toLowerCase());
        country2CountryCode.put("Papua New Guinea", "PG".toLowerCase());
        country2CountryCode.put("Solomon Islands", "SB".toLowerCase());
        country2CountryCode.put("Tokelau", "TK".toLowerCase());
        country2CountryCode.put("Tonga", "TO".toLowerCase());
        country2CountryCode.put("Tuvalu", "TV".toLowerCase());
        country2CountryCode.put("Vanuatu", "VU".toLowerCase());
        country2CountryCode.put("Wake Island", "UM".toLowerCase());
        country2CountryCode.put("Wallis and Futuna Islands", "WF".toLowerCase());
        country2CountryCode.put("Samoa", "WS".toLowerCase());
        country2CountryCode.put("East Timor", "TL".toLowerCase());

        // Africa.
        country2CountryCode.put("Algeria", "DZ".toLowerCase());
        country2CountryCode.put("Angola", "AO".toLowerCase());
        country2CountryCode.put("Benin", "BJ".toLowerCase());
        country2CountryCode.put("Botswana", "BW".toLowerCase());
        country2CountryCode.put("Burkina Faso", "BF".toLowerCase());
        country2CountryCode.put("Burundi", "BI".toLowerCase());
        country2CountryCode.put("Cameroon", "CM".toLowerCase());
        country2CountryCode.put("Cape Verde Islands", "CV".toLowerCase());
        country2CountryCode.put("Central African Republic", "CF".toLowerCase());
        country2CountryCode.put("Chad Republic", "TD".toLowerCase());
        country2CountryCode.put("Comoros", "KM".toLowerCase());
        country2CountryCode.put("Congo", "CG".toLowerCase());
        country2CountryCode.put("Djibouti", "DJ".toLowerCase());
        country2CountryCode.put("Egypt", "EG".toLowerCase());
        country2CountryCode.put("Equatorial Guinea", "GQ".toLowerCase());
        country2CountryCode.put("Eritrea", "ER".toLowerCase());
        country2CountryCode.put("Ethiopia", "ET".toLowerCase());
        country2CountryCode.put("Gabon Republic", "GA".toLowerCase());
        country2CountryCode.put("Gambia", "GM".toLowerCase());
        country2CountryCode.put("Ghana", "GH".toLowerCase());
        country2CountryCode.put("Guinea-Bissau", "GW".toLowerCase());
        country2CountryCode.put("Guinea", "GN".toLowerCase());
        country2CountryCode.put("Ivory Coast", "CI".toLowerCase());
        country2CountryCode.put("Kenya", "KE".toLowerCase());
        country2CountryCode.put("Lesotho", "LS".toLowerCase());
        country2CountryCode.put("Liberia", "LR".toLowerCase());
        country2CountryCode.put("Libya", "LY".toLowerCase());
        country2CountryCode.put("Madagascar", "MG".toLowerCase());
        country2CountryCode.put("Malawi", "MW".toLowerCase());
        country2CountryCode.put("Mali Republic", "ML".toLowerCase());
        country2CountryCode.put("Mauritania", "MR".toLowerCase());
        country2CountryCode.put("Mauritius", "MU".toLowerCase());
        country2CountryCode.put("Mayotte Island", "YT".toLowerCase());
        country2CountryCode.put("Morocco", "MA".toLowerCase());
        country2CountryCode.put("Mozambique", "MZ".toLowerCase());
        country2CountryCode.put("Namibia", "NA".toLowerCase());
        country2CountryCode.put("Niger Republic", "NE".toLowerCase());
        country2CountryCode.put("Nigeria", "NG".toLowerCase());
        country2CountryCode.put("Reunion Island", "RE".toLowerCase());
        country2CountryCode.put("Rwanda", "RW".toLowerCase());
        country2CountryCode.put("Sao Tome", "ST".toLowerCase());
        country2CountryCode.put("Senegal Republic", "SN".toLowerCase());
        country2CountryCode.put("Seychelles", "SC".toLowerCase());
        country2CountryCode.put("Sierra Leone", "SL".toLowerCase());
        country2CountryCode.put("Somalia Republic", "SO".toLowerCase());
        country2CountryCode.put("South Africa", "ZA".toLowerCase());
        country2CountryCode.put("St. Helena", "SH".toLowerCase());
        country2CountryCode.put("Sudan", "SD".toLowerCase());
        country2CountryCode.put("Swaziland", "SZ".toLowerCase());
        country2CountryCode.put("Tanzania", "TZ".toLowerCase());
        country2CountryCode.put("Togo", "TG".toLowerCase());
        country2CountryCode.put("Tunisia", "TN".toLowerCase());
        country2CountryCode.put("Uganda", "UG".toLowerCase());
        country2CountryCode.put("Zambia", "ZM".toLowerCase());
        country2CountryCode.put("Zimbabwe", "ZW".toLowerCase());
        country2CountryCode.put("South Sudan", "SS".toLowerCase());
        country2CountryCode.put("Dem. Republic of the Congo", "CD".toLowerCase());
    }

    /**
     * Reverse lookup from lower-case code to display name, used by getCountryName.
     */
    private final static Map<String, String> countryCode2Name = new HashMap<String, String>();

    static {
        // This block runs after the forward map is filled because static initializers run in
        // source order. If two names ever shared a code, containsKey would keep whichever name
        // HashMap iteration met first, and that order is not the order of the puts above.
        for (String key : country2CountryCode.keySet()) {
            if (!countryCode2Name.containsKey(country2CountryCode.get(key))) {
                countryCode2Name.put(country2CountryCode.get(key), key);
            }
        }

    }

    /**
     * Returns the live static map, not a copy. A change made through it shows up for every later
     * caller, but not in countryCode2Name, which was built once.
     */
    public static Map<String, String> getCountryCodes() {

        return country2CountryCode;
    }

    /**
     * Keys join the flag code and the alpha, e.g. "de128". Each value is weak, so the garbage
     * collector may clear the bitmap, and the lookup then decodes it again.
     */
    private static Map<String, WeakReference<Bitmap>> flagCache = new HashMap<String, WeakReference<Bitmap>>();


    /**
     * Loads files/flags48/<code>.png at half size, scales its alpha by alpha/255 and caches the
     * result. The method returns null only when neither the country's flag nor earth.png is on
     * disk. countryCode must not be null.
     */
    public static Bitmap getBitmapForCode(Context context, String countryCode, int alpha) {

        // Continent codes such as "eur", and any other length, switch to the earth flag before the
        // cache key is formed.
        if (countryCode.length() != 2) countryCode = "earth";

        // The key takes the code before the file fallback below, so a missing "xx" flag is cached
        // as the earth image under "xx" plus alpha.
        String key = countryCode + String.valueOf(alpha);

        // A key whose reference was cleared falls through and the bitmap is rebuilt and cached
        // again.
        if (flagCache.containsKey(key)) {
            Bitmap b = flagCache.get(key).get();
            if (b != null) return b;
        }
        String filename = context.getFilesDir() + "/flags48/" + countryCode + ".png";

        // A code with no flag file falls back to earth.png. If that is also missing, nothing is
        // cached and null is returned.
        if (!(new File(filename)).exists()) {
            countryCode = "earth";
            filename = context.getFilesDir() + "/flags48/" + countryCode + ".png";

            if (!(new File(filename)).exists()) {
                return null;
            }
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // inSampleSize 2 halves both sides, so a 48-pixel flag decodes as 24 pixels.
        opts.inSampleSize = 2;
        Bitmap b = BitmapFactory.decodeFile(context.getFilesDir() + "/flags48/" + countryCode + ".png", opts);

        // The decoded bitmap may be immutable. Canvas needs a mutable target, and ARGB_8888 gives
        // it an alpha channel to scale.
        Bitmap bmOut = b.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bmOut);

        // keep only the alpha channel of the color and apply it to the flag
        int color = alpha << 24 & 0xFF000000;
        // DST_IN multiplies each pixel's alpha by the colour's alpha. With alpha 128 the colour is
        // 0x80000000, and an opaque pixel ends at alpha 128. Only alpha's low eight bits survive
        // the shift, so 256 yields 0 and a fully transparent flag.
        canvas.drawColor(color, PorterDuff.Mode.DST_IN);

        // The cache holds the returned, altered copy, so later hits skip both the decode and the
        // alpha pass.
        flagCache.put(key, new WeakReference<Bitmap>(bmOut));
        return bmOut;
    }

    /**
     * Drops every cache entry. The bitmaps themselves are not recycled, so callers holding one can
     * keep using it.
     */
    public static void destroyFlagCache() {
        flagCache.clear();
    }

    /**
     * The parameter shadows the static map of the same name. Keys are lower-case, so "de" gives
     * "Germany" while "DE" gives null.
     */
    public static String getCountryName(String country2CountryCode) {
        if (!countryCode2Name.containsKey(country2CountryCode)) return null;
        return countryCode2Name.get(country2CountryCode);
    }

    /**
     * The path is returned whether or not the file exists.
     */
    public static File getMapFile(Context ctx) {
        File fPath = new File(ctx.getFilesDir(), MAPFILE);

        return fPath;
    }

    /**
     * Returns the manifest versionCode, or 0 when the package lookup fails.
     */
    public static int getVersion(Context ctx) {
        int version = 0;
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            version = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    /**
     * Creates the destination's parent folders, then copies the raw resource byte for byte,
     * overwriting any existing file.
     */
    public static void copyResourceToFile(Context context, int resourceId, String filenameOnSdCard) throws IOException {
        File destFile = new File(filenameOnSdCard);
        destFile.getParentFile().mkdirs();
        InputStream inStr = context.getResources().openRawResource(resourceId);
        OutputStream outStr = new FileOutputStream(destFile);

        byte[] buf = new byte[4096];
        int cnt = 0;
        // read returns -1 at end of stream, which ends the loop.
        while ((cnt = inStr.read(buf, 0, buf.length)) > 0) {
            outStr.write(buf, 0, cnt);
        }
        inStr.close();
        outStr.close();
    }

    /**
     * folderPathOnDevice is joined to entry names by plain concatenation, so it must end with a
     * separator, e.g. ".../flags48/" plus "de.png". The target folder is cleared only when the
     * archive has at least one entry, and an empty archive leaves existing content in place.
     */
    public static void unzipResource(Context context, int resourceId, String folderPathOnDevice) throws IOException {
        String dirname = folderPathOnDevice;
        try {
            (new File(dirname)).mkdirs();
        } catch (Exception e) {
        }

        InputStream inStr = context.getResources().openRawResource(resourceId);
        ZipInputStream zis = new ZipInputStream(inStr);
        // The first entry is read before anything is deleted, so the check above it can tell an
        // empty archive apart.
        ZipEntry zipentry = zis.getNextEntry();
        if (zipentry != null) {
            // Old content goes first, then the mkdirs for dirname + "images" recreates both the
            // target folder and its images subfolder, ready for entries under "images/".
            deleteRecursive(new File(dirname));

            (new File(dirname + "images")).mkdirs();
        }

        byte[] buf = new byte[4096];
        while (zipentry != null) {
            String entryName = zipentry.getName();
            // newFile serves only to find the entry's parent: "images/a.png" has parent "images",
            // while "readme.txt" and "images/" have none.
            File newFile = new File(entryName);
            String directory = newFile.getParent();
            // Only parentless directory entries are created here. A file entry is written straight
            // to dirname + entryName, so its folder must already exist, either as "images" or from
            // an earlier top-level folder entry.
            if (directory == null) {
                // A top-level folder entry is created in the target folder, and extraction goes on.
                if (zipentry.isDirectory()) {
                    (new File(dirname + entryName)).mkdirs();
                    zipentry = zis.getNextEntry();
                    continue;
                }
            }
            FileOutputStream fileoutputstream = new FileOutputStream(dirname + entryName);
            int n;
            // ZipInputStream returns -1 at the end of the current entry, not of the archive, so
            // this loop copies exactly one entry.
            while ((n = zis.read(buf, 0, buf.length)) > -1) {
                fileoutputstream.write(buf, 0, n);
            }
            fileoutputstream.close();
            // closeEntry finishes the current entry before getNextEntry moves to the next one.
            zis.closeEntry();
            zipentry = zis.getNextEntry();
        }
        zis.close();
    }


    /**
     * Copies through a 64 KiB buffer, creating or overwriting fileTo.
     */
    public static void copyFile(String fileFrom, String fileTo) throws IOException {
        InputStream inputStream = new FileInputStream(fileFrom);
        OutputStream outputStream = new FileOutputStream(fileTo);
        byte[] buffer = new byte[1024 * 64];
        int cnt = 0;
        while ((cnt = inputStream.read(buffer, 0, buffer.length)) > 0) {
            outputStream.write(buffer, 0, cnt);
        }
        outputStream.close();
        inputStream.close();
    }


    /**
     * Consumes the given stream to its end and closes it, so the caller must not read from it
     * again.
     */
    public static void copyFile(InputStream inputStream, String fileTo) throws IOException {
        OutputStream outputStream = new FileOutputStream(fileTo);
        byte[] buffer = new byte[1024 * 64];
        int cnt = 0;
        while ((cnt = inputStream.read(buffer, 0, buffer.length)) > 0) {
            outputStream.write(buffer, 0, cnt);
        }
        outputStream.close();
        inputStream.close();
    }

    /**
     * Asks the content resolver for the MediaStore DATA column of contentUri and returns that
     * column from the first row. The finally block closes the cursor on every path, including when
     * an exception is thrown.
     */
    public static String getRealPathFromURI(final Context context, final Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * px = dp × densityDpi / 160, the baseline density. 25 dp at 480 dpi gives 75 px. The float
     * cast keeps the ratio fractional, so 240 dpi yields 1.5 instead of 1.
     */
    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
        return px;
    }

    /**
     * True when the installed app carries the debuggable flag from its manifest.
     */
    public static boolean isDebug(Context context) {
        return (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    }

    /**
     * -1 is rejected as an invalid id. readLine strips each line ending, including "\r\n", and
     * "\n" is appended after every line, so the text always ends with a newline when non-empty.
     * Bytes are decoded with the platform default charset.
     */
    public static String loadResourceAsString(Context context, int resourceId) throws IOException {
        if (resourceId == -1) throw new IOException("invalid resource!");
        String line;
        InputStreamReader isr = new InputStreamReader(context.getResources().openRawResource(resourceId));
        BufferedReader br = new BufferedReader(isr);
        StringBuilder sb = new StringBuilder();
        try {
            while ((line = br.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } finally {
            br.close();
        }
        return sb.toString();
    }


    /**
     * Color.TRANSPARENT means no tint, and the same bitmap is returned. Otherwise SRC_IN keeps the
     * source's alpha shape and fills it with colorScale, so every visible pixel takes that colour.
     * The input bitmap is recycled and must not be used after the call.
     */
    public static Bitmap transform(Bitmap bitmap, int colorScale) {
        if (colorScale != Color.TRANSPARENT) {
            BitmapDrawable bd = new BitmapDrawable(Resources.getSystem(), bitmap);

            // The new bitmap takes the drawable's intrinsic size, which follows the system
            // resources' density rather than the caller's.
            Bitmap bitmapRes = Bitmap.createBitmap(bd.getIntrinsicWidth(), bd.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmapRes);

            bd.setBounds(0, 0, bd.getIntrinsicWidth(), bd.getIntrinsicHeight());
            bd.setColorFilter(colorScale, PorterDuff.Mode.SRC_IN);
            bd.draw(canvas);
            // The filter and callback are cleared once the drawable has drawn into the new bitmap.
            bd.setColorFilter(null);
            bd.setCallback(null);
            if (bitmapRes != bitmap) {
                // Recycling frees the source's pixel memory at once, and only the tinted copy is
                // handed back.
                bitmap.recycle();
                bitmap = bitmapRes;
            }
        }

        return bitmap;
    }

    /**
     * Resolves the drawable by name, e.g. iconId 3 gives "pin3". getIdentifier returns 0 when no
     * such drawable exists, and then null is returned. The result is tinted by transform but,
     * unlike getPin, neither scaled nor cached.
     */
    public static Bitmap getAndroidPin(Context ctx, int iconId, int color) {

        int resource = ctx.getResources().getIdentifier("pin" + String.valueOf(iconId), "drawable", ctx.getPackageName());
        if (resource == 0) return null;

        Bitmap pinIcon = BitmapFactory.decodeResource(ctx.getResources(), resource);

        pinIcon = Helpers.transform(pinIcon, color);

        return pinIcon;

    }

    /**
     * Builds a tinted pin as a mapsforge bitmap scaled to 25 × 40 dp and caches it weakly per icon
     * and colour. It returns null when no "pin" + iconId drawable exists.
     */
    public static org.mapsforge.core.graphics.Bitmap getPin(Context ctx, int iconId, int color) {

        int resource = ctx.getResources().getIdentifier("pin" + String.valueOf(iconId), "drawable", ctx.getPackageName());
        if (resource == 0) return null;

        // The key combines icon and colour, e.g. "pin3:-65536" for opaque red, so one icon in two
        // colours takes two entries. The char ':' joins as text because the left operand is
        // already a String.
        String cacheProps = "pin" + String.valueOf(iconId) + ':' + String.valueOf(color);

        if (pinCache.containsKey(cacheProps)) {
            org.mapsforge.core.graphics.Bitmap pinIcon = pinCache.get(cacheProps).get();
            if (pinIcon != null) return pinIcon;

        }
        Bitmap pinIcon = BitmapFactory.decodeResource(ctx.getResources(), resource);

        // transform recycles the freshly decoded bitmap, which nothing else references.
        pinIcon = Helpers.transform(pinIcon, color);

        org.mapsforge.core.graphics.Bitmap fixPinIcon = AndroidGraphicFactory.convertToBitmap(new BitmapDrawable(ctx.getResources(), pinIcon));
        // The int cast truncates. At 420 dpi, 25 dp is 65.625 px and becomes 65, and 40 dp becomes
        // exactly 105.
        int w = (int) convertDpToPixel(25, ctx);
        int h = (int) convertDpToPixel(40, ctx);
        fixPinIcon.scaleTo(w, h);

        pinCache.put(cacheProps, new WeakReference<org.mapsforge.core.graphics.Bitmap>(fixPinIcon));

        return fixPinIcon;

    }

    /**
     * Referenced above its declaration, which works because static fields are initialized when the
     * class loads, before any of its methods can run.
     */
    private static Map<String, WeakReference<org.mapsforge.core.graphics.Bitmap>> pinCache = new HashMap<String, WeakReference<org.mapsforge.core.graphics.Bitmap>>();

    /**
     * Fetches the server's city_maps_gh.csv and reports true as soon as the first read returns at
     * least one byte. Any exception, a malformed URL included, is printed and yields false. This
     * does network I/O on the calling thread, which Android forbids on the main thread.
     */
    public static boolean checkIfServerOnline(Context context) {
        InputStream input = null;
        try {
            URL urlDownload = new URL(getServerUrl(context) + "city_maps_gh.csv");
            input = urlDownload.openStream();
            byte[] buff = new byte[4096];
            int len = input.read(buff);
            return (len > 0);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Returns the archive stream positioned at the first entry whose name ends in ".map", so reads
     * yield only that entry's bytes, and the caller must close it. When no such entry exists, or
     * reading fails, the stream is closed and null is returned. A missing file throws
     * FileNotFoundException.
     */
    private static ZipInputStream getMapStreamFromZip(String filenameZip) throws FileNotFoundException {
        ZipInputStream zis = new ZipInputStream(new FileInputStream(filenameZip));
        try {
            ZipEntry zipentry = zis.getNextEntry();
            while (zipentry != null) {
                String entryName = zipentry.getName();
                if (entryName.endsWith(".map")) {
                    return zis;
                }
                zipentry = zis.getNextEntry();
            }
            zis.close();
        } catch (IOException e) {
            e.printStackTrace();
            try {
                zis.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Copies the .map entry of files/maps/<filename> to dest. A missing archive does nothing, and
     * errors are printed rather than thrown, so a caller learns of success only by checking dest.
     */
    public static void extractMap(Context context, String filename, File dest) {
        File mapZipped = new File(context.getFilesDir(), "maps/" + filename);
        try {
            if (mapZipped.exists()) {
                InputStream inputStream = getMapStreamFromZip(mapZipped.getAbsolutePath());
                // An archive without a .map entry, or one that cannot be read, gives no map.
                if (inputStream == null) return;
                OutputStream outputStream = new FileOutputStream(dest);
                byte[] buffer = new byte[1024 * 64];
                int cnt = 0;
                // The stream ends at the end of the .map entry, so entries after it are never
                // copied.
                while ((cnt = inputStream.read(buffer, 0, buffer.length)) > 0) {
                    outputStream.write(buffer, 0, cnt);
                }
                outputStream.close();
                inputStream.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends a timestamp line and the throwable's stack trace to temp/stackDump.txt on external
     * storage, creating the folder if needed. A file that cannot be opened is reported on standard
     * error only.
     */
    public static void saveStackToFile(Throwable t) {
        try {
            File stackDumpFile = new File(Environment.getExternalStorageDirectory(), "temp/stackDump.txt");
            stackDumpFile.getParentFile().mkdirs();
            PrintStream prn = new PrintStream(new FileOutputStream(stackDumpFile, true), true);

            // The timestamp format follows the device's default locale.
            String timestamp = new Date(System.currentTimeMillis()).toLocaleString();
            prn.println("Time: " + timestamp);

            t.printStackTrace(prn);
            prn.flush();
            prn.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Extracts the six routing files from files/nav/<filename> into dirNav. dirNav must already
     * exist, because each file is opened directly inside it. A missing archive does nothing, and
     * I/O errors are only printed.
     */
    public static void extractNav(Context context, String filename, File dirNav) {
        File mapFile = new File(context.getFilesDir(), "nav/" + filename);

        try {
            if (mapFile.exists()) {
                extractFilesFromZip(mapFile, new String[]{"edges", "geometry", "location_index", "names", "nodes", "properties"}, dirNav);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Entry names must match a listed name exactly, so "edges" is written but "graph/edges" is
     * skipped. Unlisted entries are passed over, and a listed name the archive lacks is simply not
     * written. The archive is closed in finally on every path.
     */
    private static void extractFilesFromZip(File inputZipFile, String files[], File dirNav) throws FileNotFoundException {
        Set<String> filesSet = new HashSet<String>(Arrays.asList(files));
        ZipInputStream zis = new ZipInputStream(new FileInputStream(inputZipFile));
        try {
            ZipEntry zipentry = zis.getNextEntry();
            while (zipentry != null) {
                String entryName = zipentry.getName();
                if (filesSet.contains(entryName)) {
                    OutputStream outputStream = new FileOutputStream(new File(dirNav, entryName));
                    byte[] buffer = new byte[1024 * 64];
                    int cnt = 0;
                    while ((cnt = zis.read(buffer, 0, buffer.length)) > 0) {
                        outputStream.write(buffer, 0, cnt);
                    }
                    outputStream.close();
                }
                zipentry = zis.getNextEntry();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                zis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The Content-Encoding header must equal "gzip" exactly, case included. Only then is the body
     * wrapped for decompression, otherwise it is returned raw.
     */
    public static InputStream getInputStream(URLConnection urlConnection) throws IOException {
        if ("gzip".equals(urlConnection.getContentEncoding())) {
            return new GZIPInputStream(urlConnection.getInputStream());
        }
        return urlConnection.getInputStream();
    }


    /**
     * openConnection does not connect yet, so the timeouts and the cache setting apply when the
     * caller first reads or connects.
     */
    public static URLConnection getURLConnection(URL url) throws IOException {
        URLConnection conn = url.openConnection();
        conn.setConnectTimeout(TIMEOUT_CONNECT);
        conn.setReadTimeout(TIMEOUT_READ);
        conn.setUseCaches(false);
        return conn;
    }

    /**
     * Adding 0x100 forces three hex digits, and substring(1, 3) keeps the last two, which
     * preserves a leading zero. Byte 0x0A gives 0x10a, "10a", then "0a", and byte -1 masks to 255,
     * gives "1ff", then "ff". Output is lower-case. Null or empty input yields "".
     */
    public static String getHexString(byte[] buffer) {
        String s = "";
        if (buffer == null || buffer.length == 0) return s;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < buffer.length; i++) {
            int v = buffer[i] & 0xFF;
            String part = Integer.toHexString(v + 0x100);
            sb.append(part.substring(1, 3));
        }
        s = sb.toString();
        return s;
    }

    /**
     * After lower-casing, 'ł' is replaced by 'l' because NFD does not split it. NFD then separates
     * accented letters into base letter plus combining mark, and every character above 0x7F is
     * dropped. "Łódź" becomes "lo" + mark + "dz" + mark, then "lodz". length counts kept
     * characters at or above 'a'. For "東京" nothing is kept, so the normalized string comes back
     * unchanged.
     */
    public static String flattenToAscii(String string) {
        string = Normalizer.normalize(string.toLowerCase().replace('\u0142','l'), Normalizer.Form.NFD);
        char[] out = new char[string.length()];
        int j = 0, n = string.length(), length=0;
        for (int i = 0; i < n; ++i) {
            char c = string.charAt(i);
            if (c <= '\u007F') {
                out[j++] = c;
                if(c>='a') length++;
            }
        }
        // The result holds the j kept characters. If no kept character is at or above 'a', the
        // NFD-normalized lower-case string is returned instead.
        return length>0?new String(out, 0, j):string;
    }

    /**
     * transferType 1 gives the ".gh.zip" name and 2 the ".gpx.csv" name, e.g. "berlin.zip" becomes
     * "berlin.gh.zip". Any other value returns the filename unchanged.
     */
    public static String getTransferFilename(MapData md, int transferType) {
        return transferType== 1?md.getFilename().replace(".zip", ".gh.zip"):transferType==2?md.getFilename().replace(".zip", ".gpx.csv"):md.getFilename();
    }

    /**
     * Same result as convertDpToPixel, taking an int.
     */
    public static float dipToPixels(Context context, int dip) {
        return convertDpToPixel(dip, context);
    }

    /**
     * The image file at path scaled to widthPx wide, keeping its aspect ratio; null when the file
     * cannot be decoded.
     */
    public static Drawable getSizedDrawable(Context context, String path, int widthPx) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) return null;
        // The height keeps the aspect ratio. A 400 × 300 image at width 100 gets 300 × 100 / 400 =
        // 75. The float cast avoids integer truncation, and Math.max keeps very wide images at
        // least 1 pixel tall: 1000 × 1 at width 100 rounds 0.1 down to 0, which becomes 1.
        int heightPx = Math.max(1, Math.round((float) bitmap.getHeight() * widthPx / bitmap.getWidth()));
        return new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(bitmap, widthPx, heightPx, true));
    }

    /**
     * A filled circle in the given colour with the count written on it in white.
     */
    public static Drawable getCounter(Context context, int count, int color) {
        // The side is 18 dp rounded, e.g. 27 px at 240 dpi.
        int size = Math.round(dipToPixels(context, 18));
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        // A radius of half the side makes the circle touch all four edges of the square bitmap.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(size * 0.55f);
        paint.setTextAlign(Paint.Align.CENTER);
        // ascent is negative and descent positive. Subtracting half their sum moves the baseline
        // so the digits sit centred on the middle of the circle.
        canvas.drawText(String.valueOf(count), size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * unitsPref "0" gives metres and kilometres, any other value feet and miles.
     */
    public static String formatDistance(double metres, String unitsPref) {
        // Below 1000 m the distance is whole metres, e.g. "850 m". From there it is kilometres to
        // one decimal, e.g. 1500 gives "1.5 km". String.format uses the default locale, so the
        // decimal mark may be a comma.
        if ("0".equals(unitsPref)) {
            return metres < 1000 ? Math.round(metres) + " m" : String.format("%.1f km", metres / 1000);
        }
        // 1609.344 m per mile. Below 0.1 mi, about 161 m, feet are shown at 3.28084 ft per metre,
        // so 100 m gives "328 ft" and 5000 m gives "3.1 mi".
        double miles = metres / 1609.344;
        return miles < 0.1 ? Math.round(metres * 3.28084) + " ft" : String.format("%.1f mi", miles);
    }

    /**
     * The language tag, e.g. "ru-RU", of the language most likely spoken in the country with this
     * two-letter code; null for a code that names no country.
     */
    public static String getLangCodeForCountry(String countryCode) {
        // Locale.US keeps upper-casing independent of the device's language, so "de" always
        // becomes "DE".
        String region = countryCode.toUpperCase(Locale.US);
        if (!Arrays.asList(Locale.getISOCountries()).contains(region)) return null;
        // "und" marks an undetermined language. ICU's likely-subtags data then supplies the usual
        // language and script for the region, so "und_DE" expands to de_Latn_DE, and the method
        // returns "de-DE".
        ULocale likely = ULocale.addLikelySubtags(new ULocale("und_" + region));
        return likely.getLanguage() + "-" + likely.getCountry();
    }

    /**
     * Whether the other device (the phone, seen from the watch) is connected through the data layer.
     */
    public static boolean getConnectedState() {
        // await blocks the calling thread until the node list arrives, so this must not run on the
        // main thread.
        return !Wearable.NodeApi.getConnectedNodes(null).await().getNodes().isEmpty();
    }

    /**
     * Fills maps with the maps the watch holds: those its data listener recorded in
     * WATCH_MAPS_FILE whose .map file is in files/maps, with navigation where nav/X/ exists.
     */
    public static void loadMapData(Context context, ArrayList<MapData> maps) {
        // Clearing first means the list holds only the maps found by this load.
        maps.clear();
        for (MapData mapData : MapData.loadFromCSV(context, new File(context.getFilesDir(), WATCH_MAPS_FILE))) {
            // A row counts only if its map file exists, e.g. "berlin.zip" requires
            // files/maps/berlin.map. Rows without it are dropped.
            if (new File(context.getFilesDir(), "maps/" + mapData.getFilename().replace(".zip", ".map")).exists()) {
                // Navigation is flagged when files/nav/berlin is a directory, with ".zip" stripped
                // from the name.
                mapData.setNavigationAvailableOnWatch(new File(context.getFilesDir(), "nav/" + mapData.getFilename().replace(".zip", "")).isDirectory());
                maps.add(mapData);
            }
        }
    }
}
