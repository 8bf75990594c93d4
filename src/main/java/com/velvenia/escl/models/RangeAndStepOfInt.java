/*
 * Describes an integer range with a default value and a step, and shifts values between the device
 * range and a zero-based range.
 */
package com.velvenia.escl.models;

import jakarta.xml.bind.annotation.XmlElement;

public class RangeAndStepOfInt {
    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
    public int Min;

    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
    public int Max;

    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
    public int Normal;

    @XmlElement(namespace = "http://schemas.hp.com/imaging/escl/2011/05/03")
    public int Step;

    public int getNormalizedMax() {
        return Max - Min;
    }

    public int getNormalizedCenter() {
        // Max minus the normalized max equals Min, so this returns Normal - Min. With Min 100, Max
        // 600 and Normal 300 it gives 200, and getScaledValue(200) maps that back to 300.
        return Normal - (Max - getNormalizedMax());
    }

    public int getScaledValue(int value) {
        return value + (Max - getNormalizedMax());
    }
}
