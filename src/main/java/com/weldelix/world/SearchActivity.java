/*
 * Provides a watch-screen search for street or city names, with a multi-tap letter keypad, speech
 * input and a delayed lookup in StreetsDB. onCreate reads the map and an optional city from the
 * Intent, picks street or city mode, and wires all buttons once the WatchViewStub layout inflates.
 * Each edit rewrites typedText and the EditText, then calls updateHits, which restarts a Timer.
 * The timer thread queries StreetsDB and hands the results back to the UI thread in streets or
 * cities. The search button returns matches with setResult only when their count is within limits,
 * and onStop and onDestroy save the keyboard choice and release resources.
 */
package com.weldelix.world;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.support.wearable.view.WatchViewStub;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.graphhopper.coll.MapEntry;
import com.weldelix.world.data.MapData;
import com.weldelix.world.utils.Helpers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.mapsforge.core.model.LatLong;

public class SearchActivity extends Activity {

    /**
     * Preference key holding the last keyboard, either "en" or the map's lowercase country code;
     * read after layout inflation and written in onStop.
     */
    private static final String PREF_KEYBOARD = "prefKeyboard";

    /**
     * Each layout has eight strings, one per button in KEYBOARD_KEYS order; quick repeated taps
     * step through the characters of a key's string.
     */
    private static final String[] KEYBOARD_ENGLISH =
            new String[]{ "abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz" };

    private static final String[] KEYBOARD_RUSSIAN =
            new String[]{ "\u0430\u0431\u0432\u0433", "\u0434\u0435\u0451\u0436", "\u0437\u0438\u0439\u043a", "\u043b\u043c\u043d\u043e", "\u043f\u0440\u0441\u0442", "\u0443\u0444\u0445\u0446", "\u0447\u0448\u0449\u044a", "\u044b\u044c\u044d\u044e\u044f" };

    private static final String[] KEYBOARD_SERBIAN =
            new String[]{ "\u0430\u0431\u0432", "\u0433\u0434\u0452", "\u0435\u0436\u0437\u0438", "\u0458\u043a\u043b\u0459", "\u043c\u043d\u045a\u043e", "\u043f\u0440\u0441\u0442", "\u045b\u0443\u0444\u0445", "\u0446\u0447\u045f\u0448" };

    private static final String[] KEYBOARD_BULGARIAN =
            new String[]{ "\u0430\u0431\u0432", "\u0433\u0434\u0435", "\u0436\u0437\u0438\u0439", "\u043a\u043b\u043c\u043d", "\u043e\u043f\u0440\u0441", "\u0442\u0443\u0444\u0445", "\u0446\u0447\u0448\u0449", "\u044a\u044c\u044e\u044f"};


    /**
     * Keyboards offered for the current map, in the order the label cycles through them: English
     * at index 0, plus at most one entry from KEYBOARDS_MAP. The list is static, so all instances
     * share it, and it is rebuilt on every layout inflation.
     */
    private static final List<KeyboardData> KEYBOARDS = new ArrayList<>();

    /**
     * Keyed by the map's lowercase country code; the key "rs" holds a KeyboardData whose langName
     * is "sr". The last constructor argument is the button text size in dip.
     */
    private static final Map<String, KeyboardData> KEYBOARDS_MAP = new HashMap<>();
    static {
        KEYBOARDS.add(new KeyboardData("en", KEYBOARD_ENGLISH, 12));

        KEYBOARDS_MAP.put("en", new KeyboardData("en", KEYBOARD_ENGLISH, 12));
        KEYBOARDS_MAP.put("ru", new KeyboardData("ru", KEYBOARD_RUSSIAN, 10));
        KEYBOARDS_MAP.put("rs", new KeyboardData("sr", KEYBOARD_SERBIAN, 10));
        KEYBOARDS_MAP.put("bg", new KeyboardData("bg", KEYBOARD_BULGARIAN, 10));
    }

