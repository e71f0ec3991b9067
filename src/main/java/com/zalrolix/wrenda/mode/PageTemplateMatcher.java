/*
 * Chooses a new layout template for a page, either after one photo is removed from it or when a
 * source page is merged into a target page, and moves photos into the chosen template's slots.
 * Each public entry point fills the shared page fields and stores a MatchResult. The matching
 * apply method must then be called on the same instance to write slot assignments back. Candidate
 * templates come from LayoutTemplateManager with a slot count equal to the photo count. Each old
 * slot is paired one-to-one with a nearby free template slot, and candidates are ranked by
 * MatchResult.norm(), lowest cost first.
 */
package com.zalrolix.wrenda.mode;

import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;
import com.zalrolix.wrenda.tools.AppLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * 合并页面或移除相片时，为页面寻找新的布局模板，并让相片尽量保持原来的相对位置
 */


public class PageTemplateMatcher {

	private static final String TAG = "PageTemplateMatcher";

	//槽位对应关系的来源

	public enum SlotRelationType {
	    WDSlotRelationFromTypeDefault,	//移除相片时的对应关系
	    WDSlotRelationFromTypeMergeFrom,	//来自源页面
	    WDSlotRelationFromTypeMergeTo,		//来自目标页面
	};

	//移除相片后页面上剩余的槽位
	private ArrayList<PhotoSlot> slotsToMatch;
	//合并相片对应的原槽位
	private ArrayList<SlotEntry> slotEntries;
	private ArrayList<WDPhoto> mergePhotos;	//参与合并的相片副本，带有来源页面标识
	/**
	 * Stored by both matching paths and read by both apply methods. The merge path leaves it
	 * unchanged when tryApplyUniformMerge has already handled the pages.
	 */
	private MatchResult matchResult;
	/**
	 * For removal, sourcePage, targetPage and removeFromPage all point to the same page. This lets
	 * the orientation helpers, which search sourcePage and targetPage, find that page's photos.
	 */
	private WDPage sourcePage;
	private WDPage targetPage;
	private WDPage removeFromPage;
	/**
	 * Kept for applyMatchResultForRemove, which compares it case-insensitively against each slot's
	 * imagePath.
	 */
	private String removedSlotName;
	private int layoutType;

	/**
	 * Prepares the shared fields for a removal and returns the lowest-cost template match without
	 * changing the page. Call applyMatchResultForRemove afterwards to move the photos.
	 */
	public MatchResult getTemplateResult_removeSlotWithSlotName(String slotName, WDPage page) {
		MatchResult ret = null;
		targetPage = removeFromPage = page;
		sourcePage = targetPage;
		layoutType = page.getLayoutTemplate().getLayoutType();

		ret = findBestRemoveMatch(slotName);

		return ret;
	}

	//合并页面返回的布局
	public MatchResult getTemplateResult_mergePage(WDPage srcPage, WDPage dstPage) {
		sourcePage = srcPage;
		targetPage = dstPage;
		layoutType = dstPage.getLayoutTemplate().getLayoutType();

		// collectMergePhotos also assigns mergePhotos itself and removes duplicate photos from the
		// real pages. It must run before buildPhotoSlotEntries, which reads mergePhotos.
		mergePhotos= collectMergePhotos();
		buildPhotoSlotEntries();

		// A true return means the target page was already handled, so no template search is run.
		if (!tryApplyUniformMerge()) {
			matchResult = findBestMergeMatch();
		}

		return matchResult;
	}

	//从页面中移除相片
	private MatchResult findBestRemoveMatch(String slot) {

		// Remembered so the apply step can tell which photo to drop.
		removedSlotName = slot;

		//收集除被移除槽位之外的其余槽位
		slotsToMatch = new ArrayList<PhotoSlot>();
		if (removeFromPage.getPhotoSlotList() != null && !removeFromPage.getPhotoSlotList().isEmpty()) {
			for (PhotoSlot aslot : removeFromPage.getPhotoSlotList()) {
				// Every slot whose imagePath matches the removed name is skipped, so duplicates
				// under different letter case are dropped too.
				if (slot.equalsIgnoreCase(aslot.imagePath)) {
					continue;
				}

				PhotoSlot pslot = aslot;
				slotsToMatch.add(pslot);
			}
		}

		//查找相片数量与剩余槽位数量相同的所有模板
		ArrayList<LayoutTemplate> candidateTemplates = new ArrayList<>();
		// With a single photo left, only the default template is scored; otherwise every template
		// with that many slots for the page's layout and layout type is scored.
		if (slotsToMatch.size() == 1) {
			//只剩一张相片时使用默认模板
			candidateTemplates.add(LayoutTemplateManager.getInstance().getDefaultLayoutTemplate());

		} else {
			candidateTemplates = LayoutTemplateManager.getInstance()
					.getNormalLayoutTemplatesBy(slotsToMatch.size(), removeFromPage.getLayout(), removeFromPage.getLayoutTemplate().getLayoutType());
		}

		ArrayList<MatchResult> matchResults = new ArrayList<MatchResult>();
		for (LayoutTemplate layoutTemplate : candidateTemplates) {
			MatchResult result = buildRemoveMatch(layoutTemplate);
			matchResults.add(result);
		}
		Collections.sort(matchResults, new Comparator<MatchResult>() {
			@Override
			public int compare(MatchResult o1, MatchResult o2) {
				if (o1.norm() - o2.norm() < 0) {
					return -1;
				} else if (o1.norm() - o2.norm() > 0) {
					return 1;
				}
				return 0;
			}
		});
		// After the ascending sort, index 0 has the smallest norm. There must be at least one
		// candidate template, or get(0) throws IndexOutOfBoundsException.
		matchResult = matchResults.get(0);

		AppLogger.debug(TAG, String.format(Locale.getDefault(), "Ret_remove--->templateid=%s, norm=%f, distance=%f, area=%f, ratio=%f", matchResult.layoutTemplate.getTemplateId(), matchResult.norm(), matchResult.varDistance(), matchResult.varArea(), matchResult.varRatio()));

		return matchResults.get(0);
	}

