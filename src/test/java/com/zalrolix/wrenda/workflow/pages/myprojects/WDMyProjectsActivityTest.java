package com.zalrolix.wrenda.workflow.pages.myprojects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.alnoro.freeprints.PrintsFlow;
import com.alnoro.freeprints.workflow.pages.home.PAStartActivity;
import com.google.gson.JsonObject;
import com.zalrolix.backend.BackendSeed;
import com.zalrolix.backend.BackendService;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.tools.JsonFileHelper;
import com.zalrolix.wrenda.workflow.pages.account.AccountFlow;
import com.zalrolix.wrenda.workflow.pages.account.SigninActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WDMyProjectsActivityTest {

	@After
	public void signOutAndDropSavedBooks() {
		AccountFlow.signOut();
		PhotoBookManager.getInstance().deleteAllPhotoBooks();
		// as the home's prints entry leaves it
		PAProductManager.getInstance().setFreeprintsProductType(PAProductManager.eFreeprints_ProductType.FP);
	}

	/** The drawer's "my orders" opens my projects on the purchased tab, listing the customer's orders from the server. */
	@Test
	public void myOrdersListsThePurchasedOrders() throws Exception {
		BackendService service = AppTestSupport.backend().service();
		String key = BackendSeed.account(service, "eve.books@example.com", "goodpass1", "Eve", "Moss");
		String order = BackendSeed.printsOrder(service, key, "cart-eve-1", "4x6", 5);
		PAStartActivity start = AppTestSupport.back(AccountFlow.signIn(PrintsFlow.home(), "eve.books@example.com", "goodpass1"));
		WDPurchasedBookDetailActivity detail = AccountFlow.purchasedItem(start, order);
		assertTrue(AppTestSupport.texts(detail).toString().contains(order));
		assertEquals(View.GONE, detail.findViewById(R.id.book_name_edit).getVisibility()); // prints have no book name
	}

	/** A purchased photo book opens from my orders with its name; a new name is saved on the server. */
	@Test
	public void purchasedBookIsRenamed() throws Exception {
		BackendService service = AppTestSupport.backend().service();
		String key = BackendSeed.account(service, "fay.books@example.com", "goodpass1", "Fay", "Hart");
		String order = BackendSeed.bookOrder(service, key, "cart-fay-1", "book-fay-1", "Summer");
		PAStartActivity start = AppTestSupport.back(AccountFlow.signIn(PrintsFlow.home(), "fay.books@example.com", "goodpass1"));
		WDPurchasedBookDetailActivity detail = AccountFlow.purchasedItem(start, order);
		EditText name = detail.findViewById(R.id.book_name_edit);
		assertEquals("Summer", name.getText().toString());
		name.setText("Summer at the lake");
		AppTestSupport.tapMenuItem(detail, R.string.BTN_SAVE);
		AccountFlow.waitFor(detail::isFinishing);
		assertEquals("Summer at the lake", Shadows.shadowOf(detail).getResultIntent().getStringExtra("newBookName"));

		JsonObject book = BackendSeed.ask(service, "customer.get_orders", key).getAsJsonArray("orders").get(0).getAsJsonObject()
				.getAsJsonArray("books").get(0).getAsJsonObject();
		assertEquals("Summer at the lake", book.get("book_name").getAsString());
	}

	/** A saved book shows in my books of the signed-in customer's drawer; its "rename" opens the rename page, and the new name is kept with the saved book. */
	@Test
	public void savedBookIsRenamed() {
		SigninActivity signin = AccountFlow.signIn(PrintsFlow.home(), AccountFlow.EMAIL, AccountFlow.PASSWORD);
		PhotoBook saved = savedBook("Beach");
		PAStartActivity start = AppTestSupport.back(signin);
		assertEquals(View.VISIBLE, start.findViewById(R.id.menu_mybooks_layout).getVisibility());
		AccountFlow.drawer(start, R.id.menu_mybooks_layout);
		WDMyProjectsActivity projects = AppTestSupport.follow(start);
		AccountFlow.waitFor(() -> AppTestSupport.texts(projects).contains("Beach"));

		// a long press on the book's row starts the edit mode, which shows the row's rename
		View row = ((ListView) projects.findViewById(R.id.book_list)).getChildAt(0);
		int[] at = new int[2];
		row.getLocationInWindow(at);
		long down = SystemClock.uptimeMillis();
		AppTestSupport.touch(row.getRootView(), MotionEvent.ACTION_DOWN, at[0] + row.getWidth() / 2f, at[1] + row.getHeight() / 2f, down);
		ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
		AppTestSupport.touch(row.getRootView(), MotionEvent.ACTION_UP, at[0] + row.getWidth() / 2f, at[1] + row.getHeight() / 2f, down);
		AppTestSupport.idle();
		AppTestSupport.tap(projects.findViewById(R.id.book_rename));
		ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		AccountFlow.waitFor(() -> {
			ShadowActivity.IntentForResult next = Shadows.shadowOf(projects).getNextStartedActivityForResult();
			if (next != null && WDMyProjectsRenameActivity.class.getName().equals(next.intent.getComponent().getClassName())) {
				started[0] = next;
			}
			return started[0] != null;
		});
		WDMyProjectsRenameActivity rename = Robolectric.buildActivity(WDMyProjectsRenameActivity.class, started[0].intent).setup().get();
		EditText name = rename.findViewById(R.id.book_name_edit);
		assertEquals("Beach", name.getText().toString());
		name.setText("Beach days");
		AppTestSupport.tapMenuItem(rename, R.string.BTN_SAVE);
		assertTrue(rename.isFinishing());
		assertEquals("Beach days", Shadows.shadowOf(rename).getResultIntent().getStringExtra("NewBookName"));
		assertEquals("Beach days", PhotoBookManager.getInstance().getPhotoBook(saved.getUUID()).getName());
		assertEquals("Beach days", PhotoBookManager.getInstance().allPhotoBooks().get(0).name);
	}

	/** A book that an older version kept only in its cache folder is listed in my books, and is still listed the next time. */
	@Test
	public void bookKeptByAnOlderVersionStaysListed() throws Exception {
		SigninActivity signin = AccountFlow.signIn(PrintsFlow.home(), AccountFlow.EMAIL, AccountFlow.PASSWORD);
		PhotoBook saved = savedBook("Beach");
		// the older version's file, and a new process with no books in memory
		String file = PhotoBook.getPhotoBookFileName(saved.getUUID());
		JsonFileHelper.saveJSONToFile(PhotoBook.getPhotoBookCachePath(saved.getUUID()), JsonFileHelper.getJSONFormInternalStorage(signin, file));
		signin.deleteFile(file);
		Field cache = PhotoBookManager.class.getDeclaredField("photoBookCache");
		cache.setAccessible(true);
		cache.set(PhotoBookManager.getInstance(), new HashMap<String, PhotoBook>());

		PAStartActivity start = AppTestSupport.back(signin);
		AccountFlow.drawer(start, R.id.menu_mybooks_layout);
		WDMyProjectsActivity projects = AppTestSupport.follow(start);
		AccountFlow.waitFor(() -> AppTestSupport.texts(projects).contains("Beach"));
		// my books list it again when they are opened next
		assertEquals("Beach", PhotoBookManager.getInstance().allPhotoBooks().get(0).name);
	}

	/** My books, turned to landscape, show the saved book once, in the one list they showed before. */
	@Test
	public void myBooksShowOneListWhenTheDeviceTurns() {
		SigninActivity signin = AccountFlow.signIn(PrintsFlow.home(), AccountFlow.EMAIL, AccountFlow.PASSWORD);
		savedBook("Beach");
		PAStartActivity start = AppTestSupport.back(signin);
		AccountFlow.drawer(start, R.id.menu_mybooks_layout);
		WDMyProjectsActivity projects = AppTestSupport.follow(start);
		AccountFlow.waitFor(() -> AppTestSupport.texts(projects).contains("Beach"));

		WDMyProjectsActivity turned = AppTestSupport.rotate(projects);
		AccountFlow.waitFor(() -> AppTestSupport.texts(turned).contains("Beach"));
		assertEquals(1, Collections.frequency(AppTestSupport.texts(turned), "Beach"));
	}

	/** A book saved earlier in the designer, reached from the home's photo-book entry, as the app keeps it. */
	private static PhotoBook savedBook(String name) {
		PAProductManager.getInstance().setFreeprintsProductType(PAProductManager.eFreeprints_ProductType.PB);
		PhotoBook saved = PhotoBookManager.getInstance().createPhotoBook(true);
		PhotoBookManager.getInstance().setPhotoBookTemporary(saved, false);
		saved.setName(name);
		saved.save();
		return saved;
	}
}
