package com.zalrolix.wrenda.workflow.pages.orderconfirm;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;
import com.zalrolix.backend.BackendSeed;
import com.zalrolix.backend.BackendService;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.CheckoutSteps;
import com.zalrolix.wrenda.workflow.pages.account.AccountFlow;
import com.zalrolix.wrenda.workflow.pages.addressbook.EditAddressActivity;
import com.zalrolix.wrenda.workflow.pages.home.FeedbackQuestionTempActivity;
import com.zalrolix.wrenda.workflow.pages.home.StartActivity;
import com.zalrolix.wrenda.workflow.pages.myprojects.StickyListViewHeader;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsPurchasedActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelfServiceOrderConfirmActivityTest {

	@After
	public void signOut() {
		AccountFlow.signOut();
	}

	private static View row(ViewGroup parent, String text) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			TextView label = child.findViewById(R.id.contactUsQuestionText);
			if (label != null && text.equals(label.getText().toString())) {
				return child;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/**
	 * the server moves the order to it and the confirmation screen opens.
	 */
	@Test
	public void changesTheShippingAddressOfAnOrder() throws Exception {
		BackendService service = AppTestSupport.backend().service();
		String key = BackendSeed.account(service, "joe.move@example.com", "goodpass1", "Joe", "Hill");
		String order = BackendSeed.bookOrder(service, key, "cart-joe-2", "book-joe-2", "Trip");
		StartActivity start = AppTestSupport.start();
		AccountFlow.signIn(start, "joe.move@example.com", "goodpass1");
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(start);
		AccountFlow.drawer(start, R.id.sliding_menu_feedbacksupport);
		row(start.findViewById(R.id.contactUsQuestionContainer), start.getString(R.string.CONTACT_US_CHANGE_ORDER)).performClick();
		FeedbackQuestionTempActivity questions = AppTestSupport.follow(start);
		row(questions.findViewById(R.id.contactUsQuestionContainer), questions.getString(R.string.CONTACT_US_CHANGE_ADDRESS)).performClick();
		WDMyProjectsPurchasedActivity orders = AppTestSupport.follow(questions);
		AccountFlow.waitFor(() -> AppTestSupport.texts(orders).contains(order));
		StickyListViewHeader list = orders.findViewById(R.id.purchased_list);
		list.expandGroup(0);
		list.performItemClick(null, 1, 0);
		AppTestSupport.idle();
		EditAddressActivity form = AppTestSupport.follow(orders);
		CheckoutSteps.submitAddress(form, "12345");
		JsonObject[] moved = new JsonObject[1];
		AccountFlow.waitFor(() -> {
			for (JsonObject placed : service.orders()) {
				if (placed.get("orderID").getAsString().equals(order)) {
					moved[0] = placed.getAsJsonObject("shipping_address");
				}
			}
			return "12 Main Street".equals(moved[0].has("addr1") ? moved[0].get("addr1").getAsString() : null);
		});
		AppTestSupport.idle();
		SelfServiceOrderConfirmActivity confirm = AppTestSupport.follow(form);
		assertEquals("changeAddress", confirm.getIntent().getStringExtra("from"));
	}
}
