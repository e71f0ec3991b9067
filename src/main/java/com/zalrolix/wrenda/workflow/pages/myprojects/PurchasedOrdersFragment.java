/*
 * Shows the signed-in account's order history as an expandable list with one group per order and a
 * sticky group header. Each group's children are either photo books (`WDOrder`) or print items
 * (`FPOrder`). `onCreateView` may start `loadOrderHistory`, whose callback parses the server JSON
 * into `orders` and hands off to `refreshOrders`. `refreshOrders` filters the list by `fromWhere`
 * and `selectOrderState`, replaces `orders` with the survivors and binds a fresh
 * `OrderListAdapter`. Taps on children either open the purchased-book detail screen, whose result
 * renames the tapped row, or start a self-service cancel, edit or change-address flow. The click
 * handler indexes into the same `orders` list the adapter shows, so the two always agree on
 * positions.
 */
package com.zalrolix.wrenda.workflow.pages.myprojects;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.mode.BaseOrder;
import com.zalrolix.wrenda.mode.FPOrder;
import com.zalrolix.wrenda.mode.LayoutConstants;
import com.zalrolix.wrenda.mode.WDOrder;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.SelfServiceOrderHelper;
import com.zalrolix.wrenda.tools.WrendaCommonUtils;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.designphotobook.BaseDesignPhotoBookFragment;
import com.zalrolix.wrenda.workflow.pages.home.HomeFragment;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.view.ToastHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also acts as the sticky header's listener, so the pinned header can show the id and date of
 * whichever order group is on top.
 */
public class PurchasedOrdersFragment extends BaseDesignPhotoBookFragment implements StickyListViewHeader.OnStickyHeaderListener {
    private static final String TAG = "PurchasedOrdersFragment";

    /**
     * Orders currently shown by the adapter. It is replaced wholesale by the filtered list in
     * `refreshOrders`, so group positions from the list view index straight into it.
     */
    private List<BaseOrder> orders;
    /**
     * Raw `orders` array from the last successful history response, kept alongside the parsed
     * models.
     */
    private JSONArray ordersJson;
    private TextView orderIdView;
    private TextView orderDateView;
    /**
     * Thumbnail page size in pixels, set by `fitPageSize` when an adapter is built and passed to
     * each new child row's page frame.
     */
    private int pageWidth;
    private int pageHeight;
    /**
     * Row, group and child of the last tapped item that opened the detail screen, remembered so
     * `onActivityResult` can update that row's title and model.
     */
    private View selectedView;
    private int selectedGroup;
    private int selectedChild;
    /**
     * Expandable list that also owns the pinned header view; it must be non-null before
     * `refreshOrders` runs, which the inflate in `onCreateView` guarantees.
     */
    private StickyListViewHeader stickyHeader;
    /**
     * Only the most recent dialog is kept; a second `showProgressDialog` call overwrites the
     * reference.
     */
    private ProgressDialog progressDialog;

