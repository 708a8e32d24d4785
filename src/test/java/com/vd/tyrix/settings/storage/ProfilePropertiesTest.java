/*
 * Writes a few raw values through ProfileProperties.put and reads them back with the typed
 * getters. Values that cannot be parsed fall back to the given default, or to null for intObject.
 */
package com.vd.tyrix.settings.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.DayOfWeek;
import java.util.Properties;
import org.junit.jupiter.api.Test;

class ProfilePropertiesTest {

    @Test
    void readsBackWhatWasWrittenAndFallsBackOnUnreadableValues() {
        Properties properties = new Properties();
        // A null value is not stored at all.
        ProfileProperties.put(properties, "missing", null);
        // The padded " 3 " reads back as the integer 3.
        ProfileProperties.put(properties, "count", " 3 ");
        // An empty value is read by intObject as null rather than as a number.
        ProfileProperties.put(properties, "port", "");
        // "TRUE" reads as true, so boolean parsing ignores case.
        ProfileProperties.put(properties, "flag", "TRUE");
        // "yes" is neither a number nor a boolean here, so both getters below return their
        // defaults, 7 and true.
        ProfileProperties.put(properties, "junk", "yes");

        assertFalse(properties.containsKey("missing"));
        assertEquals(3, ProfileProperties.intValue(properties, "count", 0));
        assertEquals(7, ProfileProperties.intValue(properties, "junk", 7));
        assertNull(ProfileProperties.intObject(properties, "port"));
        assertTrue(ProfileProperties.booleanValue(properties, "flag", false));
        assertTrue(ProfileProperties.booleanValue(properties, "junk", true));
        // enumValue trims the raw text and ignores its case. An unknown name such as "someday"
        // gives the default.
        assertEquals(DayOfWeek.MONDAY, ProfileProperties.enumValue(DayOfWeek.class, " monday ", DayOfWeek.SUNDAY));
        assertEquals(DayOfWeek.SUNDAY, ProfileProperties.enumValue(DayOfWeek.class, "someday", DayOfWeek.SUNDAY));
    }
}
