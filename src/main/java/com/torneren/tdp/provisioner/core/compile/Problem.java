package com.torneren.tdp.provisioner.core.compile;

import java.util.UUID;

/**
 * One compile finding, an error or a warning: a stable code for clients to branch on, a
 * message for people, and the plan object it concerns (null when it concerns the plan as a
 * whole).
 */
public record Problem(String code, String message, UUID objectId) {}
