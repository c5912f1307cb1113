/*
 * Stores the biometry choice in a private SharedPreferences file as two booleans: whether biometry
 * is allowed and whether a decision was made at all. Both reads default to false when their key is
 * absent, so a fresh or reset state reads as undecided and not allowed.
 */
package ch.dalnelin.privatalk.feature.profile;

import android.content.Context;
import android.content.SharedPreferences;

public class BiometryPreferenceHelper {

    private static final String PREFS_NAME = "BiometryPreferences";
    private static final String KEY_BIOMETRY_ALLOWED = "biometry_allowed";
    private static final String KEY_BIOMETRY_DECISION_MADE = "biometry_decision_made";
    private final SharedPreferences sharedPreferences;

    public BiometryPreferenceHelper(Context context) {

        sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean hasBiometryDecisionBeenMade() {

        return sharedPreferences.getBoolean(KEY_BIOMETRY_DECISION_MADE, false);
    }

    public boolean isBiometryAllowed() {

        return sharedPreferences.getBoolean(KEY_BIOMETRY_ALLOWED, false);
    }

    public void resetBiometryDecision() {

        // Removing both keys together returns the helper to the same state as a fresh install.
        sharedPreferences.edit()
                .remove(KEY_BIOMETRY_ALLOWED)
                .remove(KEY_BIOMETRY_DECISION_MADE)
                .apply();
    }

    public void setBiometryAllowed(boolean allowed) {

        // Both keys go in one editor, so apply stores the choice and the decided flag together.
        sharedPreferences.edit()
                .putBoolean(KEY_BIOMETRY_ALLOWED, allowed)
                .putBoolean(KEY_BIOMETRY_DECISION_MADE, true)
                .apply();
    }
}
