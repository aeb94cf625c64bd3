/*
 * Checks that versions compare part by part as numbers, so 10 beats 6, that missing parts count as
 * 0, and that a suffix such as -rc.1 is dropped, making 8.0.0 and 8.0.0-rc.1 equal either way.
 */
package com.dalmelix.qbplugin.common;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VersionComparisonTest {
    @Test
    void comparesPartsAsNumbers() {
        assertTrue(VersionComparison.isGreaterThanOrEqualTo("10.0.1", "6.0.0"));
        assertFalse(VersionComparison.isGreaterThanOrEqualTo("5.0.17", "6.0.0"));
        assertTrue(VersionComparison.isGreaterThanOrEqualTo("6.0.0", "6.0.0"));
    }

    @Test
    void missingPartsCountAsZeroAndSuffixesEndTheVersion() {
        assertTrue(VersionComparison.isGreaterThanOrEqualTo("6", "6.0.0"));
        assertFalse(VersionComparison.isGreaterThanOrEqualTo("6", "6.0.1"));
        assertTrue(VersionComparison.isGreaterThanOrEqualTo("8.0.0", "8.0.0-rc.1"));
        assertTrue(VersionComparison.isGreaterThanOrEqualTo("8.0.0-rc.1", "8.0.0"));
        assertTrue(VersionComparison.isGreaterThanOrEqualTo("6.0.5", "0"));
    }
}
