/*
 * Holds static lookup tables that map point-of-interest type keys to one of eleven category keys,
 * and each category key to an icon name and an Android color, along with per-type icon overrides
 * and a set of type keys flagged for showing. Static initializer blocks fill the tables once, in
 * textual order, during class initialization, so a later block overwrites an earlier mapping for
 * the same type key. An instance stands for one category: the constructor derives a display name
 * and reads the icon and color from the tables. addPOIData collects POIData items and gives any
 * item without an icon either its type icon or the category icon. sortPOIsByDistance then orders
 * the collected items from nearest to farthest.
 */
package com.weldelix.world.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every instance reads the same public static tables, and any other class can read or change them
 * directly, so a change to a map made after class initialization affects every instance created
 * later.
 */
public class POICategory {

    /**
     * Maps a type key to its category key. A type key can appear in only one category, so when two
     * blocks list the same type, the block that runs last decides the result.
     */
    public static final Map<String, String> POICategoryMap = new HashMap<>();
    /**
     * Maps each of the eleven category keys to the icon name the constructor copies into iconName.
     * addPOIData also uses it as the fallback icon for a type that has no entry in TypeIconMap.
     */
    public static final Map<String, String> CategoryIconMap = new HashMap<>();
    /**
     * Per-type icon overrides that addPOIData checks before falling back to the category icon.
     * Many type keys share one icon, as with the four toilet variants that all map to toilets.
     */
    public static final Map<String, String> TypeIconMap = new HashMap<>();
    /**
     * Category key to an android.graphics.Color int. The values are not unique: health and
     * transport both use MAGENTA, and place_of_worship and tourist both use CYAN, so color alone
     * cannot tell those categories apart.
     */
    public static final Map<String, Integer> CategoryColorMap = new HashMap<>();
    public static final Map<String, String> TypeSubCategoryMap = new HashMap<>();
    /**
     * Type keys flagged for showing. Each block adds only part of its own types, so a type can
     * have a category and an icon and still be missing here, as with alpinehut or shelter. Because
     * this is a HashSet, a type added by two blocks is stored once.
     */
    public static final Set<String> ShowPOISet = new HashSet<>();

    // accommodation
    static {
        // Each block follows the same order: type-to-category entries first, then the category's
        // icon and color, then the shown types, then the per-type icons. The blocks run top to
        // bottom when the class is first initialized.
        POICategoryMap.put("alpinehut", "accommodation");
        POICategoryMap.put("bed_and_breakfast", "accommodation");
        POICategoryMap.put("bed_and_breakfast2", "accommodation");
        POICategoryMap.put("camping", "accommodation");
        POICategoryMap.put("caravan_park", "accommodation");
        POICategoryMap.put("chalet", "accommodation");
        POICategoryMap.put("chalet2", "accommodation");
        POICategoryMap.put("hostel", "accommodation");
        POICategoryMap.put("hotel", "accommodation");
        POICategoryMap.put("hotel2", "accommodation");
        POICategoryMap.put("motel", "accommodation");
        POICategoryMap.put("shelter", "accommodation");
        POICategoryMap.put("shelter2", "accommodation");
        POICategoryMap.put("youth_hostel", "accommodation");

        // The constructor of an accommodation category copies apartment-3 as its icon. Types here
        // without their own TypeIconMap entry, such as hotel or chalet, end up with this icon
        // through addPOIData.
        CategoryIconMap.put("accommodation", "apartment-3");
        CategoryColorMap.put("accommodation", Color.RED);

        // Of the fourteen accommodation types, alpinehut, camping, caravan_park, chalet, chalet2,
        // shelter and shelter2 are left out of the shown set.
        ShowPOISet.add("bed_and_breakfast");
        ShowPOISet.add("bed_and_breakfast2");
        ShowPOISet.add("hostel");
        ShowPOISet.add("hotel");
        ShowPOISet.add("hotel2");
        ShowPOISet.add("motel");
        ShowPOISet.add("youth_hostel");

        // hostel and youth_hostel share one icon, and shelter and shelter2 share another. A type
        // key listed above but absent here, such as hotel, falls back to the category icon.
        TypeIconMap.put("hostel", "youthhostel");
        TypeIconMap.put("youth_hostel", "youthhostel");
        TypeIconMap.put("shelter", "hostel_0star");
        TypeIconMap.put("shelter2", "hostel_0star");
        TypeIconMap.put("motel", "motel-2");
        TypeIconMap.put("alpinehut", "hut");
        TypeIconMap.put("camping", "camping-2");
        TypeIconMap.put("caravan_park", "camping-2");

    }

