/*
 * Routes cart operations to one of two carts, chosen per call: the prints cart when the product
 * manager reports the prints product, otherwise the photo book cart. Callers go through one lazily
 * created singleton instead of picking a cart themselves. It also keeps an in-memory list of order
 * entries, saved to and restored from a serialized file named "order_list". Static lookups map a
 * cart id to its cart and product type. Each delegating method resolves the active cart again, so
 * a product switch between two calls sends the second call to the other cart.
 */
package com.alnoro.freeprints;

import android.text.TextUtils;

import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.mode.CartItem;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.tools.PreferenceStore;
import com.zalrolix.wrenda.tools.SerializableFileUtils;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.ShippingAddress;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

public class CartManager {

	/**
	 * Serializable record of one placed order: payment method, result text and cart summary. The
	 * summary's orderId is the key addOrderInfo uses to replace an earlier entry for the same
	 * order.
	 */
	public static class OrderEntry implements Serializable {

		private String paymethod = null;

		public String getPaymethod() {
			return paymethod;
		}

		public void setPaymethod(String paymethod) {
			this.paymethod = paymethod;
		}

		private String result = null;

		public String getResult() {
			return result;
		}

		public void setResult(String result) {
			this.result = result;
		}

		private CartSummary orderInfo;

		public CartSummary getOrderinfo() {
			return orderInfo;
		}

		public void setOrderinfo(CartSummary orderinfo) {
			this.orderInfo = orderinfo;
		}

		/**
		 * Has no accessor; filterHolidayCardOrder reads it directly through the enclosing class.
		 */
		private boolean holidayCard = false;
	}

	/**
	 * Not cached: the cart follows the product flag as it stands at each call.
	 */
	private BaseCart getActiveCart() {
		if (PAProductManager.getInstance().isFP()) {
			return ShoppingCart.getInstance();
		} else {
			return PBCart.getInstance();
		}
	}

	public ShoppingCart getFreePrintsCart() {
		return ShoppingCart.getInstance();
	}

	public PBCart getPhotoBookCart() {
		return PBCart.getInstance();
	}

//***** Start include FreePrintsCart methods ****************//
	public boolean isUploadAllDone()  {
		return getActiveCart().isUploadAllDone();
	}
	
	public List<CartItem> getAllPhotoItems()  {
		return getActiveCart().getAllPhotoItems();
	}
	
	/**
	 * The no-argument form returns the cart's normal cart path rather than a per-product path.
	 */
	public String toJSONFilePath() {
		return getActiveCart().normalCartPath();
	}
	
	public String toJSONFilePath(ProductCheckoutManager.PRODUCT product){
		return getActiveCart().toJSONFilePath(product);
	}
	
	public String getGuid(){
		return getActiveCart().getGuid();
	}
	
	public void putUpsellingData(String data){
		getActiveCart().putUpsellingData(data);
	}
	
	public void updateUpsellingFinalResult(String orderId, boolean addToPhotoBox, boolean discontinueCard, boolean nonFreeCardPurchased){
		getActiveCart().updateUpsellingFinalResult(orderId, addToPhotoBox, discontinueCard, nonFreeCardPurchased);
	}
	
	public void updatePhotoBoxUnCheck (String orderId, boolean reset){
		getActiveCart().updatePhotoBoxUnCheck(orderId, reset);
	}
	
	public void removeUpsellingData (){
		getActiveCart().removeUpsellingData();
	}
	
	public void clearFinalUpsellingResult(){
		getActiveCart().clearFinalUpsellingResult();
	}
	
	public void filterUselessUpsellingResult(Set<String> newSet){
		getActiveCart().filterUselessUpsellingResult(newSet);
	}
	
	public void setShippingMethod(String mode){
		getActiveCart().setShippingMethod(mode);
	}
	
	public String getShippingMethod(){
		return getActiveCart().getShippingMethod();
	}
	public void putShippingAddress(ShippingAddress addressObj){
		getActiveCart().putShippingAddress(addressObj);
	}
	
	public HashMap<String, String> getShippingAddress(){
		return getActiveCart().getShippingAddress();
	}
	
