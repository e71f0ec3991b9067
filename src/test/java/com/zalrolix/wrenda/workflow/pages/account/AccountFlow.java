package com.zalrolix.wrenda.workflow.pages.account;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alnoro.freeprints.PrintsFlow;
import com.alnoro.freeprints.workflow.pages.home.BaseStartActivity;
import com.alnoro.freeprints.workflow.pages.home.PAStartActivity;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.AppTestSupport;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.workflow.pages.home.FeedbackQuestionTempActivity;
import com.zalrolix.wrenda.workflow.pages.home.StartActivity;
import com.zalrolix.wrenda.workflow.pages.myprojects.StickyListViewHeader;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsActivity;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsPurchasedActivity;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDPurchasedBookDetailActivity;

import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/** Account steps through the app's own screens, from the prints home's drawer, shared by the account, order and project tests. */
public final class AccountFlow {
	/** The account that the backend stand-in starts with (stubs/server-data/accounts.json). */
	public static final String EMAIL = "test@example.com";
	public static final String PASSWORD = "secret123";

	private AccountFlow() {
	}

	/** Lets the drawer finish moving, opens it with its menu button (if closed), taps an entry and lets the drawer's delayed action and closing run. */
	public static void drawer(BaseStartActivity start, int entryId) {
		PrintsFlow.settle(start.getWindow().getDecorView());
		if (!((DrawerLayout) start.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START)) {
			AppTestSupport.tap(start.findViewById(R.id.welcome_drawer_button));
			PrintsFlow.settle(start.getWindow().getDecorView());
		}
		AppTestSupport.tap(start.findViewById(entryId));
		PrintsFlow.settle(start.getWindow().getDecorView());
	}

	/** The drawer's sign-in entry, as a signed-out customer sees it (in another build's photo-book home, its own entry). */
	public static SigninActivity openSignin(BaseStartActivity start) {
		drawer(start, start instanceof StartActivity ? R.id.sliding_menu_sign_photaffection : R.id.menu_login_layout);
		return AppTestSupport.follow(start);
	}

	/** The drawer's sign-in entry, then the sign-up tab (the first tab view of the tab strip). */
	public static SigninActivity openSignup(BaseStartActivity start) {
		SigninActivity signin = openSignin(start);
		tapSignupTab(signin);
		return signin;
	}

	/** Taps the sign-in screen's sign-up tab (the first tab view of the tab strip) and lets it show. */
	public static void tapSignupTab(Activity signin) {
		AppTestSupport.tap(((ViewGroup) ((ViewGroup) signin.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(0));
		PrintsFlow.settle(signin.getWindow().getDecorView());
	}

	/** Types the e-mail and password into the login tab and presses "sign in". */
	public static void submitLogin(SigninActivity signin, String email, String password) {
		((EditText) signin.findViewById(R.id.edtEmail_login)).setText(email);
		((EditText) signin.findViewById(R.id.edtPassword_login)).setText(password);
		AppTestSupport.tap(signin.findViewById(R.id.btnSignIn));
	}

	/** Signs in from the home's drawer and waits until the app holds the account. */
	public static SigninActivity signIn(BaseStartActivity start, String email, String password) {
		SigninActivity signin = openSignin(start);
		submitLogin(signin, email, password);
		waitFor(Account::hasLogin);
		AppTestSupport.idle();
		return signin;
	}

	/**
	 * Signs in, opens contact us from the drawer, "change my order" and then the question, and taps the
	 * order in the purchased list that the question opens; gives that list (its taps open the next step).
	 */
	public static WDMyProjectsPurchasedActivity orderForQuestion(String email, String password, int question, String order) {
		PAStartActivity start = AppTestSupport.back(signIn(PrintsFlow.home(), email, password));
		drawer(start, R.id.menu_contactus_layout);
		AppTestSupport.tap(row(start.findViewById(R.id.contactUsQuestionContainer), start.getString(R.string.CONTACT_US_CHANGE_ORDER)));
		FeedbackQuestionTempActivity questions = AppTestSupport.follow(start);
		AppTestSupport.tap(row(questions.findViewById(R.id.contactUsQuestionContainer), questions.getString(question)));
		WDMyProjectsPurchasedActivity orders = AppTestSupport.follow(questions);
		waitFor(() -> AppTestSupport.texts(orders).contains(order));
		tapFirstOrder(orders);
		return orders;
	}

	/** Opens the first group of the purchased list and taps its first order. */
	public static void tapFirstOrder(Activity orders) {
		StickyListViewHeader list = orders.findViewById(R.id.purchased_list);
		list.expandGroup(0);
		AppTestSupport.idle();
		AppTestSupport.tap(list.getChildAt(1 - list.getFirstVisiblePosition()));
	}

	/** From the signed-in home's drawer, my orders: waits for the order and taps its first item; gives the item's detail screen. */
	public static WDPurchasedBookDetailActivity purchasedItem(BaseStartActivity start, String order) {
		drawer(start, R.id.menu_myorders_layout);
		WDMyProjectsActivity projects = AppTestSupport.follow(start);
		waitFor(() -> AppTestSupport.texts(projects).contains(order));
		tapFirstOrder(projects);
		return AppTestSupport.follow(projects);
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

	/** Idles until the condition holds (network answers come on other threads), at most about 10 s. */
	public static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 40 && !condition.getAsBoolean(); i++) {
			AppTestSupport.idle();
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out waiting");
		}
	}

	/** The message of the dialog shown last, or null when it has none. */
	public static String dialogMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
		return message == null ? null : message.getText().toString();
	}

	/** The title of the dialog shown last. */
	public static String dialogTitle() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView title = dialog == null ? null : (TextView) dialog.findViewById(R.id.alertTitle);
		return title == null ? null : title.getText().toString();
	}

	/** Leaves the app signed out, as a fresh launch would find it (the account is held in static state). */
	public static void signOut() {
		if (Account.hasLogin()) {
			Account.logoutByUser();
		}
	}

	/** The text of a view of the activity. */
	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
