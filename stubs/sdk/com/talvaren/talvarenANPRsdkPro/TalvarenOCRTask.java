// Stand-in for the plate-reading SDK, which is not served. Its licence check refuses every key,
// and its recogniser reads no plate.
package com.talvaren.talvarenANPRsdkPro;

import android.content.Context;

public class TalvarenOCRTask {

    /**
     * Below 1 means the key is invalid or expired; this stand-in always answers 0.
     */
    public static int verifyLicenseKey(Context context, String licenseKey) {
        return 0;
    }

    /**
     * Reads a plate from one preview frame (NV21, width by height); this stand-in finds none.
     */
    public static OcrResult recognise(byte[] frame, int width, int height) {
        return null;
    }
}
