package com.zalrolix.wrenda;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.view.menu.MenuView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnoro.freeprints.workflow.pages.home.BaseStartActivity;
import com.zalrolix.backend.BackendServer;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.selectphoto.instagram.InstagramGalleryProvider;
import com.zalrolix.wrenda.workflow.pages.social.FacebookPhotoSource;
import com.zalrolix.wrenda.workflow.pages.social.InstagramPhotoSource;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellManager2;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Test support: starts the backend stand-in on a free loopback port, points the app at it through its
 * own custom-server setting, launches the launcher activity, follows the activities the app starts and
 * reads what the screen shows.
 */
public final class AppTestSupport {
	private static BackendServer backend;
	private static Application leftStateClearedFor;
	/** The controllers of the activities that start and follow created, to take them through their lifecycle. */
	private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();
	/** For each activity that follow created, the screen it was opened from, which back returns to. */
	private static final Map<Activity, Activity> openedFrom = new HashMap<>();

	private AppTestSupport() {
	}

	/** The backend stand-in, started once per test class loader, with the app pointed at it. */
	public static synchronized BackendServer backend() {
		try {
			if (backend == null) {
				backend = BackendServer.start(0);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		clearWhatEarlierTestsLeft();
		Preference.setServerKind(Preference.SERVER_KIND.CUSTOM, backend.url());
		dropApiBuiltForAnotherServer();
		// the start screen fetches the debug-menu password from this address: ask the stand-in (it has
		// none), not the internet, so that no test waits on or depends on the machine's network
		Preference.S3_FOLDER_URL = backend.url() + "/debug";
		return backend;
	}

	/**
	 * Each test gets a new Application, but the app's singletons (the account, the book database, the
	 * cart, the preference store, the list of live activities) live on in the test class loader with
	 * what earlier tests left: once per test, close the activities they left open, sign out, empty the
	 * books and the cart, sign out of Instagram and forget the welcome screen with the app's own calls,
	 * as a fresh install finds them.
	 */
	private static void clearWhatEarlierTestsLeft() {
		Application application = RuntimeEnvironment.getApplication();
		if (application == leftStateClearedFor) {
			return;
		}
		leftStateClearedFor = application;
		destroyActivitiesOfEarlierTests(application);
		controllers.clear();
		openedFrom.clear();
		if (Account.hasLogin()) {
			Account.logoutByUser();
		} else {
			// what the sign-out does first: an Instagram login kept by an earlier test would be checked
			// against Instagram itself by the screens that show the customer's books
			InstagramGalleryProvider.signout();
			InstagramGalleryProvider.setTokenExpired(false);
		}
		PhotoBookManager.getInstance().closeCurrentPhotoBook();
		if (PhotoBookManager.getInstance().allPhotoBooks() != null) {
			PhotoBookManager.getInstance().deleteAllPhotoBooks();
		}
		PBCart.getInstance().clear();
		// the prints cart's id outlives its items (kept in the earlier test's files) and names that test's uploads on the stand-in
		com.alnoro.freeprints.ShoppingCart.getInstance().refreshCartGUID();
		// nor a checkout under way or an order just placed, which the prints home would look up and sum up on start
		com.alnoro.freeprints.workflow.pages.home.CartManager.setCheckoutClicked(false);
		com.alnoro.freeprints.workflow.pages.home.CartManager.removeLastCartId();
		com.alnoro.freeprints.CartManager.getInstance().clearCachedOrderInfo();
		// only the welcome flag: the whole store also holds what the new Application has just set up
		PreferenceStore.instance().remove("welcome_done");
		// the photos by month of the social sites are kept, once loaded, for the life of the process
		ReflectionHelpers.setStaticField(FacebookPhotoSource.class, "sInstance", null);
		ReflectionHelpers.setStaticField(InstagramPhotoSource.class, "sInstance", null);
		// a payment that ended on an offer, not on the confirmation, leaves the app in the offers, which stops
		// the next launch from asking for the server's switches (live chat)
		UpsellManager2.upsellEnabled = false;
	}

	/**
	 * The test host never destroys the activities of a finished test, so they would still take the
	 * app's broadcasts and run their pending work in later tests: destroy them, as the system does.
	 */
	@SuppressWarnings("unchecked")
	private static void destroyActivitiesOfEarlierTests(Application application) {
		List<WeakReference<FBYActivity>> alive;
		try {
			java.lang.reflect.Field field = FBYActivity.class.getDeclaredField("aliveActivities");
			field.setAccessible(true);
			List<WeakReference<FBYActivity>> list = (List<WeakReference<FBYActivity>>) field.get(null);
			synchronized (list) {
				alive = new ArrayList<>(list);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		for (WeakReference<FBYActivity> reference : alive) {
			FBYActivity activity = reference.get();
			if (activity != null && activity.getApplication() != application && !activity.isDestroyed()) {
				try {
					ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(activity);
				} catch (RuntimeException e) {
					System.err.println("Left-over " + activity.getClass().getSimpleName() + " failed to close: " + e);
				}
			}
		}
	}

	/**
	 * The Application is created before a test can store the server setting, and PhotoBookAPI keeps the
	 * clients it built then (for the live server): drop them, as a launch with the setting already stored
	 * would never have built them.
	 */
	private static void dropApiBuiltForAnotherServer() {
		try {
			java.lang.reflect.Field instance = PhotoBookAPI.class.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The host's file system reports no free space unless told otherwise, and the start screen would
	 * then warn that storage is low: give the app's files 1 GB free, as on a device in use.
	 */
	private static void freeStorage() {
		ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 524288, 262144, 262144);
	}

	/**
	 * The app as the build of the given flavour (e.g. "us_flaNormal") sees it: that build's country
	 * list and country, with CountryManager's own initialize, that build's app_country (the test
	 * class runs with {@code @Config(application = OtherBuildApp.class)}) and that build's kind of
	 * deep-link controller (made once per process for the region then in force). A test that calls it
	 * puts the build's own flavour back afterwards (asBuildOf("in_flaNormal")).
	 */
	public static void asBuildOf(String flavour) {
		if (!(RuntimeEnvironment.getApplication() instanceof OtherBuildApp)) {
			throw new IllegalStateException("another build's app_country needs @Config(application = OtherBuildApp.class)");
		}
		OtherBuildApp.country = flavour.substring(0, 2).toUpperCase(java.util.Locale.ROOT);
		ReflectionHelpers.callInstanceMethod(CountryManager.sharedManager(), "initialize",
				ClassParameter.from(Application.class, RuntimeEnvironment.getApplication()), ClassParameter.from(String.class, flavour));
		ReflectionHelpers.setField(CountryManager.sharedManager(), "currentCountry", null);
		ReflectionHelpers.setStaticField(DeepLinkController.class, "sharedInstance", null);
	}

	/**
	 * Launches the app as a tap on its icon does: the launcher activity that the manifest names, or for a
	 * test that emulates another country's build (asBuildOf), that build's start activity.
	 */
	public static <T extends BaseStartActivity> T start() {
		return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	/**
	 * Launches the start activity with the given intent, as a deep link or a notification tap does: the
	 * activity the intent names, or the launcher as {@link #start()} finds it.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends BaseStartActivity> T start(Intent intent) {
		backend();
		freeStorage();
		Application app = RuntimeEnvironment.getApplication();
		if (intent.getComponent() == null && app instanceof OtherBuildApp && OtherBuildApp.country != null) {
			intent.setClass(app, BaseStartActivity.getWorkingStartActivity());
		} else if (intent.getComponent() == null) {
			Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
			intent.setClassName(app, app.getPackageManager().resolveActivity(main, 0).activityInfo.name);
		}
		try {
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
			controllers.put(controller.get(), controller);
			idle();
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs what is due on the main looper, then gives background work a moment and runs again. */
	public static void idle() {
		for (int i = 0; i < 5; i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Creates the activity that {@code from} asked to start last, as the system would: the screen shown
	 * ({@code from}, or the one on top of it) is paused, the new activity is created, started and resumed,
	 * then the screen left is stopped (and destroyed if it finished itself).
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow(Activity from) {
		Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			throw new AssertionError("no activity was started from " + from.getClass().getSimpleName());
		}
		try {
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			// a screen under the one shown may start the next (the home, on a choice in its picker): it opens on top
			Activity shown = from;
			if (!from.isResumed()) {
				for (Activity activity : controllers.keySet()) {
					if (activity.isResumed()) {
						shown = activity;
					}
				}
			}
			ActivityController<?> left = shown.isResumed() ? controllers.get(shown) : null;
			if (left != null) {
				left.pause();
			}
			ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
			controllers.put(controller.get(), controller);
			openedFrom.put(controller.get(), shown);
			if (left != null) {
				left.stop();
				if (shown.isFinishing()) {
					left.destroy();
				}
			}
			idle();
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Presses the back key on {@code current}, unless it has already finished itself. When it closes, the
	 * screen it was opened over comes back as the system brings it back (restarted, started and resumed; one that
	 * finished itself meanwhile is destroyed and the one under it comes back) before {@code current} is stopped
	 * and destroyed. Returns the screen that shows then.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T back(Activity current) {
		if (!current.isFinishing()) {
			current.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			current.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			idle();
			if (!current.isFinishing()) {
				return (T) current;
			}
		}
		ActivityController<?> closing = controllers.get(current);
		Activity under = openedFrom.get(current);
		while (under != null && under.isFinishing()) {
			if (controllers.containsKey(under) && !under.isDestroyed()) {
				controllers.get(under).destroy();
			}
			under = openedFrom.get(under);
		}
		if (closing != null && current.isResumed()) {
			closing.pause();
		}
		if (under != null && !under.isResumed()) {
			controllers.get(under).restart().resume().postResume();
		}
		if (closing != null && !current.isDestroyed()) {
			closing.stop().destroy();
		}
		idle();
		return (T) under;
	}

	/**
	 * Turns the device to landscape while {@code shown} is on screen, as a user does: an activity that does not
	 * handle the change itself is recreated, as the system does, from the state it saved. Returns the screen
	 * that shows then.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T rotate(Activity shown) {
		ActivityController<?> controller = controllers.remove(shown);
		Activity under = openedFrom.remove(shown);
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		if (controller.get() != shown) { // the recreated activity's window is shown, as the first one's was
			controller.visible();
		}
		controllers.put(controller.get(), controller);
		if (under != null) {
			openedFrom.put(controller.get(), under);
		}
		idle();
		return (T) controller.get();
	}

	/** The texts of the visible text views under the activity's window, in order. */
	public static List<String> texts(Activity activity) {
		List<String> out = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/**
	 * A finger's tap on the view, as a user taps: the view scrolled into the screen as a user scrolls to it, a
	 * touch down and up at the middle of its place, sent to its window's root view; then the clock moves past
	 * the double-tap wait and the main looper runs what the tap started.
	 */
	public static void tap(View view) {
		tapAt(view, view.getWidth() / 2f, view.getHeight() / 2f);
	}

	/** A tap as {@link #tap}, at (x, y) of the view's place (a link in a text, the lower number of a number picker). */
	public static void tapAt(View view, float inX, float inY) {
		view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + inX, y = at[1] + inY;
		long down = SystemClock.uptimeMillis();
		touch(view.getRootView(), MotionEvent.ACTION_DOWN, x, y, down);
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		touch(view.getRootView(), MotionEvent.ACTION_UP, x, y, down);
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		idle();
	}

	/**
	 * Taps the item of the activity's action bar that has the id, where the bar shows it, or else in the overflow
	 * menu: the bar's "More options" button tapped, then the item's row in the popup window that it opens.
	 */
	@SuppressWarnings("unchecked")
	public static void tapMenuItem(Activity activity, int itemId) {
		Predicate<View> isItem = v -> v instanceof MenuView.ItemView && ((MenuView.ItemView) v).getItemData().getItemId() == itemId;
		View item = find(activity.getWindow().getDecorView(), isItem);
		View more = item != null ? null : find(activity.getWindow().getDecorView(), v -> v.getClass().getSimpleName().equals("OverflowMenuButton"));
		if (more != null) {
			tap(more);
			Object windows = ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(Looper.class.getClassLoader(), "android.view.WindowManagerGlobal"), "getInstance");
			for (View root : (List<View>) ReflectionHelpers.getField(windows, "mViews")) {
				item = item != null ? item : find(root, isItem);
			}
		}
		if (item == null) {
			throw new AssertionError("the action bar shows no item " + itemId + ", nor its overflow menu");
		}
		tap(item);
	}

	/** The first shown view under {@code view} (itself included) that matches. */
	public static View find(View view, Predicate<View> match) {
		if (match.test(view) && view.isShown()) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), match);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Sends one touch event at (x, y) of the window of {@code root}, now, in a gesture that began at {@code downTime}. */
	public static void touch(View root, int action, float x, float y, long downTime) {
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		root.dispatchTouchEvent(event);
		event.recycle();
	}
}
