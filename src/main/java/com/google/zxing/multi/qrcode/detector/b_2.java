package com.google.zxing.multi.qrcode.detector;

import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.qrcode.detector.FinderPattern;
import com.google.zxing.qrcode.detector.FinderPatternFinder;
import com.google.zxing.qrcode.detector.FinderPatternInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Finder pattern search that returns every plausible triplet instead of a single best one.
 */
final class b_2 extends FinderPatternFinder {

	b_2(BitMatrix image) {
		super(image);
	}

	b_2(BitMatrix image,
			ResultPointCallback resultPointCallback) {
		super(image, resultPointCallback);
	}


	// Upper and lower bound of the diagonal size measured in modules
	private static final float MAX_MODULE_COUNT_PER_EDGE = 180.0f;
	private static final float MIN_MODULE_COUNT_PER_EDGE = 9.0f;

	// Relative and absolute tolerance when comparing module sizes
	private static final float DIFF_MODSIZE_CUTOFF_PERCENT = 0.05f;
	/**
	 * Example: sizes 4.0 and 4.3 differ by 0.3, within the absolute tolerance, so they match.
	 * Sizes 10 and 11 differ by 1 and by 10%, so they fail both tolerances.
	 */
	private static final float DIFF_MODSIZE_CUTOFF = 0.5f;

	/**
	 * With exactly three candidates they are returned unchecked and unordered. With more, every
	 * triplet passing the size, distance and shape tests is returned. Throws NotFoundException for
	 * fewer than three candidates or no passing triplet.
	 */
	private FinderPattern[][] selectMultipleBestPatterns() throws NotFoundException {
		List<FinderPattern> possibleCenters = getPossibleCenters();
		int possibleCentersSize = possibleCenters.size();
		if (possibleCentersSize < 3) {
			// Couldn't find enough finder patterns
			throw NotFoundException.getNotFoundInstance();
		}
		if (possibleCentersSize == 3) {
			return new FinderPattern[][] { new FinderPattern[] { possibleCenters.get(0), possibleCenters.get(1), possibleCenters.get(2), } };
		}
		// Sort by estimated module size, largest first
		Collections.sort(possibleCenters, new ModuleSizeComparator());
		List<FinderPattern[]> results = new ArrayList<>();

		for (int i = 0; i < possibleCentersSize - 2; i++) {
			FinderPattern center1 = possibleCenters.get(i);
			if (center1 == null) {
				continue;
			}
			// Look for each other possible form a triplet with this one
			for (int j = i + 1; j < possibleCentersSize - 1; j++) {
				float sizeDiff;
				FinderPattern center2 = possibleCenters.get(j);
				if (center2 == null) {
					continue;
				}

				// The result is non-negative because center1 is never smaller than center2 after
				// sorting.
				sizeDiff = (center1.getEstimatedModuleSize() - center2.getEstimatedModuleSize()) /
						Math.min(center1.getEstimatedModuleSize(), center2.getEstimatedModuleSize());
				// Sorted Centers descending by Module Size
				if (Math.abs(center1.getEstimatedModuleSize() - center2.getEstimatedModuleSize()) > DIFF_MODSIZE_CUTOFF && sizeDiff >= DIFF_MODSIZE_CUTOFF_PERCENT) {
					// Module size too different
					break;
				}

				for (int k = j + 1; k < possibleCentersSize; k++) {
					float sizeDiff2;
					FinderPattern center3 = possibleCenters.get(k);
					if (center3 == null) {
						continue;
					}

					sizeDiff2 = (center2.getEstimatedModuleSize() - center3.getEstimatedModuleSize()) /
							Math.min(center2.getEstimatedModuleSize(), center3.getEstimatedModuleSize());
					// Sorted Centers descending by Module Size
					if (Math.abs(center2.getEstimatedModuleSize() - center3.getEstimatedModuleSize()) > DIFF_MODSIZE_CUTOFF && sizeDiff2 >= DIFF_MODSIZE_CUTOFF_PERCENT) {
						// Module size too different
						break;
					}

					FinderPattern[] test = { center1, center2, center3 };

					ResultPoint.orderBestPatterns(test);
					FinderPatternInfo info = new FinderPatternInfo(test);

					// a and c are the sides of the triangle, b is its diagonal
					float a = ResultPoint.distance(info.getTopLeft(), info.getBottomLeft());
					float b = ResultPoint.distance(info.getTopRight(), info.getBottomLeft());
					float c = ResultPoint.distance(info.getTopLeft(), info.getTopRight());
					float sumDistances = a + c;
					// Example: a + c = 400 pixels with module size 2 gives 100 modules, which lies
					// inside the allowed range.
					float diagonalSize = sumDistances / (center1.getEstimatedModuleSize() * 2.0f);

					// Check for finder patterns too close to or too far from each other
					if (diagonalSize > MAX_MODULE_COUNT_PER_EDGE || diagonalSize < MIN_MODULE_COUNT_PER_EDGE) {
						continue;
					}

					// The two sides must be within 10% of each other, and the diagonal within 10%
					// of the square root of a² + c².
					float sideDiffs = Math.abs((a - c) / Math.min(a, c));
					float sqrtOfSideSums = (float)Math.sqrt(a * a + c * c);
					float cRatioToaAndBSum = Math.abs((b - sqrtOfSideSums) / Math.min(b, sqrtOfSideSums));

					// Not within 10% for right-angled isosceles triangle
					if (sideDiffs >= 0.1f || cRatioToaAndBSum >= 0.1f) {
						continue;
					}

					results.add(test);
				}
			}
		}

		if (results.isEmpty()) {
			throw NotFoundException.getNotFoundInstance();
		}

		return results.toArray(new FinderPattern[results.size()][]);
	}


