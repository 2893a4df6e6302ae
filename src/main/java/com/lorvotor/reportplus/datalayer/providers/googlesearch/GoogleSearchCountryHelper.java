/*
 * Keeps a fixed table of countries, each a lowercase three-letter code paired with an English
 * display name, and answers lookups in both directions. A static initializer fills three shared
 * collections once, when the class is initialized, by calling addCountry for each entry; the
 * public methods only read them after that. getCountryName maps a code to a name and hands the
 * input back unchanged when the code is unknown. getCountryCode maps an exact name to its code and
 * gives null when nothing matches. allCountries exposes the list in table order.
 */
package com.lorvotor.reportplus.datalayer.providers.googlesearch;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * All members are static, so callers use the class directly and every caller in the class loader
 * shares the same collections.
 */
public class GoogleSearchCountryHelper {
    /**
     * Maps each code to its country object; keys are matched exactly and case-sensitively, so
     * "DEU" does not find "deu".
     */
    private static HashMap _countriesByCode;
    /**
     * Maps each full display name to its country object; the key is the whole name including
     * suffixes such as "(the)", so "Bahamas" alone does not find "Bahamas (the)".
     */
    private static HashMap _countriesByName;
    /**
     * Holds every added country in insertion order, which is the order of the addCountry calls
     * below; unlike the maps, it keeps repeated entries.
     */
    private static ArrayList _allCountries;

