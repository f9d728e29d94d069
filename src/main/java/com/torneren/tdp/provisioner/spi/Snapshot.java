package com.torneren.tdp.provisioner.spi;

/** The opened snapshot: its id, the method that made it, and its session count. */
public record Snapshot(String id, String method, int sessions) {}
