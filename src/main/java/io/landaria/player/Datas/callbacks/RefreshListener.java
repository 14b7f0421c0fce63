/*
 * Extends progress reporting with callbacks for refresh results, refresh requests, visible-range
 * changes, showing and hiding, license resolution and readiness. A refresh request may carry an
 * optional page and optional search types. The nested DefaultImpls helper fills in defaults for
 * those two optional refresh arguments.
 */
package io.landaria.player.Datas.callbacks;

import io.landaria.player.Datas.enums.ResolvedLicense;

import java.util.ArrayList;

public interface RefreshListener extends ProgressListener {
    void onResultReceived(Boolean value, Boolean updateFailed);

    void onNeedToRefresh(boolean refresh, boolean shadeList, Integer forcedPaginationPage, ArrayList<Integer> typesForSearch);

    void onRangeChanged(int firstFullyVisibleIndex, int lastFullyVisibleIndex);

    void onShow();

    void onHide();

    void onLicenseResolved(ResolvedLicense resolvedLicense);

    boolean isReady();

    final class DefaultImpls {
        public static void onNeedToRefresh(RefreshListener $this, boolean refresh, boolean shadeList, Integer forcedPaginationPage, ArrayList typesForSearch, int i, Object o) {
            if (o != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: onNeedToRefresh");
            }
            // In the mask i, bit 4 nulls forcedPaginationPage and bit 8 nulls typesForSearch. For
            // example, i=12 passes null for both, while i=0 passes both values through. A non-null
            // o throws UnsupportedOperationException before any call is made.
            $this.onNeedToRefresh(refresh, shadeList, (i & 4) != 0 ? null : forcedPaginationPage, (i & 8) != 0 ? null : typesForSearch);
        }
    }
}
