package com.torneren.tdp.shared.evidence;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.torneren.tdp.shared.json.CanonicalJson;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class EvidenceKeyTest {

    private static final byte[] DATA = "{\"a\":1}".getBytes(StandardCharsets.UTF_8);

    @Test
    void signatureVerifiesWithThePublicKeyOnly() {
        EvidenceKey key = EvidenceKey.generate();
        byte[] signature = key.sign(DATA);
        assertThat(signature).hasSize(64);
        assertThat(key.keyId()).matches("ed25519:[0-9a-f]{16}");
        assertThat(EvidenceKey.verify(key.publicKeyPem(), DATA, signature)).isTrue();

        byte[] changed = "{\"a\":2}".getBytes(StandardCharsets.UTF_8);
        assertThat(EvidenceKey.verify(key.publicKeyPem(), changed, signature)).isFalse();
        assertThat(EvidenceKey.verify(EvidenceKey.generate().publicKeyPem(), DATA, signature)).isFalse();
        assertThat(EvidenceKey.verify(key.publicKeyPem(), DATA, new byte[3])).isFalse();
        assertThatThrownBy(() -> EvidenceKey.verify("-----BEGIN PUBLIC KEY-----\nAAAA\n-----END PUBLIC KEY-----",
                DATA, signature)).isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void configuredKeyKeepsItsIdentityAndPublicKey() throws Exception {
        var pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        String pem = "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(pair.getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----\n";
        EvidenceKey key = EvidenceKey.fromText(pem);
        assertThat(key.publicKeyPem()).contains(Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()));
        assertThat(EvidenceKey.fromText(pem).keyId()).isEqualTo(key.keyId());
        assertThat(EvidenceKey.verify(key.publicKeyPem(), DATA, key.sign(DATA))).isTrue();
        assertThatThrownBy(() -> EvidenceKey.fromText("not a key")).isInstanceOf(IllegalArgumentException.class);
    }

    enum State { OPEN }

    record Item(UUID id, long count, Long missing) {}

    record Doc(String name, int version, boolean done, Instant at, State state, List<Item> items) {}

    @Test
    void recordsBecomeCanonicalEvidence() {
        UUID id = UUID.fromString("00000000-0000-0000-0000-000000000001");
        var doc = new Doc("run \"1\"", 1, true, Instant.parse("2025-01-02T03:04:05Z"), State.OPEN,
                List.of(new Item(id, 7, null)));
        assertThat(CanonicalJson.text(EvidenceTree.of(doc))).isEqualTo(
                "{\"at\":\"2025-01-02T03:04:05Z\",\"done\":true,\"items\":[{\"count\":7,\"id\":\""
                        + id + "\",\"missing\":null}],\"name\":\"run \\\"1\\\"\",\"state\":\"OPEN\",\"version\":1}");
        assertThatThrownBy(() -> EvidenceTree.of(List.of(1.5))).isInstanceOf(IllegalArgumentException.class);
    }
}
