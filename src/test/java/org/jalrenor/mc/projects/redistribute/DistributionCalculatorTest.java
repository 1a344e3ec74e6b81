/*
 * Exercises the static DistributionCalculator on in-memory JPDs whose allotments it changes in
 * place. calculateProjectAllotment hands out a pool on top of each JPD's use and reports whether
 * anything changed; resetProjectAllotment hands out a pool by use, largest user first.
 */
package org.jalrenor.mc.projects.redistribute;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.jalrenor.mc.clients.JpdBaseUrl;
import org.jalrenor.mc.license.LicenseType;
import org.jalrenor.primitives.JpdId;
import org.jalrenor.primitives.Version;
import org.junit.jupiter.api.Test;

class DistributionCalculatorTest {

    @Test
    void theRemainderGoesOneEachToTheFirstJpds() throws Exception {
        List<Jpd> jpds = List.of(jpd(1, 11, 0), jpd(2, 30, 0), jpd(3, 7, 0));

        // The pool of 203 splits three ways as 67 with 2 left over, so JPDs 1 and 2 get 68 above
        // their use and JPD 3 gets 67.
        assertTrue(DistributionCalculator.calculateProjectAllotment(jpds, 203));
        assertEquals(List.of(11 + 68, 30 + 68, 7 + 67), allotments(jpds));
        // Run again on the same input nothing changes, so the call returns false.
        assertFalse(DistributionCalculator.calculateProjectAllotment(jpds, 203));
    }

    @Test
    void aResetGivesTheLargestUsersFirst() throws Exception {
        List<Jpd> jpds = List.of(jpd(1, 11, 66), jpd(2, 30, 66), jpd(3, 7, 67));

        // Sorted by use the order is 30, 11, 7: JPD 2 takes 30 of the 35, JPD 1 gets the 5 left,
        // and JPD 3 gets 0, whatever they held before.
        DistributionCalculator.resetProjectAllotment(jpds, 35);

        assertEquals(List.of(5, 30, 0), allotments(jpds));
    }

    /**
     * Only the id, use and allotment vary; the other fields are fixed so they can't sway the
     * result.
     */
    private static Jpd jpd(long id, int used, int allotted) throws Exception {
        return Jpd.builder()
                .jpdId(JpdId.of(id))
                .url(JpdBaseUrl.ofPlatform("http://localhost:1"))
                .version(new Version("7.17.0"))
                .licenseType(LicenseType.ENTERPRISE_PLUS)
                .currentlyUsedProjects(used)
                .allottedProjects(allotted)
                .build();
    }

    private static List<Integer> allotments(List<Jpd> jpds) {
        return jpds.stream().map(Jpd::getAllottedProjects).collect(Collectors.toList());
    }
}
