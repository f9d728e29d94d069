package com.torneren.tdp.shared.security;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Which subjects may use which resources, from a spec of entries separated by semicolons, each
 * {@code subject=id,id,...}, for example {@code user:ana=0b6c…,1f2e…; user:bo=0b6c…}. A subject
 * named in several entries gets all of their resources. An empty spec grants everything; a
 * non-empty one grants only what it lists.
 */
public final class ResourceGrants {

    /** Null when the spec is empty: everything is granted. */
    private final Map<String, Set<UUID>> grants;

    /** @throws IllegalArgumentException for an entry without a subject or with a malformed ID */
    public ResourceGrants(String spec) {
        if (spec == null || spec.isBlank()) {
            grants = null;
            return;
        }
        Map<String, Set<UUID>> parsed = new HashMap<>();
        for (String entry : spec.split(";")) {
            if (entry.isBlank()) {
                continue;
            }
            int eq = entry.lastIndexOf('=');
            String subject = eq < 0 ? "" : entry.substring(0, eq).strip();
            if (subject.isEmpty()) {
                throw new IllegalArgumentException("A grant needs the form subject=id,id");
            }
            Set<UUID> ids = parsed.computeIfAbsent(subject, s -> new HashSet<>());
            for (String id : entry.substring(eq + 1).split(",")) {
                if (!id.isBlank()) {
                    ids.add(UUID.fromString(id.strip()));
                }
            }
        }
        grants = Map.copyOf(parsed);
    }

    public boolean allows(String subject, UUID resource) {
        if (grants == null) {
            return true;
        }
        Set<UUID> ids = grants.get(subject);
        return ids != null && ids.contains(resource);
    }
}
