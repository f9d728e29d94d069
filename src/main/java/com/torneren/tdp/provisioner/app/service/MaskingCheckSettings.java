/*
 * Binds the tdp.masking-checks properties and turns them into the MaskingChecks policy object.
 */
package com.torneren.tdp.provisioner.app.service;

import com.torneren.tdp.provisioner.core.run.MaskingChecks;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("tdp.masking-checks")
public record MaskingCheckSettings(
        Set<UUID> mustChange,
        Map<UUID, Set<String>> forbiddenText,
        List<MaskingChecks.Combination> combinations,
        Integer maxGroups) {

    /**
     * Passes the bound set, map and list through as they are; an unset maxGroups falls back to
     * 100,000, so no property gives 100_000 while maxGroups: 50 gives 50.
     */
    public MaskingChecks policy() {
        return new MaskingChecks(
                mustChange, forbiddenText, combinations,
                maxGroups == null ? 100_000 : maxGroups);
    }
}
