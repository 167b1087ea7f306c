/*
 * Checks that UTF8Decoder.decode undoes two rounds of percent-encoding, reads %C3%A9 as one UTF-8
 * character, and turns the JSON-escaped \/ into /.
 */
package com.altedor.tools;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UTF8DecoderTest {
    @Test
    public void doubleEncodedTextIsDecodedWhole() {
        assertEquals("https://a.example/v.mp4?x=1&y=2",
                UTF8Decoder.decode("https%253A%252F%252Fa.example%252Fv.mp4%253Fx%253D1%2526y%253D2"));
        assertEquals("caf\u00e9 & tea", UTF8Decoder.decode("caf%C3%A9%20%26%20tea"));
        assertEquals("https://a.example/p.jpg", UTF8Decoder.decode("https:\\/\\/a.example\\/p.jpg"));
    }
}
