/*
 * Collects fixed settings as static constants and offers getAvailableServices, which picks one of
 * two lists of service codes by a single boolean flag.
 */
package se.calbedex.polyglutt;

public class Config {

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Constants.
    //////////////////////////////////////////////////////////////////////////////////////////////////

    static public final int kBooksCacheFileVersion = 5;
    static public final int kProfilesCacheFileVersion = 2;
    static public final int kCategoriesCacheFileVersion = 1;
    static public final int kSubscriptionsCacheFileVersion = 2;
    static public final int kBookshelvesCacheFileVersion = 4;
    public static final int kUserInformationCacheFileVersion = 2;

    static public final String kUserEndpointPath = "v2/user";
    /**
     * Unlike the two neighbouring endpoint paths, this one starts with a slash.
     */
    static public final String kKeysEndpointPath = "/v2/keys";
    static public final String kEndpointMetadataForAllBooksPath = "v8/books";

    static public final boolean kSplashScreenHideILTLogo = false;
    static public final boolean kSplashScreenHideMascots = true;

    static public final boolean kBooksMultilanguageSupport = true;
    /**
     * Stores a resource id from the R class, not the label text; resolve it through Resources to
     * get the string.
     */
    public static final int kBookshelfFilterPredefinedLabelStringId = R.string.label_polylino_bookshelves;

    /**
     * Builds a new array on each call, so callers may change it without affecting later calls.
     * true yields twelve codes, each of six bases followed by its _dev twin. false yields eight
     * codes. PLNL appears only in the test list, and PLCA, PLCH and PLAT appear only in the other
     * one.
     */
    static public String[] getAvailableServices(boolean test) {
        if (test)
            return new String[]{"PLUS", "PLUS_dev", "PLUK", "PLUK_dev", "PLDE", "PLDE_dev",
                    "PLNO", "PLNO_dev", "PLSE", "PLSE_dev",
                    "PLNL", "PLNL_dev"
            };
        else
            return new String[]{"PLUS",
                    "PLCA",
                    "PLUK",
                    "PLDE",
                    "PLCH",
                    "PLAT",
                    "PLNO",
                    "PLSE"};
    }

}