    // amenity
    static {
        POICategoryMap.put("bench", "amenity");
        POICategoryMap.put("court", "amenity");
        POICategoryMap.put("firestation", "amenity");
        POICategoryMap.put("firestation2", "amenity");
        POICategoryMap.put("firestation3", "amenity");
        // The tourist block later puts fountain again, so after class initialization
        // POICategoryMap maps fountain to tourist, not amenity.
        POICategoryMap.put("fountain", "amenity");
        POICategoryMap.put("fountain2", "amenity");
        POICategoryMap.put("library", "amenity");
        POICategoryMap.put("library2", "amenity");
        // The sport block later puts playground again, so after class initialization
        // POICategoryMap maps playground to sport, not amenity.
        POICategoryMap.put("playground", "amenity");
        POICategoryMap.put("police", "amenity");
        POICategoryMap.put("police2", "amenity");
        POICategoryMap.put("post_box", "amenity");
        POICategoryMap.put("post_office", "amenity");
        POICategoryMap.put("prison", "amenity");
        POICategoryMap.put("public_building", "amenity");
        POICategoryMap.put("public_building2", "amenity");
        POICategoryMap.put("recycling", "amenity");
        POICategoryMap.put("survey_point", "amenity");
        POICategoryMap.put("telephone", "amenity");
        POICategoryMap.put("toilets", "amenity");
        POICategoryMap.put("toilets_disabled", "amenity");
        POICategoryMap.put("toilets_men", "amenity");
        POICategoryMap.put("toilets_women", "amenity");
        POICategoryMap.put("town_hall", "amenity");
        POICategoryMap.put("town_hall2", "amenity");
        POICategoryMap.put("waste_bin", "amenity");
        POICategoryMap.put("embassy", "amenity");
        POICategoryMap.put("embassy2", "amenity");

        CategoryIconMap.put("amenity", "information");
        CategoryColorMap.put("amenity", Color.BLUE);

        // Types such as bench, court, library, prison and waste_bin are given a category and some
        // an icon, but they are not added to the shown set.
        ShowPOISet.add("fountain");
        ShowPOISet.add("fountain2");
        ShowPOISet.add("police");
        ShowPOISet.add("police2");
        ShowPOISet.add("post_box");
        ShowPOISet.add("post_office");
        ShowPOISet.add("toilets");
        ShowPOISet.add("toilets_disabled");
        ShowPOISet.add("toilets_men");
        ShowPOISet.add("toilets_women");
        ShowPOISet.add("town_hall");
        ShowPOISet.add("town_hall2");
        ShowPOISet.add("embassy");
        ShowPOISet.add("embassy2");

        // A type missing here, for example prison or town_hall, gets the category icon information
        // when it is added through addPOIData.
        TypeIconMap.put("embassy", "embassy");
        TypeIconMap.put("embassy2", "embassy");
        TypeIconMap.put("toilets", "toilets");
        TypeIconMap.put("toilets_disabled", "toilets");
        TypeIconMap.put("toilets_men", "toilets");
        TypeIconMap.put("toilets_women", "toilets");
        TypeIconMap.put("post_box", "postal");
        TypeIconMap.put("post_office", "postal");
        TypeIconMap.put("police", "police");
        TypeIconMap.put("police2", "police");
        TypeIconMap.put("fountain", "fountain-2");
        TypeIconMap.put("fountain2", "fountain-2");
        TypeIconMap.put("court", "court");
        TypeIconMap.put("library", "library");
        TypeIconMap.put("library2", "library");
        TypeIconMap.put("firestation", "firemen");
        TypeIconMap.put("firestation2", "firemen");
        TypeIconMap.put("firestation3", "firemen");
        TypeIconMap.put("recycling", "recycle");
        TypeIconMap.put("telephone", "telephone");
        TypeIconMap.put("bench", "waiting");

    }

    // education
    static {
        POICategoryMap.put("college", "education");
        POICategoryMap.put("college_vocational", "education");
        POICategoryMap.put("nursery", "education");
        POICategoryMap.put("nursery2", "education");
        POICategoryMap.put("nursery3", "education");
        POICategoryMap.put("school", "education");
        POICategoryMap.put("school_primary", "education");
        POICategoryMap.put("school_secondary", "education");
        POICategoryMap.put("university", "education");

        CategoryIconMap.put("education", "university");
        CategoryColorMap.put("education", Color.YELLOW);

        // Only college and university of the education types are flagged for showing. The school
        // and nursery variants still receive their own icons below.
        ShowPOISet.add("college");
        ShowPOISet.add("university");

        // college, college_vocational and university have no entry here, so they get the category
        // icon university through addPOIData.
        TypeIconMap.put("school", "school");
        TypeIconMap.put("school_primary", "school");
        TypeIconMap.put("school_secondary", "highschool");
        TypeIconMap.put("nursery", "nursery");
        TypeIconMap.put("nursery2", "nursery");
        TypeIconMap.put("nursery3", "nursery");

    }

    // food
    static {
        POICategoryMap.put("bar", "food");
        POICategoryMap.put("biergarten", "food");
        POICategoryMap.put("cafe", "food");
        // drinkingtap is the only food type left out of the shown set below, though it still has
        // its own icon.
        POICategoryMap.put("drinkingtap", "food");
        POICategoryMap.put("fastfood", "food");
        POICategoryMap.put("fastfood2", "food");
        POICategoryMap.put("fastfood_pizza", "food");
        POICategoryMap.put("ice_cream", "food");
        POICategoryMap.put("pizza", "food");
        POICategoryMap.put("pub", "food");
        POICategoryMap.put("restaurant", "food");

        CategoryIconMap.put("food", "restaurant");
        CategoryColorMap.put("food", Color.GREEN);

        ShowPOISet.add("bar");
        ShowPOISet.add("biergarten");
        ShowPOISet.add("cafe");
        ShowPOISet.add("fastfood");
        ShowPOISet.add("fastfood2");
        ShowPOISet.add("fastfood_pizza");
        ShowPOISet.add("ice_cream");
        ShowPOISet.add("pizza");
        ShowPOISet.add("pub");
        ShowPOISet.add("restaurant");

        // Only seven food types get their own icon. bar, cafe's neighbours fastfood and fastfood2,
        // and restaurant fall back to the category icon restaurant, so a bar and a restaurant show
        // the same icon.
        TypeIconMap.put("pub", "bar");
        TypeIconMap.put("biergarten", "beergarden");
        TypeIconMap.put("cafe", "coffee");
        TypeIconMap.put("pizza", "pizzaria");
        TypeIconMap.put("fastfood_pizza", "pizzaria");
        TypeIconMap.put("ice_cream", "icecream");
        TypeIconMap.put("drinkingtap", "drinkingfountain");

    }

