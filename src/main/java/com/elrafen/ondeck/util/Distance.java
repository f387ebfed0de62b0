/*
 * Holds a length as a number plus the unit it is stored in, converting later increments into that
 * unit and converting again when read. A zero value takes on the unit of the next increment, so
 * setTo works by zeroing and then incrementing. Equality compares the two lengths in meters, with
 * a small tolerance.
 */
package com.elrafen.ondeck.util;

/**
 * Universal distance class which can be set or accumulated in different units
 */
public class Distance {
    public enum Unit {Yards, Meters};

    public static final double yardsPerMeter = 1.0936133;

    private double value;
    private Unit units;

    public Distance(double value, Unit units) {
        this.value = value;
        this.units = units;
    }

    /**
     * Zeroing first makes incrementBy adopt the given unit, so the stored unit always becomes
     * units.
     */
    public void setTo(double value, Unit units) {
        this.value = 0;
        incrementBy(value, units);
    }

    public void incrementBy(Distance that) {
        // An empty distance takes the other's unit instead of converting it: 0m plus 100y becomes
        // 100y, not 91.44m.
        if (value == 0) units = that.units;
        if (units != that.units) {
            // Converts the other amount into this unit. Adding 100y to a distance in meters adds
            // 100 / 1.0936133, about 91.44; adding 100m to one in yards adds about 109.36.
            value += (units == Unit.Meters) ?
                    (that.value / yardsPerMeter) : (that.value * yardsPerMeter);
        } else value += that.value;
    }

    public void incrementBy(double value, Unit units) {
        if (this.value == 0) this.units = units;
        if (this.units != units) {
            this.value += (this.units == Unit.Meters) ?
                    (value / yardsPerMeter) : (value * yardsPerMeter);
        } else this.value += value;
    }

    public Unit getUnits() { return units; }
    public double asMeters() { return (units == Unit.Meters)? value : (value / yardsPerMeter); }
    public double asYards() { return (units == Unit.Meters)? (value * yardsPerMeter) : value; }

    /**
     * Rounds to whole units with no decimals, so 91.44 meters prints as "91m".
     */
    public String toString() {
        String str = (units == Unit.Meters) ?
                String.format("%.0f%s", asMeters(), "m") : String.format("%.0f%s", asYards(), "y");
        return str;
    }

    /**
     * Multiplies the raw stored value, so the result keeps this distance's unit.
     */
    public Distance scaleToDistance(double value) {
        return new Distance(this.value * value, units);
    }

    public boolean equals(Object other) {
        boolean fEquals = (other == this);
        if (!fEquals && other instanceof Distance) {
            Distance dOther = (Distance) other;
            // consider identical if the distances differ by less than 0.01 meters
            fEquals = (this.value == dOther.value && this.units == dOther.units) || Math.abs(asMeters() - dOther.asMeters()) < 0.01;
        }
        return fEquals;
    }

    public int hashCode() {
        return new Double(value).hashCode();
    }

}