    // empty layout
    private View emptyView;
    private TextView lonelyView;
    private Button createBookButton;
    /**
     * Chosen self-service action ("cancel", "edit" or "shippingaddress") when opened from contact
     * us; it selects both the filter in `refreshOrders` and the tap behaviour.
     */
    private String selectOrderState;
    /**
     * Entry point tag such as "from_my_books", "from_my_orders" or "from_contact_us"; null is
     * treated like the my-books path when a child is tapped.
     */
    private String fromWhere;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once and kept across view re-creation, so adapter and click code can assume a
        // non-null list.
        if (orders == null) {
            orders = new ArrayList<>();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	// Arguments are optional; without them both mode fields stay null.
    	Bundle bundle = getArguments();
        if (bundle != null) {
            fromWhere = getArguments().getString("from_where");
            selectOrderState = bundle.getString("selectOrderstate");
        }

        // As written this fetches for every caller except "from_my_books", since any
        // "from_my_orders" value already passes the first test. For "from_my_books" the only path
        // in this code that loads data is `updateList`.
        if (!"from_my_books".equals(fromWhere) || "from_my_orders".equals(fromWhere)) {
            showProgressDialog(R.string.TXT_GETTING_HISTORY, R.string.TXT_GETTING_HISTORY_MSG);

            loadOrderHistory();
        }

        View rootView = inflater.inflate(R.layout.purchasedlist, container, false);
        View header = rootView.findViewById(R.id.stickyHeaderView);
        orderIdView = (TextView) header.findViewById(R.id.order_id);
        orderDateView = (TextView) header.findViewById(R.id.order_date);
        stickyHeader = (StickyListViewHeader) rootView.findViewById(R.id.purchased_list);
        stickyHeader.setStickyHeaderView(header);
        stickyHeader.stickyHeaderListener = this;
        stickyHeader.setOnChildClickListener(new OrderChildClickListener());
        emptyView = rootView.findViewById(R.id.layout_norecentbooks);
        lonelyView = rootView.findViewById(R.id.tv_lonely);
        // The empty-state layout is optional in the inflated view, so its width is only adjusted
        // when present; `onConfigurationChanged` repeats this after rotation.
        if (emptyView != null) {
            DeviceUtils.setContentWidth(emptyView, getActivity());
        }
        createBookButton = rootView.findViewById(R.id.button_create_book);
        createBookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In the IN region, the contact-us edit flow with the photo book feature unlocked
                // uses one photo picker, and every other IN case uses the print picker. Outside IN
                // the local `HomeFragment` picker is always used.
                if (RegionHelper.isIN()) {
                    if ("edit".equalsIgnoreCase(selectOrderState) && TextUtils.equals(fromWhere, "from_contact_us") &&
                            Account.isPhotoBookUnlocked()) {
                        com.alnoro.freeprints.workflow.pages.home.HomeFragment.startSelectPhoto(getActivity());
                    } else {
                        com.alnoro.freeprints.workflow.pages.home.HomeFragment.startSelectPhoto_FP(getActivity());
                    }
                } else {
                    HomeFragment.startSelectPhoto(getActivity());
                }
            }
        });

        return rootView;
    }

    @Override
    public void initStickyHeader(int index) {
        if (orders.size() > 0) {
            BaseOrder order = orders.get(index);
            orderIdView.setText(order.getId());
            orderDateView.setText(order.getDate_ordered());
        }
    }

    /**
     * Routes a tap on a child row according to `fromWhere`. The my-books and my-orders paths, and
     * null, open the detail screen. Contact us dispatches on `selectOrderState` to the
     * self-service helper. It always returns true (handled) except when the order at that group is
     * null.
     */
    private final class OrderChildClickListener implements ExpandableListView.OnChildClickListener {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            AppLogger.debug(TAG, "onChildClick: groupPosition = " + groupPosition + "  childPosition " + childPosition + " id " + id);
            // `groupPosition` indexes `orders` directly because the adapter was built from the
            // same list that `refreshOrders` stored in `orders`.
            BaseOrder order = orders.get(groupPosition);
            if (order == null) {
                AppLogger.error(TAG, "onClick: order info = null");
                return false;
            }
            if (fromWhere == null || "from_my_books".equals(fromWhere) || "from_my_orders".equals(fromWhere)) {
                Bundle extra = new Bundle();
                Intent intent = new Intent(getActivity(), WDPurchasedBookDetailActivity.class);
                if (order instanceof FPOrder) {
                    FPOrder fpOrder = (FPOrder) order;
                    FPOrder.Item item = fpOrder.getItems().get(childPosition);
                    // Print items with type 5 and secondary type 2 are sent as a negative combined
                    // id, e.g. 5 and 2 give -(2 * 5) = -10. All other items send their own type id
                    // unchanged.
                    if (item.productTypeId == 5 && item.productTypeIdSecondary == 2) {
                        extra.putInt("selected_product_type_id", -item.productTypeIdSecondary *item.productTypeId);
                    } else {
                        extra.putInt("selected_product_type_id", item.productTypeId);
                    }
                    extra.putParcelable("fp_item", item);
                } else if (order instanceof WDOrder) {
                    WDOrder wdOrder = (WDOrder) order;
                    WDOrder.PurchasedBook book = wdOrder.getBooks()[childPosition];
                    extra.putString("BookName", book.getBook_name());
                    extra.putParcelable("book", book);
                }

                extra.putString("BookMode", "Purchased");
                // The detail screen receives the number of orders in the list together with the
                // order and the book or item.
                extra.putInt("cancelListCount", orders.size());
                extra.putParcelable("order", order);
                intent.putExtras(extra);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // Request code 291 must match the case in `onActivityResult`, which reads back
                // "newBookName".
                startActivityForResult(intent, 291);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                // Recorded only after the activity starts; `onActivityResult` uses these three
                // values to find the row and the book to rename.
                selectedView = v;
                selectedGroup = groupPosition;
                selectedChild = childPosition;
            } else if ("from_contact_us".equals(fromWhere)) {
                if ("cancel".equals(selectOrderState)) {
                    // An order that can't be cancelled, whose photos are removed or whose content
                    // is blocked gets the cannot-change dialog, regardless of order type.
                    if (!order.isCan_cancel() || order.is_photos_removed() || order.isContent_block()) {
                        showCannotChangeDialog(order, order.getId());
                    } else {
                        if (order instanceof FPOrder) {
                            FPOrder fpOrder = (FPOrder) order;

                            // For print orders, a reprint blocks cancellation before the product
                            // and state checks run.
                            if (fpOrder.isReprinted) {
                                // Order has been reprinted, can't cancel
                                SelfServiceOrderHelper.getInstance().showCannotCancelDialog(order, getActivity(), order.getId());
                                return true;
                            }

                            // For non-designated products, only the auto_sending and printing
                            // states get the cannot-cancel dialog; any other state is treated as
                            // possibly shipped.
                            if (!fpOrder.isDesignatedProduct) {
                                // Not designated product
                                if (order.orderState == BaseOrder.OrderStateType.auto_sending || order.orderState == BaseOrder.OrderStateType.printing) {
                                    SelfServiceOrderHelper.getInstance().showCannotCancelDialog(order, getActivity(), order.getId());
                                } else {
                                    // Order may have been shipped
                                    SelfServiceOrderHelper.getInstance().showHasShippedDialog(order, getActivity(), order.getId());
                                }
                            } else {
                                // Designated product
                                switch (fpOrder.orderState) {
                                    // Designated products can be cancelled in auto_sending. In
                                    // printing they can be cancelled only with a designated
                                    // vendor, shipped gets the shipped dialog, and any other state
                                    // goes to the compose page.
                                    case auto_sending:
                                        SelfServiceOrderHelper.getInstance().fpCancelOrder(order, getActivity(), order.getId());
                                        break;
                                    case printing:
                                        // Check designated vendor
                                        if (fpOrder.isDesignatedVendor) {
                                            SelfServiceOrderHelper.getInstance().fpCancelOrder(order, getActivity(), order.getId());
                                        } else {
                                            // otherwise show it can't cancel dialog
                                            SelfServiceOrderHelper.getInstance().showCannotCancelDialog(order, getActivity(), order.getId());
                                        }
                                        break;
                                    case shipped:
                                        // Has been shipped
                                        SelfServiceOrderHelper.getInstance().showHasShippedDialog(order, getActivity(), order.getId());
                                        break;
                                    default:
                                        // Force to compose
                                        SelfServiceOrderHelper.getInstance().forceToComposePage(PAProductManager.eFreeprints_ProductType.FP, getActivity(), true);
                                        break;
                                }
                            }
                        } else if (order instanceof WDOrder) {
                            WDOrder wdOrder = (WDOrder) order;
                            WDOrder.PurchasedBook book = wdOrder.getBooks()[childPosition];
                            // Uses the first shipment's flag. The cancel filter in `refreshOrders`
                            // keeps only orders with at least one shipment, so index 0 exists in
                            // this mode.
                            SelfServiceOrderHelper.getInstance().cancelOrder(order, getActivity(), book.can_edit(), order.is_album_ready(), book.getId(), order.getId(), book.getCover(), orders.size(), order.getShips()[0].shipped, order.isCan_cancel());
                        }
                    }
                } else if ("edit".equals(selectOrderState)) {
                    if (order instanceof WDOrder) {
                        WDOrder wdOrder = (WDOrder) order;
                        WDOrder.PurchasedBook book = wdOrder.getBooks()[childPosition];
                        // A book that can't be edited, or whose order has removed photos or
                        // blocked content, sends the user to the compose page; otherwise the
                        // make-change flow starts for that book.
                        if ((!book.can_edit() || order.is_photos_removed() || order.isContent_block()) && getActivity() != null) {
                            SelfServiceOrderHelper.getInstance().forceToComposePage(order.getOrderProductType(), getActivity(), true);
                        } else {
                            SelfServiceOrderHelper.getInstance().makeChange(order, getActivity(), order.is_album_ready(), book.getId(), book.getCover(), false, order.getId());
                        }
                    }
                } else if ("shippingaddress".equals(selectOrderState)) {
                    if (order.isCan_change_address() && !order.is_photos_removed() && !order.isContent_block() || getActivity() == null) {
                        SelfServiceOrderHelper.getInstance().changeAddress(order, getActivity(), order.getId(), order.getAddress_id());
                    } else {
                        // Orders that don't qualify for an address change go to the compose page
                        // for their product type.
                        SelfServiceOrderHelper.getInstance().forceToComposePage(order.getOrderProductType(), getActivity(), true);
                    }
                }
            }
            return true;
        }
    }

    /**
     * Shows a shipped / cannot-change alert with OK and contact-us buttons, and does nothing when
     * the fragment has no context. Contact us opens the compose page carrying the order id.
     */
    private void showCannotChangeDialog(final BaseOrder order, String orderId) {
        Context context = getContext();
        if (context == null) {
            AppLogger.error(TAG, "showCannotMakeChangeDialog: context == null");
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.TXT_ORDER_HAS_SHIPPED)
                .setMessage(R.string.TXT_CANNOT_MAKE_CHANGE)
                .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                })
        .setNegativeButton(R.string.contact_us, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The anonymous listener reads `orderId`, which works because the parameter is
                // never reassigned.
                SelfServiceOrderHelper.getInstance().forceToComposePage(order.getOrderProductType(), getActivity(), null, orderId);

            }
        }).create().show();
    }

    /**
     * Receives the new book name from WDPurchasedBookDetailActivity.
     *
     * @param requestCode   request code defined in this fragment
     * @param resultCode    RESULT_OK or RESULT_CANCELED
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results leave the list untouched.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 291:
                // The detail screen is expected to return "newBookName" in its extras; an empty
                // name changes nothing.
                String newBookName = data.getExtras().getString("newBookName");
                if (selectedView != null && !TextUtils.isEmpty(newBookName)) {
                    TextView tv_title = (TextView) selectedView.findViewById(R.id.purchased_info_gene);
                    if (tv_title != null) {
                        // Titles longer than 25 characters keep the first 25 and gain "...". For
                        // example, a 30-character name is shown as 28 characters.
                        if (newBookName.length() > 25)
                            newBookName = String.format("%s...", newBookName.substring(0, 25));
                        tv_title.setText(newBookName);

                        // The model is updated too, so rebinding the row after scrolling shows the
                        // new name instead of the old one.
                        if (orders != null) {
                            BaseOrder baseOrder = orders.get(selectedGroup);
                            if (baseOrder != null && baseOrder instanceof WDOrder) {
                                WDOrder wdOrder = (WDOrder) baseOrder;
                                if (wdOrder.getBooks() != null && wdOrder.getBooks().length > 0) {
                                    wdOrder.getBooks()[selectedChild].setBook_name(newBookName);
                                }
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Filters `orders` for the current mode, swaps in a new adapter, picks which empty-state view
     * to show, and always ends by dismissing the progress dialog. In contact-us mode with no
     * matches, the previous list and adapter are left in place and only the empty view changes.
     */
    private void refreshOrders() {
        OrderListAdapter adapter;
        List<BaseOrder> availableOrders = new ArrayList<>();

        // Handle orders for contact_us
        if ("from_contact_us".equals(fromWhere)) {
            // Contact-us mode assumes `selectOrderState` was supplied in the arguments, since it
            // is dereferenced without a null check.
            if (selectOrderState.equals("cancel")) {
                for (BaseOrder yBase : orders) {
                    // Orders without any shipment are skipped, which is what makes the
                    // `getShips()[0]` read in the click handler valid.
                    if (yBase.getShips().length <= 0) {
                        continue;
                    }
                    if (yBase.showCanceled()) {
                        availableOrders.add(yBase);
                    }
                }
            }

            if (selectOrderState.equals("shippingaddress")) {
                for (BaseOrder yBase : orders) {
                    if (yBase.getShips().length <= 0) {
                        continue;
                    }
                    if (yBase.showChangeAddress()) {
                        availableOrders.add(yBase);
                    }
                }
            }
            if (selectOrderState.equals("edit")) {
                // Reused for each order and cleared at the end of each iteration, so it only ever
                // holds the current order's editable books.
                List<WDOrder.PurchasedBook> tempCanList = new ArrayList<>();
                for (BaseOrder order : orders) {
                    if (order instanceof WDOrder) {
                        WDOrder wdOrder = (WDOrder) order;
                        WDOrder.PurchasedBook[] books = wdOrder.getBooks();
                        if (books.length <= 0) {
                            continue;
                        }
                        for (WDOrder.PurchasedBook book : books) {
                            // The condition amounts to: the book is editable, or the order is
                            // dormant, or the order has not shipped. Cancelled orders are dropped
                            // in every case.
                            if (book.can_edit() || order.isIOSDormant() || (!book.can_edit() && !order.isShipped())) {
                                if (!order.isCancelled()) {
                                    tempCanList.add(book);
                                }
                            }
                        }
                        if (tempCanList.size() > 0) {
                            WDOrder.PurchasedBook[] temptedBooks = tempCanList.toArray(new WDOrder.PurchasedBook[tempCanList.size()]);
                            // The order's own book array is replaced by the editable subset. Child
                            // positions in this mode therefore index the filtered books, and the
                            // original books are gone until history is reloaded.
                            wdOrder.setBooks(temptedBooks);
                            availableOrders.add(order);
                        }
                        tempCanList.clear();
                    }
                }
            }
            // The list is only replaced when something matched.
            if (availableOrders.size() > 0) {
                orders.clear();
                orders = availableOrders;
                adapter = new OrderListAdapter(availableOrders, getActivity());
                stickyHeader.setAdapter(adapter);
                // Posted to the main looper so the expanded-group pass runs after the current
                // message that set the adapter.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        refreshExpandedGroups(stickyHeader, adapter);
                    }
                });
            }
        } else {
            // Keep orders that have books or items
            for (BaseOrder item : orders) {
                // Outside contact us, an order is kept only if it has at least one book or one
                // print item; other order types are dropped.
                if (item instanceof WDOrder) {
                    WDOrder wdOrder = (WDOrder)item;
                    if (wdOrder.getBooks().length > 0) {
                        availableOrders.add(wdOrder);
                    }
                } else if (item instanceof FPOrder) {
                    FPOrder fpOrder = (FPOrder)item;
                    if (fpOrder.getItems() != null && fpOrder.getItems().size() > 0) {
                        availableOrders.add(fpOrder);
                    }
                }
            }
            // Here the list is always replaced, even with an empty result, so positions stay in
            // step with the new adapter.
            orders.clear();
            orders = availableOrders;
            adapter = new OrderListAdapter(availableOrders, getActivity());
            stickyHeader.setAdapter(adapter);
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    refreshExpandedGroups(stickyHeader, adapter);
                }
            });

        }
        // Empty contact-us results show the empty layout with its create-book button. Empty
        // my-books or my-orders results show that layout only in the IN region, and the lonely
        // text elsewhere. In every other case both views are hidden.
        if ("from_contact_us".equals(fromWhere) && availableOrders.size() <= 0) {
            emptyView.setVisibility(View.VISIBLE);
            lonelyView.setVisibility(View.GONE);
        } else if ("from_my_books".equalsIgnoreCase(fromWhere) || "from_my_orders".equalsIgnoreCase(fromWhere)) {
            if (availableOrders.size() > 0) {
                emptyView.setVisibility(View.GONE);
                lonelyView.setVisibility(View.GONE);
            } else {
                if (RegionHelper.isIN()) {
                    emptyView.setVisibility(View.VISIBLE);
                    lonelyView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    lonelyView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            emptyView.setVisibility(View.GONE);
            lonelyView.setVisibility(View.GONE);
        }

        // Reached on every path, so the dialog from `onCreateView` or `updateList` closes once the
        // list is bound.
        dismissProgressDialog();
    }

    /**
     * Collapses and re-expands every group that is already expanded, so each group lays out its
     * children again against the new adapter. Unexpanded groups are left alone.
     */
    private void refreshExpandedGroups(final StickyListViewHeader listView, final OrderListAdapter adapter) {
        if (listView == null || adapter == null) {
            return;
        }
        // Before Lollipop the pass is delayed a further 300 ms; newer versions run it at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < adapter.getGroupCount(); i++) {
                        if (listView.isGroupExpanded(i)) {
                            listView.collapseGroup(i);
                            listView.expandGroup(i);
                        }
                    }
                }
            }, 300);
        } else {
            for (int i = 0; i < adapter.getGroupCount(); i++) {
                if (listView.isGroupExpanded(i)) {
                    listView.collapseGroup(i);
                    listView.expandGroup(i);
                }
            }
        }
    }

    /**
     * Public reload entry that shows the progress dialog and fetches history again;
     * `refreshOrders` or the failure path dismisses it.
     */
    public void updateList() {
        showProgressDialog(R.string.TXT_GETTING_HISTORY, R.string.TXT_GETTING_HISTORY_MSG);

        loadOrderHistory();
    }

    /**
     * Requests history for the account email. Success rebuilds `orders` and refreshes the list;
     * failure logs and toasts the server message.
     */
    private void loadOrderHistory() {
        PhotoBookAPI.getsInstance().orderHistory(Account.getEmail(), new PhotoBookAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (orders != null) {
                        orders.clear();
                    }

                    // A response without an "orders" array yields null here, and the loop then
                    // throws into the catch below, which closes the dialog without refreshing.
                    ordersJson = response.optJSONArray("orders");
                    for (int i = 0; i < ordersJson.length(); i++) {
                        JSONObject orderObject = (JSONObject) ordersJson.get(i);
                        if (orderObject != null) {
                            BaseOrder order;
                            String orderType = orderObject.optString("order_type");
                            // "FP" in any letter case selects the print-order parser; any other
                            // value or a missing type falls back to the photo-book parser. Parsers
                            // returning null are skipped.
                            if (!TextUtils.isEmpty(orderType) && orderType.equalsIgnoreCase("FP")) {
                                order = FPOrder.loadFromJson(orderObject);
                            } else {
                                order = WDOrder.loadFromJson(orderObject);
                            }

                            if (order != null) {
                                // server timestamp in milliseconds
                                long ts = response.optLong("ts") * 1000;
                                order.setServer_date(ts);
                                orders.add(order);
                            }
                        }
                    }

                    refreshOrders();
                } catch (Exception e) {
                    // Any parse error leaves `orders` partly filled and the adapter unchanged, but
                    // still closes the dialog.
                    e.printStackTrace();
                    dismissProgressDialog();
                }
            }

            @Override
            public void onFailed(JSONObject response) {
                AppLogger.debug(PurchasedOrdersFragment.this.getClass().getSimpleName(), response.optString(HttpHelper.kResponseMessage));

                dismissProgressDialog();

                if (getActivity() != null) {
                    ToastHelper.makeText(getActivity(), response.optString(HttpHelper.kResponseMessage), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Two-level adapter: groups are orders and children are photo books or print items. It holds
     * its own reference to the list passed in, which `refreshOrders` also stores as the fragment's
     * `orders`.
     */
    private final class OrderListAdapter extends BaseExpandableListAdapter {
        private List<BaseOrder> orders;
        private Context context;

        /**
         * Computes the thumbnail page size up front so rows inflated later use the same
         * `pageWidth`.
         */
        public OrderListAdapter(List<BaseOrder> orders, Context context) {
            this.orders = orders;
            this.context = context;
            computeThumbnailSize();
        }

        /**
         * Sizes the page from the shorter screen side so the result is the same in either
         * orientation.
         */
        private void computeThumbnailSize() {
            Resources resources = PurpleRainApp.getLastInstance().getResources();
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            int lWidth = displayMetrics.widthPixels;
            int lHeight = displayMetrics.heightPixels;
            // shorter side of the screen
            lWidth = (lWidth <= lHeight) ? lWidth : lHeight;
            // Five twelfths of the shorter side minus 10 dp. For example, a 1080 x 1920 screen
            // gives 1080 * 5 / 12 = 450, less 30 px if 10 dp is 30 px, so 420.
            lWidth = lWidth * 5 / 12 - DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10);
            fitPageSize(lWidth, lWidth);
        }

        @Override
        public int getGroupCount() {
            return orders.size();
        }

        /**
         * Type 0 is the print-item row and type 1 the photo-book row. Unknown order types fall
         * back to 0, which keeps recycled rows matched to a layout.
         */
        @Override
        public int getChildType(int groupPosition, int childPosition) {
            BaseOrder order = orders.get(groupPosition);
            if (order instanceof FPOrder) {
                return 0;
            } else if (order instanceof WDOrder) {
                return 1;
            } else {
                return 0;
            }
        }

        /**
         * Must equal the number of distinct values `getChildType` returns, so the list recycles
         * print and book rows separately.
         */
        @Override
        public int getChildTypeCount() {
            return 2;
        }

        /**
         * Print orders with a null item list report zero children, and unknown order types do too.
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            if (orders.get(groupPosition) instanceof WDOrder) {
                return ((WDOrder)orders.get(groupPosition)).getBooks().length;
            } else if (orders.get(groupPosition) instanceof FPOrder) {
                FPOrder order = (FPOrder)orders.get(groupPosition);
                if (order.getItems() != null) {
                    return order.getItems().size();
                }
                return 0;
            } else {
                return 0;
            }
        }

        @Override
        public Object getGroup(int groupPosition) {
            return orders.get(groupPosition);
        }

        /**
         * Returns a `PurchasedBook` or an `FPOrder.Item` depending on the order type, or null for
         * other types.
         */
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            if (orders.get(groupPosition) instanceof WDOrder) {
                return ((WDOrder)orders.get(groupPosition)).getBooks()[childPosition];
            } else if (orders.get(groupPosition) instanceof FPOrder) {
                return ((FPOrder)orders.get(groupPosition)).getItems().get(childPosition);
            } else {
                return null;
            }
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            OrderHeaderHolder holder;
            // Inflates the header once per recycled view and caches its text views in the tag.
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.mybooks_purchaseditemheader, null);
                holder = new OrderHeaderHolder();
                holder.orderIdView = (TextView)convertView.findViewById(R.id.order_id);
                holder.orderDateView = (TextView)convertView.findViewById(R.id.order_date);

                convertView.setTag(holder);
            } else {
                holder = (OrderHeaderHolder)convertView.getTag();
            }

            BaseOrder order = (BaseOrder) getGroup(groupPosition);
            holder.orderIdView.setText(order.getId());
            holder.orderDateView.setText(order.getDate_ordered());
            // Every group is expanded as it is bound, so orders always show their children and the
            // user never sees a collapsed order.
            stickyHeader.expandGroup(groupPosition);
            return convertView;
        }

        /**
         * Binds a print item or photo book row, inflating the layout that matches the child type
         * the first time a view is created. The holder caches the thumbnail frame so recycled rows
         * reuse it.
         */
        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            OrderItemHolder holder;
            if (convertView == null) {
                if (getChildType(groupPosition, childPosition) == 0) { // FP
                    convertView = View.inflate(getActivity(), R.layout.myorders_fp_item_view, null);
                } else { // WD
                    // Book rows use a region-specific layout in IN.
                    if (RegionHelper.isIN()) {
                        convertView = View.inflate(getActivity(), R.layout.mybooks_purchasedcontentitem_in, null);
                    } else {
                        convertView = View.inflate(getActivity(), R.layout.mybooks_purchasedcontentitem, null);
                    }
                }
                holder = new OrderItemHolder();
                holder.iconContainer = (RelativeLayout) convertView.findViewById(R.id.purchased_icon);
                holder.loadingBar = (ProgressBar)convertView.findViewById(R.id.loading);
                holder.infoView = (TextView)convertView.findViewById(R.id.purchased_info_gene);
                holder.pageCountView = (TextView)convertView.findViewById(R.id.purchased_info_page_count);
                holder.shipDateView = (TextView)convertView.findViewById(R.id.purchased_info_shipping_date);
                holder.arriveDateView = (TextView)convertView.findViewById(R.id.purchased_info_arrive_date);
                // The thumbnail is created in code and wrapped in a page frame sized by
                // `pageWidth`; the frame is added only if the layout has an icon container.
                holder.thumbnailView = new ImageView(context);
                holder.thumbnailView.setScaleType(ImageView.ScaleType.FIT_XY);
                holder.pageView = WrendaCommonUtils.getPageViewFrontView(context, holder.thumbnailView, pageWidth, true, "1.1");
                if (holder.iconContainer != null) {
                    holder.iconContainer.addView(holder.pageView);
                }
                holder.dividerView = convertView.findViewById(R.id.divider);

                convertView.setTag(holder);
            } else {
                holder = (OrderItemHolder) convertView.getTag();
            }

            // Captured as final so the image-loading and layout callbacks below can reach it.
            final ProgressBar loadingBar = holder.loadingBar;
            int type = getChildType(groupPosition, childPosition);

            // FP orders
            if (type == 0) {
                // Print rows take their title from the item and their shipping texts from the
                // order's ship status; the arrival line is hidden when there is no subtitle.
                FPOrder.Item itemBook = (FPOrder.Item) getChild(groupPosition, childPosition);
                BaseOrder.ShipStatus shippingStatusInfo = ((FPOrder) getGroup(groupPosition)).getShipStatusInfo();

                // View
                holder.infoView.setText(itemBook.title.replaceFirst(" ", "  "));
                DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance());
                holder.shipDateView.setText(shippingStatusInfo.title);
                if (shippingStatusInfo.subtitle == null) {
                    holder.arriveDateView.setVisibility(View.GONE);
                } else {
                    holder.arriveDateView.setVisibility(View.VISIBLE);
                    DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance());
                    holder.arriveDateView.setText(shippingStatusInfo.subtitle);
                }

                // The divider is hidden under the last child of each group except the final group.
                // With 2 groups of 3 children, child 2 of group 0 hides it and child 2 of group 1
                // shows it.
                if (getChildrenCount(groupPosition) - 1 == childPosition && groupPosition != getGroupCount() - 1) {
                    holder.dividerView.setVisibility(View.GONE);
                } else {
                    holder.dividerView.setVisibility(View.VISIBLE);
                }

            } else if (type == 1) { // Photo books
                if (holder.loadingBar != null) {
                    // Centres the loading spinner after the first layout pass, then unregisters
                    // itself. A new listener is added on each bind, and each one removes itself
                    // after running once.
                    holder.loadingBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) loadingBar.getLayoutParams();
                            lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                            lp.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                            lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                            loadingBar.setLayoutParams(lp);
                            // The older removal method is used on Jelly Bean and earlier; later
                            // versions use `removeOnGlobalLayoutListener`.
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                                loadingBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            } else {
                                loadingBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        }
                    });
                }
                WDOrder.PurchasedBook book = (WDOrder.PurchasedBook) getChild(groupPosition, childPosition);
                if (RegionHelper.isIN()) {
                    holder.infoView.setVisibility(View.GONE);
                }

                // A cover URI starts an async load. Local file URIs get their own display options.
                if (!TextUtils.isEmpty(book.getCover())) {
                    boolean isFileScheme = Scheme.ofUri(book.getCover()) == Scheme.FILE;
                    // The thumbnail stays hidden until loading completes or fails.
                    holder.thumbnailView.setVisibility(View.GONE);
                    ImageLoader.getInstance().displayImage(book.getCover(), holder.thumbnailView, PurpleRainApp.getThumbnailDisplayOptions(isFileScheme), new SimpleImageLoadingListener() {

                        // Clears any bitmap left from a previous binding so a recycled row doesn't
                        // flash an old cover while this one loads.
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            if (loadingBar != null) {
                                loadingBar.setVisibility(View.VISIBLE);
                            }
                            ((ImageView) view).setImageBitmap(null);
                        }

                        // On failure the hidden thumbnail is shown again, with whatever the
                        // display options supply, and the spinner is hidden.
                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            super.onLoadingFailed(imageUri, view, failReason);
                            view.setVisibility(View.VISIBLE);
                            if (loadingBar != null) {
                                loadingBar.setVisibility(View.GONE);
                            }
                        }

                        // The thumbnail becomes visible only once the bitmap is ready, and the
                        // spinner is hidden.
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedBitmap) {
                            view.setVisibility(View.VISIBLE);
                            if (loadingBar != null) {
                                loadingBar.setVisibility(View.GONE);
                            }
                        }
                    });
                } else {
                    // Without a cover, any pending load for this recycled view is cancelled so it
                    // can't later fill in another book's image.
                    ImageLoader.getInstance().cancelDisplayTask(holder.thumbnailView);
                    holder.thumbnailView.setImageBitmap(null);
                    if (loadingBar != null) {
                        loadingBar.setVisibility(View.GONE);
                    }
                }

                // View
                if (orders.get(groupPosition).getOrderType() == PAProductManager.eFreeprints_ProductType.FP) {
                    FPOrder.Item itemBook = (FPOrder.Item) getChild(groupPosition, childPosition);
                    // Doubles the first space of the title, e.g. "4x6 Prints" becomes "4x6
                    // Prints".
                    holder.infoView.setText(itemBook.title.replaceFirst(" ", "  "));
                    if (holder.pageCountView != null) {
                        holder.pageCountView.setVisibility(View.GONE);
                    }
                } else {
                    holder.infoView.setText(book.getBook_name());
                    // The page count uses the default locale's digits, e.g. 20 becomes "20 Pages".
                    holder.pageCountView.setText(String.format(Locale.getDefault(), "%d Pages", book.getPages()));
                }

                // Book rows always set the arrival text, unlike print rows, which hide it when the
                // subtitle is null.
                BaseOrder.ShipStatus shippingStatusInfo = ((WDOrder) getGroup(groupPosition)).getShipStatusInfo();
                holder.shipDateView.setText(shippingStatusInfo.title);
                holder.arriveDateView.setText(shippingStatusInfo.subtitle);
            }

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

    }


    /**
     * Does nothing when detached from a context. A resource id of -1 leaves the title or message
     * null.
     */
    private void showProgressDialog(int titleResId, int messageResId) {
        Context ctx = getContext();
        if (ctx == null) {
            return;
        }

        String title = null;
        String message = null;
        if (titleResId != -1) {
            title = RegionHelper.getString(titleResId);
        }

        if (messageResId != -1) {
            message = RegionHelper.getString(messageResId);
        }

        // The new dialog replaces the stored reference, so only the latest one can be dismissed
        // through `dismissProgressDialog`.
        progressDialog = ProgressDialog.show(ctx, title, message);
    }

    private void dismissProgressDialog() {
        // Skips dismissal while the activity is finishing. When detached (null activity) it still
        // dismisses.
        if (getActivity() != null && getActivity().isFinishing()) {
            return;
        }

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Fits a page of `LayoutConstants.ASPECT_RATIO` (height over width) inside the given box.
     * `computeThumbnailSize` passes a square, so the ratio compared is 1. Within 0.01 of the
     * target, the box is used as is. If 1 exceeds the target, width is kept and height becomes
     * width times the ratio; otherwise height is kept and width becomes height divided by the
     * ratio.
     */
    private void fitPageSize(int viewWidth, int viewHeight) {
        if (Math.abs((float) viewHeight / viewWidth - LayoutConstants.ASPECT_RATIO) > 0.01f) {
            if (viewHeight / viewWidth > LayoutConstants.ASPECT_RATIO) {
                pageWidth = viewWidth;
                pageHeight = DeviceUtils.mathRound2Int(viewWidth * LayoutConstants.ASPECT_RATIO);
            } else {
                pageHeight = viewHeight;
                pageWidth = DeviceUtils.mathRound2Int(viewHeight / LayoutConstants.ASPECT_RATIO);
            }
        } else {
            pageWidth = viewWidth;
            pageHeight = viewHeight;
        }
    }

    /**
     * Recomputes the empty layout's width for the new configuration, the same adjustment
     * `onCreateView` makes.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getActivity() == null) {
            return;
        }
        if (emptyView != null) {
            DeviceUtils.setContentWidth(emptyView, getActivity());
        }
    }

    @Override
    public void onPageLayoutDeleted(ArrayList<WDPage> removedLayouts) {
    }

    @Override
    protected void release() {
    }

    /**
     * Cached header text views for a recycled group row.
     */
    private static final class OrderHeaderHolder {
        public TextView orderIdView;
        public TextView orderDateView;
    }

    /**
     * Cached views for a recycled child row. `pageView` is the frame around `thumbnailView`, and
     * `loadingBar`, `pageCountView` and `iconContainer` may be absent from some layouts.
     */
    private static final class OrderItemHolder {
        public RelativeLayout iconContainer;
        public View pageView;
        public ProgressBar loadingBar;
        public TextView infoView;
        public TextView pageCountView;
        public TextView shipDateView;
        public TextView arriveDateView;
        public ImageView thumbnailView;
        public View dividerView;
    }
}
