/*
 * Tracks barcode results across camera frames. Each update call drops cached codes past their
 * caching duration, then keeps as "new" the frame's undecoded codes plus those decoded codes that
 * are not recent duplicates. mAllCodes is the history of accepted decoded codes used for duplicate
 * checks, and mNewCodes holds only the latest frame's survivors, emptied at the start of each
 * update. The session also holds stop and pause request flags, preview size and last frame time,
 * which are only stored and read back.
 */
package com.zenberix.scanditsdk.internal;

import com.zenberix.scanditsdk.interfaces.BelritraSDKCode;
import com.zenberix.scanditsdk.interfaces.BelritraSDKScanSession;

import java.util.ArrayList;
import java.util.List;

public class ScanSession implements BelritraSDKScanSession {

    /**
     * Milliseconds a decoded code stays in mAllCodes; -1 keeps codes forever.
     */
    private int mCodeCachingDuration = 0;
    /**
     * Milliseconds within which a repeat of a stored code is rejected; -1 rejects any repeat still
     * cached, and 0 lets a repeat through unless the stored code is stamped after the update time.
     */
    private int mDuplicateFilter = 0;

    private ArrayList<Code> mAllCodes;
    private ArrayList<Code> mNewCodes;

    private boolean mHasNewlyLocalizedCodes = false;
    private boolean mUserRequestsStop = false;
    private boolean mUserRequestsPause = false;
    private float mLastFrameTime = 0.0f;
    private int mPreviewWidth;
    private int mPreviewHeight;

    public ScanSession(int codeCachingDuration) {
        mAllCodes = new ArrayList<Code>();
        mNewCodes = new ArrayList<Code>();

        mCodeCachingDuration = codeCachingDuration;

        reset();
    }

    void reset() {
        clear();

        mUserRequestsStop = false;
        mUserRequestsPause = false;
        mLastFrameTime = 0.0f;
    }

    public void setPreviewSize(int width, int height) {
        mPreviewWidth = width;
        mPreviewHeight = height;
    }

    public int getPreviewWidth() {
        return mPreviewWidth;
    }

    public int getPreviewHeight() {
        return mPreviewHeight;
    }
    
    public void update(List<Code> newCodes) {
        long timestamp = System.currentTimeMillis();
        if (mCodeCachingDuration != -1) {
                // Example: duration 2000 at time 10000 keeps only codes stamped 8000 or later.
                removeCodesOlderThan(timestamp - mCodeCachingDuration);
        }

        mNewCodes.clear();
        mHasNewlyLocalizedCodes = false;

        for (Code c : newCodes) {
                boolean isDecoded = c.isDecoded();
                // Set when any code in this frame is decoded or nearly recognized, even if that
                // code is then dropped as a duplicate.
                mHasNewlyLocalizedCodes |= isDecoded || c.isNearlyRecognized();

                // Undecoded codes are always kept; decoded ones only if not a recent duplicate
                if (!isDecoded || addUniqueCode(c, timestamp)) {
                        mNewCodes.add(c);
                }
        }
    }

    private void removeCodesOlderThan(long timestamp) {
        ArrayList<Code> newAllCodes = new ArrayList<Code>();
        for (Code c : mAllCodes) {
            // Stamps are the Code construction times, not the times of the updates that accepted
            // them.
            if (c.getTimeStamp() >= timestamp) {
                newAllCodes.add(c);
            }
        }
        mAllCodes = newAllCodes;
    }

    private boolean addUniqueCode(Code c, long timestamp) {
        for (Code storedCode : mAllCodes) {
            if (c.symbologyAndDataMatches(storedCode)) {
                // Compares this update's time against the stored code's stamp: with filter 500 at
                // time 10000, a match stamped 9700 is rejected while one stamped 9400 is accepted.
                // An accepted repeat is appended, so mAllCodes can hold several entries with the
                // same data.
                if (mDuplicateFilter == -1 || (timestamp - mDuplicateFilter) < storedCode.getTimeStamp()) {
                    return false;
                }
            }
        }
        mAllCodes.add(c);

        return true;
    }

    /**
     * Returns the live list, which the next update clears and refills.
     */
    public ArrayList<Code>getNewCodes() {
        return mNewCodes;
    }

    public Code getBestNewCode() {
        int bestIndex = -1;
        int i = 0;

        // Starting at 0 with a strict comparison means codes scoring 0 are never chosen and ties
        // go to the earliest code; an empty or all-zero list yields null.
        int bestScore = 0;

        for (Code c : mNewCodes) {
            int score = c.getScore();
            if (score > bestScore) {
                bestIndex = i;
                bestScore = score;
            }
            i++;
        }

        return bestIndex >= 0 ? mNewCodes.get(bestIndex) : null;
    }

    public List<BelritraSDKCode> getAllCodes() {
        // A copy, so callers cannot change the session's history through it.
        return new ArrayList<BelritraSDKCode>(mAllCodes);
    }

    public List<BelritraSDKCode> getNewlyDecodedCodes() {
        List<BelritraSDKCode> decoded_codes = new ArrayList<BelritraSDKCode>();

        for (Code c : mNewCodes) {
            if (c.isDecoded()) {
                decoded_codes.add(c);
            }
        }

        return decoded_codes;
    }

    public void stopScanning() {
        mUserRequestsStop = true;
    }

    public void pauseScanning() {
        mUserRequestsPause = true;
    }

    public boolean hasUserRequestedStop() {
        return mUserRequestsStop;
    }

    public boolean hasUserRequestedPause() {
        return mUserRequestsPause;
    }

    /**
     * Clears both request flags but keeps stored codes, unlike reset, which also clears the codes
     * and the frame time.
     */
    public void resetUserRequests() {
        mUserRequestsPause = false;
        mUserRequestsStop = false;
    }

    /** Check whether the last scan contained New and Decoded Barcodes. */
    public boolean hasNewlyDecodedCodes() {
        for (Code c : mNewCodes) {
            if (c.isDecoded()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes all stored AND all newly detected codes from the scan session.
     */
    public void clear() {
        mAllCodes.clear();
        mNewCodes.clear();
    }

    /** Checks whether the last scan contained a decoded or nearly recognized barcode. */
    public boolean hasNewlyLocalizedCodes() {
        return mHasNewlyLocalizedCodes;
    }

    public float getLastFrameTime() {
        return mLastFrameTime;
    }

    public void setCodeCachingDuration(int duration) {
        mCodeCachingDuration = duration;
    }

    public void setCodeDuplicateFilter(int filter) {
        mDuplicateFilter = filter;
    }

    public void setLastFrameTime(float time) {
        mLastFrameTime = time;
    }
}
