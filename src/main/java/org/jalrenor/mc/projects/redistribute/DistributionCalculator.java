package org.jalrenor.mc.projects.redistribute;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.common.util.CollectionUtils;

@Slf4j
@UtilityClass
final class DistributionCalculator {

    /**
     * Gives each JPD its current usage plus an equal share of maxAvailable, so the allotment never
     * drops below what a JPD already uses. Returns true only if at least one allotment value
     * changed.
     */
    static boolean calculateProjectAllotment(final List<Jpd> jpds, final int maxAvailable) {
        if (CollectionUtils.isNullOrEmpty(jpds)) {
            return false;
        }
        // A negative pool would produce negative shares, so it is rejected without touching any
        // JPD.
        if (maxAvailable < 0) {
            return false;
        }
        // Split the available projects equally between each JPD considering the max available.
        // For example, if maxAvailable equals to 201, and there are two JPDs,
        // each will be allotted 100 projects, and one of them will be allotted an additional project.
        int toAllot = maxAvailable / jpds.size();
        // The remainder is always smaller than the list size, so the extra projects go one each to
        // the first JPDs in list order.
        int additionalProjects = maxAvailable % jpds.size();
        boolean allotmentChanged = false;
        for (Jpd jpd : jpds) {
            int allot = toAllot;
            // Allot an additional project for each JPD until no more are available
            if (additionalProjects > 0) {
                allot++;
                additionalProjects--;
            }
            int previousAllot = jpd.getAllottedProjects();
            // Example: with 11 projects in use and a share of 101, the new allotment is 112.
            int newAllot = jpd.getCurrentlyUsedProjects() + allot;
            log.debug("{} projects allotted for JPD {}", newAllot, jpd.getJpdId());
            jpd.setAllottedProjects(newAllot);
            if (previousAllot != newAllot) {
                allotmentChanged = true;
            }
        }
        return allotmentChanged;
    }

    /**
     * Calculate the new project allotments considering maxAvailable and how many projects each JPD needs.
     * Update Jpd.allottedProjects field after applying the results.
     * <p>
     * For example, if the Jpds are:
     * JPD_A: allottedProjects: 66, currentlyUsedProjects: 11
     * JPD_B: allottedProjects: 66, currentlyUsedProjects: 30
     * JPD_C: allottedProjects: 67, currentlyUsedProjects: 7
     *
     * And maxAvailable is 67,
     * then the result will be:
     * JPD_A: allottedProjects: 11
     * JPD_B: allottedProjects: 30
     * JPD_C: allottedProjects: 7
     */
    static void resetProjectAllotment(final List<Jpd> jpds, final int maxAvailable) {
        if (CollectionUtils.isNullOrEmpty(jpds)) {
            return;
        }

        // Sort JPDs by currentlyUsedProjects in descending order
        // In case maxAvailable is small and there aren't enough projects for all JPDs,
        // give more projects to the JPDs which need more
        List<Jpd> sortedJpds = jpds.stream()
                .sorted(Comparator.comparingInt(Jpd::getCurrentlyUsedProjects).reversed())
                .collect(Collectors.toList());
        // The loop takes each allotment out of this pool, so it never goes below zero. Once it
        // runs out, the JPDs that use the fewest projects are allotted 0.
        int available = maxAvailable;
        for (Jpd jpd : sortedJpds) {
            // Assign allottedProjects as min(currently used projects, available projects)
            // to ensure that if allocated projects is greater than available, it's reduced to the max
            int newAllotment = Math.min(jpd.getCurrentlyUsedProjects(), available);
            jpd.setAllottedProjects(newAllotment);
            available -= newAllotment;
        }
    }
}
