/*
 * Picks a fullscreen or app style resource for the subscription held in
 * ILTApplication.selectedSubscription, and resolves a Context's theme attributes to color values
 * or drawable resource IDs. Both style methods test the subscription kinds in the same order, and
 * the first match wins. A null selection or no match gives the Preschool style. The int-attribute
 * lookups throw RuntimeException when the theme lacks the attribute, while the name-based drawable
 * lookup returns 0 when no attribute of that name exists.
 */
package se.calbedex.polyglutt.utils;

import android.content.Context;
import android.util.TypedValue;

import se.calbedex.polyglutt.ILTApplication;
import se.calbedex.polyglutt.R;

/*
  Resolves the app themes and theme attributes for the selected subscription
 **/

public class Theme {

    /**
     * Only the School, SchoolLite, SchoolSecondary, SchoolHigh and SchoolYvelines kinds give the
     * School style. A subscription reporting several kinds gets the style of the first check that
     * is true.
     */
    public static int getFullscreenTheme() {
        if (ILTApplication.selectedSubscription == null) {
            return R.style.FullscreenTheme_Preschool;
        }
        if(ILTApplication.selectedSubscription.isPreschoolSubscription())
            return R.style.FullscreenTheme_Preschool;
        if(ILTApplication.selectedSubscription.isSchoolSubscription())
            return R.style.FullscreenTheme_School;
        if(ILTApplication.selectedSubscription.isPreschoolHomeAccessSubscription())
            return R.style.FullscreenTheme_Preschool;
        if(ILTApplication.selectedSubscription.isSchoolLiteSubscription())
            return R.style.FullscreenTheme_School;
        if(ILTApplication.selectedSubscription.isSchoolSecondarySubscription())
            return R.style.FullscreenTheme_School;
        if(ILTApplication.selectedSubscription.isSchoolHighSubscription())
            return R.style.FullscreenTheme_School;
        if(ILTApplication.selectedSubscription.isSchoolYvelinesSubscription())
            return R.style.FullscreenTheme_School;
        if(ILTApplication.selectedSubscription.isPreschoolConsumerSubscription())
            return R.style.FullscreenTheme_Preschool;
        return R.style.FullscreenTheme_Preschool;
    }

    /**
     * Uses the same order and mapping as getFullscreenTheme but returns AppTheme styles, so a new
     * subscription kind has to be added to both.
     */
    public static int getAppTheme() {
        if (ILTApplication.selectedSubscription == null) {
            return R.style.AppTheme_Preschool;
        }
        if(ILTApplication.selectedSubscription.isPreschoolSubscription())
            return R.style.AppTheme_Preschool;
        if(ILTApplication.selectedSubscription.isSchoolSubscription())
            return R.style.AppTheme_School;
        if(ILTApplication.selectedSubscription.isPreschoolHomeAccessSubscription())
            return R.style.AppTheme_Preschool;
        if(ILTApplication.selectedSubscription.isSchoolLiteSubscription())
            return R.style.AppTheme_School;
        if(ILTApplication.selectedSubscription.isSchoolSecondarySubscription())
            return R.style.AppTheme_School;
        if(ILTApplication.selectedSubscription.isSchoolHighSubscription())
            return R.style.AppTheme_School;
        if(ILTApplication.selectedSubscription.isSchoolYvelinesSubscription())
            return R.style.AppTheme_School;
        if(ILTApplication.selectedSubscription.isPreschoolConsumerSubscription())
            return R.style.AppTheme_Preschool;
        return R.style.AppTheme_Preschool;
    }

    public static int getColor(Context context, int colorAttr) {
        TypedValue typedValue = new TypedValue();
        // resolveRefs is true, so attribute references are followed to the final value before it
        // is read.
        if (!context.getTheme().resolveAttribute(colorAttr, typedValue, true)) {
            throw new RuntimeException("Could not resolve theme attribute.");
        }
        // data holds the resolved value, which is a packed color int when the attribute resolves
        // to a color.
        return typedValue.data;
    }

    public static int getDrawable(Context context, int drawableAttr) {
        TypedValue typedValue = new TypedValue();
        if (!context.getTheme().resolveAttribute(drawableAttr, typedValue, true)) {
            throw new RuntimeException("Could not resolve theme attribute.");
        }
        // resourceId is the resource the attribute finally points to, such as the drawable ID.
        return typedValue.resourceId;
    }

    public static int getDrawable(Context context, String drawableAttr) {
        // getIdentifier looks the name up among attr resources of the app package and returns 0
        // when there is none.
        final int drawableAttrId = context.getResources().getIdentifier(drawableAttr, "attr", context.getPackageName());
        int drawableId = 0;
        // An unknown name gives 0 instead of an exception. A known attribute that the theme does
        // not define still throws through getDrawable(Context, int).
        if (drawableAttrId == 0)
            return drawableId;
        else
            return getDrawable(context, drawableAttrId);
    }
}
