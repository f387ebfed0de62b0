/*
 * Shared code tables: string and int forms of special swim-time markers, string and short forms of
 * stroke codes, and short course codes.
 */
package com.elrafen.util;

public class RegConstants {

	public static final String TIME_020_NT = "NT";
	public static final String TIME_020_NS = "NS";
    public static final String TIME_020_DNF = "DNF";
    public static final String TIME_020_DQ = "DQ";
    public static final String TIME_020_SCR = "SCR";
    /**
     * Each string marker has a negative int twin in declaration order, from NT at -1 to SCR at -5.
     */
    public static final int TIME_020_NT_INT = -1;
    public static final int TIME_020_NS_INT = -2;
    public static final int TIME_020_DNF_INT = -3;
    public static final int TIME_020_DQ_INT = -4;
    public static final int TIME_020_SCR_INT = -5;

    /// put all stroke related fixed values
	public static final String STROKE_012_Free = "1";
	public static final String STROKE_012_Back = "2";
	public static final String STROKE_012_Breast = "3";
	public static final String STROKE_012_Fly = "4";
	public static final String STROKE_012_IM = "5";
	public static final String STROKE_012_FR = "6";
	public static final String STROKE_012_MR = "7";
    /**
     * The short stroke codes match the string codes one for one, so Short.parseShort of a string
     * code gives its short twin.
     */
    public static final short STROKE_012_Free_short = 1;
    public static final short STROKE_012_Back_short = 2;
    public static final short STROKE_012_Breast_short = 3;
    public static final short STROKE_012_Fly_short = 4;
    public static final short STROKE_012_IM_short = 5;
    public static final short STROKE_012_FR_short = 6;
    public static final short STROKE_012_MR_short = 7;
    // course related constants
    public static final short COURSE_SCY = 1;
    public static final short COURSE_SCM = 2;
    public static final short COURSE_LCM = 4;
}
