/*
 * Builds one row per offered size from the ids in UpsellManager2.getMoreSizeBooks, pairing the
 * i-th id with the i-th size and title and stopping at the shorter list. Each quantity change
 * writes straight to PBCart or UpsellManager2, chosen by whether product is the holiday-gifting
 * upsell. After each change, Continue is enabled or disabled from that same store's book list.
 * Continue opens the normal basket for holiday gifting and the upsell basket otherwise; No thanks
 * only closes the screen.
 */
package com.zalrolix.wrenda.workflow.pages.upsell;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager;
import com.zalrolix.wrenda.workflow.pages.shoppingbasket.WDShoppingBasketActivity;

import java.io.Serializable;
import java.util.List;

/**
 * Post-checkout offer to order the just-bought book again in other sizes. UpsellManager2 has made
 * one copy of the book per offered size (initMoreSizeBooks); the user picks a quantity for each.
 * For the more-books upsell the chosen copies are kept by UpsellManager2 and shown in the upsell
 * basket; for holiday gifting they go into the new upsell order in PBCart and the normal basket.
 */
public class WDAddMoreSizeUpsellAcitivity extends BaseUpsellPaymentActivity {

    /**
     * The size offered for each copy, in the order of UpsellManager2.getMoreSizeBooks().
     */
    private static final PhotoBook.PrintType[] MORE_SIZES = {
            PhotoBook.PrintType.SmallSoft, PhotoBook.PrintType.SmallHard, PhotoBook.PrintType.LargeHard
    };
    /**
     * Must keep the same order and length as MORE_SIZES, because both arrays are read with the
     * same index.
     */
    private static final int[] MORE_SIZE_TITLES = {
            R.string.more_size_small_soft, R.string.more_size_small_hard, R.string.more_size_large_hard
    };

    private Button continueButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Serializable checkoutWay = getIntent().getSerializableExtra(INTENT_PARAM_CHECKOUT_WAY);
        // The checkout way from the intent is applied only on a fresh start, and after recreation
        // checkout is left untouched.
        if (checkoutWay != null && savedInstanceState == null) {
            checkout = (ProductCheckoutManager.CHECKOUT) checkoutWay;
        }
        // Unlike checkout, this flag is read from the intent on every creation.
        isUpsellProceededAsNewOrder = getIntent().getBooleanExtra(INTENT_PARAM_HAS_PROCEED_AS_NEW_ORDER, false);

        setContentView(R.layout.activity_add_more_size_upsell);
        setTitle(RegionHelper.getString(R.string.TXT_SELECT_OPTIONS));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        LinearLayout sizeList = (LinearLayout) findViewById(R.id.more_size_list);
        List<String> bookIds = UpsellManager2.getInstance().getMoreSizeBooks();
        // With four book ids only three rows are built; with two ids only the small soft and small
        // hard rows appear.
        for (int i = 0; i < bookIds.size() && i < MORE_SIZES.length; i++) {
            sizeList.addView(createSizeRow(sizeList, bookIds.get(i), MORE_SIZES[i], MORE_SIZE_TITLES[i]));
        }

        // Must be set before updateContinueButton runs, whether at the end of onCreate or from a
        // picker change, since both read this field.
        continueButton = (Button) findViewById(R.id.more_size_continue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isHolidayGifting()) {
                    Intent intent = new Intent(WDAddMoreSizeUpsellAcitivity.this, WDShoppingBasketActivity.class);
                    // The normal basket receives product, order id, checkout way, the new-order
                    // flag and the payment method so it can carry on the same upsell checkout.
                    intent.putExtra(INTENT_PARAM_PRODUCT, product);
                    intent.putExtra(INTENT_PARAM_ORDER_ID, originalId);
                    intent.putExtra(INTENT_PARAM_CHECKOUT_WAY, checkout);
                    intent.putExtra(INTENT_PARAM_HAS_PROCEED_AS_NEW_ORDER, isUpsellProceededAsNewOrder);
                    intent.putExtra("PayMethod", _paymentMethod);
                    startActivity(intent);
                } else {
                    gotoUpsellShoppingBasketPage();
                }
            }
        });
        TextView noThanks = (TextView) findViewById(R.id.txt_nothanks);
        noThanks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Run once at start so Continue reflects what the active store already holds before any
        // picker is touched.
        updateContinueButton();
    }

    /**
     * A quantity of 0 takes the copy out of the upsell order; any other quantity puts it in with
     * that size.
     */
    private View createSizeRow(LinearLayout parent, final String bookId, final PhotoBook.PrintType printType, int titleId) {
        View row = LayoutInflater.from(this).inflate(R.layout.item_add_more_size, parent, false);
        ((TextView) row.findViewById(R.id.more_size_title)).setText(titleId);
        NumberPicker quantityPicker = (NumberPicker) row.findViewById(R.id.more_size_quantity);
        // Every picker starts at 0 each time the screen is built, whatever quantity the store may
        // already hold for that copy.
        quantityPicker.setMinValue(0);
        quantityPicker.setMaxValue(99);
        quantityPicker.setValue(0);
        quantityPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (isHolidayGifting()) {
                    if (newVal > 0) {
                        // Moving the large hard picker from 0 to 2 stores that copy as LargeHard
                        // with count 2, and moving it back to 0 deletes the copy from the store.
                        PBCart.getInstance().setPhotoBookSizeAndCount(bookId, printType, newVal);
                    } else {
                        PBCart.getInstance().deletePhotoBook(bookId);
                    }
                } else if (newVal > 0) {
                    UpsellManager2.getInstance().setPhotoBookSizeAndCount(bookId, printType, newVal);
                } else {
                    UpsellManager2.getInstance().deletePhotoBook(bookId);
                }
                updateContinueButton();
            }
        });
        return row;
    }

    private boolean isHolidayGifting() {
        return product == ProductCheckoutManager.PRODUCT.UPSELL_HOLIDAY_GIFTING;
    }

    private void updateContinueButton() {
        List<PBCart.BookItem> chosen = isHolidayGifting() ? PBCart.getInstance().getBookItemList()
                : UpsellManager2.getInstance().getBookItemList();
        // Continue is enabled only while the active store lists at least one book.
        continueButton.setEnabled(!chosen.isEmpty());
    }

    @Override
    protected void release() {
    }
}
