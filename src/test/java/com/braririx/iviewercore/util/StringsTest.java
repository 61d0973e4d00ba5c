package com.braririx.iviewercore.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Map;

public class StringsTest
{
	@Test
	public void unescapeResolvesControlAndHexEscapes()
	{
		assertEquals("PWR1\r\n\u0003\\q", Strings.unescape("PWR1\\x0D\\n\\u0003\\\\q"));
		assertEquals("a\\xZZ", Strings.unescape("a\\xZZ"));
	}

	@Test
	public void numbersParseDecimalHexAndLeadingDigits()
	{
		assertEquals(192, Strings.toInt("192"));
		assertEquals(0xfe80, Strings.toInt("fe80"));
		assertEquals(255, Strings.toInt("0xFF"));
		assertEquals(12, Strings.toInt("12px"));
		assertEquals(12.5, Strings.parseDouble(" 12.5px"), 0);
		assertTrue(Strings.parseBoolean("true") && Strings.parseBoolean("1") && !Strings.parseBoolean("0"));
		assertEquals(7, NumberUtil.toInt(7.9));
		assertTrue(NumberUtil.toBoolean("yes") && !NumberUtil.toBoolean(null));
	}

	@Test
	public void tokensAndExpressionsAreExpanded()
	{
		assertEquals("VOL 12 on Amp", Strings.replaceTokens("VOL [v] on [sys]", Map.of("[v]", "12", "[sys]", "Amp"), null));
		assertEquals("L=50 R=2.5", Strings.expandValues("L={{value*100/200}} R={{(1+4)/2}}", Map.of("value", 100.0), null));
	}

	@Test
	public void pathsAndBinaryStrings()
	{
		assertEquals("a/b.js", Strings.joinPath("a/", "/b.js"));
		assertEquals("img.png", Strings.fileName("http://h/x/img.png?size=2#top"));
		assertEquals("\u00ff\u0001", Strings.toBinaryString(Strings.toBytes("\u00ff\u0001"), 0, 2));
		assertFalse(Strings.startsWith(null, "x"));
	}
}
