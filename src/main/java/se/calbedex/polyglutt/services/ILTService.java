/*
 * Describes the regional services the app can connect to and finds them. createServiceWithId
 * builds a service from a hard-coded table of ids. The constructor derives every server address
 * from one base read from a system property, and derives the client id, secret, redirect scheme
 * and salt from the lower-cased id. getAvailableServices turns the ids from Config into services,
 * and each finder walks that fresh list and returns the first match on id, region, language or
 * redirect scheme, or null. isSameOrigin is a separate URL comparison helper.
 */
package se.calbedex.polyglutt.services;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import se.calbedex.polyglutt.Config;
import se.calbedex.polyglutt.R;
import se.calbedex.polyglutt.models.CategoryInfo;

/**
 * One regional service: server addresses, OpenID client, languages and menu options. All services
 * use the server given by the system property "polyglutt.server".
 */
public class ILTService {

    private static final String kServerProperty = "polyglutt.server";
    private static final String kDefaultServer = "https://localhost:8443";

    /**
     * Public and mutable, but getAvailableServices builds new instances on every call, so a change
     * made to one returned service is not seen by later lookups.
     */
    public String serviceId;
    public String endpoint;
    public String alternativeEndpoint;
    public String functionsApiEndpoint;
    public String contentRegistryEndpoint;
    public boolean useILTResourcesUrlManager;
    public String openIdIssuer;
    public String clientId;
    public String clientSecret;
    public String openIdRedirectUrl;
    public String defaultUILanguage;
    public String[] availableUILanguages;
    public String defaultAudioLanguage;
    public String activityStreamSourceApplicationIdentifier;
    public String shareViewUrl;
    public String bookTalkViewUrl;
    public String submissionsViewUrl;
    public String additionalBookContentViewUrl;
    public String manageUsersUrl;
    public String competitionUrl;
    public String feedbackUrl;
    public String hashidSalt;
    public boolean showTeachersGuideLinkInMenu;
    public int subscriptionMissingMessageId;
    public CategoryInfo featuredCategoriesAllBooksCategoryInfoPreschool;
    public CategoryInfo featuredCategoriesAllBooksCategoryInfoSchool;

    /**
     * Private, so they are read only by the finders and the two getters in this class.
     */
    private String prettyName;
    private int iconResourceId;
    private String regionCode;
    private String[] languageCodes;

    private ILTService(String serviceId, String prettyName, int iconResourceId, String regionCode,
                       String[] languageCodes, String defaultUILanguage, String[] availableUILanguages,
                       String defaultAudioLanguage) {
        // Read on every construction, so a change to the property affects services created after
        // it. When the property is unset, kDefaultServer is used. Each endpoint and web URL below
        // is this base plus a fixed path.
        String base = System.getProperty(kServerProperty, kDefaultServer);
        // The lower-cased id makes the client id, secret, redirect scheme and salt differ per
        // service; for example, "PLSE" gives the client id "polyglutt-plse".
        String lowerId = serviceId.toLowerCase();

        this.serviceId = serviceId;
        this.prettyName = prettyName;
        this.iconResourceId = iconResourceId;
        this.regionCode = regionCode;
        this.languageCodes = languageCodes;
        this.defaultUILanguage = defaultUILanguage;
        this.availableUILanguages = availableUILanguages;
        this.defaultAudioLanguage = defaultAudioLanguage;

        endpoint = base + "/api/";
        alternativeEndpoint = "";
        functionsApiEndpoint = base + "/functions/";
        contentRegistryEndpoint = base + "/registry";
        useILTResourcesUrlManager = true;
        openIdIssuer = base + "/oidc";
        clientId = "polyglutt-" + lowerId;
        clientSecret = "secret-" + lowerId;
        // The scheme is the part before the colon and is distinct for each id, which lets
        // getAvailableServiceWithRedirectUrlString map a sign-in redirect back to its service.
        openIdRedirectUrl = "se.calbedex.polyglutt." + lowerId + ":/oauth2redirect";
        shareViewUrl = base + "/web/share";
        bookTalkViewUrl = base + "/web/booktalk";
        submissionsViewUrl = base + "/web/submissions";
        additionalBookContentViewUrl = base + "/web/additional";
        manageUsersUrl = base + "/web/manage-users";
        competitionUrl = base + "/web/competition";
        feedbackUrl = base + "/web/feedback";
        hashidSalt = "salt-" + lowerId;

        activityStreamSourceApplicationIdentifier = "polyglutt-android";
        showTeachersGuideLinkInMenu = true;
        subscriptionMissingMessageId = R.string.message_subscription_missing_message;
        // Category id 0 is the "all books" pseudo-category; the leading "_" makes the name a
        // string resource name.
        featuredCategoriesAllBooksCategoryInfoPreschool = new CategoryInfo(0, "_all_books_preschool", "allbooks", true);
        featuredCategoriesAllBooksCategoryInfoSchool = new CategoryInfo(0, "_all_books_school", "allbooks", true);
    }

