package com.zenberix.scanditsdk.internal;

import android.graphics.Point;

import com.zenberix.scanditsdk.interfaces.BelritraSDKCode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bar code class. Bar codes are the results read by the Belritra SDK readers
 */
public class Code implements BelritraSDKCode {
    /**
     * Hint about how sure the reader is of the Code it has scanned.
     */
    public static enum Hint {
        RECOGNIZED_WITH_LOCATION,
        RECOGNIZED_WITHOUT_LOCATION,
        NEARLY_RECOGNIZED_WITH_LOCATION,
        LOCATED_WITH_LOW_CONFIDENCE,
        LOCATED_WITH_HIGH_CONFIDENCE,
        NO_BARCODE,
        UNKNOWN
    }

    /**
     * Ranks hints so the best code in a frame can be chosen, from 5 (recognized with location)
     * down to 0. NO_BARCODE and UNKNOWN score 0, and ScanSession.getBestNewCode only accepts
     * scores above 0.
     */
    public int getScore() {
        int score = 0;

        switch (mHint) {
            case RECOGNIZED_WITH_LOCATION:
                score = 5;
                break;
            case RECOGNIZED_WITHOUT_LOCATION:
                score = 4;
                break;
            case NEARLY_RECOGNIZED_WITH_LOCATION:
                score = 3;
                break;
            case LOCATED_WITH_HIGH_CONFIDENCE:
                score = 2;
                break;
            case LOCATED_WITH_LOW_CONFIDENCE:
                score = 1;
                break;
            case NO_BARCODE:
            case UNKNOWN:
                score = 0;
                break;
            default:
                score = 0;
                break;
        }
        return score;
    }

    private final String mSymbology;
    private final String mStringData;
    private final byte[] mByteData;

    /**
     * Stay null and UNKNOWN for codes built with the constructor; only createFromJSON fills them.
     */
    private Point mCenter = null;
    private Point mSize = null;
    private float mAngle = 0.0f;
    private Hint mHint = Hint.UNKNOWN;
    private final long mTimeStamp;

    /**
     * Construct a code object out of the scanned barcode data and symbology identifier.
     *
     * @param byteData  The raw data of the scanned code.
     * @param symbology The name of the symbology that was decoded.
     */
    public Code(byte[] byteData, String symbology) {
        mSymbology = symbology;

        mByteData = byteData;
        // Decoded with the platform default charset. Null byte data leaves the string null, so
        // isDecoded() returns false.
        mStringData = byteData != null ? new String(byteData) : null;

        // Wall-clock time of creation; ScanSession compares it against its caching duration and
        // duplicate filter.
        mTimeStamp = System.currentTimeMillis();
    }

	/**
     * Get the symbology of this code.
     *
	 * @return the symbology of the Code.
	 */
    public String getSymbologyString() {
        return mSymbology;
    }

	/**
	 * Returns the string data encoded in this Code.
	 *
	 * @return the string data that was encoded in the Code.
	 */
    public String getData() {
        return mStringData;
    }

	/**
     * Returns the byte data encoded in this Code.
	 *
	 * @return the byte data that was encoded in the Code.
	 */
	public byte[] getRawByteData() {
		return mByteData;
    }

    /**
     * symbology is optional and becomes null when absent. center_x, center_y, size_x, size_y,
     * angle and hint are required, and any missing one throws JSONException.
     */
    public static Code createFromJSON(String result, byte[] rawdata) throws org.json.JSONException {
        JSONObject o = new JSONObject(result);
        String symbology = o.has("symbology") ? o.getString("symbology") : null;
        Code code = new Code(rawdata, symbology);
        int center_x = o.getInt("center_x");
        int center_y = o.getInt("center_y");
        int size_x = o.getInt("size_x");
        int size_y = o.getInt("size_y");

        code.mCenter = new Point(center_x, center_y);
        code.mSize = new Point(size_x, size_y);
        code.mAngle = (float)o.getDouble("angle");
        code.mHint = intToHint(o.getInt("hint"));

        return code;
    }

    /**
     * Maps the integer hint from the scan result. Any value not listed, including negatives,
     * becomes UNKNOWN.
     */
    private static Hint intToHint(int hint) {
        switch(hint) {
            case 0:
                return Hint.RECOGNIZED_WITH_LOCATION;
            case 1:
                return Hint.RECOGNIZED_WITHOUT_LOCATION;
            case 2:
                return Hint.NEARLY_RECOGNIZED_WITH_LOCATION;
            case 4:
                return Hint.LOCATED_WITH_LOW_CONFIDENCE;
            case 5:
                return Hint.LOCATED_WITH_HIGH_CONFIDENCE;
            case 6:
                return Hint.NO_BARCODE;
            default:
                return Hint.UNKNOWN;
        }
    }

    /**
     * Get the size of the code that was recognized
     *
     * @return the size of the code. Might be null if the size was not provided by the scanner.
     */
    public Point getSize() {
        return mSize;
    }

    /**
     * Get the point of the center of the code.
     *
     * @return the point at the center of the code. Might be null if the center was not provided by the scanner.
     */
    public Point getCenter() {
        return mCenter;
    }

    /**
     * Test whether the code contains both decoded string data and a symbology.
     *
     * @return true if code is fully decoded.
     */
    public boolean isDecoded() {
		return mStringData != null && mSymbology != null;
    }

    /**
     * Check if a detection with accurate location was carried out.
     *
     * @return true if code is located.
     */
    public boolean hasAccurateLocation() {
        // A low-confidence location does not count as accurate.
        return mHint == Hint.LOCATED_WITH_HIGH_CONFIDENCE || mHint == Hint.NEARLY_RECOGNIZED_WITH_LOCATION
                || mHint == Hint.RECOGNIZED_WITH_LOCATION;
    }

    /**
     * Check if a small amount of decoding was carried out.
     *
     * @return true if code is nearly decoded (must be located as well).
     */
    public boolean isNearlyRecognized() {
        return mHint == Hint.NEARLY_RECOGNIZED_WITH_LOCATION;
    }

    public Hint getHint() {
        return mHint;
    }

    public double getAngle() {
        return mAngle;
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }

    /**
     * Both codes need non-null data and symbology, so undecoded codes never match and are never
     * treated as duplicates. The decoded strings are compared, not the raw bytes.
     */
    public boolean symbologyAndDataMatches(Code otherCode) {
        String otherStringData = otherCode.getData();
        if (otherStringData == null || mStringData == null) {
            return false;
        }
        return otherCode.getSymbologyString() != null && mSymbology != null &&
			   otherCode.mStringData.equals(mStringData) && otherCode.mSymbology.equals(mSymbology);
    }
}
