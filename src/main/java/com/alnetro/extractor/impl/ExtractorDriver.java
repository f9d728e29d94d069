package com.alnetro.extractor.impl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Ends the extractor's process on failures it cannot recover from. */
public final class ExtractorDriver {
    private static final Logger logger = LoggerFactory.getLogger(ExtractorDriver.class);

    private ExtractorDriver() {
    }

    /** Logs the formatted message and exits with status 1. */
    public static void exitOnError(String format, Object... args) {
        logger.error(String.format(format, args));
        System.exit(1);
    }

    /** Logs what failed with the exception and exits with status 1. */
    public static void exitOnException(String what, Exception e) {
        logger.error("Failed {}", what, e);
        System.exit(1);
    }
}
