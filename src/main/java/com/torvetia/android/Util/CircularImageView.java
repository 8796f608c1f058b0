/*
 * Builds a round text drawable that draws the whole name, coloured by the name's first character,
 * so names sharing an initial share a colour; an empty name throws.
 */
package com.torvetia.android.Util;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;

public class CircularImageView {

    public static TextDrawable getDrawable(final String name) {
        ColorGenerator generator = ColorGenerator.MATERIAL;
        int color = generator.getColor(name.charAt(0));
        return TextDrawable.builder().buildRound(name, color);
    }

}