    static {
        // The collections are created before the first addCountry call because addCountry writes
        // into all three; moving these lines after the calls would throw a NullPointerException
        // during class initialization, which surfaces as an ExceptionInInitializerError.
        _countriesByCode = new HashMap();
        _countriesByName = new HashMap();
        _allCountries = new ArrayList();

        // Entries are sorted by code, and that order is what allCountries returns; the map lookups
        // do not depend on it. Adding a country means adding one line here with a code and a name
        // not used before.
        addCountry("abw", "Aruba");
        addCountry("afg", "Afghanistan");
        addCountry("ago", "Angola");
        addCountry("aia", "Anguilla");
        // Names with accented letters, such as this one, match in getCountryCode only when the
        // caller passes exactly the same characters, since the map compares strings with equals.
        addCountry("ala", "Åland Islands");
        addCountry("alb", "Albania");
        addCountry("and", "Andorra");
        addCountry("are", "United Arab Emirates (the)");
        addCountry("arg", "Argentina");
        addCountry("arm", "Armenia");
        addCountry("asm", "American Samoa");
        addCountry("ata", "Antarctica");
        addCountry("atf", "French Southern Territories (the)");
        addCountry("atg", "Antigua and Barbuda");
        addCountry("aus", "Australia");
        addCountry("aut", "Austria");
        addCountry("aze", "Azerbaijan");
        addCountry("bdi", "Burundi");
        addCountry("bel", "Belgium");
        addCountry("ben", "Benin");
        addCountry("bes", "Bonaire, Sint Eustatius and Saba");
        addCountry("bfa", "Burkina Faso");
        addCountry("bgd", "Bangladesh");
        addCountry("bgr", "Bulgaria");
        addCountry("bhr", "Bahrain");
        addCountry("bhs", "Bahamas (the)");
        addCountry("bih", "Bosnia and Herzegovina");
        addCountry("blm", "Saint Barthélemy");
        addCountry("blr", "Belarus");
        addCountry("blz", "Belize");
        addCountry("bmu", "Bermuda");
        addCountry("bol", "Bolivia (Plurinational State of)");
        addCountry("bra", "Brazil");
        addCountry("brb", "Barbados");
        addCountry("brn", "Brunei Darussalam");
        addCountry("btn", "Bhutan");
        addCountry("bvt", "Bouvet Island");
        addCountry("bwa", "Botswana");
        addCountry("caf", "Central African Republic (the)");
        addCountry("can", "Canada");
        addCountry("cck", "Cocos (Keeling) Islands (the)");
        addCountry("che", "Switzerland");
        addCountry("chl", "Chile");
        addCountry("chn", "China");
        addCountry("civ", "Côte d'Ivoire");
        addCountry("cmr", "Cameroon");
        addCountry("cod", "Congo (the Democratic Republic of the)");
        addCountry("cog", "Congo (the)");
        addCountry("cok", "Cook Islands (the)");
        addCountry("col", "Colombia");
        addCountry("com", "Comoros (the)");
        addCountry("cpv", "Cabo Verde");
        addCountry("cri", "Costa Rica");
        addCountry("cub", "Cuba");
        addCountry("cuw", "Curaçao");
        addCountry("cxr", "Christmas Island");
        addCountry("cym", "Cayman Islands (the)");
        addCountry("cyp", "Cyprus");
        addCountry("cze", "Czechia");
        addCountry("deu", "Germany");
        addCountry("dji", "Djibouti");
        addCountry("dma", "Dominica");
        addCountry("dnk", "Denmark");
        addCountry("dom", "Dominican Republic (the)");
        addCountry("dza", "Algeria");
        addCountry("ecu", "Ecuador");
        addCountry("egy", "Egypt");
        addCountry("eri", "Eritrea");
        addCountry("esh", "Western Sahara");
        addCountry("esp", "Spain");
        addCountry("est", "Estonia");
        addCountry("eth", "Ethiopia");
        addCountry("fin", "Finland");
        addCountry("fji", "Fiji");
        addCountry("flk", "Falkland Islands (the)");
        addCountry("fra", "France");
        addCountry("fro", "Faroe Islands (the)");
        addCountry("fsm", "Micronesia (Federated States of)");
        addCountry("gab", "Gabon");
        addCountry("gbr", "United Kingdom of Great Britain and Northern Ireland (the)");
        addCountry("geo", "Georgia");
        addCountry("ggy", "Guernsey");
        addCountry("gha", "Ghana");
        addCountry("gib", "Gibraltar");
        addCountry("gin", "Guinea");
        addCountry("glp", "Guadeloupe");
        addCountry("gmb", "Gambia (the)");
        addCountry("gnb", "Guinea-Bissau");
        addCountry("gnq", "Equatorial Guinea");
        addCountry("grc", "Greece");
        addCountry("grd", "Grenada");
        addCountry("grl", "Greenland");
        addCountry("gtm", "Guatemala");
        addCountry("guf", "French Guiana");
        addCountry("gum", "Guam");
        addCountry("guy", "Guyana");
        addCountry("hkg", "Hong Kong");
        addCountry("hmd", "Heard Island and McDonald Islands");
        addCountry("hnd", "Honduras");
        addCountry("hrv", "Croatia");
        addCountry("hti", "Haiti");
        addCountry("hun", "Hungary");
        addCountry("idn", "Indonesia");
        addCountry("imn", "Isle of Man");
        addCountry("ind", "India");
        addCountry("iot", "British Indian Ocean Territory (the)");
        addCountry("irl", "Ireland");
        addCountry("irn", "Iran (Islamic Republic of)");
        addCountry("irq", "Iraq");
        addCountry("isl", "Iceland");
        addCountry("isr", "Israel");
        addCountry("ita", "Italy");
        addCountry("jam", "Jamaica");
        addCountry("jey", "Jersey");
        addCountry("jor", "Jordan");
        addCountry("jpn", "Japan");
        addCountry("kaz", "Kazakhstan");
        addCountry("ken", "Kenya");
        addCountry("kgz", "Kyrgyzstan");
        addCountry("khm", "Cambodia");
        addCountry("kir", "Kiribati");
        addCountry("kna", "Saint Kitts and Nevis");
        addCountry("kor", "Korea (the Republic of)");
        addCountry("kwt", "Kuwait");
        addCountry("lao", "Lao People's Democratic Republic (the)");
        addCountry("lbn", "Lebanon");
        addCountry("lbr", "Liberia");
        addCountry("lby", "Libya");
        addCountry("lca", "Saint Lucia");
        addCountry("lie", "Liechtenstein");
        addCountry("lka", "Sri Lanka");
        addCountry("lso", "Lesotho");
        addCountry("ltu", "Lithuania");
        addCountry("lux", "Luxembourg");
        addCountry("lva", "Latvia");
        addCountry("mac", "Macao");
        addCountry("maf", "Saint Martin (French part)");
        addCountry("mar", "Morocco");
        addCountry("mco", "Monaco");
        addCountry("mda", "Moldova (the Republic of)");
        addCountry("mdg", "Madagascar");
        addCountry("mdv", "Maldives");
        addCountry("mex", "Mexico");
        addCountry("mhl", "Marshall Islands (the)");
        addCountry("mkd", "Republic of North Macedonia");
        addCountry("mli", "Mali");
        addCountry("mlt", "Malta");
        addCountry("mmr", "Myanmar");
        addCountry("mne", "Montenegro");
        addCountry("mng", "Mongolia");
        addCountry("mnp", "Northern Mariana Islands (the)");
        addCountry("moz", "Mozambique");
        addCountry("mrt", "Mauritania");
        addCountry("msr", "Montserrat");
        addCountry("mtq", "Martinique");
        addCountry("mus", "Mauritius");
        addCountry("mwi", "Malawi");
        addCountry("mys", "Malaysia");
        addCountry("myt", "Mayotte");
        addCountry("nam", "Namibia");
        addCountry("ncl", "New Caledonia");
        addCountry("ner", "Niger (the)");
        addCountry("nfk", "Norfolk Island");
        addCountry("nga", "Nigeria");
        addCountry("nic", "Nicaragua");
        addCountry("niu", "Niue");
        addCountry("nld", "Netherlands (the)");
        addCountry("nor", "Norway");
        addCountry("npl", "Nepal");
        addCountry("nru", "Nauru");
        addCountry("nzl", "New Zealand");
        addCountry("omn", "Oman");
        addCountry("pak", "Pakistan");
        addCountry("pan", "Panama");
        addCountry("pcn", "Pitcairn");
        addCountry("per", "Peru");
        addCountry("phl", "Philippines (the)");
        addCountry("plw", "Palau");
        addCountry("png", "Papua New Guinea");
        addCountry("pol", "Poland");
        addCountry("pri", "Puerto Rico");
        addCountry("prk", "Korea (the Democratic People's Republic of)");
        addCountry("prt", "Portugal");
        addCountry("pry", "Paraguay");
        addCountry("pse", "Palestine, State of");
        addCountry("pyf", "French Polynesia");
        addCountry("qat", "Qatar");
        addCountry("reu", "Réunion");
        addCountry("rou", "Romania");
        addCountry("rus", "Russian Federation (the)");
        addCountry("rwa", "Rwanda");
        addCountry("sau", "Saudi Arabia");
        addCountry("sdn", "Sudan (the)");
        addCountry("sen", "Senegal");
        addCountry("sgp", "Singapore");
        addCountry("sgs", "South Georgia and the South Sandwich Islands");
        addCountry("shn", "Saint Helena, Ascension and Tristan da Cunha");
        addCountry("sjm", "Svalbard and Jan Mayen");
        addCountry("slb", "Solomon Islands");
        addCountry("sle", "Sierra Leone");
        addCountry("slv", "El Salvador");
        addCountry("smr", "San Marino");
        addCountry("som", "Somalia");
        addCountry("spm", "Saint Pierre and Miquelon");
        addCountry("srb", "Serbia");
        addCountry("ssd", "South Sudan");
        addCountry("stp", "Sao Tome and Principe");
        addCountry("sur", "Suriname");
        addCountry("svk", "Slovakia");
        addCountry("svn", "Slovenia");
        addCountry("swe", "Sweden");
        addCountry("swz", "Eswatini");
        addCountry("sxm", "Sint Maarten (Dutch part)");
        addCountry("syc", "Seychelles");
        addCountry("syr", "Syrian Arab Republic");
        addCountry("tca", "Turks and Caicos Islands (the)");
        addCountry("tcd", "Chad");
        addCountry("tgo", "Togo");
        addCountry("tha", "Thailand");
        addCountry("tjk", "Tajikistan");
        addCountry("tkl", "Tokelau");
        addCountry("tkm", "Turkmenistan");
        addCountry("tls", "Timor - Leste");
        addCountry("ton", "Tonga");
        addCountry("tto", "Trinidad and Tobago");
        addCountry("tun", "Tunisia");
        addCountry("tur", "Turkey");
        addCountry("tuv", "Tuvalu");
        addCountry("twn", "Taiwan (Province of China)");
        addCountry("tza", "Tanzania, United Republic of");
        addCountry("uga", "Uganda");
        addCountry("ukr", "Ukraine");
        addCountry("umi", "United States Minor Outlying Islands (the)");
        addCountry("ury", "Uruguay");
        addCountry("usa", "United States of America (the)");
        addCountry("uzb", "Uzbekistan");
        addCountry("vat", "Holy See (the)");
        addCountry("vct", "Saint Vincent and the Grenadines");
        addCountry("ven", "Venezuela (Bolivarian Republic of)");
        addCountry("vgb", "Virgin Islands (British)");
        addCountry("vir", "Virgin Islands (U.S.)");
        addCountry("vnm", "Viet Nam");
        addCountry("vut", "Vanuatu");
        addCountry("wlf", "Wallis and Futuna");
        addCountry("wsm", "Samoa");
        addCountry("yem", "Yemen");
        addCountry("zaf", "South Africa");
        addCountry("zmb", "Zambia");
        addCountry("zwe", "Zimbabwe");
    }

