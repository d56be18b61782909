package com.tortaza.sdk.internal.utils;

/**
 * Radix-2 Cooley-Tukey FFT. The input length must be a power of two; the output has the same
 * length and the input is left unchanged.
 */
public class FFT {

    public static Complex[] fft(Complex[] x) {
        int n = x.length;
        if (Integer.bitCount(n) != 1) {
            throw new IllegalArgumentException("Length is not a power of 2: " + n);
        }
        double[] re = new double[n];
        double[] im = new double[n];
        // Bit-reversed copy, so the butterflies below work in place.
        int bits = Integer.numberOfTrailingZeros(n);
        for (int i = 0; i < n; i++) {
            int j = bits == 0 ? 0 : Integer.reverse(i) >>> (32 - bits);
            re[j] = x[i].re();
            im[j] = x[i].im();
        }
        for (int len = 2; len <= n; len <<= 1) {
            double angle = -2 * Math.PI / len;
            int half = len / 2;
            for (int k = 0; k < half; k++) {
                double wr = Math.cos(angle * k);
                double wi = Math.sin(angle * k);
                for (int i = k; i < n; i += len) {
                    int j = i + half;
                    double tr = wr * re[j] - wi * im[j];
                    double ti = wr * im[j] + wi * re[j];
                    re[j] = re[i] - tr;
                    im[j] = im[i] - ti;
                    re[i] += tr;
                    im[i] += ti;
                }
            }
        }
        Complex[] y = new Complex[n];
        for (int i = 0; i < n; i++) {
            y[i] = new Complex(re[i], im[i]);
        }
        return y;
    }
}