    // health
    static {
        POICategoryMap.put("dentist", "health");
        POICategoryMap.put("doctors", "health");
        POICategoryMap.put("doctors2", "health");
        POICategoryMap.put("hospital", "health");
        POICategoryMap.put("hospital_emergency", "health");
        POICategoryMap.put("hospital_emergency2", "health");
        POICategoryMap.put("opticians", "health");
        POICategoryMap.put("pharmacy", "health");
        POICategoryMap.put("pharmacy_dispencing", "health");
        // veterinary is the one health type not added to the shown set below, though it has its
        // own icon.
        POICategoryMap.put("veterinary", "health");

        CategoryIconMap.put("health", "medicine");
        CategoryColorMap.put("health", Color.MAGENTA);

        ShowPOISet.add("dentist");
        ShowPOISet.add("doctors");
        ShowPOISet.add("doctors2");
        ShowPOISet.add("hospital");
        ShowPOISet.add("hospital_emergency");
        ShowPOISet.add("hospital_emergency2");
        ShowPOISet.add("opticians");
        ShowPOISet.add("pharmacy");
        ShowPOISet.add("pharmacy_dispencing");

        // doctors and doctors2 have no entry here, so they fall back to the category icon
        // medicine.
        TypeIconMap.put("pharmacy", "drugstore");
        TypeIconMap.put("pharmacy_dispencing", "drugstore");
        TypeIconMap.put("veterinary", "veterinary");
        TypeIconMap.put("hospital", "hospital-building");
        TypeIconMap.put("hospital_emergency", "hospital-building");
        TypeIconMap.put("hospital_emergency2", "hospital-building");
        TypeIconMap.put("opticians", "ophthalmologist");
        TypeIconMap.put("dentist", "dentist");

    }

    // money
    static {
        // All five money types are also in the shown set. Only currency_exchange and the two atm
        // types get their own icon, and bank and bank2 use the category icon bank.
        POICategoryMap.put("atm", "money");
        POICategoryMap.put("atm2", "money");
        POICategoryMap.put("bank", "money");
        POICategoryMap.put("bank2", "money");
        POICategoryMap.put("currency_exchange", "money");

        CategoryIconMap.put("money", "bank");
        CategoryColorMap.put("money", Color.GRAY);

        ShowPOISet.add("atm");
        ShowPOISet.add("atm2");
        ShowPOISet.add("bank");
        ShowPOISet.add("bank2");
        ShowPOISet.add("currency_exchange");

        TypeIconMap.put("currency_exchange", "currencyexchange");
        TypeIconMap.put("atm", "atm-2");
        TypeIconMap.put("atm2", "atm-2");

    }

    // place of worship
    static {
        POICategoryMap.put("bahai", "place_of_worship");
        POICategoryMap.put("bahai3", "place_of_worship");
        POICategoryMap.put("buddhist", "place_of_worship");
        POICategoryMap.put("buddhist3", "place_of_worship");
        POICategoryMap.put("christian", "place_of_worship");
        POICategoryMap.put("christian3", "place_of_worship");
        POICategoryMap.put("hindu", "place_of_worship");
        POICategoryMap.put("hindu3", "place_of_worship");
        POICategoryMap.put("islamic", "place_of_worship");
        POICategoryMap.put("islamic3", "place_of_worship");
        POICategoryMap.put("jain", "place_of_worship");
        POICategoryMap.put("jain3", "place_of_worship");
        POICategoryMap.put("jewish", "place_of_worship");
        POICategoryMap.put("jewish3", "place_of_worship");
        POICategoryMap.put("shinto", "place_of_worship");
        POICategoryMap.put("shinto3", "place_of_worship");
        POICategoryMap.put("sikh", "place_of_worship");
        POICategoryMap.put("sikh3", "place_of_worship");
        // unknown and unknown3 are ordinary type keys here, grouped with the other worship types
        // and shown like them.
        POICategoryMap.put("unknown", "place_of_worship");
        POICategoryMap.put("unknown3", "place_of_worship");

        CategoryIconMap.put("place_of_worship", "temple-2");
        // The same CYAN is used for tourist, so these two categories share a color.
        CategoryColorMap.put("place_of_worship", Color.CYAN);

        ShowPOISet.add("bahai");
        ShowPOISet.add("bahai3");
        ShowPOISet.add("buddhist");
        ShowPOISet.add("buddhist3");
        ShowPOISet.add("christian");
        ShowPOISet.add("christian3");
        ShowPOISet.add("hindu");
        ShowPOISet.add("hindu3");
        ShowPOISet.add("islamic");
        ShowPOISet.add("islamic3");
        ShowPOISet.add("jain");
        ShowPOISet.add("jain3");
        ShowPOISet.add("jewish");
        ShowPOISet.add("jewish3");
        ShowPOISet.add("shinto");
        ShowPOISet.add("shinto3");
        ShowPOISet.add("sikh");
        ShowPOISet.add("sikh3");
        ShowPOISet.add("unknown");
        ShowPOISet.add("unknown3");

        // bahai, jain, shinto and unknown, with their 3 variants, have no entry here and fall back
        // to the category icon temple-2.
        TypeIconMap.put("jewish", "synagogue-2");
        TypeIconMap.put("jewish3", "synagogue-2");
        TypeIconMap.put("hindu", "templehindu");
        TypeIconMap.put("hindu3", "templehindu");
        TypeIconMap.put("sikh", "sikh");
        TypeIconMap.put("sikh3", "sikh");
        TypeIconMap.put("islamic", "mosquee");
        TypeIconMap.put("islamic3", "mosquee");
        TypeIconMap.put("buddhist", "pagoda-2");
        TypeIconMap.put("buddhist3", "pagoda-2");
        TypeIconMap.put("christian", "cathedral");
        TypeIconMap.put("christian3", "cathedral");

    }

