package com.alnoro.wrenda.commonlibrary.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {

	/** The card number check (Luhn, 9 digits at least) and the e-mail check of the payment and account forms. */
	@Test
	public void cardNumbersAndEmailsAreChecked() {
		assertTrue(DeviceUtils.isValidLuhnCreditCard("4111111111111111"));
		assertFalse(DeviceUtils.isValidLuhnCreditCard("4111111111111112"));
		assertTrue(DeviceUtils.isValidLuhnCreditCard("5500005555555559"));
		assertFalse(DeviceUtils.isValidLuhnCreditCard("00000000"));
		assertTrue(DeviceUtils.isValidEmail("ann.lee@example.com"));
		assertFalse(DeviceUtils.isValidEmail("ann.lee@"));
		assertFalse(DeviceUtils.isValidEmail(""));
	}

	/** Colours from the server may come without '#'; rounding is half up. */
	@Test
	public void colourStringsAndRounding() {
		assertEquals(Color.rgb(0x0c, 0x2f, 0x59), DeviceUtils.colorWithHexString("0c2f59"));
		assertEquals(Color.BLACK, DeviceUtils.colorWithHexString(""));
		assertEquals("#A8C1C1", DeviceUtils.formatColorString("a8c1c1"));
		assertEquals("#0C2F59", DeviceUtils.hexStringForColor(Color.rgb(0x0c, 0x2f, 0x59)));
		assertEquals(3, DeviceUtils.mathRound2Int(2.5f));
		assertEquals(2, DeviceUtils.mathRound2Int(2.49f));
	}
}