    /**
     * Button ids in the same order as each layout's strings; switchLanguage pairs them by index.
     */
    private static final int[] KEYBOARD_KEYS = new int[]{
            R.id.search_abc, R.id.search_def,
            R.id.search_ghi, R.id.search_jkl,
            R.id.search_mno, R.id.search_pqrs,
            R.id.search_tuv, R.id.search_wxyz
    };

    /**
     * Result limits: the search button returns at most 10 cities or 21 streets, and more than that
     * asks for more detail.
     */
    private static final int MAX_CITY_SIZE = 10;
    private static final int MAX_STREET_SIZE = 21;

    public static final String CITY_TYPE_FILTER = "city";

    /**
     * Intent extra holding the request code; city mode is chosen only when its value equals
     * SEARCH_CITY_REQUEST_CODE.
     */
    public static final String SEARCH_REQUEST_CODE_EXTRA = "resultCodeExtra";

    public static final int SEARCH_STREET_REQUEST_CODE = 272212;
    public static final int SEARCH_CITY_REQUEST_CODE = 272213;

    public static final String SEARCH_QUERY_EXTRA = "queryExtra";
    /**
     * Bundle with "cityName", "lat" and "lng"; when present, street lookups get this location
     * instead of null.
     */
    public static final String SEARCH_QUERY_CITY_EXTRA = "queryCityExtra";

    /**
     * The names array is set in both modes; the latitude and longitude arrays only in city mode,
     * parallel to the names.
     */
    public static final String SEARCH_RESULT_EXTRA = "resultExtra";
    public static final String SEARCH_RESULT_LAT_EXTRA = "resultLatExtra";
    public static final String SEARCH_RESULT_LNG_EXTRA = "resultLngExtra";

    private static final int SPEECH_REQUEST_CODE = 31064;

    private WatchViewStub stub;
    private View searchContainer;
    /**
     * Multi-tap window in milliseconds, also used as the lookup delay after a letter tap.
     */
    private final long KEY_TIMEOUT = 400;
    /**
     * Together with lastViewTyped and lastIdx, the state of the previous tap, used to tell a
     * repeat tap from a new letter.
     */
    private long lastTypeTimestamp = 0;
    private View lastViewTyped = null;
    private int lastIdx = 0;
    private View searchHint = null;
    private TextView textHits;

    // Repeated taps on the same key within KEY_TIMEOUT cycle through its letters
    private View.OnClickListener typeButtonClicked = new View.OnClickListener() {
        public void onClick(View v) {
            // A repeat needs the same view within 400 ms: a tap at 1000 ms after one at 700 ms on
            // the same key is a repeat, one at 1200 ms is not.
            boolean repeatTap = v == lastViewTyped && lastTypeTimestamp + KEY_TIMEOUT > System.currentTimeMillis();
            if (repeatTap) {
                lastIdx++;
            } else {
                lastIdx = 0;
            }

            Button b = (Button)v;

            String allChars = b.getText().toString();
            // The modulo wraps the index: on "abc" the fourth quick tap gives 3 % 3 = 0, the first
            // letter again.
            lastIdx = lastIdx % (allChars.length());
            char typedChar = allChars.charAt(lastIdx);

            // getSelectionEnd gives -1 when there is no selection; the branches below treat that
            // like a cursor at the end.
            int selEnd = textEdit.getSelectionEnd();
            // A follow-up tap replaces the character just before the cursor instead of inserting,
            // also when it wraps back to the first letter. With "ca" and the cursor at 2, a quick
            // second tap on "abc" gives "cb".
            if (repeatTap && typedText.length() != 0) {
                // With a single character there is nothing before it to keep, so the text becomes
                // just the new letter and the cursor goes to 1.
                if (typedText.length() > 1)
                    typedText = typedText.substring(0, selEnd - 1) + typedChar + typedText.substring(selEnd);
                else {
                    typedText = "";
                    typedText += typedChar;
                    selEnd = 1;
                }
            } else if (selEnd == -1 || selEnd == typedText.length()) {

                typedText += typedChar;
                selEnd++;
            } else {
                // Cursor inside the text: the letter is inserted there, so "abd" with the cursor
                // at 2 and "c" typed gives "abcd" with the cursor at 3.
                typedText = typedText.substring(0, selEnd) + typedChar + typedText.substring(selEnd);
                selEnd++;
            }

            // The field is rewritten from typedText; only the cursor position is read back from
            // the EditText.
            textEdit.setText(typedText);
            textEdit.setSelection(selEnd);
            lastTypeTimestamp = System.currentTimeMillis();
            lastViewTyped = v;
            // false delays the lookup by KEY_TIMEOUT, so a run of multi-taps on one key leads to a
            // single query.
            updateHits(false);
            vibrate();
        }
    };

