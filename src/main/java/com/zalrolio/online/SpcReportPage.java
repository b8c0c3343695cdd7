/*
 * Returns the report page's HTML from the "report" asset.
 */
package com.zalrolio.online;

import android.content.Context;

final class SpcReportPage {
    private SpcReportPage() { }

    static String html(Context context) {
        return SpcAssets.text(context, "report");
    }
}
