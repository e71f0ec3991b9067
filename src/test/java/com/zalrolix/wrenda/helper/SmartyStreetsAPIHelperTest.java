/*
 * Runs SmartyStreetsAPIHelper.getMultipleAddresses as the US build and checks which VerifyMode
 * each sample address gets. It then checks that the verify screen opens for the tidied-street
 * mode. The build is switched inside each test and switched back after it, because that setting
 * outlives the test.
 */
package com.zalrolix.wrenda.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.OtherBuildApp;
import com.zalrolix.wrenda.workflow.pages.addressbook.VerifyAddressActivity;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.ShippingAddress;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The US address check, which only the US build makes: tried as that build. */
@RunWith(RobolectricTestRunner.class)
@Config(application = OtherBuildApp.class)
public class SmartyStreetsAPIHelperTest {

	@After
	public void backToThisBuild() {
		AppTestSupport.asBuildOf("in_flaNormal");
	}

	private static VerifyAddressActivity.VerifyMode check(String street, String state, String zip) {
		ShippingAddress address = new ShippingAddress();
		address.firstName = "Ann";
		address.lastName = "Lee";
		address.address1 = street;
		address.address2 = "";
		address.city = "Springfield";
		address.state = state;
		address.zipCode = zip;
		// A one-element array lets the anonymous callback hand its result back to this method.
		final VerifyAddressActivity.VerifyMode[] mode = new VerifyAddressActivity.VerifyMode[1];
		SmartyStreetsAPIHelper.getsInstance().getMultipleAddresses(address, true, new SmartyStreetsAPIHelper.APICallBack() {
			@Override
			public void onSuccess(VerifyAddressActivity.VerifyMode verifyMode, VerifyAddressActivity.Address2Mode address2Mode) {
				mode[0] = verifyMode;
			}

			@Override
			public void onFailed(JSONObject json) {
				// A failed check ends the test at once instead of returning null.
				throw new AssertionError("address check failed: " + json);
			}
		});
		// Idles the main looper at most ten times until the callback has fired; if it never fires,
		// null is returned and the assertion fails.
		for (int i = 0; i < 10 && mode[0] == null; i++) {
			AppTestSupport.idle();
		}
		return mode[0];
	}

	@Test
	public void theBackendsAddressCheckAcceptsCorrectsOrAsksForTheMissingPart() {
		AppTestSupport.asBuildOf("us_flaNormal");
		AppTestSupport.start();
		// A full uppercase address is taken as correct, a street with no house number asks for the
		// missing part, and a state spelled out in full is corrected.
		assertEquals(VerifyAddressActivity.VerifyMode.CORRECT_ADDRESS, check("12 MAIN STREET", "IL", "62701"));
		assertEquals(VerifyAddressActivity.VerifyMode.UPDATE_ADDRESS_MISSING, check("Main Street", "IL", "62701"));
		assertEquals(VerifyAddressActivity.VerifyMode.UPDATE_ADDRESS, check("12 Main Street", "Illinois", "62701"));
	}

	@Test
	public void aTidiedStreetOpensTheChoiceUnderItsNoticeTitle() {
		AppTestSupport.asBuildOf("us_flaNormal");
		Activity home = AppTestSupport.start();
		// The doubled space makes the check offer a tidied street to verify.
		assertEquals(VerifyAddressActivity.VerifyMode.VERIFY_ADDRESS, check("12  Main Street", "IL", "62701"));
		// The mode travels as the VerifyAddressMode extra, which the screen reads to choose its
		// notice title.
		home.startActivity(new Intent(home, VerifyAddressActivity.class).putExtra("VerifyAddressMode", VerifyAddressActivity.VerifyMode.VERIFY_ADDRESS));
		Activity verify = AppTestSupport.follow(home);
		assertTrue(AppTestSupport.texts(verify).contains("Check your address"));
	}
}
