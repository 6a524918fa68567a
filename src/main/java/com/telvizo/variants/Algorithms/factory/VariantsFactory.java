package com.telvizo.variants.Algorithms.factory;

public class VariantsFactory {
}
