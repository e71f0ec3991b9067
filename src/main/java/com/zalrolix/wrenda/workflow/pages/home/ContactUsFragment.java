/*
 * Builds a contact-us menu of five question rows and routes each tap to the matching screen.
 * onCreateView first reads the host activity's intent extras: the live-help popup flag,
 * from_contact_us and the product type. It then picks the question strings by region and photo
 * book purchase and inflates one icon-and-text row per string, tagged with that string id and
 * separated by dividers. Each row's click listener opens the order page, sign-in, the question
 * list or the feedback form, passing on the extras read earlier. refreshText and
 * onConfigurationChanged find rows again by their tag to change the labels.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.zalrolix.fpin.R;
import com.zalrolix.wrenda.BaseFragment;
import com.zalrolix.wrenda.FBYDrawerBaseActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.RegionHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.info.PAProductManager.eFreeprints_ProductType;
import com.zalrolix.wrenda.tools.AppLogger;
import com.zalrolix.wrenda.tools.LiveChatHelper;
import com.zalrolix.wrenda.workflow.pages.account.SigninActivity;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsPurchasedActivity;

public class ContactUsFragment extends BaseFragment {
	
	/**
	 * Question string resource ids, one per row; each id is also the row's tag and the key its
	 * click listener switches on. It is null until onCreateView fills it.
	 */
	private int stringIds[] = null;
	/**
	 * Holds one icon per row, indexed in step with stringIds. onCreateView replaces it with a
	 * five-entry array, so the two arrays must keep the same length or the icon lookup runs out of
	 * bounds.
	 */
	private int iconIds[] = {//
        R.drawable.edit_book_icon,//
        R.drawable.change_shipping_address_icon,//
        R.drawable.cancel_order_icon,//
        R.drawable.late_order_icon,//
        R.drawable.order_problem_icon,//
        R.drawable.app_problem_icon,//
        R.drawable.suggestion_icon,//
    };
    
    /**
     * True when the host activity was opened with is_popup_from_livehelp; then no live chat
     * parameters are added and the feedback form gets from_contact_us false.
     */
    private boolean isPopupFromLiveHelp = false;
    
    private boolean fromContactUs = true;
    /**
     * Product type forwarded to the feedback form; it is FP whenever the extra is missing or is
     * not of this enum type.
     */
    private eFreeprints_ProductType productType = eFreeprints_ProductType.FP;
    
    /**
     * Kept so refreshText can find rows after creation; null until onCreateView has run.
     */
    private View rootView = null;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Without an activity or an intent, the field defaults above stay in force.
    	if(getActivity() != null && getActivity().getIntent() != null){
    		isPopupFromLiveHelp = getActivity().getIntent().getBooleanExtra("is_popup_from_livehelp", false);
    		fromContactUs = getActivity().getIntent().getBooleanExtra("from_contact_us", true);
    		try {
				// A value of some other Serializable type makes this cast throw, which is caught
				// below and falls back to FP; a missing extra yields null, which is handled next.
				productType = (eFreeprints_ProductType)getActivity().getIntent().getSerializableExtra("product_type");
			} catch (Exception e) {
				e.printStackTrace();
				productType = eFreeprints_ProductType.FP;
			}
    		if(productType == null){
    			productType = eFreeprints_ProductType.FP;
    		}
    		// A live-help popup overrides any from_contact_us extra.
    		if(isPopupFromLiveHelp){
    			fromContactUs = false;
    		}
    	}
    	
    	// Both branches give five questions in the same order, and only the third differs: India
    	// photo book purchasers see the order problem text, everyone else sees the photo book
    	// problem text.
    	if(RegionHelper.isIN() && Account.isPhotoBookPurchaser()){
    	    stringIds = new int[]{//
    	            R.string.CONTACT_US_CHANGE_ORDER //
    	            ,R.string.CONTACT_US_ORDER_LATE//
    	            ,R.string.CONTACT_US_ORDER_PROBLEM//
    	            ,R.string.CONTACT_US_APP_PROBLEM//
    	            ,R.string.CONTACT_US_HAVE_SUGGESTION//
            };
    	} else {
    	    stringIds = new int[]{//
    	        R.string.CONTACT_US_CHANGE_ORDER //
                ,R.string.CONTACT_US_ORDER_LATE//
                ,R.string.CONTACT_US_PHOTO_BOOK_PROBLEM//
                ,R.string.CONTACT_US_APP_PROBLEM//
                ,R.string.CONTACT_US_HAVE_SUGGESTION//
            };
    	}

    	iconIds = new int[] {
                R.drawable.change_order_icon,//
                R.drawable.late_order_icon,//
                R.drawable.order_problem_icon,//
                R.drawable.app_problem_icon,//
                R.drawable.suggestion_icon,//
            };
    	
		View myView = inflater.inflate(R.layout.fragment_feedbackquestiontemp, container, false);
		
		LinearLayout contactUsQuestionContainer = (LinearLayout) myView.findViewById(R.id.contactUsQuestionContainer);
		if (contactUsQuestionContainer != null) {
		    // Each row is inflated detached and then added, so the container's children alternate
		    // row, divider.
		    for(int i = 0; i < stringIds.length; i++){
		        LinearLayout item = (LinearLayout) View.inflate(getActivity(), R.layout.contact_us_item, null);
	            if (item != null) {
	                item.setOnClickListener(new ContactUsItemClickListener(stringIds[i]));
	                
	                ImageView icon = (ImageView) item.findViewById(R.id.contactUsQuestionIcon);
	                icon.setImageResource(iconIds[i]);
	                
	                TextView text = (TextView) item.findViewById(R.id.contactUsQuestionText);
	                text.setText(RegionHelper.getString(stringIds[i]));
	                // The tag lets refreshText and onConfigurationChanged find this row later with
	                // findViewWithTag.
	                item.setTag(stringIds[i]);
	                contactUsQuestionContainer.addView(item);
	                
	                // The first row gets the top background and the last row the bottom one, and a
	                // divider follows every row except the last. With five rows that gives four
	                // dividers; with a single row the first branch wins, giving a top background
	                // and a trailing divider.
	                if (i == 0) {
	                    item.setBackgroundResource(R.drawable.btn_default_holo_light_gray_top);
	                    addDivider(contactUsQuestionContainer);
	                } else if (i == stringIds.length - 1) {
	                    item.setBackgroundResource(R.drawable.btn_default_holo_light_gray_bottom);
	                } else {
	                    addDivider(contactUsQuestionContainer);
	                }
	            }
	        }
		}

        rootView = myView;
		return myView;
	}
	
	/**
	 * Only in the India region, this relabels the third row to the photo book problem text,
	 * whichever of the two ids it was built with. Tags stay unchanged, so later lookups still
	 * match, and nothing happens before onCreateView has stored rootView.
	 */
	public void refreshText() {
	    if(RegionHelper.isIN()) {
	        if(rootView != null) {
	            try {
	                LinearLayout contactUsQuestionContainer = (LinearLayout) rootView.findViewById(R.id.contactUsQuestionContainer);
	                View locatedView = contactUsQuestionContainer.findViewWithTag(R.string.CONTACT_US_ORDER_PROBLEM);
	                if (locatedView != null) {
	                    TextView text = (TextView) locatedView.findViewById(R.id.contactUsQuestionText);
	                    text.setText(R.string.CONTACT_US_PHOTO_BOOK_PROBLEM);
	                }
	                locatedView = contactUsQuestionContainer.findViewWithTag(R.string.CONTACT_US_PHOTO_BOOK_PROBLEM);
	                if (locatedView != null) {
	                    TextView text = (TextView) locatedView.findViewById(R.id.contactUsQuestionText);
	                    text.setText(R.string.CONTACT_US_PHOTO_BOOK_PROBLEM);
	                }
	            } catch (Exception e) {
	                e.printStackTrace();
	                AppLogger.debug(getClass().getSimpleName(), e.getLocalizedMessage());
	            }
	        }
	    }
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    View view = getView();
	    if(view != null) {
	        try {
	            LinearLayout contactUsQuestionContainer = (LinearLayout) view.findViewById(R.id.contactUsQuestionContainer);
	            View locatedView = null;
	            // Uses the same condition as onCreateView, so the lookup targets the tag the third
	            // row was built with, provided region and purchase state have not changed since.
	            if(RegionHelper.isIN() && Account.isPhotoBookPurchaser()) {
	                locatedView = contactUsQuestionContainer.findViewWithTag(R.string.CONTACT_US_ORDER_PROBLEM);
	            } else {
	                locatedView = contactUsQuestionContainer.findViewWithTag(R.string.CONTACT_US_PHOTO_BOOK_PROBLEM);
	            }
	            View locatedView2 = contactUsQuestionContainer.findViewWithTag(R.string.CONTACT_US_APP_PROBLEM);
	            // In landscape, line breaks in the third and fourth labels become spaces; in
	            // portrait, the resource text with its breaks is restored. In either orientation
	            // the third row gets the photo book problem label.
	            if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
	                if (locatedView != null) {
	                    TextView text = (TextView) locatedView.findViewById(R.id.contactUsQuestionText);
	                    text.setText(RegionHelper.getString(R.string.CONTACT_US_PHOTO_BOOK_PROBLEM).replace("\n", " "));
	                }
	                if (locatedView2 != null) {
	                    TextView text = (TextView) locatedView2.findViewById(R.id.contactUsQuestionText);
	                    text.setText(RegionHelper.getString(R.string.CONTACT_US_APP_PROBLEM).replace("\n", " "));
	                }
	            } 
	            if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
	                if (locatedView != null) {
	                    TextView text = (TextView) locatedView.findViewById(R.id.contactUsQuestionText);
	                    text.setText(R.string.CONTACT_US_PHOTO_BOOK_PROBLEM);
	                }
	                
	                if (locatedView2 != null) {
	                    TextView text = (TextView) locatedView2.findViewById(R.id.contactUsQuestionText);
	                    text.setText(R.string.CONTACT_US_APP_PROBLEM);
	                }
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	            AppLogger.debug(getClass().getSimpleName(), e.getLocalizedMessage());
	        }
	    }
	}
	
	@Override
	protected void release() {}

	/**
	 * Click handler bound to one question's string id; that id alone decides where a tap leads.
	 */
	private final class ContactUsItemClickListener implements View.OnClickListener {

		private int itemId;

		public ContactUsItemClickListener(int itemId) {
			this.itemId = itemId;
		}

		@Override
		public void onClick(View v) {
			// Switching on R.string ids relies on them being compile-time constants.
			switch (itemId) {
			case R.string.CONTACT_US_EDIT_BOOK:
			case R.string.CONTACT_US_CHANGE_ADDRESS:
			case R.string.CONTACT_US_CANCEL_ORDER:
				// These three ids lead to the purchased-orders page through openOrderPage.
				openOrderPage(itemId);
				break;
			case R.string.CONTACT_US_CHANGE_ORDER:
				// Signed-in users open the question list screen titled contact us; others go to
				// sign-in with ForwardPage naming that screen and SelectPage 1.
				if (Account.hasLogin()) {
                    Intent intent = new Intent(getActivity(), FeedbackQuestionTempActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("title", RegionHelper.getString(R.string.contact_us));
                    intent.putExtras(bundle);
                    getActivity().startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
                } else {
                    Intent intent = new Intent(getActivity(), SigninActivity.class);
                    intent.putExtra("ForwardPage", "FeedbackQuestionTempActivity");
                    intent.putExtra("SelectPage", 1);
                    getActivity().startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
                }
                break;
			default:
				// Every other question opens the feedback form.
				Intent intent = new Intent(getActivity(), FeedbackQuestionActivity.class);

				boolean hasLivechat = false;
				// Outside a live-help popup, live chat parameters are added for product type FP,
				// and the result picks the entry animation below. In a drawer activity
				// from_contact_us is forced to true and no product type is sent; otherwise this
				// fragment's own values are forwarded.
				if(!isPopupFromLiveHelp){
					//check and get Livechat param info.
					hasLivechat = LiveChatHelper.addLivechatParam(eFreeprints_ProductType.FP, ContactUsFragment.this.getContext(), intent);
					if(getActivity() instanceof FBYDrawerBaseActivity){
						intent.putExtra("from_contact_us", true);
					}else{
						intent.putExtra("from_contact_us", fromContactUs);
						intent.putExtra("product_type", productType);
					}
				}else{
					// In a popup, the product type comes from the product manager rather than from
					// the intent extra.
					intent.putExtra("from_contact_us", false);
					intent.putExtra("product_type", PAProductManager.getInstance().getFreeprintsProductType());
				}

				intent.putExtra("title", RegionHelper.getString(R.string.TXT_FEEDBACKQUESTION_TITLE));
				String priority = "";
				String subject = "";
				// Maps the question to a ticket priority and subject; for example, the app problem
				// row sends Urgent and App Problem. Ids without a case send empty strings.
				switch (itemId) {
				case R.string.CONTACT_US_ORDER_PROBLEM:
				case R.string.CONTACT_US_PHOTO_BOOK_PROBLEM:
					priority = "High";
					subject = "Order Problem";
					break;
				case R.string.CONTACT_US_ORDER_LATE:
					priority = "Medium";
					subject = "Order Status";
					break;
				case R.string.CONTACT_US_APP_PROBLEM:
					priority = "Urgent";
					subject = "App Problem";
					break;
				case R.string.CONTACT_US_HAVE_SUGGESTION:
					priority = "Low";
					subject = "Suggestion";
					break;
				default:
					break;
				}
				intent.putExtra("priority", priority);
				intent.putExtra("subject", subject);
				intent.putExtra("type",  "New");
				// index carries the raw string resource id, not the row position.
				intent.putExtra("index", itemId);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				getActivity().startActivity(intent);
				
				// slide_in_down is used only when live chat parameters were added.
				if(hasLivechat){
					getActivity().overridePendingTransition(R.anim.slide_in_down, R.anim.no_animation);
				}else{
					getActivity().overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
				}
				break;
			}
		}
	}
	
	//open Account order edit book,change address and cancel it
	private void openOrderPage(int itemId){
		// Signed-in users open the purchased-orders page with selectOrderstate set to edit,
		// shippingaddress or cancel to match the id; any other id sends no state. Signed-out users
		// get sign-in carrying the same state and a ForwardPage naming that page.
		if (Account.hasLogin()) {
            Intent projects = new Intent(getActivity(), WDMyProjectsPurchasedActivity.class);
            projects.addCategory(Intent.CATEGORY_DEFAULT);
            if (itemId == R.string.CONTACT_US_EDIT_BOOK) {
                projects.putExtra("selectOrderstate", "edit");
            }
            else if (itemId == R.string.CONTACT_US_CHANGE_ADDRESS) {
                projects.putExtra("selectOrderstate", "shippingaddress");
            }
            else if(itemId == R.string.CONTACT_US_CANCEL_ORDER){
                projects.putExtra("selectOrderstate", "cancel");
            }
            // from_where is set only on the signed-in path.
            projects.putExtra("from_where", "from_contact_us");
            startActivity(projects);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
        } else {
            Intent signIn = new Intent(getActivity(), SigninActivity.class);
            signIn.putExtra("ForwardPage", "WDMyProjectsPurchasedActivity");
            if (itemId == R.string.CONTACT_US_EDIT_BOOK) {
                signIn.putExtra("selectOrderstate", "edit");
            }
            else if (itemId == R.string.CONTACT_US_CHANGE_ADDRESS) {
                signIn.putExtra("selectOrderstate", "shippingaddress");
            }
            else if(itemId == R.string.CONTACT_US_CANCEL_ORDER){
                signIn.putExtra("selectOrderstate", "cancel");
            }
            getActivity().startActivity(signIn);
            getActivity().overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
        }
	}
	
	/**
	 * Appends a view one density-independent pixel high, converted with DeviceUtils.dipToPixels
	 * and filled with the border colour.
	 */
	private void addDivider(LinearLayout layout) {
        TextView divider = new TextView(getActivity());
        divider.setHeight(DeviceUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1.0f));
        divider.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.contact_us_border));
        layout.addView(divider);
    }

}
