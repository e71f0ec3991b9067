/*
 * Checks that HashUtils answers digests as lowercase hex and answers null for an algorithm name it
 * cannot use.
 */
package com.alnoro.wrenda.commonlibrary.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class HashUtilsTest {

	@Test
	public void hashesStringsAndStreamsAsLowercaseHex() {
		// getStringHash answers 32 hex characters here, which is a 128-bit digest.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", HashUtils.getStringHash("abc"));
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
				HashUtils.getStreamHash(new ByteArrayInputStream("abc".getBytes(StandardCharsets.UTF_8)), "SHA-256"));
		// The unknown algorithm does not throw: the stream hash comes back as null.
		assertNull(HashUtils.getStreamHash(new ByteArrayInputStream(new byte[1]), "NO-SUCH-ALGORITHM"));
	}
}