	private static final FinderPatternInfo[] EMPTY_RESULT_ARRAY = new FinderPatternInfo[0];

	/**
	 * @return the finder pattern triplets found in the image
	 */
	public FinderPatternInfo[] findMulti(Map<DecodeHintType, ?> hints) throws NotFoundException {
		// Only the presence of TRY_HARDER counts, not its value.
		boolean tryHarder = hints != null && hints.containsKey(DecodeHintType.TRY_HARDER);

		BitMatrix image = getImage();
		int maxI = image.getHeight();
		int maxJ = image.getWidth();

		// Example: a height of 1000 gives a step of 7 rows. Heights under 776 would give a step
		// below 3, so 3 is used.
		int iSkip = maxI * 3 / 388;
		if (iSkip < 3 || tryHarder) {
			iSkip = 3;
		}
		int stateCount[] = new int[5];
		for (int i = iSkip - 1; i < maxI; i += iSkip) {
			// Get a row of black/white values
			clearCounts(stateCount);
			int currentState = 0;
			for (int j = 0; j < maxJ; j++) {
				if (image.get(j, i)) {
					// Black pixel
					if ((currentState & 1) == 1) { // Counting white pixels
						currentState++;
					}
					stateCount[currentState]++;
				} else { // White pixel
					if ((currentState & 1) == 0) { // Counting black pixels
						if (currentState == 4) { // A winner?
							if (FinderPatternFinder.foundPatternCross(stateCount)) { // Yes
								if (handlePossibleCenter(stateCount, i, j)) {
									// Clear state to start looking again
									clearCounts(stateCount);
									currentState = 0;
								} else {
									// No, shift counts back by two
									shiftCounts2(stateCount);
									currentState = 3;
								}
							} else { // No, shift counts back by two
								shiftCounts2(stateCount);
								currentState = 3;
							}
						} else {
							stateCount[++currentState]++;
						}
					} else { // Counting white pixels
						stateCount[currentState]++;
					}
				}
			}
			// Catches a pattern that ends at the right edge, where no white pixel follows.
			if (FinderPatternFinder.foundPatternCross(stateCount)) {
				handlePossibleCenter(stateCount, i, maxJ);
			}
		}
		
		List<FinderPatternInfo> result = new ArrayList<>();
		FinderPattern[][] fpPatternTripletCandidates = selectMultipleBestPatterns();
		for (FinderPattern[] fpPatternTripletCandidate : fpPatternTripletCandidates) {
			// Order best three
			ResultPoint.orderBestPatterns(fpPatternTripletCandidate);
			result.add(new FinderPatternInfo(fpPatternTripletCandidate));
		}

		if (result.isEmpty()) {
			return EMPTY_RESULT_ARRAY;
		} else {
			return result.toArray(new FinderPatternInfo[result.size()]);
		}
	}

	private static final class ModuleSizeComparator implements
			Comparator<FinderPattern>, Serializable {

		@Override
		public int compare(FinderPattern center1, FinderPattern center2) {
			double value = center2.getEstimatedModuleSize() - center1.getEstimatedModuleSize();
			// Larger module size sorts first.
			return value < 0.0 ? -1 : value > 0.0 ? 1 : 0;
		}
	}
}
