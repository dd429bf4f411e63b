/*
 * Checks the login and naming rules of StringRegularUtils and MacUtils' MAC conversion, without
 * Android, as pairs of accepted and refused examples.
 */
package com.gartalin.smartcur.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The input checks of the login and naming screens, and the MAC conversion both ways. */
public class InputRulesTest {

    @Test
    public void loginAcceptsAnEmailOrAUserNameAndAPasswordOfSixCharacters() {
        assertTrue(StringRegularUtils.isEmail("ann.lee+home@mail.example.com"));
        assertFalse(StringRegularUtils.isEmail("ann@example"));
        assertFalse(StringRegularUtils.isEmail("ann@@example.com"));
        assertTrue(StringRegularUtils.validateUserName("ann_01"));
        assertFalse(StringRegularUtils.validateUserName("ann"));
        assertFalse(StringRegularUtils.validateUserName("ann lee"));
        assertTrue(StringRegularUtils.validatePassword("secret"));
        // Five characters are one short of the six that the test name requires.
        assertFalse(StringRegularUtils.validatePassword("12345"));
        assertFalse(StringRegularUtils.validatePassword("sec ret"));
    }

    @Test
    public void namesKeepOutBlanksAndTheSeparatorsOfStoredFields() {
        assertTrue(StringRegularUtils.canUseName("Living room 2"));
        assertTrue(StringRegularUtils.canUseName("客厅"));
        assertFalse(StringRegularUtils.canUseName("   "));
        // Colons and commas are refused in names, since they separate the parts of stored fields.
        assertFalse(StringRegularUtils.canUseName("a:b"));
        assertFalse(StringRegularUtils.canUseName("a,b"));
        // A name of twenty-one digits is refused.
        assertFalse(StringRegularUtils.canUseName("123456789012345678901"));
    }

    @Test
    public void macTextAndBytesConvertBothWays() {
        // Includes 0x00 and 0xFF to cover zero padding and bytes that are negative in Java.
        byte[] bytes = {(byte) 0xA4, (byte) 0xC1, 0x38, 0x00, 0x0F, (byte) 0xFF};
        assertEquals("A4:C1:38:00:0F:FF", MacUtils.getBytesMac(bytes));
        // Lower-case input parses to the same bytes that print in upper case above.
        assertArrayEquals(bytes, MacUtils.getMacBytes("a4:c1:38:00:0f:ff"));
    }
}