	public ShippingAddress getAddressObj(){
		return getActiveCart().getAddressObj();
	}
	
	/**
	 * Preference key for the remembered shipping method, used by getSaveShippingMethod and
	 * setSaveShippingMethod.
	 */
	public static String shippingMethodKey = "shippingmethodmode";
	public static String promoCodeKey = "orderpromocode";
	
	/**
	 * Stored in preferences rather than in a cart, so it is shared by both carts;
	 * BaseCart.stdShipKey is returned when nothing has been saved.
	 */
	public String getSaveShippingMethod() {
		return PreferenceStore.instance().getString(CartManager.shippingMethodKey, BaseCart.stdShipKey);
	}

	public void setSaveShippingMethod(String method) {
		PreferenceStore.instance().putString(CartManager.shippingMethodKey, method);
	}
	
	public void setSubTotal(double amount){
		getActiveCart().setSubTotal(amount);
	}
	
	public void setTotal (double amount){
		getActiveCart().setTotal(amount);
	}
	
	public BaseCart.PromoCode getPromoCode(){
		return getActiveCart().getPromoCode();
	}
	
	public void setPromoOverlayCode(String code){
		getActiveCart().setPromoOverlayCode(code);
	}
	
	public void setDeepLinkPromoCode(String code){
		getActiveCart().setDeepLinkPromoCode(code);
	}
	
	public void setNotificationPromoCode(String code){
		getActiveCart().setNotificationPromoCode(code);
	}
	
	public boolean isUsingPromoOverlay(){
		return getActiveCart().isUsingPromoOverlay();
	}
	
	public void setOrignalAddress(ShippingAddress address){
		getActiveCart().setOrignalAddress(address);
	}
	
	public void setCorrectedAddress(ShippingAddress address){
		getActiveCart().setCorrectedAddress(address);
	}
	
	public void setErrorFields(JSONArray array){
		getActiveCart().setErrorFields(array);
	}
	
	public void setCorrectedAccepted(boolean correct){
		getActiveCart().setCorrectedAccepted(correct);
	}
	       
	public void setFootNotes(String footnotes){
		getActiveCart().setFootNotes(footnotes);
	}
	
	public void setDpvFootNotes(String footnotes){
		getActiveCart().setDpvFootNotes(footnotes);
	}
	
	public void setDevMatchMode(String devmatchmode){
		getActiveCart().setDevMatchMode(devmatchmode);
	}
	
	public void setAddressCorrectAPIRetryTime(int time){
		getActiveCart().setAddressCorrectAPIRetryTime(time);
	}
	
	public void setCrrectionsMode(int mode){
		getActiveCart().setCrrectionsMode(mode);
	}
	
	public void addAdditionaAddressLog(String log){
		getActiveCart().addAdditionaAddressLog(log);
	}
	
	public void refreshCartGUID(){
		getActiveCart().refreshCartGUID();
	}
	
	public void clearUTM(){
		getActiveCart().clearUTM();
	}
	
	public boolean copyOrder(){
		return getActiveCart().copyOrder();
	}
	
//***** End include FreePrintsCart methods ****************//

	public static CartManager getInstance() {
		// CartManagerHolder is initialized only on first access, and class initialization makes
		// that creation happen once even across threads.
		return CartManagerHolder.instance;
	}

	/**
	 * Read once, when the singleton is constructed; later changes to the account setting are not
	 * picked up here.
	 */
	public boolean rememberSwitch = Account.getRememberSwitchValue();
	private String placeholder = "";
	/**
	 * Replaced wholesale by restoreOrderListFromCache, so callers holding the old list reference
	 * stop seeing updates.
	 */
	protected LinkedList<OrderEntry> orderInfoList = new LinkedList<OrderEntry>();

	private static class CartManagerHolder {
		private final static CartManager instance = new CartManager();
	}

	private CartManager() {

	}

	public LinkedList<OrderEntry> getOrderInfoList() {
		return orderInfoList;
	}

