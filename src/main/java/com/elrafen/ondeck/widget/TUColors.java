/*
 * Named, fully opaque ARGB colour ints; because the class extends Color, the platform's Color
 * constants and helpers can also be reached through TUColors.
 */
package com.elrafen.ondeck.widget;

import android.graphics.Color;

public class TUColors extends Color {
	public static final int PALEYELLOW = 0xffffffad;
	public static final int PALEBLUE = 0xffadd8e6;
	public static final int LTLTGREY = 0xfff2f2f2;
	public static final int LTBLUE = 0xffacd7e6;
	public static final int DARKGREEN = 0xff008000;
	public static final int DARK_GREY = 0xff333333;
	public static final int DARK_DARK_GREY = 0xff111111;
	public static final int PARENT_EVENT_HIGHLIGHT = 0xffff7f00;
	public static final int ALT_ROW_BG_BLUE = 0xFFC1ECFB;
}
