/*
 * Static helpers for reading and writing BitPattern flags packed into one int.
 */
package com.elrafen.constants;

public class BitPatternHelper{

    public static <T extends BitPattern> T fromCode(T[] possiblePatterns, int code, T defaultValue){
        for(T pattern : possiblePatterns){
            // A zero pattern would match every code, so it is skipped. Otherwise the first pattern
            // whose bits are all set wins; for example, bits 6 match code 7.
            if(pattern.bits() == 0) continue;
            if((pattern.bits() & code) == pattern.bits()) return pattern;
        }
        return defaultValue;
    }

    public static <T extends BitPattern> int setBits(T[] patternsToClear, T patternToSet, int existingNumber){
        for(T pattern : patternsToClear) existingNumber = pattern.clearBits(existingNumber);
        return patternToSet.bits() | existingNumber;
    }

    public static <T extends BitPattern> int clearBits(T pattern, int existingNumber){
        return ~pattern.bits() & existingNumber;
    }

}