    /**
     * Returns null for an id that is not in Config.getAvailableServices(false).
     */
    private static ILTService createServiceWithId(String id) {
        // A switch on a String calls hashCode on it, so a null id throws NullPointerException.
        // Each case passes four things: the language codes used for locale matching, a default UI
        // language, the UI languages offered and a default audio language. For example, the UK
        // service matches language "en" but offers its UI only in "en-GB".
        switch (id) {
            case "PLUS":
                return new ILTService(id, "United States", R.drawable.flag_plus, "US",
                        new String[]{"en"}, "en", new String[]{"en"}, "en");
            case "PLCA":
                return new ILTService(id, "Canada", R.drawable.flag_plca, "CA",
                        new String[]{"en", "fr"}, "en", new String[]{"en", "fr"}, "en");
            case "PLUK":
                return new ILTService(id, "United Kingdom", R.drawable.flag_pluk, "GB",
                        new String[]{"en"}, "en-GB", new String[]{"en-GB"}, "en");
            case "PLDE":
                return new ILTService(id, "Germany", R.drawable.flag_plde, "DE",
                        new String[]{"de"}, "de", new String[]{"de", "en"}, "de");
            case "PLCH":
                return new ILTService(id, "Switzerland", R.drawable.flag_plch, "CH",
                        new String[]{"de", "fr"}, "de", new String[]{"de", "fr", "en"}, "de");
            case "PLAT":
                return new ILTService(id, "Austria", R.drawable.flag_plat, "AT",
                        new String[]{"de"}, "de", new String[]{"de", "en"}, "de");
            case "PLNO":
                return new ILTService(id, "Norway", R.drawable.flag_plno, "NO",
                        new String[]{"nb", "no", "nn"}, "no", new String[]{"no", "nn", "se", "en"}, "nb");
            case "PLSE":
                return new ILTService(id, "Sweden", R.drawable.flag_plse, "SE",
                        new String[]{"sv"}, "sv", new String[]{"sv", "se", "fi", "en"}, "sv");
        }
        return null;
    }

    /**
     * A new list on every call, in the order of Config.getAvailableServices(false), built with the
     * current server setting. Callers may sort it.
     */
    public static List<ILTService> getAvailableServices() {
        List<ILTService> services = new ArrayList<>();
        // Ids with no case in createServiceWithId are dropped without notice, so the list can be
        // shorter than Config's.
        for (String id : Config.getAvailableServices(false)) {
            ILTService service = createServiceWithId(id);
            if (service != null)
                services.add(service);
        }
        return services;
    }

    public static ILTService getAvailableServiceWithId(String id) {
        if (id == null)
            return null;
        for (ILTService service : getAvailableServices()) {
            // This compare is case-sensitive, unlike the other finders, so "plse" finds nothing.
            if (service.serviceId.equals(id))
                return service;
        }
        return null;
    }

    public static ILTService getAvailableServiceSupportingLocaleRegionCode(String region) {
        if (region == null)
            return null;
        for (ILTService service : getAvailableServices()) {
            // Case-insensitive, so "se" and "SE" both find Sweden, while "UK" finds nothing
            // because the UK service uses "GB".
            if (service.regionCode.equalsIgnoreCase(region))
                return service;
        }
        return null;
    }

    /**
     * The first service in list order that supports the language.
     */
    public static ILTService getAvailableServiceSupportingLocaleLanguageCode(String lang) {
        if (lang == null)
            return null;
        for (ILTService service : getAvailableServices()) {
            // Only languageCodes are searched, not availableUILanguages. "se" is a UI language of
            // Norway and Sweden but matches no service. "fr" matches both Canada and Switzerland,
            // so the one Config lists first is returned.
            for (String code : service.languageCodes) {
                if (code.equalsIgnoreCase(lang))
                    return service;
            }
        }
        return null;
    }

    /**
     * Matches on the scheme of openIdRedirectUrl; s may be a scheme alone or a whole URL.
     */
    public static ILTService getAvailableServiceWithRedirectUrlString(String s) {
        if (s == null)
            return null;
        // The Swedish redirect URL yields the scheme "se.calbedex.polyglutt.plse", the same scheme
        // that service's own openIdRedirectUrl yields, so the two compare equal.
        String scheme = schemeOfUrlString(s);
        for (ILTService service : getAvailableServices()) {
            if (schemeOfUrlString(service.openIdRedirectUrl).equalsIgnoreCase(scheme))
                return service;
        }
        return null;
    }

    /**
     * True when url has the scheme, host and port of baseUrl, the page of a web view's own site.
     * Compares origin only, ignoring path and query. Uri.getPort returns -1 when no port is
     * written, so an explicit default port does not match an implicit one.
     */
    public static boolean isSameOrigin(String url, String baseUrl) {
        if (url == null || baseUrl == null) return false;
        Uri page = Uri.parse(url);
        Uri base = Uri.parse(baseUrl);
        // A URL with no scheme or host, such as a relative path, gets null from getScheme or
        // getHost and does not match.
        return page.getScheme() != null && page.getScheme().equalsIgnoreCase(base.getScheme())
            && page.getHost() != null && page.getHost().equalsIgnoreCase(base.getHost())
            && page.getPort() == base.getPort();
    }

    private static String schemeOfUrlString(String s) {
        // Takes everything before the first colon. A string without a colon is returned whole, so
        // a bare scheme compares equal to a full URL with that scheme.
        int colon = s.indexOf(':');
        return colon >= 0 ? s.substring(0, colon) : s;
    }

    public int getIconResourceId() {
        return iconResourceId;
    }

    public String getPrettyName() {
        return prettyName;
    }
}
