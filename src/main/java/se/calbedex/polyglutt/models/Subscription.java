/*
 * Maps a subscription type string, given directly or read from the "type" key of a JSON object, to
 * a label string resource and a login image resource. Both resources are chosen once, in the
 * constructor. The is...Subscription predicates each compare the stored type with one constant,
 * and the combined predicates OR them together. Equality of two instances depends only on the type
 * string.
 */
package se.calbedex.polyglutt.models;

import org.json.JSONObject;

import se.calbedex.polyglutt.R;

public class Subscription {


  /**
   * Compared by exact, case-sensitive equals. A value matching none of these is still accepted and
   * gets the preschool resources.
   */
  public static final String POLYGLUTT_PRESCHOOL_TYPE = "polyglutt-preschool";
  public static final String POLYGLUTT_PRESCHOOL_HOME_ACCESS_TYPE = "polyglutt-preschool-home-access";
  public static final String POLYGLUTT_PRESCHOOL_CONSUMER_TYPE = "polyglutt-preschool-consumer";
  public static final String POLYGLUTT_SCHOOL_TYPE = "polyglutt-school";
  public static final String POLYLINO_SCHOOL_LITE_TYPE = "polylino-school-lite";
  public static final String POLYLINO_SCHOOL_SECONDARY_TYPE = "polylino-school-secondary";
  public static final String POLYLINO_SCHOOL_HIGH_TYPE = "polylino-school-high";
  public static final String POLYLINO_SCHOOL_YVELINES_TYPE = "polylino-school-yvelines";

  /**
   * Public and mutable, but the two resource ids are fixed at construction. Reassigning this
   * afterwards leaves them describing the old type.
   */
  public String subscriptionType;

  private final int textResourceId;
  private final int imageResourceId;

  /**
   * A null type throws NullPointerException at the first equals call below. Each constant matches
   * at most one branch, so branch order only matters in that anything unmatched reaches the final
   * else.
   */
  public Subscription(String subscriptionType) {
    this.subscriptionType = subscriptionType;

    if (isPreschoolSubscription() == true) {
      this.textResourceId = R.string.label_subscription_preschool;
      this.imageResourceId = R.drawable.polyglutt_login_preschool;
    } else if (isSchoolSubscription() == true) {
      this.textResourceId = R.string.label_subscription_school;
      this.imageResourceId = R.drawable.polyglutt_login_school;
    } else if (isSchoolLiteSubscription() == true) {
      this.textResourceId = R.string.label_subscription_school_lite;
      this.imageResourceId = R.drawable.polyglutt_login_school;
    } else if (isSchoolSecondarySubscription() == true) {
      this.textResourceId = R.string.label_subscription_school_secondary;
      this.imageResourceId = R.drawable.polyglutt_login_school;
    } else if (isSchoolHighSubscription() == true) {
      this.textResourceId = R.string.label_subscription_school_high;
      this.imageResourceId = R.drawable.polyglutt_login_school;
    } else if (isSchoolYvelinesSubscription() == true) {
      this.textResourceId = R.string.label_subscription_school_yvelines;
      this.imageResourceId = R.drawable.polyglutt_login_school;
    } else if (isPreschoolHomeAccessSubscription() == true) {
      this.textResourceId = R.string.label_subscription_preschool;
      this.imageResourceId = R.drawable.polyglutt_login_preschool;
    } else if (isPreschoolConsumerSubscription() == true) {
      this.textResourceId = R.string.label_subscription_preschool;
      this.imageResourceId = R.drawable.polyglutt_login_preschool;
    } else {
      // Fallback for any unknown type: for example, "trial" gets the preschool label and image.
      this.textResourceId = R.string.label_subscription_preschool;
      this.imageResourceId = R.drawable.polyglutt_login_preschool;
    }
  }

  public Subscription(JSONObject jsonObject) {
    // A missing "type" key yields the supplied default, which matches no constant and so lands in
    // the preschool fallback.
    this(jsonObject.optString("type", ""));
  }

  @Override
  public boolean equals(Object other) {
    // Two instances with the same type string are equal however they were built. A
    // non-Subscription or null argument gives false.
    if (other instanceof Subscription) {
      Subscription otherSubscription = (Subscription) other;
      return this.subscriptionType.equals(otherSubscription.subscriptionType);
    }
    return false;
  }

  public int getTextResourceId() {
    return textResourceId;
  }

  public int getImageResourceId() {
    return imageResourceId;
  }

  public boolean isSchoolSubscription() {
    return this.subscriptionType.equals(Subscription.POLYGLUTT_SCHOOL_TYPE);
  }

  public boolean isSchoolLiteSubscription() {
    return this.subscriptionType.equals(Subscription.POLYLINO_SCHOOL_LITE_TYPE);
  }

  public boolean isSchoolSecondarySubscription() {
    return this.subscriptionType.equals(Subscription.POLYLINO_SCHOOL_SECONDARY_TYPE);
  }

  public boolean isSchoolHighSubscription() {
    return this.subscriptionType.equals(Subscription.POLYLINO_SCHOOL_HIGH_TYPE);
  }

  public boolean isSchoolYvelinesSubscription() {
    return this.subscriptionType.equals(Subscription.POLYLINO_SCHOOL_YVELINES_TYPE);
  }

  public boolean isSchoolOrSchoolLiteSubscription() {
    // Covers only the full and lite school types. A secondary, high or yvelines subscription
    // returns false here but true from isSchoolVariantSubscription.
    return (isSchoolSubscription() == true || isSchoolLiteSubscription() == true);
  }

  public boolean isSchoolVariantSubscription() {
    // True for each of the five school-type constants and for nothing else.
    return (isSchoolSubscription() == true || isSchoolLiteSubscription() == true || isSchoolSecondarySubscription() == true || isSchoolHighSubscription() == true || isSchoolYvelinesSubscription() == true);
  }

  public boolean isPreschoolSubscription() {
    return this.subscriptionType.equals(Subscription.POLYGLUTT_PRESCHOOL_TYPE);
  }

  public boolean isPreschoolHomeAccessSubscription() {
    return this.subscriptionType.equals(Subscription.POLYGLUTT_PRESCHOOL_HOME_ACCESS_TYPE);
  }

  public boolean isPreschoolConsumerSubscription() {
    return this.subscriptionType.equals(Subscription.POLYGLUTT_PRESCHOOL_CONSUMER_TYPE);
  }

  public boolean isPreschoolHomeAccessOrConsumerSubscription() {
    // Also true for the plain preschool type, so it covers all three preschool constants.
    return (isPreschoolSubscription() == true || isPreschoolHomeAccessSubscription() == true || isPreschoolConsumerSubscription() == true);
  }

}