    // shopping
    static {
        POICategoryMap.put("alcohol", "shopping");
        POICategoryMap.put("bakery", "shopping");
        POICategoryMap.put("bicycle", "shopping");
        POICategoryMap.put("book", "shopping");
        POICategoryMap.put("butcher", "shopping");
        POICategoryMap.put("butcher2", "shopping");
        POICategoryMap.put("car", "shopping");
        POICategoryMap.put("car_repair", "shopping");
        POICategoryMap.put("clothes", "shopping");
        POICategoryMap.put("computer", "shopping");
        POICategoryMap.put("confectionery", "shopping");
        POICategoryMap.put("convenience", "shopping");
        POICategoryMap.put("copyshop", "shopping");
        POICategoryMap.put("department_store", "shopping");
        POICategoryMap.put("diy", "shopping");
        // The three estateagent variants, butcher, butcher2, hearing_aids, tackle and video_rental
        // are given the shopping category but are not in the shown set that follows.
        POICategoryMap.put("estateagent", "shopping");
        POICategoryMap.put("estateagent2", "shopping");
        POICategoryMap.put("estateagent3", "shopping");
        POICategoryMap.put("fish", "shopping");
        POICategoryMap.put("florist", "shopping");
        POICategoryMap.put("garden_centre", "shopping");
        POICategoryMap.put("gift", "shopping");
        POICategoryMap.put("greengrocer", "shopping");
        POICategoryMap.put("hairdresser", "shopping");
        POICategoryMap.put("hearing_aids", "shopping");
        POICategoryMap.put("hifi", "shopping");
        POICategoryMap.put("jewelry", "shopping");
        POICategoryMap.put("jewelry2", "shopping");
        POICategoryMap.put("kiosk", "shopping");
        POICategoryMap.put("laundrette", "shopping");
        POICategoryMap.put("marketplace", "shopping");
        POICategoryMap.put("mobile_phone", "shopping");
        POICategoryMap.put("motorcycle", "shopping");
        POICategoryMap.put("music", "shopping");
        POICategoryMap.put("newspaper", "shopping");
        POICategoryMap.put("pet", "shopping");
        POICategoryMap.put("pet2", "shopping");
        POICategoryMap.put("photo", "shopping");
        POICategoryMap.put("supermarket", "shopping");
        POICategoryMap.put("tackle", "shopping");
        POICategoryMap.put("tobacco", "shopping");
        POICategoryMap.put("toys", "shopping");
        POICategoryMap.put("vending_machine", "shopping");
        POICategoryMap.put("video_rental", "shopping");

        CategoryIconMap.put("shopping", "supermarket");
        CategoryColorMap.put("shopping", Color.LTGRAY);

        ShowPOISet.add("alcohol");
        ShowPOISet.add("bakery");
        ShowPOISet.add("bicycle");
        ShowPOISet.add("book");
        ShowPOISet.add("car");
        ShowPOISet.add("car_repair");
        ShowPOISet.add("clothes");
        ShowPOISet.add("computer");
        ShowPOISet.add("confectionery");
        ShowPOISet.add("convenience");
        ShowPOISet.add("copyshop");
        ShowPOISet.add("department_store");
        ShowPOISet.add("diy");
        ShowPOISet.add("fish");
        ShowPOISet.add("florist");
        ShowPOISet.add("garden_centre");
        ShowPOISet.add("gift");
        ShowPOISet.add("greengrocer");
        ShowPOISet.add("hairdresser");
        ShowPOISet.add("hifi");
        ShowPOISet.add("jewelry");
        ShowPOISet.add("jewelry2");
        ShowPOISet.add("kiosk");
        ShowPOISet.add("laundrette");
        ShowPOISet.add("marketplace");
        ShowPOISet.add("mobile_phone");
        ShowPOISet.add("motorcycle");
        ShowPOISet.add("music");
        ShowPOISet.add("newspaper");
        ShowPOISet.add("pet");
        ShowPOISet.add("pet2");
        ShowPOISet.add("photo");
        ShowPOISet.add("supermarket");
        ShowPOISet.add("tobacco");
        ShowPOISet.add("toys");
        ShowPOISet.add("vending_machine");

        TypeIconMap.put("hairdresser", "barber");
        TypeIconMap.put("bicycle", "bicycle_shop");
        TypeIconMap.put("convenience", "conveniencestore");
        TypeIconMap.put("newspaper", "newsagent");
        TypeIconMap.put("jewelry", "jewelry");
        TypeIconMap.put("jewelry2", "jewelry");
        // book reuses the library icon that the amenity block also gives to library and library2.
        TypeIconMap.put("book", "library");
        TypeIconMap.put("car", "car");
        TypeIconMap.put("car_repair", "repair");
        TypeIconMap.put("clothes", "clothers_male");
        TypeIconMap.put("computer", "computers");
        TypeIconMap.put("department_store", "departmentstore");
        TypeIconMap.put("estateagent", "apartment-3");
        TypeIconMap.put("estateagent2", "apartment-3");
        TypeIconMap.put("estateagent3", "apartment-3");
        // alcohol, butcher, confectionery, copyshop, diy, garden_centre, hearing_aids, tackle and
        // video_rental have no entry in this block, so they fall back to supermarket, the category
        // icon.
        TypeIconMap.put("fish", "restaurant_fish");
        TypeIconMap.put("florist", "flowers");
        TypeIconMap.put("gift", "gifts");
        TypeIconMap.put("greengrocer", "grocery");
        TypeIconMap.put("hifi", "music");
        TypeIconMap.put("kiosk", "kiosk");
        TypeIconMap.put("laundrette", "laundromat");
        TypeIconMap.put("marketplace", "market");
        TypeIconMap.put("mobile_phone", "phones");
        TypeIconMap.put("motorcycle", "motorbike");
        TypeIconMap.put("music", "music");
        TypeIconMap.put("pet", "pets");
        TypeIconMap.put("pet2", "pets");
        TypeIconMap.put("photo", "photography");
        TypeIconMap.put("supermarket", "supermarket");
        TypeIconMap.put("tobacco", "smoking");
        TypeIconMap.put("toys", "toys");
        TypeIconMap.put("vending_machine", "gumball_machine");
        TypeIconMap.put("bakery", "bread");

    }

