/*
 * Declares an empty public class with no fields, methods or state.
 */
package com.gartalin;

public class ProductFeature {
}
