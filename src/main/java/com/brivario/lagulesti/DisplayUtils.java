package com.brivario.lagulesti;

import android.content.Context;

/**
 * The display settings that the grid reads from resources.
 */
final class DisplayUtils {

	/**
	 * @return whether the grid picks its column count from its width
	 */
	static boolean shouldAdaptColumns(Context context) {
		// Read on each call, so the value for the current configuration's resource qualifiers
		// applies.
		return context.getResources().getBoolean(R.bool.adapt_grid_columns);
	}

	/**
	 * @return the width in pixels that the grid's first column count would ideally fill
	 */
	static int getIdealGridWidth(Context context) {
		// Already converted to pixels for this device's density.
		return context.getResources().getDimensionPixelSize(R.dimen.ideal_grid_width);
	}
}
