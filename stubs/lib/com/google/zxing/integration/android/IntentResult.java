// Stand-in for ZXing's com.google.zxing.integration.android.IntentResult (a() = getContents).
package com.google.zxing.integration.android;

public final class IntentResult {

    private final String contents;
    /**
     * Kept but, unlike ZXing's getFormatName, never readable here.
     */
    private final String formatName;

    IntentResult(String contents, String formatName) {
        this.contents = contents;
        this.formatName = formatName;
    }

    /** getContents */
    public String a() {
        return contents;
    }
}
