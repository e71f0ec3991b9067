package com.zalrolix.wrenda.workflow.pages.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.zalrolix.backend.BackendSeed;
import com.zalrolix.backend.BackendService;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.workflow.pages.home.StartActivity;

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

	/** C7: the signed-in customer's orders are listed from the server, newest first; choosing one opens its summary (2 x 5x7 prints and shipping). */
	@Test
	public void listsTheOrdersAndOpensASummary() throws Exception {
		BackendService service = AppTestSupport.backend().service();
		String key = BackendSeed.account(service, "dee.orders@example.com", "goodpass1", "Dee", "Ross");
		String first = BackendSeed.printsOrder(service, key, "cart-dee-1", "4x6", 3);
		String second = BackendSeed.printsOrder(service, key, "cart-dee-2", "5x7", 2);
		StartActivity start = AppTestSupport.start();
		AccountFlow.signIn(start, "dee.orders@example.com", "goodpass1");

		OrderHistoryActivity history = Robolectric.buildActivity(OrderHistoryActivity.class).setup().get();
		ListView list = history.findViewById(R.id.account_order_history_ListView);
		AccountFlow.waitFor(() -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());

		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		OrderSummaryActivity summary = AppTestSupport.follow(history);
		AccountFlow.waitFor(() -> AppTestSupport.texts(summary).contains("Order #" + second));
		assertTrue(AppTestSupport.texts(summary).contains("$3.97"));
		assertTrue(!AppTestSupport.texts(summary).contains("Order #" + first));
	}
}
