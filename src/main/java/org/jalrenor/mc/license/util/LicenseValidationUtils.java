package org.jalrenor.mc.license.util;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;

import lombok.experimental.UtilityClass;

@UtilityClass
public class LicenseValidationUtils {

    /**
     * A bucket's valid date (yyyy-MM-dd) is its last valid day; a missing or unreadable date is
     * not valid.
     */
    public static boolean isLicenseBucketValidAt(LocalDateTime at, String validDate) {
        if (validDate == null) {
            return false;
        }
        try {
            // Only the date of at counts, so the bucket stays valid at any time of its last day.
            return !at.toLocalDate().isAfter(LocalDate.parse(validDate.trim()));
        } catch (DateTimeParseException e) {
            return false;
        }
    }
}