    // sport
    static {
        POICategoryMap.put("archery", "sport");
        POICategoryMap.put("baseball", "sport");
        POICategoryMap.put("canoe", "sport");
        POICategoryMap.put("cricket", "sport");
        POICategoryMap.put("diving", "sport");
        POICategoryMap.put("golf", "sport");
        POICategoryMap.put("gym", "sport");
        POICategoryMap.put("gymnasium", "sport");
        POICategoryMap.put("gymnasium2", "sport");
        POICategoryMap.put("hillclimbing", "sport");
        POICategoryMap.put("horse_racing", "sport");
        POICategoryMap.put("iceskating", "sport");
        POICategoryMap.put("jetski", "sport");
        POICategoryMap.put("leisure_centre", "sport");
        POICategoryMap.put("minature_golf", "sport");
        POICategoryMap.put("motorracing", "sport");
        // This put replaces the amenity mapping for playground made in an earlier block, because
        // this block runs later.
        POICategoryMap.put("playground", "sport");
        POICategoryMap.put("sailing", "sport");
        POICategoryMap.put("shooting", "sport");
        POICategoryMap.put("skiing_crosscountry", "sport");
        POICategoryMap.put("skiing_downhill", "sport");
        POICategoryMap.put("snooker", "sport");
        POICategoryMap.put("soccer", "sport");
        POICategoryMap.put("stadium", "sport");
        POICategoryMap.put("swimming_indoor", "sport");
        POICategoryMap.put("swimming_outdoor", "sport");
        POICategoryMap.put("tennis", "sport");
        POICategoryMap.put("windsurfing", "sport");

        CategoryIconMap.put("sport", "bike_rising");
        CategoryColorMap.put("sport", Color.DKGRAY);

        // Every type key listed for sport above is also added here, so each sport type is flagged
        // for showing.
        ShowPOISet.add("archery");
        ShowPOISet.add("baseball");
        ShowPOISet.add("canoe");
        ShowPOISet.add("cricket");
        ShowPOISet.add("diving");
        ShowPOISet.add("golf");
        ShowPOISet.add("gym");
        ShowPOISet.add("gymnasium");
        ShowPOISet.add("gymnasium2");
        ShowPOISet.add("hillclimbing");
        ShowPOISet.add("horse_racing");
        ShowPOISet.add("iceskating");
        ShowPOISet.add("jetski");
        ShowPOISet.add("leisure_centre");
        ShowPOISet.add("minature_golf");
        ShowPOISet.add("motorracing");
        ShowPOISet.add("playground");
        ShowPOISet.add("sailing");
        ShowPOISet.add("shooting");
        ShowPOISet.add("skiing_crosscountry");
        ShowPOISet.add("skiing_downhill");
        ShowPOISet.add("snooker");
        ShowPOISet.add("soccer");
        ShowPOISet.add("stadium");
        ShowPOISet.add("swimming_indoor");
        ShowPOISet.add("swimming_outdoor");
        ShowPOISet.add("tennis");
        ShowPOISet.add("windsurfing");

        // canoe, cricket, jetski, leisure_centre and snooker have no entry here, so they fall back
        // to the category icon bike_rising.
        TypeIconMap.put("archery", "archery");
        TypeIconMap.put("baseball", "baseball");
        TypeIconMap.put("diving", "scubadiving");
        TypeIconMap.put("golf", "golfing");
        TypeIconMap.put("gym", "jogging");
        TypeIconMap.put("gymnasium", "jogging");
        TypeIconMap.put("gymnasium2", "jogging");
        TypeIconMap.put("hillclimbing", "climbing");
        TypeIconMap.put("horse_racing", "horseriding");
        TypeIconMap.put("iceskating", "iceskating");
        TypeIconMap.put("minature_golf", "golfing");
        TypeIconMap.put("motorracing", "motorbike");
        TypeIconMap.put("playground", "playground");
        TypeIconMap.put("sailing", "sailing");
        TypeIconMap.put("shooting", "shootingrange");
        TypeIconMap.put("skiing_crosscountry", "skiing");
        TypeIconMap.put("skiing_downhill", "skiing");
        TypeIconMap.put("soccer", "soccer");
        TypeIconMap.put("stadium", "stadium");
        TypeIconMap.put("swimming_indoor", "swimming");
        TypeIconMap.put("swimming_outdoor", "swimming");
        TypeIconMap.put("tennis", "tennis");
        TypeIconMap.put("windsurfing", "windsurfing");

    }

