/*
 * Static helpers that read values out of a context's theme. A theme overlay is read by wrapping
 * the context with createThemedContext and then passing the wrapper to getIconColor or
 * getColorFromAttr. getDimmedIconColor takes a colour from those helpers and scales only its
 * alpha. Each TypedArray is recycled right after its one value is read.
 */
package com.dev.app.pro.halim.hafize;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads the theme: resources and colours named by attributes, and the icon colours of a theme
 * overlay such as the toolbar's.
 */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The resource an attribute of the context's theme points at; 0 when it has none. */
	public static int getResourceIdFromAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		// With resolveRefs set to true, the lookup follows references to the final value. An
		// attribute that is missing, or that resolves to a plain value rather than a resource,
		// gives 0.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Context createThemedContext(Context context, int themeRes) {
		// The wrapper applies the overlay's attributes without changing the context it wraps.
		return new ContextThemeWrapper(context, themeRes);
	}

	/** The colour of icons and text in the given (themed) context. */
	public static int getIconColor(Context context) {
		return getColorFromAttr(context, android.R.attr.textColorPrimary);
	}

	/** The given icon colour dimmed by the theme's disabled alpha. */
	public static int getDimmedIconColor(Context context, int color) {
		TypedArray values = context.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
		// The factor is 0.5 when the theme has no disabledAlpha. Example: an opaque colour (alpha
		// 255) at 0.5 gets alpha round(127.5) = 128, with red, green and blue unchanged.
		float alpha = values.getFloat(0, 0.5f);
		values.recycle();
		return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
	}

	public static int getColorFromAttr(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		// Black is the result when the attribute is not set; for a colour state list, getColor
		// returns the list's default colour.
		int color = values.getColor(0, Color.BLACK);
		values.recycle();
		return color;
	}
}
