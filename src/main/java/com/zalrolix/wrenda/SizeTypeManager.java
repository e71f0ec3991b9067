package com.zalrolix.wrenda;

import com.zalrolix.wrenda.tools.PreferenceStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The print sizes the app sells, in the order the size bars show them. A size type is the app's
 * key of a size: "4x6", "wallet_2x3", "easel_5x7"; the part after "_" is always whole inches
 * "WxH", which the low-resolution checks parse.
 */
public class SizeTypeManager {

	/** Size bar groups, as SizesTypeBar numbers them */
	public static final int GROUP_PHOTOS = 0;
	public static final int GROUP_POSTERS = 1;
	public static final int GROUP_EASELS = 2;

	private static final String walletPrefix = "wallet_";
	private static final String easelPrefix = "easel_";
	private static final String sizeHistoryKey = "size_history_";

	public static class SizeTypeDescription {
		public final String sizeType;
		/** The key of the size's free row in the cart summary: "Free" plus the size type */
		public final String sizeKey;
		public final String displayName;
		public final String title;
		public final String standardTitle;
		public final String shortTitle;
		public final String miniTitle;
		/** Print size in inches, portrait */
		public final float width;
		public final float height;
		/** Resolution the print is made at, and the least one that does not warn */
		public final int dpi;
		public final int minDpi;
		public final boolean freeEligible;
		public final int groupType;
		public final boolean square;
		/** Width of the white border a print with a photo frame gets, in inches */
		public final float frameThickness;

		SizeTypeDescription(String sizeType, String displayName, String standardTitle, String shortTitle, String miniTitle,
				float width, float height, int minDpi, boolean freeEligible, int groupType, boolean square, float frameThickness) {
			this.sizeType = sizeType;
			this.sizeKey = "Free" + sizeType;
			this.displayName = displayName;
			this.title = displayName;
			this.standardTitle = standardTitle;
			this.shortTitle = shortTitle;
			this.miniTitle = miniTitle;
			this.width = width;
			this.height = height;
			this.dpi = 300;
			this.minDpi = minDpi;
			this.freeEligible = freeEligible;
			this.groupType = groupType;
			this.square = square;
			this.frameThickness = frameThickness;
		}
	}

	private static SizeTypeManager instance = null;

	private final List<SizeTypeDescription> descriptions = new ArrayList<SizeTypeDescription>();

	public static synchronized SizeTypeManager sharedController() {
		if (instance == null) {
			instance = new SizeTypeManager();
		}
		return instance;
	}

	private SizeTypeManager() {
		descriptions.add(new SizeTypeDescription("4x6", "4x6 Prints", "4\"x6\"", "4x6", "4x6", 4f, 6f, 100, true, GROUP_PHOTOS, false, 0.125f));
		descriptions.add(new SizeTypeDescription("4x4", "4x4 Square Prints", "4\"x4\"", "4x4", "4x4", 4f, 4f, 100, false, GROUP_PHOTOS, true, 0.125f));
		descriptions.add(new SizeTypeDescription("5x7", "5x7 Prints", "5\"x7\"", "5x7", "5x7", 5f, 7f, 100, false, GROUP_PHOTOS, false, 0.125f));
		descriptions.add(new SizeTypeDescription("wallet_2x3", "Wallet Prints", "Wallet", "Wallet", "Wallet", 2.5f, 3.5f, 100, false, GROUP_PHOTOS, false, 0.125f));
		descriptions.add(new SizeTypeDescription("8x10", "8x10 Prints", "8\"x10\"", "8x10", "8x10", 8f, 10f, 75, false, GROUP_PHOTOS, false, 0.125f));
		descriptions.add(new SizeTypeDescription("11x14", "11x14 Posters", "11\"x14\"", "11x14", "11x14", 11f, 14f, 60, false, GROUP_POSTERS, false, 0.25f));
		descriptions.add(new SizeTypeDescription("16x20", "16x20 Posters", "16\"x20\"", "16x20", "16x20", 16f, 20f, 50, false, GROUP_POSTERS, false, 0.25f));
		descriptions.add(new SizeTypeDescription("easel_5x7", "5x7 Easel Panel", "5\"x7\" Easel", "5x7 Easel", "Easel", 5f, 7f, 100, false, GROUP_EASELS, false, 0f));
		descriptions.add(new SizeTypeDescription("easel_8x10", "8x10 Easel Panel", "8\"x10\" Easel", "8x10 Easel", "Easel", 8f, 10f, 75, false, GROUP_EASELS, false, 0f));
	}

	public static boolean isWalletType(String sizeType) {
		return sizeType != null && sizeType.startsWith(walletPrefix);
	}

	public static boolean isEaselType(String sizeType) {
		return sizeType != null && sizeType.startsWith(easelPrefix);
	}

	/**
	 * The backend writes the app's keys in its own case ("4X6", "Easel_5X7") and marks the free
	 * rows with a "Free" prefix or suffix, which is kept: "4X6Free" gives "4x6Free".
	 */
	public static String convertFromResponseSizeKey(String key) {
		if (key == null) {
			return null;
		}
		String prefix = "";
		String suffix = "";
		String size = key;
		if (size.startsWith("Free")) {
			prefix = "Free";
			size = size.substring(prefix.length());
		} else if (size.endsWith("Free")) {
			suffix = "Free";
			size = size.substring(0, size.length() - suffix.length());
		}
		SizeTypeDescription desc = sharedController().findSizeTypeDescription(size.toLowerCase(Locale.US));
		if (desc == null) {
			return key;
		}
		return prefix + desc.sizeType + suffix;
	}