	/**
	 * Pairs each remaining page slot with one template slot. Two slots are solved exactly by
	 * trying both pairings; three or more are paired greedily, closest slot first.
	 */
	private MatchResult buildRemoveMatch(LayoutTemplate layoutTemplate) {

		MatchResult result = new MatchResult();
		result.matchMode = TemplateMatchMode.WDTemplateMatchModeRemove;
		result.layoutTemplate = layoutTemplate;
		result.remainingSlots = slotsToMatch;

		ArrayList<PhotoSlot> needMatchSlots = null;

		// Works on a shallow copy of the template's slot list, because matched slots are removed
		// from it to keep the pairing one-to-one.
		ArrayList<PhotoSlot> tmp = (ArrayList<PhotoSlot>) layoutTemplate.getLayoutTemplatePhotoSlots(removeFromPage.getLayout()).clone();

		//剩下两张时，枚举所有对应方式，取距离和最小的组合
		if (slotsToMatch.size() == 2) {
			//每个元素为：剩余槽位索引*10 + 模板槽位索引
			float minDistance = Float.MAX_VALUE;
			// generateSlotIndexCombinations(2) yields [[0, 11], [1, 10]]. 0 and 11 mean page slot
			// 0 to template slot 0 and page slot 1 to template slot 1; the other entry is the
			// crossed pairing. Each code decodes as code/10 for the page index and code%10 for the
			// template index.
			ArrayList<ArrayList<Integer>> indexesMatrix = generateSlotIndexCombinations(slotsToMatch.size());
			ArrayList<Integer> finalIndexes = null;
			for (ArrayList<Integer> set : indexesMatrix) {
				float distance = 0;
				for (Integer i : set) {
					int supSlotIndex = i / 10;
					int subSlotIndex = i % 10;
					PhotoSlot subSlot = slotsToMatch.get(supSlotIndex);
					PhotoSlot targetSlot = tmp.get(subSlotIndex);
					distance += subSlot.distanceToAnotherSlot(targetSlot);
				}
				// A strict comparison keeps the earlier combination when two total distances tie.
				if (distance < minDistance) {
					minDistance = distance;
					finalIndexes = set;
				}
			}
			//将最后的组合装入结果
			for (Integer i : finalIndexes) {
				int supSlotIndex = i / 10;
				int subSlotIndex = i % 10;
				PhotoSlot fromSlot = slotsToMatch.get(supSlotIndex);
				PhotoSlot toSlot = tmp.get(subSlotIndex);
				// The distance is recomputed per pair so each relation stores its own share, not
				// the combination total.
				float distance = fromSlot.distanceToAnotherSlot(toSlot);
				result.addSlotRelation(new SlotRelation(fromSlot, toSlot, distance));
			}
		} else {
			// Slots are ordered by their distance to the nearest same-orientation template slot.
			// The closest ones then claim their target first. The choice below still searches
			// every remaining template slot.
			needMatchSlots = sortSlotsByDistance(slotsToMatch, tmp);
			for (PhotoSlot slot : needMatchSlots) {
				//找距离最近的模板槽位
				PhotoSlot targetSlot = null;
				float minDistance = Float.MAX_VALUE;
				for (PhotoSlot candidate : tmp) {
					float distance = slot.distanceToAnotherSlot(candidate);
					if (distance < minDistance) {
						minDistance = distance;
						targetSlot = candidate;
					}
				}

				result.addSlotRelation(new SlotRelation(slot, targetSlot, minDistance));
				// Removing the claimed slot stops two page slots from mapping to the same template
				// slot.
				tmp.remove(targetSlot);
			}
		}

		return result;
	}

