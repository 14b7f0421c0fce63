package io.landaria.player.Fragments;

import android.content.Context;
import android.view.ViewGroup;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import io.dropp.player.R;
import io.landaria.player.Fragments.PlaylistListFragment.CoverHolder;
import io.landaria.player.Utils.CoverUtils;
import io.landaria.player.Utils.ThemeUtils;

import java.util.Iterator;
import java.util.List;

/**
 * Lays out playlist covers as a grid of small cells or as one big cover, depending on how many
 * URLs are given.
 */
public final class CoverLayoutHelper {

    /**
     * Bit 16 of i3 replaces i2 with the default empty-playlist icon attribute; the other arguments
     * pass through unchanged.
     */
    public static void loadCovers$default(int i, List list, CoverHolder coverHolder, Context context, int i2, int i3, Object obj) {
        loadCovers(i, list, coverHolder, context, (i3 & 16) != 0 ? R.attr.list_playlist_empty_icon_big : i2);
    }

    /**
     * Every cell must carry MarginLayoutParams: null params throw NullPointerException, and
     * another type throws ClassCastException. The params are changed in place and take effect only
     * through the requestLayout at the end.
     */
    /**
     * An empty list shows the default empty-playlist icon.
     */
    public static final void loadCovers(int i, List<String> list, CoverHolder coverHolder, Context context) {
        loadCovers(i, list, coverHolder, context, R.attr.list_playlist_empty_icon_big);
    }

