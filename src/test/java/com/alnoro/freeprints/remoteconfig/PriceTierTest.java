package com.alnoro.freeprints.remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alnoro.freeprints.PrintsFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The prints price table the home loads from the backend, read by quantity tier. */
@RunWith(RobolectricTestRunner.class)
public class PriceTierTest {

	@Test
	public void pricesAreReadFromTheTierHoldingTheQuantity() {
		PrintsFlow.home();
		assertTrue(RemoteConfig.isReady());
		// the IN site's rupees: one unit price per size, 5x7 25
		assertEquals(25f * 9, RemoteConfig.getPrintPrice("5x7", 9), 0.001f);
		assertEquals(25f * 10, RemoteConfig.getPrintPrice("5x7", 10), 0.001f);
		assertEquals(25f, RemoteConfig.getSinglePrice("5x7"), 0.001f);
		// 4x6: one free print, the others at 9
		assertEquals(1, RemoteConfig.getFreeNumbers("4x6", 10));
		assertEquals(9f * 2, RemoteConfig.getPrintPrice("4x6", 3), 0.001f);
		// the wallet's response key is the app's size key
		assertEquals(19f, RemoteConfig.getSinglePrice("wallet_2x3"), 0.001f);
	}

	@Test
	public void quantityOutsideEveryTierOrUnknownSizeCostsNothing() {
		PrintsFlow.home();
		assertEquals(0f, RemoteConfig.getPrintPrice("5x7", 0), 0f);
		assertEquals(0, RemoteConfig.getFreeNumbers("5x7", 0));
		assertEquals(0f, RemoteConfig.getPrintPrice("9x9", 1), 0f);
		assertEquals(0f, RemoteConfig.getSinglePrice("9x9"), 0f);
	}
}
