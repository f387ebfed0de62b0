/*
 * Flag bits that can be set in or cleared from an int.
 */
package com.elrafen.constants;

public interface BitPattern{
    int bits();
    int setBits(int existingNumber);
    int clearBits(int existingNumber);
}
