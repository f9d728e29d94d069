package com.torneren.tdp.provisioner.contracts;

import java.time.Duration;
import java.util.function.Supplier;

/** Builds the HTTP clients of the peer services. */
public final class Clients {

    private Clients() {}

    /**
     * The indexer client.
     *
     * @param url     tdp.indexer.url, the base the paths of {@link IndexerClient} follow
     * @param tokens  the bearer token of each call
     * @param timeout bounds each call; null means 30 seconds
     */
    public static IndexerClient indexer(String url, Supplier<String> tokens, Duration timeout) {
        return new IndexerClient(new PeerHttp("indexer", url, tokens, timeout,
                "INDEXER_UNAVAILABLE", "INDEXER_CONTRACT"));
    }
}
