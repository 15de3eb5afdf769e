/*
 * Maps the "Theme" preference to visual settings: a grid tint multiplier, a grid colour and the
 * renderer's backdrop and background. A null prefs object or any value other than "ocean" or
 * "neon" falls through to the classic branch.
 */
package com.PrileTo.ChainReaction;

import android.content.SharedPreferences;

public final class AppTheme {
    private AppTheme() { }

    private static float clamp01(float v) {
        return Math.max(0.0f, Math.min(1.0f, v));
    }

    /**
     * A null colour yields a newly constructed XYZ. Otherwise each component is clamped
     * separately.
     */
    private static XYZ clamp01(XYZ c) {
        if (c == null) return new XYZ();
        return new XYZ(clamp01(c.x), clamp01(c.y), clamp01(c.z));
    }

    public static float getGridTintMultiplier(SharedPreferences prefs) {
        String t = (prefs == null) ? "classic" : prefs.getString("Theme", "classic");
        if ("neon".equals(t)) return 0.88f;
        if ("ocean".equals(t)) return 0.82f;
        return 0.55f;
    }

    /**
     * The tint is scaled by the theme multiplier, then weighted by tintAmount against the theme's
     * neutral base, which gets 1 - tintAmount. For example, classic with a null tint uses (1,1,1)
     * times 0.55 at weight 0.20, with the base at weight 0.80.
     */
    public static XYZ getGridColour(SharedPreferences prefs, XYZ baseTint) {
        XYZ tint = (baseTint == null) ? new XYZ(1.0f, 1.0f, 1.0f) : baseTint;
        float mult = getGridTintMultiplier(prefs);
        XYZ scaledTint = tint.multiply(mult);

        String t = (prefs == null) ? "classic" : prefs.getString("Theme", "classic");

        XYZ neutralBase;
        float tintAmount;

        if ("ocean".equals(t)) {
            neutralBase = new XYZ(0.66f, 0.96f, 1.0f);
            tintAmount = 0.10f;
        } else if ("neon".equals(t)) {
            neutralBase = new XYZ(1.0f, 0.55f, 1.0f);
            tintAmount = 0.12f;
        } else {
            neutralBase = new XYZ(0.78f, 0.80f, 0.84f);
            tintAmount = 0.20f;
        }

        XYZ blended = neutralBase.multiply(1.0f - tintAmount).add(scaledTint.multiply(tintAmount));

        // Keep within 0..1.
        return clamp01(blended);
    }

    /**
     * In each branch the background colour equals the gradient's second colour.
     */
    public static void applyToRenderer(SharedPreferences prefs) {
        String t = (prefs == null) ? "classic" : prefs.getString("Theme", "classic");

        if ("ocean".equals(t)) {
            CRRenderer.setBackdropGradient(0.10f, 0.55f, 0.85f, 0.00f, 0.06f, 0.16f);
            CRRenderer.setBackgroundColor(0.00f, 0.06f, 0.16f, 1.0f);
        } else if ("neon".equals(t)) {
            CRRenderer.setBackdropGradient(0.80f, 0.25f, 1.00f, 0.08f, 0.00f, 0.18f);
            CRRenderer.setBackgroundColor(0.08f, 0.00f, 0.18f, 1.0f);
        } else {
            CRRenderer.setBackdropGradient(0.22f, 0.22f, 0.26f, 0.03f, 0.03f, 0.05f);
            CRRenderer.setBackgroundColor(0.03f, 0.03f, 0.05f, 1.0f);
        }
    }
}
