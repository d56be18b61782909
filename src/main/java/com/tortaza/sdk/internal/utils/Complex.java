/*
 * Holds one complex number as two final doubles, read through re() and im(); FFT builds its output
 * from these.
 */
package com.tortaza.sdk.internal.utils;

/**
 * Immutable complex number for FFT.
 */
public class Complex {

    private final double re;
    private final double im;

    public Complex(double re, double im) {
        this.re = re;
        this.im = im;
    }

    public double re() {
        return re;
    }

    public double im() {
        return im;
    }
}