    /**
     * Creates one country object and registers that same instance in all three collections, so a
     * lookup by code and a lookup by name return the identical object. A repeated code or name
     * replaces the earlier map entry while the list keeps both, so the maps and the list would
     * then disagree.
     */
    private static void addCountry(String code, String name) {
        GoogleSearchCountry country = new GoogleSearchCountry(code, name);
        _countriesByCode.put(code, country);
        _countriesByName.put(name, country);
        _allCountries.add(country);
    }

    /**
     * Gives the display name for a code; for example "deu" gives "Germany". An unknown code such
     * as "xyz" or "DEU" comes back as is, so a non-null input always yields a non-null, printable
     * result. A null code returns null because the table stores no null key.
     */
    public static String getCountryName(String code) {
        // The containsKey check picks between the two results; without it, an unknown code would
        // get null from get, and calling getName on it would throw a NullPointerException. The raw
        // map returns Object, hence the cast.
        if (_countriesByCode.containsKey(code))
            return ((GoogleSearchCountry) _countriesByCode.get(code)).getName();
        else
            return code;
    }

    /**
     * Reverse lookup from display name to code; for example "Germany" gives "deu". Unlike
     * getCountryName, it returns null rather than the input when the name is unknown, so callers
     * must handle null. A near miss such as "United States of America" without "(the)" also
     * returns null.
     */
    public static String getCountryCode(String countryName) {
        if (_countriesByName.containsKey(countryName))
            return ((GoogleSearchCountry) _countriesByName.get(countryName)).getCode();
        else
            return null;
    }


    /**
     * Returns the shared list itself, not a copy, so adding, removing or sorting through the
     * returned reference changes what every later caller sees. The maps are not affected by such
     * changes and would then no longer match the list.
     */
    public static ArrayList allCountries() {
        return _allCountries;
    }
}
