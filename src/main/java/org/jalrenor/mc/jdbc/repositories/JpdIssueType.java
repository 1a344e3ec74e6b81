package org.jalrenor.mc.jdbc.repositories;

import lombok.AllArgsConstructor;

/**
 * An issue raised on a JPD, stored in mc_jpd_issue.issue_type by name.
 */
@AllArgsConstructor
public enum JpdIssueType {
    LICENSE_EXPIRED(true),
    UNREACHABLE(false);

    /**
     * LICENSE_EXPIRED is a licence issue; UNREACHABLE is not.
     */
    private final boolean licenseIssue;

    /**
     * A null type throws NullPointerException.
     */
    public static boolean isLicenseIssue(JpdIssueType issueType) {
        return issueType.licenseIssue;
    }
}