    // tourist
    static {
        POICategoryMap.put("archaeological", "tourist");
        POICategoryMap.put("archaeological2", "tourist");
        POICategoryMap.put("art_gallery", "tourist");
        POICategoryMap.put("art_gallery2", "tourist");
        POICategoryMap.put("attraction", "tourist");
        POICategoryMap.put("battlefield", "tourist");
        POICategoryMap.put("beach", "tourist");
        POICategoryMap.put("casino", "tourist");
        POICategoryMap.put("castle", "tourist");
        POICategoryMap.put("castle2", "tourist");
        POICategoryMap.put("cinema", "tourist");
        POICategoryMap.put("cinema2", "tourist");
        POICategoryMap.put("clock", "tourist");
        // This overwrites the earlier amenity mapping for fountain. The TypeIconMap entry for
        // fountain below repeats the same icon, so the icon does not change.
        POICategoryMap.put("fountain", "tourist");
        POICategoryMap.put("guidepost", "tourist");
        POICategoryMap.put("information", "tourist");
        POICategoryMap.put("map", "tourist");
        POICategoryMap.put("memorial", "tourist");
        POICategoryMap.put("monument", "tourist");
        POICategoryMap.put("museum", "tourist");
        POICategoryMap.put("picnic", "tourist");
        POICategoryMap.put("ruin", "tourist");
        POICategoryMap.put("steam_train", "tourist");
        POICategoryMap.put("theatre", "tourist");
        POICategoryMap.put("theme_park", "tourist");
        // view_point, wayside_cross and wayside_shrine are the only tourist types not added to the
        // shown set, though the two wayside types still get their own icons.
        POICategoryMap.put("view_point", "tourist");
        POICategoryMap.put("waterwheel", "tourist");
        POICategoryMap.put("wayside_cross", "tourist");
        POICategoryMap.put("wayside_shrine", "tourist");
        POICategoryMap.put("windmill", "tourist");
        POICategoryMap.put("wreck", "tourist");
        POICategoryMap.put("zoo", "tourist");

        CategoryIconMap.put("tourist", "mapicon");
        // The same CYAN as place_of_worship.
        CategoryColorMap.put("tourist", Color.CYAN);

        ShowPOISet.add("archaeological");
        ShowPOISet.add("archaeological2");
        ShowPOISet.add("art_gallery");
        ShowPOISet.add("art_gallery2");
        ShowPOISet.add("attraction");
        ShowPOISet.add("battlefield");
        ShowPOISet.add("beach");
        ShowPOISet.add("casino");
        ShowPOISet.add("castle");
        ShowPOISet.add("castle2");
        ShowPOISet.add("cinema");
        ShowPOISet.add("cinema2");
        ShowPOISet.add("clock");
        ShowPOISet.add("fountain");
        ShowPOISet.add("guidepost");
        ShowPOISet.add("information");
        ShowPOISet.add("map");
        ShowPOISet.add("memorial");
        ShowPOISet.add("monument");
        ShowPOISet.add("museum");
        ShowPOISet.add("picnic");
        ShowPOISet.add("ruin");
        ShowPOISet.add("steam_train");
        ShowPOISet.add("theatre");
        ShowPOISet.add("theme_park");
        ShowPOISet.add("waterwheel");
        ShowPOISet.add("windmill");
        ShowPOISet.add("wreck");
        ShowPOISet.add("zoo");

        // guidepost, map, view_point and wreck have no entry here and fall back to the category
        // icon mapicon.
        TypeIconMap.put("museum", "museum_crafts");
        TypeIconMap.put("cinema", "cinema");
        TypeIconMap.put("cinema2", "cinema");
        TypeIconMap.put("memorial", "memorial");
        TypeIconMap.put("monument", "monument");
        TypeIconMap.put("beach", "beach");
        TypeIconMap.put("casino", "casino-2");
        TypeIconMap.put("zoo", "zoo");
        TypeIconMap.put("windmill", "windmill-2");
        TypeIconMap.put("waterwheel", "watermill-2");
        TypeIconMap.put("ruin", "ruins-2");
        TypeIconMap.put("attraction", "pyramid");
        // This repeats the amenity block's mapping for fountain with the same value, so the result
        // is unchanged whichever block runs last.
        TypeIconMap.put("fountain", "fountain-2");
        TypeIconMap.put("art_gallery", "museum_art");
        TypeIconMap.put("art_gallery2", "museum_art");
        TypeIconMap.put("archaeological", "museum_archeological");
        TypeIconMap.put("archaeological2", "museum_archeological");
        TypeIconMap.put("steam_train", "steamtrain");
        TypeIconMap.put("castle", "castle-2");
        TypeIconMap.put("castle2", "castle-2");
        TypeIconMap.put("clock", "clock");
        TypeIconMap.put("information", "information");
        TypeIconMap.put("picnic", "picnic-2");
        TypeIconMap.put("theatre", "theater");
        TypeIconMap.put("theme_park", "themepark");
        TypeIconMap.put("wayside_cross", "cross-2");
        TypeIconMap.put("wayside_shrine", "chapel-2");
        TypeIconMap.put("battlefield", "museum_war");

    }

