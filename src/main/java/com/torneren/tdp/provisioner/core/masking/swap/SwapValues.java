/*
 * Packs a row's canonical identity and its values into one byte array, and unpacks them again. The
 * layout is the identity as ValueCodec binary, then the value count as an int, then each value
 * through ValueCodec.
 */
package com.torneren.tdp.provisioner.core.masking.swap;

import com.torneren.tdp.dbmodel.types.ValueCodec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SwapValues {

	public record Row(byte[] identity, Object[] values) {
	}

	public static byte[] encode(byte[] identity, Object[] values) throws IOException {
		var bytes = new ByteArrayOutputStream();
		try (var out = new DataOutputStream(bytes)) {
			ValueCodec.binary(out, identity);
			out.writeInt(values.length);
			for (var value : values) {
				ValueCodec.write(out, value);
			}
		}
		return bytes.toByteArray();
	}

	public static Row decode(byte[] bytes) throws IOException {
		try (var in = new DataInputStream(new ByteArrayInputStream(bytes))) {
			var identity = ValueCodec.binary(in);
			int valueCount = in.readInt();
			// Rejects a negative count, or one larger than the record's byte length, before
			// allocating the array.
			if (valueCount < 0 || valueCount > bytes.length) {
				throw new IOException("Invalid swap record");
			}
			var values = new Object[valueCount];
			for (int i = 0; i < values.length; i++) {
				values[i] = ValueCodec.read(in);
			}
			// Leftover bytes after the last value mean the record is malformed.
			if (in.available() != 0) {
				throw new IOException("Invalid swap record");
			}
			return new Row(identity, values);
		}
	}

	private SwapValues() {
	}
}
