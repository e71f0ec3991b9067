package com.zalrolix.wrenda.workflow.pages.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.alnoro.freeprints.PrintsFlow;
import com.alnoro.freeprints.workflow.pages.home.PAStartActivity;
import com.zalrolix.backend.BackendSeed;
import com.zalrolix.backend.BackendService;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrderHistoryActivityTest {

	@After
	public void signOut() {
		AccountFlow.signOut();
	}

	/** C7: the signed-in customer's orders are listed from the server, newest first; choosing one opens its summary (2 x 5x7 prints), whose subtotal, shipping and tax add up to its total. */
	@Test
	public void listsTheOrdersAndOpensASummary() throws Exception {
		BackendService service = AppTestSupport.backend().service();
		String key = BackendSeed.account(service, "dee.orders@example.com", "goodpass1", "Dee", "Ross");
		String first = BackendSeed.printsOrder(service, key, "cart-dee-1", "4x6", 3);
		String second = BackendSeed.printsOrder(service, key, "cart-dee-2", "5x7", 2);
		PAStartActivity start = PrintsFlow.home();
		AccountFlow.signIn(start, "dee.orders@example.com", "goodpass1");

		OrderHistoryActivity history = Robolectric.buildActivity(OrderHistoryActivity.class).setup().get();
		ListView list = history.findViewById(R.id.account_order_history_ListView);
		AccountFlow.waitFor(() -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());

		AppTestSupport.idle();
		AppTestSupport.tap(list.getChildAt(0));
		OrderSummaryActivity summary = AppTestSupport.follow(history);
		AccountFlow.waitFor(() -> AppTestSupport.texts(summary).contains("#" + second));
		assertTrue(!AppTestSupport.texts(summary).contains("#" + first));
		assertTrue(AppTestSupport.texts(summary).contains("5x7 Prints"));
		// the IN site's orders carry the GST: the summary shows it
		assertEquals(View.VISIBLE, summary.findViewById(R.id.lblTaxLinearLayout).getVisibility());
		assertEquals(amount(summary, R.id.lblGrandtotal), amount(summary, R.id.lblSubtotal) + amount(summary, R.id.lblShipping) + amount(summary, R.id.lblTax), 0.001f);
	}

	/** The amount a summary row shows in the build's currency (the rupee sign and digit grouping left out). */
	private static float amount(OrderSummaryActivity summary, int id) {
		String shown = AccountFlow.text(summary, id);
		assertTrue(shown, shown.startsWith("\u20b9"));
		return Float.parseFloat(shown.substring(1).replace(",", ""));
	}
}
