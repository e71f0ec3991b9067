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

	/** The signed-in customer's orders are listed from the server, newest first; choosing one opens its summary (2 x 5x7 prints), whose subtotal, shipping and tax add up to its total. */
	@Test
	public void listsTheOrdersAndOpensASummary() throws Exception {
		BackendService service = AppTestSupport.backend().service();
		String key = BackendSeed.account(service, "dee.orders@example.com", "goodpass1", "Dee", "Ross");
		String first = BackendSeed.printsOrder(service, key, "cart-dee-1", "4x6", 3);
		String second = BackendSeed.printsOrder(service, key, "cart-dee-2", "5x7", 2);
		OrderSummaryActivity summary = newestOrdersSummary("dee.orders@example.com", 2, second);
		assertTrue(!AppTestSupport.texts(summary).contains("#" + first));
		assertTrue(AppTestSupport.texts(summary).contains("5x7 Prints"));
		// the IN site's orders carry the GST: the summary shows it
		assertEquals(View.VISIBLE, summary.findViewById(R.id.lblTaxLinearLayout).getVisibility());
		assertEquals(amount(summary, R.id.lblGrandtotal), amount(summary, R.id.lblSubtotal) + amount(summary, R.id.lblShipping) + amount(summary, R.id.lblTax), 0.001f);
		assertOneRow(summary, R.id.title_grand_title, R.id.lblGrandtotal);
		assertOneRow(summary, R.id.cc_number_last4, R.id.cc_grand_total);
	}

	/** A photo book order's summary, opened while the app is on the prints home, lists its book; it shows no discount row without a discount (at rupee totals too, 1041.82 here). */
	@Test
	public void aBookOrdersSummaryListsItsBookAndNoDiscount() throws Exception {
		BackendService service = AppTestSupport.backend().service();
		String key = BackendSeed.account(service, "gus.books@example.com", "goodpass1", "Gus", "Ray");
		String order = BackendSeed.bookOrder(service, key, "cart-gus-1", "book-gus-1", "Summer", "pb_5x7hard_g");
		OrderSummaryActivity summary = newestOrdersSummary("gus.books@example.com", 1, order);
		assertTrue(AppTestSupport.texts(summary).toString(), AppTestSupport.texts(summary).contains("5x7 in | Hardcover | Sturdy cover"));
		assertEquals(View.GONE, summary.findViewById(R.id.layout_discount).getVisibility());
		assertOneRow(summary, R.id.title_grand_title, R.id.lblGrandtotal);
		assertOneRow(summary, R.id.cc_number_last4, R.id.cc_grand_total);
	}

	/** From the prints home the customer signs in; the order history lists their orders, and a tap on the newest opens its summary. */
	private static OrderSummaryActivity newestOrdersSummary(String email, int orders, String newest) {
		PAStartActivity start = PrintsFlow.home();
		AccountFlow.signIn(start, email, "goodpass1");
		OrderHistoryActivity history = Robolectric.buildActivity(OrderHistoryActivity.class).setup().get();
		ListView list = history.findViewById(R.id.account_order_history_ListView);
		AccountFlow.waitFor(() -> list.getAdapter() != null);
		assertEquals(orders, list.getAdapter().getCount());
		AppTestSupport.idle();
		AppTestSupport.tap(list.getChildAt(0));
		OrderSummaryActivity summary = AppTestSupport.follow(history);
		AccountFlow.waitFor(() -> AppTestSupport.texts(summary).toString().contains("#" + newest));
		return summary;
	}

	/** A label and its amount read as one row: side by side, the amount to the right. */
	private static void assertOneRow(OrderSummaryActivity summary, int label, int amount) {
		int[] left = new int[2];
		int[] right = new int[2];
		summary.findViewById(label).getLocationOnScreen(left);
		summary.findViewById(amount).getLocationOnScreen(right);
		assertEquals(left[1], right[1]);
		assertTrue(left[0] < right[0]);
	}

	/** The amount a summary row shows in the build's currency (the rupee sign and digit grouping left out). */
	private static float amount(OrderSummaryActivity summary, int id) {
		String shown = AccountFlow.text(summary, id);
		assertTrue(shown, shown.startsWith("\u20b9"));
		return Float.parseFloat(shown.substring(1).replace(",", ""));
	}
}
