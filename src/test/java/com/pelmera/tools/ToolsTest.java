package com.pelmera.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Base64;
import java.util.zip.Inflater;

import org.junit.Test;

public class ToolsTest {

	@Test
	public void compressedHighscoresAreUrlSafeAndDecodeToTheInput() throws Exception {
		String scores = "v1;pid=ab12;health=0;coins=125;rares=3;crosses=2;steps=311;class=Thief;";
		String sent = Tools.compressHighscores(scores);
		assertTrue(sent, sent.matches("[A-Za-z0-9_-]+"));

		String padded = sent + "==".substring(0, (4 - sent.length() % 4) % 4);
		byte[] deflated = Base64.getUrlDecoder().decode(padded);
		Inflater inflater = new Inflater();
		inflater.setInput(deflated);
		byte[] out = new byte[scores.length() * 2];
		int size = inflater.inflate(out);
		assertTrue(inflater.finished());
		assertEquals(scores, new String(out, 0, size));
	}
}