	/**
	 * Remembers, per size, the quantity a change to all photos went from and to.
	 */
	public static void saveSizeHistory(String sizeType, int oldQuantity, int newQuantity) {
		PreferenceStore.instance().putString(sizeHistoryKey + sizeType, oldQuantity + ">" + newQuantity);
	}

	public SizeTypeDescription findSizeTypeDescription(String sizeType) {
		if (sizeType == null) {
			return null;
		}
		for (SizeTypeDescription desc : descriptions) {
			if (desc.sizeType.equalsIgnoreCase(sizeType)) {
				return desc;
			}
		}
		return null;
	}

	public List<SizeTypeDescription> getSizeTypeDescriptions() {
		return Collections.unmodifiableList(descriptions);
	}

	public List<String> getSupportedSizeTypes() {
		List<String> ret = new ArrayList<String>();
		for (SizeTypeDescription desc : descriptions) {
			ret.add(desc.sizeType);
		}
		return ret;
	}

	/** Sizes printed on glossy paper by default; the others are matte */
	public List<String> getSmallSizeTypes() {
		List<String> ret = new ArrayList<String>();
		for (SizeTypeDescription desc : descriptions) {
			if (desc.groupType == GROUP_PHOTOS && desc.height <= 7f) {
				ret.add(desc.sizeType);
			}
		}
		return ret;
	}

	public String getFreeSizeType() {
		return getFreeSizeTypeDescription().sizeType;
	}

	public SizeTypeDescription getFreeSizeTypeDescription() {
		for (SizeTypeDescription desc : descriptions) {
			if (desc.freeEligible) {
				return desc;
			}
		}
		return descriptions.get(0);
	}

	public String getSquareSizeType() {
		for (SizeTypeDescription desc : descriptions) {
			if (desc.square) {
				return desc.sizeType;
			}
		}
		return null;
	}

	/** Free prints a new account has before the server tells its own count */
	public int getDefaultFreeNum() {
		return 10;
	}

	public float getPhotoFrameThickness(String sizeType) {
		SizeTypeDescription desc = findSizeTypeDescription(sizeType);
		return desc == null ? 0f : desc.frameThickness;
	}

	/**
	 * Every size, or every size but the square one when the square size is not asked for.
	 */
	public List<String> getVisibleSizeTypes(boolean withSquare) {
		return getVisibleSizeTypes_ByGroupType(-1, withSquare);
	}

	public List<String> getVisibleSizeTypeStandardTitles(boolean withSquare) {
		return getVisibleSizeTypeStandardTitles_ByGroupType(-1, withSquare);
	}

	/** A group type below 0 means all groups */
	public List<String> getVisibleSizeTypes_ByGroupType(int groupType, boolean withSquare) {
		List<String> ret = new ArrayList<String>();
		for (SizeTypeDescription desc : visibleDescriptions(groupType, withSquare)) {
			ret.add(desc.sizeType);
		}
		return ret;
	}

	public List<String> getVisibleSizeTypeStandardTitles_ByGroupType(int groupType, boolean withSquare) {
		List<String> ret = new ArrayList<String>();
		for (SizeTypeDescription desc : visibleDescriptions(groupType, withSquare)) {
			ret.add(desc.standardTitle);
		}
		return ret;
	}

	private List<SizeTypeDescription> visibleDescriptions(int groupType, boolean withSquare) {
		List<SizeTypeDescription> ret = new ArrayList<SizeTypeDescription>();
		for (SizeTypeDescription desc : descriptions) {
			if ((groupType < 0 || desc.groupType == groupType) && (withSquare || !desc.square)) {
				ret.add(desc);
			}
		}
		return ret;
	}

	public String getSizeTypeStandardTitle(String sizeType) {
		SizeTypeDescription desc = findSizeTypeDescription(sizeType);
		return desc == null ? sizeType : desc.standardTitle;
	}

	public String getSizeTypeShortTitle(String sizeType) {
		SizeTypeDescription desc = findSizeTypeDescription(sizeType);
		return desc == null ? sizeType : desc.shortTitle;
	}

	public String getSizeTypeMiniTitle(String sizeType) {
		SizeTypeDescription desc = findSizeTypeDescription(sizeType);
		return desc == null ? sizeType : desc.miniTitle;
	}

	/** The print size alone, e.g. "5x7" for the 5x7 easel */
	public String getSizeTypeSizeDescription(String sizeType) {
		SizeTypeDescription desc = findSizeTypeDescription(sizeType);
		if (desc == null) {
			return sizeType;
		}
		return desc.sizeType.substring(desc.sizeType.indexOf('_') + 1);
	}

	public String getSizeTypeByStandardTitle(String standardTitle) {
		for (SizeTypeDescription desc : descriptions) {
			if (desc.standardTitle.equals(standardTitle)) {
				return desc.sizeType;
			}
		}
		return null;
	}
}
