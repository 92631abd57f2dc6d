/*
 * Tests three Common helpers: stripping blanks, checking user names, and wording a past time
 * relative to now.
 */
package com.example.beautyshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.example.beautyshop.util.Common;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {

	@Test
	public void replaceBlankDropsSpacesTabsAndLineBreaks() {
		assertEquals("剪发50元", Common.replaceBlank(" 剪发\t50\r\n元 "));
	}

	@Test
	public void userNamesAreChineseLettersDigitsAndUnderscoreAtLeastTwoLong() {
		assertTrue(Common.validateUserName("小美_a1"));
		assertFalse(Common.validateUserName("a"));
		assertFalse(Common.validateUserName("小美!"));
		assertFalse(Common.validateUserName("小 美"));
	}

	@Test
	public void timesReadAsHowLongAgo() {
		long now = System.currentTimeMillis();
		assertEquals("刚刚", ago(now - 10 * 1000L));
		assertEquals("5分钟前", ago(now - 5 * 60 * 1000L - 5000));
		assertEquals("3小时前", ago(now - 3 * 3600 * 1000L - 5000));
		assertEquals("2天前", ago(now - 2 * 86400 * 1000L - 5000));
	}

	/**
	 * Formats the moment with a seconds pattern, parses it back with getTime and words it, so each
	 * case runs all three helpers; the extra 5000 ms above keep each time past the whole units it
	 * names.
	 */
	private static String ago(long millis) {
		return Common.getStandardDate(Common.getTime(Common.ConverToString(new Date(millis), "yyyy-MM-dd HH:mm:ss")));
	}
}
