package com.torneren.tdp.shared.json;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.torneren.tdp.shared.evidence.Sha256;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import tools.jackson.databind.json.JsonMapper;

class CanonicalJsonTest {

    private static String canonical(String json) {
        return CanonicalJson.text(JsonMapper.builder().build().readTree(json));
    }

    @Test
    void equalContentGivesOneText() {
        String a = "{ \"b\": [1, {\"z\": true, \"a\": null}], \"a\": \"x\" }";
        String b = "{\"a\":\"x\",\"b\":[1,{\"a\":null,\"z\":true}]}";
        assertThat(canonical(a)).isEqualTo(b);
        assertThat(CanonicalJson.sha256Json(a)).isEqualTo(CanonicalJson.sha256Json(b))
                .isEqualTo(Sha256.hex(b.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void keysSortByCodeUnitsAndArraysKeepTheirOrder() {
        assertThat(canonical("{\"b\":1,\"B\":2,\"é\":3,\"a\":[3,1,2]}"))
                .isEqualTo("{\"B\":2,\"a\":[3,1,2],\"b\":1,\"é\":3}");
    }

    @Test
    void stringsUseTheShortestEscapes() {
        assertThat(canonical("\"\\u0041\\/\\\"\\\\\\n\\t\\u0001\\u00e9\\u2028\""))
                .isEqualTo("\"A/\\\"\\\\\\n\\t\\u0001é\u2028\"");
    }

    @Test
    void numbersAreNormalizedIntegers() {
        assertThat(CanonicalJson.sha256Json("[1.0, 1e2, -0, 123456789012345678901234567890]"))
                .isEqualTo(CanonicalJson.sha256Json("[1,100,0,123456789012345678901234567890]"));
        assertThat(CanonicalJson.sha256Json("[1E+2]")).isEqualTo(CanonicalJson.sha256Json("[100]"));
    }

    @Test
    void contentWithoutCanonicalFormIsRefused() {
        assertThatThrownBy(() -> CanonicalJson.sha256Json("[1.5]")).isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> CanonicalJson.sha256Json("[1e100000]")).isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> CanonicalJson.sha256Json("{\"a\":1,\"a\":2}"))
                .isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> CanonicalJson.sha256Json("{\"a\":1} {}")).isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> CanonicalJson.sha256Json("{\"a\":")).isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> CanonicalJson.sha256Json("")).isInstanceOf(IllegalArgumentException.class);
    }
}