	/**
	 * Entries without a summary or orderId are dropped and nothing is saved. For example, with [A,
	 * B, C] and a new B', B is removed at index 1 and B' is inserted there, giving [A, B', C]. An
	 * unseen id is appended, and the whole list is then written to "order_list".
	 */
	public void addOrderInfo(OrderEntry orderEntry) {
		CartSummary order = orderEntry.getOrderinfo();
		if (order != null && order.orderId != null) {
			int index = -1;
			for (int i = 0; i < orderInfoList.size(); i++) {
				OrderEntry thisEntry = orderInfoList.get(i);
				CartSummary thisOrder = thisEntry.getOrderinfo();
				if (thisOrder != null && thisOrder.orderId != null) {
					if (thisOrder.orderId.equals(order.orderId)) {
						// Removing inside the indexed loop is safe only because the loop breaks
						// right after; just the first match is replaced.
						orderInfoList.remove(thisEntry);
						index = i;
						break;
					}
				}
			}
			// An index of -1 means no earlier entry had this orderId, so the entry goes to the
			// end.
			if (index < 0 || index > orderInfoList.size()) {
				orderInfoList.add(orderEntry);
			} else {
				orderInfoList.add(index, orderEntry);
			}
			SerializableFileUtils.saveSerializableObjectToFile(orderInfoList, "order_list");
		}
	}

	@SuppressWarnings("unchecked")
	public LinkedList<OrderEntry> restoreOrderListFromCache() {
		try {
			// A missing or unreadable file, or a stored object that is not a LinkedList, yields
			// null. The current in-memory list is then left unchanged.
			Serializable orderInfoObj = SerializableFileUtils.readSerializableObjectFromFile("order_list");
			if (orderInfoObj != null) {
				orderInfoList = (LinkedList<OrderEntry>) orderInfoObj;
				return orderInfoList;
			} else {
				return null;
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Removes at most the first holiday-card entry. The break avoids the
	 * ConcurrentModificationException a for-each would throw after a removal. The change is not
	 * written to the file.
	 */
	public LinkedList<OrderEntry> filterHolidayCardOrder() {
		if (orderInfoList == null) {
			return null;
		}
		for (OrderEntry orderEntry : orderInfoList) {
			if (orderEntry.holidayCard) {
				orderInfoList.remove(orderEntry);
				break;
			}
		}
		return orderInfoList;
	}

	/**
	 * Deleting the file as well keeps a later restoreOrderListFromCache from bringing the cleared
	 * entries back.
	 */
	public void clearCachedOrderInfo() {
		orderInfoList.clear();
		SerializableFileUtils.deleteFile("order_list");
	}

	public static BaseCart findCartByCartId(String cartId) {
		// Prints carts are searched by id first. Only if none matches is the id compared with the
		// guid of the single photo book cart.
		BaseCart cart = ShoppingCart.CartHolder.findCartByCardId(cartId);
		if (cart != null) {
			return cart;
		} else {
			PBCart pbCart = PBCart.getInstance();
			// TextUtils.equals treats two nulls as equal, so a null cartId matches when the photo
			// book cart's guid is also null.
			if (TextUtils.equals(cartId, pbCart.getGuid())) {
				return pbCart;
			}
		}
		return null;
		
	}

	public static PAProductManager.eFreeprints_ProductType getProductType(String cartId) {
		BaseCart cart = findCartByCartId(cartId);
		if (cart != null) {
			if (cart instanceof PBCart) {
                return PAProductManager.eFreeprints_ProductType.PB;
			} else if (cart instanceof ShoppingCart) {
                return PAProductManager.eFreeprints_ProductType.FP;
			}
		} else {
			// An id that matches no live cart can still be a saved photo book known to
			// PhotoBookManager, and is then reported as PB.
			if (PhotoBookManager.getInstance().getPhotoBook(cartId) != null) {
                return PAProductManager.eFreeprints_ProductType.PB;
			}
		}
        // Reached for ids unknown everywhere, and for a found cart that is neither PBCart nor
        // ShoppingCart.
        return PAProductManager.eFreeprints_ProductType.COMMON;
	}
}
