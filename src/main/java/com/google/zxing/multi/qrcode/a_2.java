/*
 * Finds the QR codes in a binarized image and decodes each one. A multi-symbol detector yields
 * candidate regions, each decoded by the inherited decoder, and a region that fails to decode is
 * skipped. Each result carries its corrected points, plus any byte segments, error correction
 * level and structured-append data, as metadata. If any result has a structured-append sequence,
 * one joined result is appended to the list.
 */
package com.google.zxing.multi.qrcode;

import com.google.zxing.multi.MultipleBarcodeReader;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.multi.qrcode.detector.MultiDetector;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.decoder.QRCodeDecoderMetaData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * This implementation can detect and decode multiple QR Codes in an image.
 */
public final class a_2 extends QRCodeReader implements MultipleBarcodeReader {

	/**
	 * Shared empty point array for the joined structured-append result, which has no single
	 * location in the image.
	 */
	private static final ResultPoint[] NO_POINTS = new ResultPoint[0];

	/**
	 * Returned when no region decodes, so callers get an empty array rather than null.
	 */
	private static final Result[] EMPTY_RESULT_ARRAY = new Result[0];

	@Override
	public Result[] decodeMultiple(BinaryBitmap image) throws NotFoundException {
		return decodeMultiple(image, null);
	}

	@Override
	public Result[] decodeMultiple(BinaryBitmap image, Map<DecodeHintType, ?> hints)
			throws NotFoundException {
		List<Result> results = new ArrayList<>();
		MultiDetector detector = new MultiDetector(image.getBlackMatrix());
		for (DetectorResult detectorResult : detector.detectMulti(hints)) {
			try {
				DecoderResult decoderResult = getDecoder().decode(detectorResult.getBits(),
						hints);
				ResultPoint[] points = detectorResult.getPoints();
				// Lets the decoder metadata correct the corner points when the symbol was read as
				// a mirror image.
				if (decoderResult.getOther() instanceof QRCodeDecoderMetaData) {
					((QRCodeDecoderMetaData) decoderResult.getOther()).applyMirroredCorrection(
							points);
				}
				Result result = new Result(
						decoderResult.getText(),
						decoderResult.getRawBytes(), points,
						BarcodeFormat.QR_CODE);
				List<byte[]> byteSegments = decoderResult.getByteSegments();
				if (byteSegments != null) {
					result.putMetadata(ResultMetadataType.BYTE_SEGMENTS,
							byteSegments);
				}
				String ecLevel = decoderResult.getECLevel();
				if (ecLevel != null) {
					result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL,
							ecLevel);
				}
				// Only the sequence number is read later, to pick out and order the parts for
				// joining.
				if (decoderResult.hasStructuredAppend()) {
					result.putMetadata(ResultMetadataType.STRUCTURED_APPEND_SEQUENCE,
							decoderResult.getStructuredAppendSequenceNumber());
					result.putMetadata(ResultMetadataType.STRUCTURED_APPEND_PARITY,
							decoderResult.getStructuredAppendParity());
				}
				results.add(result);
			} catch (ReaderException re) {
				// ignore and continue
			}
		}
		if (results.isEmpty()) {
			return EMPTY_RESULT_ARRAY;
		} else {
			// The original results are kept; a joined entry is added only when a structured-append
			// result exists.
			results = processStructuredAppend(results);
			return results.toArray(new Result[results.size()]);
		}
	}

	/**
	 * Returns the input unchanged when no result has a sequence number. Otherwise it returns all
	 * results plus one final result that joins the sequenced parts' text, raw bytes and byte
	 * segments in ascending sequence order; for example, sequence 1 "B" and sequence 0 "A" give
	 * "AB".
	 */
	private static List<Result> processStructuredAppend(List<Result> results) {
		boolean hasSA = false;
		// first, check, if there is at least on SA result in the list
		for (Result result : results) {
			if (result.getResultMetadata().containsKey(ResultMetadataType.STRUCTURED_APPEND_SEQUENCE)) {
				hasSA = true;
				break;
			}
		}
		if (!hasSA) {
			return results;
		}

		// newResults keeps every result in its original order, while saResults holds only the
		// sequenced ones for joining.
		List<Result> newResults = new ArrayList<>();
		List<Result> saResults = new ArrayList<>();
		for (Result result : results) {
			newResults.add(result);
			if (result.getResultMetadata().containsKey(ResultMetadataType.STRUCTURED_APPEND_SEQUENCE)) {
				saResults.add(result);
			}
		}
		// sort and concatenate the SA list items
		Collections.sort(saResults, new SAComparator());
		// The first pass sums the lengths so that the joined arrays are allocated once at exact
		// size; for example, raw byte arrays of 10 and 14 bytes give 24.
		StringBuilder concatedText = new StringBuilder();
		int rawBytesLen = 0;
		int byteSegmentLength = 0;
		for (Result saResult : saResults) {
			concatedText.append(saResult.getText());
			rawBytesLen += saResult.getRawBytes().length;
			if (saResult.getResultMetadata().containsKey(ResultMetadataType.BYTE_SEGMENTS)) {
				for (byte[] segment : (Iterable<byte[]>) saResult.getResultMetadata().get(
						ResultMetadataType.BYTE_SEGMENTS)) {
					byteSegmentLength += segment.length;
				}
			}
		}
		byte[] newRawBytes = new byte[rawBytesLen];
		byte[] newByteSegment = new byte[byteSegmentLength];
		int newRawBytesIndex = 0;
		int byteSegmentIndex = 0;
		// The second pass copies each part's bytes at the running offset in the same order, so the
		// offsets end exactly at the summed lengths.
		for (Result saResult : saResults) {
			System.arraycopy(saResult.getRawBytes(), 0, newRawBytes,
					newRawBytesIndex, saResult.getRawBytes().length);
			newRawBytesIndex += saResult.getRawBytes().length;
			if (saResult.getResultMetadata().containsKey(ResultMetadataType.BYTE_SEGMENTS)) {
				for (byte[] segment : (Iterable<byte[]>) saResult.getResultMetadata().get(
						ResultMetadataType.BYTE_SEGMENTS)) {
					System.arraycopy(segment, 0, newByteSegment,
							byteSegmentIndex, segment.length);
					byteSegmentIndex += segment.length;
				}
			}
		}
		Result newResult = new Result(concatedText.toString(),
				newRawBytes, NO_POINTS, BarcodeFormat.QR_CODE);
		// Segment metadata is set only when the parts held at least one byte of segment data, and
		// then as one merged segment.
		if (byteSegmentLength > 0) {
			List<byte[]> byteSegmentList = new ArrayList<>();
			byteSegmentList.add(newByteSegment);
			newResult.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegmentList);
		}
		newResults.add(newResult);
		return newResults;
	}

	// Orders results by their structured append sequence number
	private static final class SAComparator implements
			Comparator<Result>, Serializable {

		@Override
		public int compare(Result o1, Result o2) {
			 // The Integer casts rely on every sorted result having the sequence key, which holds
			 // because only sequenced results reach this sort.
			 return Integer.compare((Integer) o1.getResultMetadata().get(ResultMetadataType.STRUCTURED_APPEND_SEQUENCE),
					(Integer) o2.getResultMetadata().get(ResultMetadataType.STRUCTURED_APPEND_SEQUENCE));
		}
	}

}