    public static final void loadCovers(int i, List<String> list, CoverHolder coverHolder, Context context, int i2) {
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) coverHolder.getImage1().getLayoutParams();
        ViewGroup.MarginLayoutParams marginLayoutParams2 = (ViewGroup.MarginLayoutParams) coverHolder.getImage2().getLayoutParams();
        ViewGroup.MarginLayoutParams marginLayoutParams3 = (ViewGroup.MarginLayoutParams) coverHolder.getImage4().getLayoutParams();
        // This also makes all five cells square, so each branch below overrides only the heights
        // it needs; the returned big size is the load size for every cell.
        int computeCoverSize = computeCoverSize(i, coverHolder);
        if (marginLayoutParams2 == null) {
            throw null;
        }
        // With i=200, leftMargin=4 and rightMargin=4: i3=188, small cell i5=94, tall cell i6=192.
        // Integer division drops an odd pixel.
        int i3 = (i - marginLayoutParams2.leftMargin) - (marginLayoutParams2.rightMargin * 2);
        int i4 = marginLayoutParams2.leftMargin;
        int i5 = i3 / 2;
        // a tall cell spans two small cells plus the gap between them
        int i6 = i5 * 2 + i4;
        SimpleDraweeView[] simpleDraweeViewArr = new SimpleDraweeView[]{coverHolder.getImage1(), coverHolder.getImage2(), coverHolder.getImage3(), coverHolder.getImage4(), coverHolder.getBigImage()};
        int size = list.size();
        // Visibility codes are View constants (0 visible, 4 invisible, 8 gone), given in the order
        // image1, image2, image3, image4, bigImage.
        if (size != 0) {
            if (size != 1) {
                if (size != 2) {
                    if (size == 3) {
                        // Three covers: image1 is tall, image2 and image4 are small beside it, and
                        // image3 is gone.
                        setViewsVisibility(simpleDraweeViewArr, new Integer[]{0, 0, 8, 0, 4});
                        if (marginLayoutParams == null) {
                            throw null;
                        }
                        marginLayoutParams.height = i6;
                        marginLayoutParams2.height = i5;
                        if (marginLayoutParams3 == null) {
                            throw null;
                        }
                        marginLayoutParams3.height = i5;
                        loadCoverImages(list, computeCoverSize, new SimpleDraweeView[]{coverHolder.getImage1(), coverHolder.getImage2(), coverHolder.getImage4()});
                    } else {
                        // Four or more covers fill all four small cells; URLs past the fourth are
                        // skipped.
                        setViewsVisibility(simpleDraweeViewArr, new Integer[]{0, 0, 0, 0, 4});
                        if (marginLayoutParams == null) {
                            throw null;
                        }
                        marginLayoutParams.height = i5;
                        marginLayoutParams2.height = i5;
                        if (marginLayoutParams3 == null) {
                            throw null;
                        }
                        marginLayoutParams3.height = i5;
                        loadCoverImages(list, computeCoverSize, new SimpleDraweeView[]{coverHolder.getImage1(), coverHolder.getImage2(), coverHolder.getImage3(), coverHolder.getImage4()});
                    }
                } else {
                    // Two covers: image1 and image2 are both tall, side by side.
                    setViewsVisibility(simpleDraweeViewArr, new Integer[]{0, 0, 8, 8, 4});
                    if (marginLayoutParams == null) {
                        throw null;
                    }
                    marginLayoutParams.height = i6;
                    marginLayoutParams2.height = i6;
                    loadCoverImages(list, computeCoverSize, new SimpleDraweeView[]{coverHolder.getImage1(), coverHolder.getImage2()});
                }
            } else {
                // One cover uses only the big image.
                setViewsVisibility(simpleDraweeViewArr, new Integer[]{4, 4, 4, 4, 0});
                loadCoverImages(list, computeCoverSize, new SimpleDraweeView[]{coverHolder.getBigImage()});
            }
        } else {
            // Empty list: only the big image shows, and with i2 of 0 it keeps whatever it showed
            // last.
            setViewsVisibility(simpleDraweeViewArr, new Integer[]{4, 4, 4, 4, 0});
            if (i2 != 0) {
                // The URI is cleared so the image resolved from i2 is what appears.
                coverHolder.getBigImage().setImageURI((String) null);
                coverHolder.getBigImage().getHierarchy().setPlaceholderImage(ThemeUtils.resolveResourceId(i2, context), ScalingUtils.ScaleType.FIT_CENTER);
            }
        }
        // Needed because the layout params above were mutated in place.
        coverHolder.getRootView().requestLayout();
    }

    /**
     * The small cells get 150 and the big image gets 300, passed to each hierarchy.
     */
    public static final void setFadeDurations(CoverHolder coverHolder) {
        int i = 150;
        coverHolder.getImage1().getHierarchy().setFadeDuration(i);
        coverHolder.getImage2().getHierarchy().setFadeDuration(i);
        coverHolder.getImage3().getHierarchy().setFadeDuration(i);
        coverHolder.getImage4().getHierarchy().setFadeDuration(i);
        int i2 = 300;
        coverHolder.getBigImage().getHierarchy().setFadeDuration(i2);
    }

    /**
     * Applies resource id 0 to all five cells, hidden ones included.
     */
    public static final void resetCovers(CoverHolder coverHolder) {
        int i = 0;
        coverHolder.getImage1().setActualImageResource(i);
        coverHolder.getImage2().setActualImageResource(i);
        coverHolder.getImage3().setActualImageResource(i);
        coverHolder.getImage4().setActualImageResource(i);
        coverHolder.getBigImage().setActualImageResource(i);
    }

    /**
     * Small side = (i - left - 2*right)/2 from image2's margins; big side = i - 2*right is
     * returned. With i=200 and margins of 4: small 94, big 192. Any cell without layout params
     * throws NullPointerException.
     */
    public static final int computeCoverSize(int i, CoverHolder coverHolder) {
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) coverHolder.getImage1().getLayoutParams();
        ViewGroup.MarginLayoutParams marginLayoutParams2 = (ViewGroup.MarginLayoutParams) coverHolder.getImage2().getLayoutParams();
        ViewGroup.MarginLayoutParams marginLayoutParams3 = (ViewGroup.MarginLayoutParams) coverHolder.getImage3().getLayoutParams();
        ViewGroup.MarginLayoutParams marginLayoutParams4 = (ViewGroup.MarginLayoutParams) coverHolder.getImage4().getLayoutParams();
        ViewGroup.MarginLayoutParams marginLayoutParams5 = (ViewGroup.MarginLayoutParams) coverHolder.getBigImage().getLayoutParams();
        if (marginLayoutParams2 != null) {
            int i2 = (i - marginLayoutParams2.leftMargin) - (marginLayoutParams2.rightMargin * 2);
            int i4 = i2 / 2;
            if (marginLayoutParams != null) {
                marginLayoutParams.width = i4;
                marginLayoutParams.height = i4;
                marginLayoutParams2.width = i4;
                marginLayoutParams2.height = i4;
                if (marginLayoutParams3 != null) {
                    marginLayoutParams3.width = i4;
                    marginLayoutParams3.height = i4;
                    if (marginLayoutParams4 != null) {
                        marginLayoutParams4.width = i4;
                        marginLayoutParams4.height = i4;
                        int i5 = i - marginLayoutParams2.rightMargin * 2;
                        if (marginLayoutParams5 != null) {
                            marginLayoutParams5.width = i5;
                            marginLayoutParams5.height = i5;
                            return i5;
                        }
                        throw null;
                    }
                    throw null;
                }
                throw null;
            }
            throw null;
        }
        throw null;
    }

    /**
     * numArr needs at least as many entries as there are views; extra entries are ignored, and an
     * empty view array does nothing.
     */
    public static final void setViewsVisibility(SimpleDraweeView[] simpleDraweeViewArr, Integer[] numArr) {
        int length = simpleDraweeViewArr.length - 1;
        if (length >= 0) {
            int i = 0;
            while (true) {
                simpleDraweeViewArr[i].setVisibility(numArr[i].intValue());
                if (i != length) {
                    i++;
                } else {
                    return;
                }
            }
        }
    }

    /**
     * The n-th URL goes to the n-th view; URLs beyond the view count are skipped, so six URLs fill
     * only four cells.
     */
    public static final void loadCoverImages(List<String> list, int i, SimpleDraweeView[] simpleDraweeViewArr) {
        Iterator it = list.iterator();
        int i2 = 0;
        while (it.hasNext()) {
            Object next = it.next();
            int i3 = i2 + 1;
            if (i2 >= 0) {
                String str = (String) next;
                if (i2 < simpleDraweeViewArr.length) {
                    // Mask 24 leaves the fourth and fifth arguments at their defaults.
                    CoverUtils.INSTANCE.loadCoverInto(str, simpleDraweeViewArr[i2], i, null, null);
                }
                i2 = i3;
            } else {
                throw new ArithmeticException("Index overflow has happened.");
            }
        }
    }
}
