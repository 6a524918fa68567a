package com.telvizo.variants.Algorithms;

/**
 * Decoder of the inline molecular barcodes of HS v2 designs; the trimmer is handed one when the
 * design carries them.
 */
public class InlineUmiSureSelectHSV2 {
}