	//生成槽位对应方式的组合，每个元素为 源索引*10 + 模板索引
	private ArrayList<ArrayList<Integer>> generateSlotIndexCombinations(int n) {

		ArrayList<Integer> itemArray = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < n; j++) {
				itemArray.add(i * 10 + j);
			}
		}

		ArrayList<ArrayList<Integer>> matrix = new ArrayList<>();
		// factorial is called again on each pass. For n = 2 this gives two passes, as traced
		// above.
		for (int count = 0; count < factorial(n); count++) {
			ArrayList<Integer> permutation = new ArrayList<>();
			for (int index = 0; index < n; index++) {
				for (int candi : itemArray) {
					if (isPairCompatible(permutation, candi)) {
						permutation.add(candi);
						if (isRedundantCombination(matrix, permutation)) {
							permutation.remove(candi);
						}
					}
				}
			}
			matrix.add(permutation);
		}
		return matrix;
	}
	//判断冗余
	private boolean isRedundantCombination(ArrayList<ArrayList<Integer>> matrix, ArrayList<Integer> candidate) {
		int conflictCount = 0;
		if (matrix.size() == 0) {
			return false;
		}
		// n is taken from the first stored pairing, so this only works once the matrix is
		// non-empty, which the check above guarantees.
		int n = matrix.get(0).size();
		for (ArrayList<Integer> existed : matrix) {
			if (!hasNoSharedIndex(candidate, existed)) {
				conflictCount++;
			}
		}
		if (conflictCount >= factorial(n - candidate.size()) && conflictCount > 0) {
			return true;
		}
		return false;
	}
	//判断两个组合是否没有相同的元素
	private boolean hasNoSharedIndex(ArrayList<Integer> a, ArrayList<Integer> b) {
		for (Integer i : a) {
			if (b.contains((Integer)i)) {
				return false;
			}
		}
		return true;
	}
	//判断兼容性，不可能有两个一样的索引
	private boolean isPairCompatible(ArrayList<Integer> array, int candi) {
		int supSlotIndex = candi / 10;
		int subSlotIndex = candi % 10;
		for (Integer i : array) {
			if (i / 10 != supSlotIndex && i % 10 != subSlotIndex) {
				continue;
			}
			return false;
		}
		return true;
	}
	//求阶乘
	private int factorial(int n) {
		if (n <= 0) {
			return 0;
		} else if (n == 1) {
			return 1;
		}
		return n * factorial(n - 1);
	}

	//按匹配结果更新剩余相片的槽位
	public void applyMatchResultForRemove() {

		// Without a prepared removal there is nothing to apply, so the page is left untouched.
		if (removeFromPage == null) {
			return;
		}

		//移除的相片不放入alist
		ArrayList<PhotoSlot> alist = new ArrayList<PhotoSlot>();
		if (removeFromPage.getPhotoSlotList() != null && !removeFromPage.getPhotoSlotList().isEmpty()) {
			for (PhotoSlot slot : removeFromPage.getPhotoSlotList()) {
				if (removedSlotName.equalsIgnoreCase(slot.imagePath)) {
					removeFromPage.removePhoto(removeFromPage.getPhoto(removedSlotName));
				} else {
					// The kept slots are copied with the PhotoSlot copy constructor, so the loop
					// below works on a snapshot of the old slot names.
					alist.add( new PhotoSlot(slot) );
				}
			}
		}

		//将相片设置到对应的新槽位上
		for (PhotoSlot slot : alist) {
			WDPhoto photo = removeFromPage.getPhoto(slot.imagePath);
			// Removal relations carry the Default type, which is the type slotNameForRemove looks
			// up. A slot with no relation gets null here.
			String newSlotIndex = matchResult.slotNameForRemove(slot.imagePath);
			if (photo != null) {
				photo.setSlotIndex(newSlotIndex);
			}
		}
	}

	//合并页面：源页面合并到目标页面
	private MatchResult findBestMergeMatch() {
		ArrayList<LayoutTemplate> candidateTemplates = findCandidateTemplates();

		//遍历查找到的模板，进行相应的相片匹配
		ArrayList<MatchResult> matchResults = new ArrayList<MatchResult>();
		for (LayoutTemplate layoutTemplate : candidateTemplates) {
			MatchResult result = buildMergeMatch(layoutTemplate);
			matchResults.add(result);
		}

		Collections.sort(matchResults, new Comparator<MatchResult>() {
			@Override
			public int compare(MatchResult o1, MatchResult o2) {
				if (o1.norm() - o2.norm() < 0) {
					return -1;
				} else if (o1.norm() - o2.norm() > 0) {
					return 1;
				}
				return 0;
			}
		});

		matchResult = matchResults.get(0);
		return matchResult;
	}

	//收集需要合并的相片，两个页面中相同的相片只保留一张
	private ArrayList<WDPhoto> collectMergePhotos() {
		ArrayList<WDPhoto> slots_up = (ArrayList<WDPhoto>) sourcePage.getAllPhotos();
		ArrayList<WDPhoto> slots_down = (ArrayList<WDPhoto>) targetPage.getAllPhotos();

		// The comparison loop runs over copies, because the pages themselves lose photos inside
		// it.
		ArrayList<WDPhoto> copy_slots_up = new ArrayList<WDPhoto>();
		for (WDPhoto photo : slots_up) {
			copy_slots_up.add( photo.copy() );
		}
		ArrayList<WDPhoto> copy_slots_down = new ArrayList<WDPhoto>();
		for (WDPhoto photo : slots_down) {
			copy_slots_down.add( photo.copy() );
		}

		//相同的相片：保留被用户编辑过的那一张
		for (WDPhoto photo_up : copy_slots_up) {
			for (WDPhoto photo_down : copy_slots_down) {
				if (photo_up.getItemID().equalsIgnoreCase(photo_down.getItemID())) {

					PhotoEditHelperBase.ImageMeta meta_up = photo_up.getEditInfo();
					PhotoEditHelperBase.ImageMeta meta_down = photo_down.getEditInfo();

					boolean hasEye_up = (photo_up.getSelectedPhoto() != null && photo_up.getSelectedPhoto().hasEyePosition());
					boolean hasEye_down = (photo_down.getSelectedPhoto() != null && photo_down.getSelectedPhoto().hasEyePosition());
					// A photo counts as edited only when it has edit info that is not at its
					// default values, judged with or without an eye position.
					boolean meta_up_edited = (meta_up != null && (!meta_up.isDefaultValue(hasEye_up)));
					boolean meta_down_edited = (meta_down != null && (!meta_down.isDefaultValue(hasEye_down)));

					if ( (!meta_up_edited && !meta_down_edited) || (meta_up_edited && meta_down_edited)) {
						//都没有编辑过或者都编辑过时，从目标页面移除
						targetPage.removePhoto(photo_down.getItemID());
					} else {
						// Exactly one side is edited here, so the unedited copy is dropped and the
						// edited one survives.
						if (!meta_up_edited) {
							//保留目标页面相片
							sourcePage.removePhoto(photo_up.getItemID());
						} else if (!meta_down_edited) {
							//保留源页面相片
							targetPage.removePhoto(photo_down.getItemID());
						}
					}
				}
			}
		}

		ArrayList<WDPhoto> mPhotos = new ArrayList<WDPhoto>();
		// The pages are read again after the removals, so photos deleted above are not collected.
		for (WDPhoto photo : (ArrayList<WDPhoto>)sourcePage.getAllPhotos()) {
			WDPhoto copy = photo.copy();
			copy.relationType = SlotRelationType.WDSlotRelationFromTypeMergeFrom;
			mPhotos.add(copy);
		}
		for (WDPhoto photo : (ArrayList<WDPhoto>)targetPage.getAllPhotos()) {
			WDPhoto copy = photo.copy();
			copy.relationType = SlotRelationType.WDSlotRelationFromTypeMergeTo;
			mPhotos.add(copy);
		}
		mergePhotos = mPhotos;
		return mPhotos;
	}

	//查找相片所在的原槽位
	private void buildPhotoSlotEntries() {
		ArrayList<SlotEntry> entries = new ArrayList<SlotEntry>();

		for (WDPhoto p : mergePhotos) {
			SlotRelationType type = p.relationType;
			String slotName = p.getSlotName();
			SlotEntry em = null;

			if (type == SlotRelationType.WDSlotRelationFromTypeMergeFrom) {
				em = new SlotEntry();
				em.slot = sourcePage.getPhotoSlot(slotName);
				em.relationType = type;
			} else if (type == SlotRelationType.WDSlotRelationFromTypeMergeTo) {
				em = new SlotEntry();
				em.slot = targetPage.getPhotoSlot(slotName);
				em.relationType = type;
			}

			if (em != null) {
				entries.add(em);
			}
		}
		slotEntries = entries;
	}

	//查找横竖向槽位数量足以容纳合并相片的模板，没有则返回全部同数量的模板
	private ArrayList<LayoutTemplate> findCandidateTemplates() {
		ArrayList<LayoutTemplate> candidateTemplates = new ArrayList<LayoutTemplate>();
		int n = mergePhotos.size();

		ArrayList<LayoutTemplate> templates = LayoutTemplateManager.getInstance()
				.getNormalLayoutTemplatesBy(n, targetPage.getLayout(), targetPage.getLayoutTemplate().getLayoutType());

		//统计合并相片中横向和竖向相片的数量
		int slot_wDivh_count = 0;
		int slot_wSMALLh_count = 0;
		for (WDPhoto photo : mergePhotos) {
			WDPage page = null;
			if (photo.relationType == SlotRelationType.WDSlotRelationFromTypeMergeFrom) {
				page = sourcePage;
			} else if (photo.relationType == SlotRelationType.WDSlotRelationFromTypeMergeTo) {
				page = targetPage;
			}
			SizeF input = getOrientedPhotoSize(photo, page);
			// Photos whose size cannot be read come back as 0 x 0 and are left out of both counts.
			if (input.getWidth() > 0 && input.getHeight() > 0) {
				if (input.width >= input.height) {
					slot_wDivh_count++;
				} else {
					slot_wSMALLh_count++;
				}
			}
		}

		//筛选候选模板
		for (LayoutTemplate layoutTemplate: templates) {

			ArrayList<PhotoSlot> slots = layoutTemplate.getLayoutTemplatePhotoSlots(targetPage.getLayout());
			//计算模板中横向和竖向槽位的数量
			int wDivh_count = 0;
			int wSMALLh_count = 0;
			if (slots != null) {
				for (PhotoSlot slot : slots) {
					if (slot.width >= slot.height) {
						wDivh_count++;
					} else {
						wSMALLh_count++;
					}
				}
			}
			if (wDivh_count >= slot_wDivh_count && wSMALLh_count >= slot_wSMALLh_count) {
				candidateTemplates.add(layoutTemplate);
			}
		}

		// If no template fits the orientation counts, every template with the right slot count is
		// returned instead.
		if (candidateTemplates.size() > 0) {
			return candidateTemplates;
		}
		return templates;
	}

	//所有相片都来自源页面时，目标页面直接沿用源页面的布局
	private boolean tryApplyUniformMerge() {

		//1.判断所有相片是否来自同一页面
		SlotRelationType keptType = SlotRelationType.WDSlotRelationFromTypeDefault;
		boolean many2one = false;
		for (WDPhoto photo : mergePhotos) {
			SlotRelationType type = photo.relationType;
			// The first photo's origin becomes the reference type for the rest of the loop.
			if (keptType == SlotRelationType.WDSlotRelationFromTypeDefault) {
				keptType = type;
			} else {
				if (keptType != type) {
					many2one = false;
					break;
				}
				many2one = true;
			}
		}

		//2.如果来自同一页面，则一对一地覆盖过去
		if (many2one) {
			//将源相片放到目标页面中去
			if (keptType == SlotRelationType.WDSlotRelationFromTypeMergeFrom) {

				// The target takes the source page's template and its photos keep their original
				// slot names. This only works because the template is the same one they came from.
				targetPage.setLayoutTemplate( sourcePage.getLayoutTemplate() );
				targetPage.resetAdjustSlots();
				targetPage.clearPhotos();

				for (WDPhoto photo : mergePhotos) {
					WDPhoto copy = photo.copy();
					copy.setSlotIndex( photo.getSlotName() );
					targetPage.addPhoto(copy);
				}

			} else if (keptType == SlotRelationType.WDSlotRelationFromTypeMergeTo) {
				//不处理
			}
		}

		// True also for the all-target case, which leaves the target page unchanged but still
		// skips the template search.
		return many2one;
	}

	//获取相片旋转后的尺寸，无法获取时返回0
	private SizeF getOrientedPhotoSize(WDPhoto photo, WDPage page) {
		SizeF size = new SizeF(0, 0);
		int w = 0;
		int h = 0;
		try {
			w = photo.getSelectedPhoto().getImageWidth();
			h = photo.getSelectedPhoto().getImageHeight();
		} catch (Exception e) {
			e.printStackTrace();
		}
		float wf = -1;
		float hf = -1;
		// Non-positive dimensions stay at -1, which makes the method return 0 x 0 below.
		if (w > 0 && h > 0) {
			wf = w;
			hf = h;
		}
		//旋转90度或270度时交换宽高
		boolean mirror = false;
		if (photo != null) {
			PhotoEditHelperBase.ImageMeta meta = photo.getEditInfo();
			if (meta != null) {
				if (Math.abs(meta.rotate - Math.PI / 2) < 0.01f ||
						Math.abs(meta.rotate - ((3 * Math.PI) / 2)) < 0.01f) {
					mirror = true;
				}
			}
		}
		if (wf != -1 && hf != -1) {
			if (mirror) {
				size = new SizeF(hf, wf);
			} else {
				size = new SizeF(wf, hf);
			}
		}
		return size;
	}

	//将合并的匹配结果应用到目标页面
	public void applyMatchResultForMerge() {
		targetPage.setLayoutTemplate(matchResult.layoutTemplate);
		targetPage.resetAdjustSlots();
		targetPage.clearPhotos();

		ArrayList<WDPhoto> photos = new ArrayList<WDPhoto>();
		for (WDPhoto photo : mergePhotos) {
			String slotName = photo.getSlotName();
			SlotRelationType type = photo.relationType;
			// The lookup uses the photo's old slot name plus its origin type, because the source
			// and target pages may both have a slot with the same name.
			String correspondSlot = matchResult.slotNameRelateSlotName(slotName, type);

			// The origin tag is cleared before copying, so photos placed on the page carry the
			// Default type.
			photo.relationType = SlotRelationType.WDSlotRelationFromTypeDefault;
			WDPhoto copy = photo.copy();
			copy.setSlotIndex( correspondSlot );
			photos.add(copy);
		}

		for (WDPhoto photo : photos) {
			// 使用人脸信息初始化编辑信息
			photo.setUseFaceInfo(true);
			// When no photo is selected, the bitmap description uses an empty item ID and a 0 x 0
			// size.
			targetPage.initEditInfo_IgnoreOffset(photo.slotName, photo, new PhotoEditHelperBase.BitmapObject(photo.getSelectedPhoto() == null ? "" : photo.getSelectedPhoto().getItemID(), photo.getSelectedPhoto() == null ? 0 : photo.getSelectedPhoto().getImageWidth(), photo.getSelectedPhoto() == null ? 0 : photo.getSelectedPhoto().getImageHeight()), true, false);
			targetPage.addPhoto(photo);
		}
	}

	//按模板为合并的槽位建立对应关系
	private MatchResult buildMergeMatch(LayoutTemplate layoutTemplate) {

		// upEntries and downEntries list every slot of each page, whether or not it holds a photo,
		// and are only used to find an entry's origin type.
		ArrayList<SlotEntry> upEntries = new ArrayList<SlotEntry>();
		ArrayList<PhotoSlot> slots_up = sourcePage.getPhotoSlotList();
		if (slots_up != null) {
			for (PhotoSlot slot : slots_up) {
				SlotEntry em = new SlotEntry();
				em.slot = slot;
				em.relationType = SlotRelationType.WDSlotRelationFromTypeMergeFrom;
				upEntries.add(em);
			}
		}
		ArrayList<SlotEntry> downEntries = new ArrayList<SlotEntry>();
		ArrayList<PhotoSlot> slots_down = targetPage.getPhotoSlotList();
		if (slots_down != null) {
			for (PhotoSlot slot : slots_down) {
				SlotEntry em = new SlotEntry();
				em.slot = slot;
				em.relationType = SlotRelationType.WDSlotRelationFromTypeMergeTo;
				downEntries.add(em);
			}
		}

		MatchResult result = new MatchResult();
		result.matchMode = TemplateMatchMode.WDTemplateMatchModeMerge;
		result.layoutTemplate = layoutTemplate;
		result.sourcePageSlots = sourcePage.getPhotoSlotList();
		result.targetPageSlots = targetPage.getPhotoSlotList();

		// A shallow copy, because matched template slots are removed from it.
		ArrayList<PhotoSlot> tmp = (ArrayList<PhotoSlot>) layoutTemplate.getLayoutTemplatePhotoSlots(targetPage.getLayout()).clone();
		ArrayList<SlotEntry> candidateEntries = sortEntriesByDistance(slotEntries, tmp);
		for (SlotEntry entry : candidateEntries) {
			PhotoSlot fromSlot = entry.slot;
			PhotoSlot toSlot = null;
			SlotRelationType type = SlotRelationType.WDSlotRelationFromTypeDefault;
			for (SlotEntry em : upEntries) {
				if (em.isEqual(entry)) {
					type = SlotRelationType.WDSlotRelationFromTypeMergeFrom;
					break;
				}
			}
			if (type == SlotRelationType.WDSlotRelationFromTypeDefault) {
				for (SlotEntry em : downEntries) {
					if (em.isEqual(entry)) {
						type = SlotRelationType.WDSlotRelationFromTypeMergeTo;
						break;
					}
				}
			}

			float minDistance = Float.MAX_VALUE;
			// If no remaining slot matches the photo's orientation, the filter returns every
			// remaining slot. When none remain at all, toSlot stays null.
			ArrayList<PhotoSlot> slotsToFilter = filterSlotsByPageOrientation(tmp, entry.slot);
			for (PhotoSlot candidate : slotsToFilter) {
				float distance = entry.slot.distanceToAnotherSlot(candidate);
				if (distance < minDistance) {
					toSlot = candidate;
					minDistance = distance;
				}
			}

			result.addSlotRelation(new SlotRelation(fromSlot, toSlot, minDistance, type));
			tmp.remove(toSlot);
		}
		return result;
	}

	//按各槽位到最近的同方向模板槽位的距离升序排列
	private ArrayList<SlotEntry> sortEntriesByDistance(ArrayList<SlotEntry> entries, ArrayList<PhotoSlot> slots) {
		ArrayList<SlotEntry> ret = new ArrayList<SlotEntry>();
		ArrayList<SlotEntry> entriesToSort = new ArrayList<SlotEntry>();
		entriesToSort.addAll(entries);

		Collections.sort(entriesToSort, new Comparator<SlotEntry>() {
			@Override
			public int compare(SlotEntry o1, SlotEntry o2) {
				ArrayList<PhotoSlot> slotsToFilter1 = filterSlotsByPageOrientation(slots, o1.slot);
				ArrayList<PhotoSlot> slotsToFilter2 = filterSlotsByPageOrientation(slots, o2.slot);

				float distance1 = Float.MAX_VALUE;
				float distance2 = Float.MAX_VALUE;
				if (o1.slot != null) {
					for (PhotoSlot candidate : slotsToFilter1) {
						float dis = o1.slot.distanceToAnotherSlot(candidate);
						if (dis < distance1) {
							distance1 = dis;
						}
					}
				}
				if (o2.slot != null) {
					for (PhotoSlot candidate : slotsToFilter2) {
						float dis = o2.slot.distanceToAnotherSlot(candidate);
						if (dis < distance2) {
							distance2 = dis;
						}
					}
				}
				if (distance1 == distance2) {
					return 0;
				} else if (distance1 < distance2) {
					return -1;
				}
				return 1;
			}
		});

		ret.addAll(entriesToSort);
		return ret;
	}

	//移除相片时，按槽位到最近的同方向模板槽位的距离升序排列
	private ArrayList<PhotoSlot> sortSlotsByDistance(ArrayList<PhotoSlot> slots, ArrayList<PhotoSlot> templateSlots) {
		ArrayList<PhotoSlot> ret = new ArrayList<PhotoSlot>();
		ArrayList<PhotoSlot> slotsToSort = new ArrayList<PhotoSlot>();
		slotsToSort.addAll(slots);

		Collections.sort(slotsToSort, new Comparator<PhotoSlot>() {
			@Override
			public int compare(PhotoSlot o1, PhotoSlot o2) {
				ArrayList<PhotoSlot> slotsToFilter1 = filterSlotsByPageOrientation(templateSlots, o1);
				ArrayList<PhotoSlot> slotsToFilter2 = filterSlotsByPageOrientation(templateSlots, o2);
				float distance1 = Float.MAX_VALUE;
				float distance2 = Float.MAX_VALUE;
				for (PhotoSlot candidate : slotsToFilter1) {
					float distance = o1.distanceToAnotherSlot(candidate);
					if (distance < distance1) {
						distance1 = distance;
					}
				}
				for (PhotoSlot candidate : slotsToFilter2) {
					float distance = o2.distanceToAnotherSlot(candidate);
					if (distance < distance2) {
						distance2 = distance;
					}
				}
				if (distance1 == distance2) {
					return 0;
				}
				return distance1 < distance2 ? -1 : 1;
			}
		});

		ret.addAll(slotsToSort);
		return ret;
	}

	/*
	根据槽位中相片的横竖向，过滤模板槽位
	 */
	private ArrayList<PhotoSlot> filterSlotsByPageOrientation(ArrayList<PhotoSlot> templateSlots, PhotoSlot slot) {
		ArrayList<PhotoSlot> slots_up = sourcePage.getPhotoSlotList();
		ArrayList<PhotoSlot> slots_down = targetPage.getPhotoSlotList();
		WDPage topPage = null;
		if (slots_up != null && slots_up.contains(slot)) {
			topPage = sourcePage;
		} else if (slots_down != null && slots_down.contains(slot)) {
			topPage = targetPage;
		}

		SizeF sInput = new SizeF(0, 0);
		if (topPage != null) {
			WDPhoto photo = topPage.getPhoto(slot.imagePath);
			sInput = getOrientedPhotoSize(photo, topPage);
		}

		return filterSlotsByOrientation(templateSlots, sInput);
	}

	//只保留与相片同方向的模板槽位，没有则返回全部
	private ArrayList<PhotoSlot> filterSlotsByOrientation(ArrayList<PhotoSlot> templateSlots, SizeF sInput) {
		ArrayList<PhotoSlot> ret = new ArrayList<PhotoSlot>();
		if (sInput.getWidth() > 0 || sInput.getHeight() > 0) {
			for (PhotoSlot t : templateSlots) {
				if (sInput.getWidth() >= sInput.getHeight() && t.width >= t.height) {
					ret.add(t);
				} else if (sInput.getWidth() < sInput.getHeight() && t.width < t.height) {
					ret.add(t);
				} else {
					continue;
				}
			}
		}

		if (ret.size() > 0) {
			return ret;
		}
		return templateSlots;
	}


	public enum TemplateMatchMode {
		WDTemplateMatchModeMerge,	//合并页面获取模板
		WDTemplateMatchModeRemove	//移除相片获取模板
	};

	/**
	 * Ties a slot to the page it came from. The same slot name can exist on both merged pages.
	 */
	public class SlotEntry {
		public PhotoSlot slot;
		public SlotRelationType relationType;

		/**
		 * Equal only when the slots are equal by equals() and the origin types match. slot must be
		 * non-null.
		 */
		public boolean isEqual(SlotEntry slotEntry) {
			if (slot.equals(slotEntry.slot) && relationType == slotEntry.relationType) {
				return true;
			}
			return false;
		}
	};

	//SlotRelation是一对一关联的两个PhotoSlot
	public class SlotRelation {
		public PhotoSlot fromSlot;
		public PhotoSlot toSlot;
		public float distance;	//两者之间的距离
		public SlotRelationType relationType;

		//移除模式
		public SlotRelation(PhotoSlot from, PhotoSlot to, float dis) {
			fromSlot = from;
			toSlot = to;
			distance = dis;
			relationType = SlotRelationType.WDSlotRelationFromTypeDefault;
		}

		//merge
		public SlotRelation(PhotoSlot from, PhotoSlot to, float dis, SlotRelationType st) {
			fromSlot = from;
			toSlot = to;
			distance = dis;
			relationType = st;
		}
	};

	//模板匹配结果
	public class MatchResult {

		private TemplateMatchMode matchMode;
		private ArrayList<SlotRelation> slotRelations;
		/**
		 * Set by addSlotRelation and never cleared here. The caches are returned only while no
		 * relation has been added; after that, every var call recomputes.
		 */
		private boolean relationsAdded;	//当前关系已经发生过改变时为true，涉及到是否要重新计算cost
		private float distanceCache;
		private float areaCache;
		private float ratioCache;
		private ArrayList<PhotoSlot> remainingSlots;//剩下的相片槽位列表
		private ArrayList<PhotoSlot> sourcePageSlots;
		private ArrayList<PhotoSlot> targetPageSlots;
		private LayoutTemplate layoutTemplate;

		public ArrayList<SlotRelation> getSlotRelation() {
			return slotRelations;
		}

		public LayoutTemplate getLayoutTemplate() {
			return layoutTemplate;
		}

		/**
		 * Null relations are ignored. The list is created on the first add, so methods that loop
		 * over slotRelations need at least one relation first.
		 */
		public void addSlotRelation(SlotRelation relation) {
			if (relation != null) {
				if (slotRelations == null) {
					slotRelations = new ArrayList<>();
				}
				slotRelations.add(relation);
				relationsAdded = true;
			}
		}

		//获得剩下的相片对应的新槽位名称
		public String slotNameForRemove(String fromSlotName) {
			return slotNameRelateSlotName(fromSlotName, SlotRelationType.WDSlotRelationFromTypeDefault);
		}

		/**
		 * Returns the target slot name of the first relation whose type matches and whose source
		 * imagePath equals fromName case-insensitively, or null if there is none.
		 */
		public String slotNameRelateSlotName(String fromName, SlotRelationType type) {
			for (SlotRelation item : slotRelations) {
				if (item.relationType == type && item.fromSlot.imagePath.equalsIgnoreCase(fromName)) {
					return item.toSlot.imagePath;
				}
			}
			return null;
		}

		public int mergeFromSlotCount() {
			int count = 0;
			for (SlotRelation relation : slotRelations) {
				if (relation.relationType == SlotRelationType.WDSlotRelationFromTypeMergeFrom) {
					count++;
				}
			}
			return count;
		}

		public int mergeToSlotCount() {
			int count = 0;
			for (SlotRelation relation : slotRelations) {
				if (relation.relationType == SlotRelationType.WDSlotRelationFromTypeMergeTo) {
					count++;
				}
			}
			return count;
		}

		/**
		 * Dispatches to the mode's ratio cost and stores it in ratioCache.
		 */
		public float varRatio() {
			if (relationsAdded == false) {
				return ratioCache;
			}
			relationsAdded = true;

			switch (matchMode) {
				case WDTemplateMatchModeMerge:
					return ratioCache = mergeRatio();
				case WDTemplateMatchModeRemove:
					return ratioCache = removeRatio();
				default:
					return ratioCache = 1.f;
			}
		}

		/**
		 * Multiplies, over all relations, the larger-over-smaller ratio of the two slots'
		 * width/height, so each factor is at least 1. Example: a 4 x 3 slot (1.333) moved to a 1 x
		 * 1 slot gives 1.333, and two such moves give about 1.78. A zero ratio contributes 1.
		 */
		public float removeRatio() {
			float totalRadio = 1.f;
			for (SlotRelation relation : slotRelations) {
				PhotoSlot fromSlot = relation.fromSlot;
				PhotoSlot toSlot = relation.toSlot;

				//两个槽位宽高比的比值，不小于1
				float fromRatio = fromSlot.width / fromSlot.height;
				float toRatio = toSlot.width / toSlot.height;
				float radio = 1.f;
				if (fromRatio != 0.f && toRatio != 0.f ) {
					if (fromRatio >= toRatio) {
						radio = fromRatio / toRatio;
					} else if (fromRatio < toRatio) {
						radio = toRatio / fromRatio;
					} else {
						radio = 1.f;
					}
				}
				totalRadio *= radio;
			}
			return totalRadio;
		}

		/**
		 * Same product as removeRatio, except a factor is square-rooted when its origin page has
		 * only one relation. Example: a ratio of 4 on a page with a single slot contributes 2.
		 */
		public float mergeRatio() {
			float totalRadio = 1.f;
			for (SlotRelation relation : slotRelations) {
				PhotoSlot fromSlot = relation.fromSlot;
				PhotoSlot toSlot = relation.toSlot;

				//两个槽位宽高比的比值，不小于1
				float fromRatio = fromSlot.width / fromSlot.height;
				float toRatio = toSlot.width / toSlot.height;
				float radio = 1.f;
				if (fromRatio != 0.f && toRatio != 0.f ) {
					if (fromRatio >= toRatio) {
						radio = fromRatio / toRatio;
					} else if (fromRatio < toRatio) {
						radio = toRatio / fromRatio;
					} else {
						radio = 1.f;
					}

					//一方只有一个槽位时，该槽位的比值取平方根
					float punishmentRadio = 1.f;
					switch (relation.relationType) {
						case WDSlotRelationFromTypeMergeFrom:
							{
								if (mergeFromSlotCount() == 1) {
									punishmentRadio = (float) Math.sqrt(radio);
								} else {
									punishmentRadio = radio;
								}
							}
							break;
						case WDSlotRelationFromTypeMergeTo:
							{
								if (mergeToSlotCount() == 1) {
									punishmentRadio = (float) Math.sqrt(radio);
								} else {
									punishmentRadio = radio;
								}
							}
							break;
						default:
							{
								punishmentRadio = radio;
							}
							break;
					}

					radio = punishmentRadio;
				}
				totalRadio *= radio;
			}
			return totalRadio;
		}

		/**
		 * Dispatches to the mode's area cost and stores it in areaCache.
		 */
		public float varArea() {
			if (relationsAdded == false) {
				return areaCache;
			}
			relationsAdded = true;

			switch (matchMode) {
				case WDTemplateMatchModeMerge:
					return areaCache = mergeArea();
				case WDTemplateMatchModeRemove:
					return areaCache = removeArea();
				default:
					return areaCache = 1.f;
			}
		}

		/**
		 * Multiplies larger-over-smaller area ratios. Example: a 2 x 2 slot (area 4) moved to a 1
		 * x 2 slot (area 2) contributes 2. A zero area contributes 1.
		 */
		public float mergeArea() {
			float totalRadio = 1.f;
			for (SlotRelation relation : slotRelations) {
				PhotoSlot fromSlot = relation.fromSlot;
				PhotoSlot toSlot = relation.toSlot;

				//两个槽位面积的比值，不小于1
				float fromArea = fromSlot.width * fromSlot.height;
				float toArea = toSlot.width * toSlot.height;
				float radio = 1.f;
				if (fromArea != 0.f && toArea != 0.f ) {
					if (fromArea >= toArea) {
						radio = fromArea / toArea;
					} else if (fromArea < toArea) {
						radio = toArea / fromArea;
					} else {
						radio = 1.f;
					}
				}
				totalRadio *= radio;
			}
			return totalRadio;
		}

		/**
		 * Same formula as mergeArea, used for removal results.
		 */
		public float removeArea() {
			float totalRadio = 1.f;
			for (SlotRelation relation : slotRelations) {
				PhotoSlot fromSlot = relation.fromSlot;
				PhotoSlot toSlot = relation.toSlot;

				//两个槽位面积的比值，不小于1
				float fromArea = fromSlot.width * fromSlot.height;
				float toArea = toSlot.width * toSlot.height;
				float radio = 1.f;
				if (fromArea != 0.f && toArea != 0.f ) {
					if (fromArea >= toArea) {
						radio = fromArea / toArea;
					} else if (fromArea < toArea) {
						radio = toArea / fromArea;
					} else {
						radio = 1.f;
					}
				}
				totalRadio *= radio;
			}
			return totalRadio;
		}

		//距离之和，槽位较少一方的距离乘以0.2
		public float varDistance() {
			if (relationsAdded == false) {
				return distanceCache;
			}

			int mergeFromSlotCount = mergeFromSlotCount();
			int mergeToSlotCount = mergeToSlotCount();

			float totalDistance = 0.f;
			for (SlotRelation relation : slotRelations) {

				float distance = relation.distance;
				switch (relation.relationType) {
					case WDSlotRelationFromTypeMergeFrom:
						{
							if (mergeFromSlotCount <= mergeToSlotCount) {
								distance *= 0.2f;
							}
						}
						break;
					case WDSlotRelationFromTypeMergeTo:
						{
							if (mergeToSlotCount < mergeFromSlotCount) {
								distance *= 0.2f;
							}
						}
						break;
					default:
						break;
				}
				totalDistance += distance;
			}
			return distanceCache = totalDistance;
		}

		//匹配代价，越小越好
		public float norm() {
			switch (matchMode) {
				case WDTemplateMatchModeMerge:
					{
						//只有两组对应关系时只比较宽高比
						if (slotRelations.size() == 2) {
							return varRatio();
						}
						if (mergeFromSlotCount() > 1 && mergeToSlotCount() > 1) {
							return (varRatio() + varArea() + 10 * varDistance());
						} else {
							return (float) (varRatio() + Math.sqrt(varArea()) + 10 * varDistance());
						}
					}
				case WDTemplateMatchModeRemove:
					return (float) (Math.sqrt(varRatio()) * Math.pow(varDistance(), 2));
				default:
					return (float) (Math.sqrt(varRatio()) * Math.pow(varDistance(), 2));
			}
		}
	};

}
