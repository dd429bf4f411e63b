/*
 * An empty public class with no fields or methods.
 */
package com.gartalin.utils;

public class BaseLog {
}
