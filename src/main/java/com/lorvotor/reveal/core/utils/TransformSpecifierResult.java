/*
 * Pairs one converted specifier run with its DATE or TIME tag; the constructor always replaces the
 * __DEFAULT field value.
 */
package com.lorvotor.reveal.core.utils;

public class TransformSpecifierResult {
    public String transformedSpecifier;
    public SpecifierType specifierType = SpecifierType.__DEFAULT;

    public TransformSpecifierResult(String transformedSpecifierParam, SpecifierType specifierTypeParam) {
        transformedSpecifier = transformedSpecifierParam;
        specifierType = specifierTypeParam;
    }
}
