package org.jalrenor.mc.license;

import java.util.Comparator;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A JPD's licence type, stored in mc_jpd_license.license_type by name.
 */
@Getter
@AllArgsConstructor
public enum LicenseType {
    ENTERPRISE_PLUS(3, true),
    ENTERPRISE(2, true),
    PRO(1, false);

    /**
     * Higher ranks above: ENTERPRISE_PLUS is 3, ENTERPRISE 2, PRO 1.
     */
    private final int priority;
    /**
     * Only JPDs of an editable type take part in the project allotment.
     */
    private final boolean editable;

    /**
     * An exact match only: ENTERPRISE_PLUS is not counted as enterprise here.
     */
    public boolean isEnterprise() {
        return this == ENTERPRISE;
    }

    public boolean isEnterprisePlus() {
        return this == ENTERPRISE_PLUS;
    }

    /**
     * Lowest priority first: PRO, ENTERPRISE, ENTERPRISE_PLUS.
     */
    public static Comparator<LicenseType> comparatorPriorityAsc() {
        return Comparator.comparingInt(LicenseType::getPriority);
    }
}
