package com.telvizo.variants.effects;

/**
 * The filter command of the categorizer; the categorizer holds one but does not run it.
 */
public class SureCallFilterCommand {
}
