package org.jalrenor.mc.projects.redistribute;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.NonNull;
import lombok.Setter;
import lombok.Value;
import lombok.experimental.NonFinal;

import org.jalrenor.mc.clients.JpdBaseUrl;
import org.jalrenor.mc.license.LicenseType;
import org.jalrenor.primitives.JpdId;
import org.jalrenor.primitives.Version;

/**
 * Represents a JPD (JFrog Platform Deployment).
 */
@Value
@NonFinal
@Builder
public class Jpd {
    @NonNull
    JpdId jpdId;
    @NonNull
    JpdBaseUrl url;
    @NonNull
    Version version;
    @NonNull
    LicenseType licenseType;
    boolean licenseValid;
    boolean cold;
    /**
     * How many projects the JPD used when it was last stored.
     */
    int usedProjects;
    /**
     * How many projects currently exist in the JPD.
     */
    @NonFinal
    @Setter(value = AccessLevel.PACKAGE)
    int currentlyUsedProjects;
    /**
     * How many projects can be created in the current JPD without exceeding the max allowed projects,
     * according to the available license.
     * The value is determined by distributing the available projects between all available JPDs.
     */
    @NonFinal
    @Setter(value = AccessLevel.PACKAGE)
    int allottedProjects;
    /**
     * When the JPD's projects were last stored, in epoch milliseconds; 0 if never.
     */
    long lastUpdated;
    @NonFinal
    boolean saas;
}
