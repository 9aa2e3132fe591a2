/*
 * Round-trips a short text through PacketCodec: encodeText followed by decodePacket must give back
 * bytes that read as the same string.
 */
package com.pp.sdk.foundation.codec;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PacketCodecTest {

	@Test
	public void encodedTextDecodesBack() {
		assertEquals("uuid-1", new String(PacketCodec.decodePacket(PacketCodec.encodeText("uuid-1"))));
	}
}
