/*
 * Checks IpAddress parsing, its canonical literal and host text, and that reparsing the literal
 * gives an equal value. Anything but an IPv4 or IPv6 address with an optional prefix is refused.
 */
package com.torneren.tdp.dbmodel.types;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

class IpAddressTest {

    /**
     * Columns are input, literal and host text. A full-length /32 prefix is dropped from the
     * literal. IPv6 is lower-cased and its longest zero run compressed: in 2001:0:0:1:0:0:0:1 the
     * three-group run wins over the two-group one. An IPv4-mapped tail stays dotted.
     */
    @ParameterizedTest
    @CsvSource({
            "192.168.0.1, 192.168.0.1, 192.168.0.1",
            "10.0.0.0/8, 10.0.0.0/8, 10.0.0.0",
            "10.0.0.1/32, 10.0.0.1, 10.0.0.1",
            "2001:DB8:0:0:0:0:2:1, 2001:db8::2:1, 2001:db8::2:1",
            "2001:db8:0:1:1:1:1:1/64, 2001:db8:0:1:1:1:1:1/64, 2001:db8:0:1:1:1:1:1",
            "2001:0:0:1:0:0:0:1, 2001:0:0:1::1, 2001:0:0:1::1",
            "::ffff:1.2.3.4, ::ffff:1.2.3.4, ::ffff:1.2.3.4",
            "::, ::, ::"
    })
    void writesCanonicalText(String text, String literal, String host) {
        IpAddress ip = IpAddress.parse(text);
        assertThat(ip.literal()).isEqualTo(literal);
        assertThat(ip.hostText()).isEqualTo(host);
        assertThat(IpAddress.parse(literal)).isEqualTo(ip);
    }

    @ParameterizedTest
    @ValueSource(strings = {"256.1.1.1", "1.2.3", "1.2.3.4/33", "::1/129", "1::2::3", "localhost", "1.2.3.4/",
            "12345::", "fe80::1%eth0"})
    void refusesAnythingButAnAddressAndPrefix(String text) {
        assertThatThrownBy(() -> IpAddress.parse(text)).isInstanceOf(IllegalArgumentException.class);
    }
}
