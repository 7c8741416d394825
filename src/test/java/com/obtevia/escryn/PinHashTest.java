/*
 * Plain JUnit checks of PinHash. A stored value is a 32-hex-digit salt and a 64-hex-digit key
 * joined by a colon. Valid PINs are 6 to 12 digits, and any malformed stored value makes verify
 * return false.
 */
package com.obtevia.escryn;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PinHashTest {
    @Test
    public void createdHashVerifiesOnlyItsPin() throws Exception {
        String stored = PinHash.create("123456");
        // Lowercase hex only: 32 digits of salt, a colon, then 64 digits of key.
        assertTrue(stored.matches("[0-9a-f]{32}:[0-9a-f]{64}"));
        assertTrue(PinHash.verify("123456", stored));
        assertFalse(PinHash.verify("123457", stored));
        // A shorter PIN fails verification.
        assertFalse(PinHash.verify("12345", stored));
    }

    @Test
    public void pinsAreSixToTwelveDigits() {
        assertTrue(PinHash.valid("123456789012"));
        assertFalse(PinHash.valid("1234567890123"));
        assertFalse(PinHash.valid("12a456"));
        assertFalse(PinHash.valid(null));
        // valid reports false for a bad PIN, but create refuses one by throwing.
        assertThrows(IllegalArgumentException.class, () -> PinHash.create("12345"));
    }

    @Test
    public void malformedStoredValuesFail() throws Exception {
        String stored = PinHash.create("123456");
        // The colon sits at index 32, so the key starts at 33.
        String salt = stored.substring(0, 32), key = stored.substring(33);
        // Cases: null, empty, salt only, key one digit short, salt one digit short, non-hex salt,
        // trailing colon, and key two digits long. Each must be refused.
        for (String bad : new String[] {null, "", salt, salt + ":" + key.substring(1), salt.substring(1) + ":" + key,
                "zz" + salt.substring(2) + ":" + key, stored + ":", salt + ":" + key + "00"}) {
            assertFalse(bad, PinHash.verify("123456", bad));
        }
    }
}