    // transport
    static {
        POICategoryMap.put("aerodrome", "transport");
        POICategoryMap.put("aerodrome2", "transport");
        POICategoryMap.put("airport", "transport");
        POICategoryMap.put("airport2", "transport");
        POICategoryMap.put("airport_gate", "transport");
        POICategoryMap.put("airport_terminal", "transport");
        POICategoryMap.put("bus_station", "transport");
        POICategoryMap.put("bus_stop", "transport");
        POICategoryMap.put("bus_stop2", "transport");
        POICategoryMap.put("car_share", "transport");
        POICategoryMap.put("emergency_phone", "transport");
        POICategoryMap.put("ford", "transport");
        POICategoryMap.put("fuel", "transport");
        POICategoryMap.put("fuel_lpg", "transport");
        POICategoryMap.put("helicopter", "transport");
        POICategoryMap.put("helicopter_pad", "transport");
        POICategoryMap.put("lighthouse", "transport");
        POICategoryMap.put("marina", "transport");
        POICategoryMap.put("parking", "transport");
        POICategoryMap.put("parking_bicycle", "transport");
        POICategoryMap.put("parking_car", "transport");
        POICategoryMap.put("parking_car_paid", "transport");
        POICategoryMap.put("parking_disabled", "transport");
        POICategoryMap.put("parking_private", "transport");
        POICategoryMap.put("parking_private2", "transport");
        POICategoryMap.put("parking_private3", "transport");
        POICategoryMap.put("port", "transport");
        POICategoryMap.put("rental_bicycle", "transport");
        POICategoryMap.put("rental_car", "transport");
        POICategoryMap.put("slipway", "transport");
        POICategoryMap.put("speedbump", "transport");
        POICategoryMap.put("subway", "transport");
        POICategoryMap.put("taxi_rank", "transport");
        POICategoryMap.put("traffic_lights", "transport");
        POICategoryMap.put("train_station", "transport");
        POICategoryMap.put("train_station2", "transport");
        POICategoryMap.put("tram_stop", "transport");
        POICategoryMap.put("turning_circle", "transport");
        POICategoryMap.put("walking", "transport");
        POICategoryMap.put("zebra_crossing", "transport");

        CategoryIconMap.put("transport", "taxi");
        // The same MAGENTA as health.
        CategoryColorMap.put("transport", Color.MAGENTA);

        // aerodrome, aerodrome2, parking_private and its two variants, slipway, speedbump,
        // traffic_lights, turning_circle, walking and zebra_crossing are left out of the shown
        // set.
        ShowPOISet.add("airport");
        ShowPOISet.add("airport2");
        ShowPOISet.add("airport_gate");
        ShowPOISet.add("airport_terminal");
        ShowPOISet.add("bus_station");
        ShowPOISet.add("bus_stop");
        ShowPOISet.add("bus_stop2");
        ShowPOISet.add("car_share");
        ShowPOISet.add("emergency_phone");
        ShowPOISet.add("ford");
        ShowPOISet.add("fuel");
        ShowPOISet.add("fuel_lpg");
        ShowPOISet.add("helicopter");
        ShowPOISet.add("helicopter_pad");
        ShowPOISet.add("lighthouse");
        ShowPOISet.add("marina");
        ShowPOISet.add("parking");
        ShowPOISet.add("parking_bicycle");
        ShowPOISet.add("parking_car");
        ShowPOISet.add("parking_car_paid");
        ShowPOISet.add("parking_disabled");
        ShowPOISet.add("port");
        ShowPOISet.add("rental_bicycle");
        ShowPOISet.add("rental_car");
        ShowPOISet.add("subway");
        ShowPOISet.add("taxi_rank");
        ShowPOISet.add("train_station");
        ShowPOISet.add("train_station2");
        ShowPOISet.add("tram_stop");

        // ford, port, subway, car_share and the left-out road-feature types have no entry here, so
        // they fall back to the category icon taxi.
        TypeIconMap.put("bus_station", "busstop");
        TypeIconMap.put("bus_stop", "busstop");
        TypeIconMap.put("bus_stop2", "busstop");
        TypeIconMap.put("taxi", "taxi");
        TypeIconMap.put("taxi_rank", "taxi");
        TypeIconMap.put("aerodrome", "airport");
        TypeIconMap.put("aerodrome2", "airport");
        TypeIconMap.put("airport", "airport");
        TypeIconMap.put("airport2", "airport");
        TypeIconMap.put("airport_gate", "airport_terminal");
        TypeIconMap.put("airport_terminal", "airport_terminal");
        TypeIconMap.put("rental_bicycle", "bicycle_shop");
        TypeIconMap.put("rental_car", "car");
        TypeIconMap.put("emergency_phone", "telephone");
        TypeIconMap.put("parking", "parkinggarage");
        TypeIconMap.put("parking_bicycle", "bicycle_shop");
        TypeIconMap.put("parking_car", "parkinggarage");
        TypeIconMap.put("parking_car_paid", "parking-meter-export");
        TypeIconMap.put("parking_disabled", "parkinggarage");
        TypeIconMap.put("parking_private", "parkinggarage");
        TypeIconMap.put("parking_private2", "parkinggarage");
        TypeIconMap.put("parking_private3", "parkinggarage");
        TypeIconMap.put("lighthouse", "lighthouse-2");
        TypeIconMap.put("marina", "marina-2");
        TypeIconMap.put("fuel", "fillingstation");
        TypeIconMap.put("fuel_lpg", "fillingstation");
        TypeIconMap.put("helicopter", "helicopter");
        TypeIconMap.put("helicopter_pad", "helicopter");
        TypeIconMap.put("train_station", "train");
        TypeIconMap.put("train_station2", "train");
        TypeIconMap.put("tram_stop", "tramway");

    }