    /**
     * A layout whose string count differs from the eight buttons is ignored entirely; the space
     * button gets the same text size as the letter keys.
     */
    private void switchLanguage(String[] keyTexts, float sz) {
        if (keyTexts.length == KEYBOARD_KEYS.length) {
            for (int i = 0; i < KEYBOARD_KEYS.length; i++) {
                Button b = (Button) stub.findViewById(KEYBOARD_KEYS[i]);
                b.setText(keyTexts[i]);
                b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sz);
            }

            ((Button)stub.findViewById(R.id.search_space)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, sz);
        }
    }

    private void vibrate() {
        Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Each call cancels the pending Timer and schedules a new one, so only the last edit within
     * the delay reaches updateHitsWorker; woDelay true waits 1 ms instead of 400.
     */
    private void updateHits(boolean woDelay) {
        searchHint.setVisibility(typedText.length() == 0 ? View.VISIBLE : View.GONE);

        // City mode looks things up from one character, street mode from three: "ab" in street
        // mode takes the else branch and drops the results.
        if (typedText.length() >= 1 && (searchCities || typedText.length() >= 3)) {
            if (searchTimer != null) {
                searchTimer.cancel();
            }
            searchTimer = new Timer();
            searchTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    updateHitsWorker();
                }
            }, woDelay ? 1 : KEY_TIMEOUT);
        } else {
            // Too short for a lookup: a pending one is dropped, and so are earlier results.
            if (searchTimer != null) {
                searchTimer.cancel();
            }
            cities = null;
            streets = null;
            // With only English the label stays hidden; otherwise it switches from a hit count
            // back to the current keyboard's name, which makes tapping it change keyboards again.
            if (KEYBOARDS.size() == 1) {
                textHits.setVisibility(View.GONE);
            } else {
                // The tag holds the current keyboard index, set when the layout inflates and on
                // each switch.
                KeyboardData cd = KEYBOARDS.get((Integer)textHits.getTag());
                textHits.setText(cd.langName);
            }
        }
    }

    /**
     * Runs on the Timer's thread, so only the StreetsDB query happens here and all view and field
     * updates are posted to the UI thread.
     */
    private void updateHitsWorker() {
        if (searchCities) {
            final Collection<MapEntry<String,Location>> found = streetsDB.getCityNamesLike(Helpers.flattenToAscii(typedText), null);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The results change only on the UI thread, where the search button reads them.
                    cities = found;
                    // Full opacity only for 1 to 9 cities; none, or 10 and more, fade the button
                    // to 0.45.
                    searchButton.setAlpha(cities.size() < MAX_CITY_SIZE && cities.size() > 0 ? 1f : 0.45f);

                    textHits.setText(String.valueOf(cities.size()));
                    textHits.setVisibility(View.VISIBLE);
                }
            });
        } else {
            final Collection<String> found;
            // Without a city from the Intent the location argument is null; with one, its
            // coordinates are passed.
            if (cityLoc == null) {
                found = streetsDB.getStreetNamesLike(Helpers.flattenToAscii(typedText), null);
            } else {
                found = streetsDB.getStreetNamesLike(Helpers.flattenToAscii(typedText), cityLoc);
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    streets = found;
                    // Full opacity only for 1 to 20 streets; none, or 21 and more, fade the
                    // button.
                    searchButton.setAlpha(streets.size() < MAX_STREET_SIZE && streets.size() > 0 ? 1f : 0.45f);

                    textHits.setText(String.valueOf(streets.size()));
                    textHits.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Pending delayed lookup; replaced on each edit and cancelled in onDestroy.
     */
    private Timer searchTimer = null;

    private ImageButton searchMic = null;

    /**
     * Latest lookup results; null means no current result, which the search button reports as not
     * found.
     */
    private Collection<String> streets = null;
    Collection<MapEntry<String,Location>> cities = null;

    /**
     * Text built by the keypad, space, backspace and speech; textEdit always shows a copy of it.
     */
    private String typedText = "";
    private EditText textEdit = null;
    private ImageButton searchButton = null;

    private MapData mapData = null;
    private StreetsDB streetsDB = null;

    private boolean searchCities = false;
    private String cityName = null;
    private LatLong cityLoc = null;

    private SharedPreferences prefs = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_address);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Its country code picks the second keyboard and the speech language, and its filename
        // releases the StreetsDB instance in onDestroy.
        mapData = new MapData(getIntent().getBundleExtra("mapSelectedExtra"));

        if (getIntent().hasExtra(SEARCH_QUERY_CITY_EXTRA)) {
            Bundle cityParams = getIntent().getBundleExtra(SEARCH_QUERY_CITY_EXTRA);
            cityName = cityParams.getString("cityName");
            cityLoc = new LatLong(cityParams.getDouble("lat"), cityParams.getDouble("lng"));
        }
        // Street mode is the default: a missing extra or any value other than
        // SEARCH_CITY_REQUEST_CODE.
        searchCities =
            getIntent().hasExtra(SEARCH_REQUEST_CODE_EXTRA) &&
            getIntent().getIntExtra(SEARCH_REQUEST_CODE_EXTRA, SEARCH_STREET_REQUEST_CODE) == SEARCH_CITY_REQUEST_CODE;

        // Paired with StreetsDB.releaseInstance in onDestroy.
        streetsDB = StreetsDB.getInstance(getApplicationContext(), mapData);

        stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
        // The views exist only after inflation, so every view field stays null and no listener is
        // set until this callback runs.
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                searchHint = stub.findViewById(R.id.search_hint);
                searchHint.setVisibility(View.VISIBLE);
                if (searchCities)
                    ((TextView)searchHint).setText(R.string.city_name_hint);

                // English always comes first; the map country's keyboard is added only when
                // KEYBOARDS_MAP has its lowercase code.
                KEYBOARDS.clear();

                KEYBOARDS.add(KEYBOARDS_MAP.get("en"));
                if (KEYBOARDS_MAP.containsKey(mapData.getCountryCode().toLowerCase())) {
                    KEYBOARDS.add(KEYBOARDS_MAP.get(mapData.getCountryCode().toLowerCase()));
                }

                textHits = (TextView)stub.findViewById(R.id.search_hits);
                if (KEYBOARDS.size() == 1)
                    textHits.setVisibility(View.GONE);

                // English at index 0 is the default; the saved code wins only if KEYBOARDS_MAP has
                // it and this map's KEYBOARDS holds that entry. indexOf matches by identity, since
                // KeyboardData keeps Object.equals and the list holds the same instances as the
                // map.
                String prefKeyboardCC = prefs.getString(PREF_KEYBOARD, "en");

                int i = 0;

                KeyboardData cd = KEYBOARDS.get(i);
                // The tag carries the keyboard index for this listener, updateHits and onStop.
                textHits.setTag(i);
                textHits.setText(cd.langName);

                if (KEYBOARDS_MAP.containsKey(prefKeyboardCC)) {
                    int idx = KEYBOARDS.indexOf(KEYBOARDS_MAP.get(prefKeyboardCC));
                    if (idx != -1) {
                        cd = KEYBOARDS.get(idx);
                        textHits.setTag(idx);
                        textHits.setText(cd.langName);
                    }
                }

                switchLanguage(cd.keysTexts, cd.textSize);

                textHits.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (KEYBOARDS.size() > 1) {
                            try {
                                // The label shows either a hit count or a language name; a count
                                // parses and the tap does nothing, while a name fails to parse and
                                // switches to the next keyboard, wrapping from index 1 of 2 back
                                // to 0.
                                int i = Integer.parseInt(textHits.getText().toString());
                            } catch (NumberFormatException e) {
                                int cdi = (Integer) textHits.getTag();
                                cdi++;
                                cdi %= KEYBOARDS.size();
                                textHits.setTag(cdi);

                                KeyboardData cd = KEYBOARDS.get(cdi);
                                textHits.setText(cd.langName);

                                switchLanguage(cd.keysTexts, cd.textSize);

                                // Switching empties the text and shows the hint again.
                                typedText = "";
                                textEdit.setText("");
                                searchHint.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });

                textEdit = (EditText)stub.findViewById(R.id.search_edit);
                textEdit.setText("");
                stub.findViewById(R.id.search_space).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Marking the space as the last view means the next letter tap is a fresh
                        // insert, never a replacement.
                        lastTypeTimestamp = System.currentTimeMillis();
                        lastViewTyped = v;

                        int selEnd = textEdit.getSelectionEnd();
                        // At the end a space is added only once: "main " stays as it is; inside
                        // the text a space is always inserted at the cursor.
                        if (selEnd == -1 || selEnd == typedText.length()) {
                            if (!typedText.endsWith(" ")) {
                                typedText += " ";
                                selEnd++;
                            }
                        } else {
                            typedText = typedText.substring(0, selEnd) + " " + typedText.substring(selEnd);
                            selEnd++;
                        }
                        textEdit.setText(typedText);
                        textEdit.setSelection(selEnd);
                        updateHits(true);

                        vibrate();
                    }
                });
                stub.findViewById(R.id.search_abc).setOnClickListener(typeButtonClicked);
                stub.findViewById(R.id.search_def).setOnClickListener(typeButtonClicked);
                stub.findViewById(R.id.search_ghi).setOnClickListener(typeButtonClicked);
                stub.findViewById(R.id.search_jkl).setOnClickListener(typeButtonClicked);
                stub.findViewById(R.id.search_mno).setOnClickListener(typeButtonClicked);
                stub.findViewById(R.id.search_pqrs).setOnClickListener(typeButtonClicked);
                stub.findViewById(R.id.search_tuv).setOnClickListener(typeButtonClicked);
                stub.findViewById(R.id.search_wxyz).setOnClickListener(typeButtonClicked);

                stub.findViewById(R.id.search_back).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deletes the character before the cursor; at the end with one or no
                        // characters the text empties and the cursor goes to 0, and at position 0
                        // inside the text nothing changes.
                        int selEnd = textEdit.getSelectionEnd();
                        if (selEnd == -1 || selEnd == typedText.length()) {
                            if (typedText.length() > 1) {
                                typedText = typedText.substring(0, typedText.length() - 1);
                                selEnd--;
                            } else {
                                typedText = "";
                                selEnd = 0;
                            }
                        } else {
                            if (selEnd > 0) {
                                typedText = typedText.substring(0, selEnd - 1) + typedText.substring(selEnd);
                                selEnd--;
                            }
                        }
                        textEdit.setText(typedText);
                        textEdit.setSelection(selEnd);
                        updateHits(true);

                        vibrate();
                    }
                });

                searchButton = (ImageButton)stub.findViewById(R.id.search_exec);
                searchButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        vibrate();

                        if (searchCities) {
                            // More than 10 cities gives the too-many message, none or no lookup
                            // gives not found, and 1 to 10 are returned.
                            if (cities != null && cities.size() > MAX_CITY_SIZE) {
                                Toast.makeText(SearchActivity.this, "Too many results, provide more details", Toast.LENGTH_SHORT).show();
                            } else if (cities == null || cities.size() == 0) {
                                Toast.makeText(SearchActivity.this, "No city with that name was found", Toast.LENGTH_SHORT).show();
                            } else {
                                // The three arrays are filled in one pass in iteration order, so
                                // index i of names, latitudes and longitudes describes the same
                                // city.
                                String[] cityNames = new String[cities.size()];
                                double[] cityLats = new double[cities.size()];
                                double[] cityLngs = new double[cities.size()];
                                int cnt = 0;
                                for (MapEntry<String,Location> c : cities) {
                                    cityNames[cnt] = c.getKey();
                                    cityLats[cnt] = c.getValue().getLatitude();
                                    cityLngs[cnt] = c.getValue().getLongitude();
                                    cnt++;
                                }
                                Intent rt = new Intent();
                                rt.putExtra(SEARCH_RESULT_EXTRA, cityNames);
                                rt.putExtra(SEARCH_RESULT_LAT_EXTRA, cityLats);
                                rt.putExtra(SEARCH_RESULT_LNG_EXTRA, cityLngs);
                                // The query is returned in the same Helpers.flattenToAscii form
                                // used for the lookup.
                                rt.putExtra(SEARCH_QUERY_EXTRA, Helpers.flattenToAscii(typedText));
                                setResult(Activity.RESULT_OK, rt);
                                finish();
                            }
                        } else if (streets != null && streets.size() > MAX_STREET_SIZE) {
                            Toast.makeText(SearchActivity.this, "Too many results, provide more details", Toast.LENGTH_SHORT).show();
                        } else if (streets == null || streets.size() == 0) {
                            Toast.makeText(SearchActivity.this, "No street with that name was found", Toast.LENGTH_SHORT).show();
                        } else {
                            Intent rt = new Intent();
                            // The street branch uses the same limits with 21: 22 or more streets
                            // are refused, 1 to 21 returned.
                            rt.putExtra(SEARCH_RESULT_EXTRA, streets.toArray(new String[streets.size()]));
                            rt.putExtra(SEARCH_QUERY_EXTRA, Helpers.flattenToAscii(typedText));
                            setResult(Activity.RESULT_OK, rt);
                            finish();
                        }
                    }
                });
                searchMic = (ImageButton)stub.findViewById(R.id.search_mic);
                searchMic.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Free-form recognition; the language is set only when Helpers maps the
                        // map's country code to one, and the result arrives in onActivityResult.
                        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                        String langCode = Helpers.getLangCodeForCountry(mapData.getCountryCode());
                        if (langCode != null)
                            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, langCode);
                        startActivityForResult(i, SPEECH_REQUEST_CODE);
                        vibrate();
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the first recognition result is used: it replaces the whole text, puts the cursor
        // at its end and starts a lookup after 1 ms.
        if (requestCode == SPEECH_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (results.size() > 0) {
                String spokenText = results.get(0);
                textEdit.setText(typedText = spokenText);
                textEdit.setSelection(typedText.length());
                updateHits(true);
            } else {
                Toast.makeText(this, "Could not recognize the text you have spoken", Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == SPEECH_REQUEST_CODE) {
            Toast.makeText(this, "Could not recognize the text you have spoken", Toast.LENGTH_LONG).show();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops a lookup from running after the activity is gone.
        if (searchTimer != null) {
            searchTimer.cancel();
        }
        if (streetsDB != null) {
            StreetsDB.releaseInstance(mapData.getFilename());
        }
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // Saving needs the layout to have inflated, which is when the tag becomes an Integer.
        if (prefs != null && mapData != null && textHits != null && textHits.getTag() instanceof Integer) {

            KeyboardData cd = KEYBOARDS.get((Integer)textHits.getTag());
            // A non-English choice is saved as the map's lowercase country code, the key used in
            // KEYBOARDS_MAP when restoring, so the "rs" entry whose langName is "sr" still
            // restores.
            if (!cd.langName.equals("en"))
                prefs.edit().putString(PREF_KEYBOARD, mapData.getCountryCode().toLowerCase()).apply();
            else
                prefs.edit().putString(PREF_KEYBOARD, "en").apply();
        }

        super.onStop();
    }

    /**
     * One keyboard: the name shown on the hits label, eight key strings, and the text size in dip
     * for the keys.
     */
    private static class KeyboardData {
        public String langName;
        public String[] keysTexts;
        public float textSize;

        public KeyboardData(String langName, String[] keysTexts, float textSize) {
            this.langName = langName;
            this.keysTexts = keysTexts;
            this.textSize = textSize;
        }
    }

}
