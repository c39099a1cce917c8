/*
 * Describes a book category, built either from values or from a JSON object with defaults for
 * missing keys. It derives display data from those values: a localized name and a drawable
 * resource id from the icon. A static helper picks the "all books" category from the selected
 * service, based on the kind of the selected subscription.
 */
package se.calbedex.polyglutt.models;

import android.content.Context;
import android.util.Log;

import java.util.Locale;

import org.json.JSONObject;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.services.ILTAPI;
import se.calbedex.polyglutt.utils.Theme;

public class CategoryInfo {

    public int categoryId;
    public String name;
    public String localizedName;
    public String icon;
    public boolean featured;

    public CategoryInfo() {}

    public CategoryInfo(int id, String name, String icon, boolean featured) {
        this.categoryId = id;
        this.name = name;
        this.icon = icon;
        this.featured = featured;
    }

    /**
     * A null object leaves the no-arg defaults: id 0, false and null strings.
     */
    public CategoryInfo(JSONObject jsonObject) {
        this();
        if( jsonObject == null )
            return;

        categoryId = jsonObject.optInt("id", 0);
        name = jsonObject.optString("name", "");
        icon = jsonObject.optString("icon", "");
        featured = jsonObject.optBoolean("featured", false);
    }

    /**
     * A leading underscore turns the rest into a string resource name, so "_x" is looked up as
     * "x". A name ending in "år" gets a space before each "år", so "3-5år" becomes "3-5 år". Any
     * other name is used as is.
     */
    public void localizeName() {
        if( name == null )
            return;
        if( name.length() == 0 )
            return;

        if( name.charAt(0) == '_' ) {
            localizedName = ILTAPI.stringResourceByName(name.substring(1));
        } else if( name.endsWith("år") ) {
            localizedName = name.replace("år", " år");
        } else {
            localizedName = name;
        }
    }

    /**
     * Prefixes the icon with "drawable_", so "animals" becomes "drawable_animals", and resolves
     * that through Theme; returns 0 when context or icon is null.
     */
    public int iconResourceIdWithContext(Context context) {
        if( context == null )
            return 0;
        if( icon == null )
            return 0;

        String drawableResourceName = "drawable_" + icon;
        return Theme.getDrawable(context, drawableResourceName);
    }

    /**
     * Decides from ILTApplication's selected subscription and service and returns null if either
     * is unset. Preschool, home-access and consumer subscriptions get the preschool entry, school
     * variants get the school entry, and any other kind falls back to preschool.
     */
    public static CategoryInfo allBooksCategoryInfoForSubscription(Subscription subscription) {
        if( ILTApplication.selectedService == null )
            return null;
        if( ILTApplication.selectedSubscription == null )
            return null;

        if( ILTApplication.selectedSubscription.isPreschoolHomeAccessOrConsumerSubscription() )
            return ILTApplication.selectedService.featuredCategoriesAllBooksCategoryInfoPreschool;
        else if( ILTApplication.selectedSubscription.isSchoolVariantSubscription() )
            return ILTApplication.selectedService.featuredCategoriesAllBooksCategoryInfoSchool;

        return ILTApplication.selectedService.featuredCategoriesAllBooksCategoryInfoPreschool;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "CategoryInfo:(%d, %s, %s, %s, %b)", categoryId, name, localizedName, icon, featured);
    }

    private void debug_log(String message) {
        Log.d(getClass().getSimpleName(), message);
    }
}