    /**
     * The display name built by the constructor from the category key. It is not the key itself,
     * so it cannot be used to look anything up in the static maps.
     */
    private String name;
    /**
     * Category icon name copied from CategoryIconMap. It is null when the key has no entry there,
     * and addPOIData then passes that null on as the fallback icon.
     */
    private String iconName;

    /**
     * Starts as Color.RED and is replaced only when the category key has a color entry. An unknown
     * key therefore keeps red.
     */
    private int color = Color.RED;

    /**
     * Owned by this instance but exposed as-is by the getter and replaceable by the setter.
     * Anything that sorts or adds through this class changes the same list the caller holds.
     */
    private List<POIData> poiDataList;

    /**
     * The argument must be one of the category keys, such as food, and not a type key like pub.
     * For a key outside the eleven, the name is still built, but the icon becomes null and the
     * color stays red.
     */
    public POICategory(String category) {
        // Two keys are renamed before the text is formatted. For example, place_of_worship becomes
        // temple and then Temple, and tourist becomes tourism and then Tourism. A null argument
        // throws here, outside the try.
        name = category.replace("place_of_worship", "temple").replace("tourist", "tourism");
        // Only the first character is upper-cased, so for food the name becomes Food. An empty
        // string throws StringIndexOutOfBoundsException here, because substring(0, 1) needs at
        // least one character, and this happens before the try.
        name = name.substring(0, 1).toUpperCase() + name.substring(1);
        // Runs after the upper-casing, so only the first word is capitalized. None of the eleven
        // category keys still contains an underscore at this point once place_of_worship has been
        // renamed.
        name = name.replace("_", " ");
        // Only the map lookups are guarded, so a failure here cannot stop the list from being
        // created below.
        try {
            iconName = CategoryIconMap.get(category);
            // get returns an Integer that is unboxed into the int field. A missing key gives null,
            // which throws NullPointerException, is caught and printed, and leaves color red.
            // iconName has already been assigned by then.
            color = CategoryColorMap.get(category);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Created after the try, so the list exists even when a lookup failed. addPOIData relies
        // on this list being non-null.
        poiDataList = new ArrayList<>();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public List<POIData> getPoiDataList() {
        return poiDataList;
    }

    /**
     * Replaces the list wholesale, so later addPOIData and sort calls work on the caller's list.
     * Passing null makes both of those calls throw.
     */
    public void setPoiDataList(List<POIData> poiDataList) {
        this.poiDataList = poiDataList;
    }

    public int getColor() {
        return color;
    }

    /**
     * The item is appended first and then given an icon. Because the list holds that same object,
     * the icon is visible through the list. Only an item whose icon is still null is changed, so
     * an icon set before the call is kept.
     */
    public void addPOIData(POIData poiData) {
        poiDataList.add(poiData);
        if (poiData.getIconName() == null) {
            // A type override takes precedence over the category icon. For example, a pub item
            // gets bar, while a bar item, which has no override, gets restaurant in a category
            // built from food.
            if (TypeIconMap.containsKey(poiData.getType())) {
                poiData.setIconName(TypeIconMap.get(poiData.getType()));
            } else {
                // Falls back to the category icon. If the category key had no icon entry, this
                // stores null and the item keeps a null icon.
                poiData.setIconName(iconName);
            }
        }
    }

    /**
     * Reorders poiDataList in place, from nearest to farthest. Call it after all addPOIData calls,
     * since items added later are only appended to the end.
     */
    public void sortPOIsByDistance() {
        // Double.compare orders NaN after every other distance and puts -0.0 before 0.0, so such
        // values end up in a fixed position instead of breaking the sort.
        Collections.sort(poiDataList, new Comparator<POIData>() {
            @Override
            public int compare(POIData lhs, POIData rhs) {
                // Double.compare keeps the order consistent; Collections.sort is stable, so equal
                // distances keep the order they were added in.
                return Double.compare(lhs.getDistance(), rhs.getDistance());
            }
        });
    }

}
