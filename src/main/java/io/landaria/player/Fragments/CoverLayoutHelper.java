/*
 * Lays out a playlist cover grid of four small images and one big image held by a CoverHolder, for
 * lists of zero, one, two, three, or four and more cover URIs. loadCovers first sizes every cell
 * through computeCoverSize. It then sets visibilities and heights according to the list size,
 * loads the URIs in order through loadCoverImages, and requests a new layout of the root view.
 * setFadeDurations and resetCovers act on the same five views. All cells' layout params must be
 * MarginLayoutParams, and image2's left and right margins drive every size.
 */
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

public final class CoverLayoutHelper {

    /**
     * Bit 16 of mask replaces emptyIconAttr with the default empty-playlist icon attribute; the
     * other arguments pass through unchanged.
     */
    public static void loadCovers$default(int width, List list, CoverHolder coverHolder, Context context, int emptyIconAttr, int mask, Object obj) {
        loadCovers(width, list, coverHolder, context, (mask & 16) != 0 ? R.attr.list_playlist_empty_icon_big : emptyIconAttr);
    }

    /**
     * An empty list shows the default empty-playlist icon.
     */
    public static final void loadCovers(int width, List<String> list, CoverHolder coverHolder, Context context) {
        loadCovers(width, list, coverHolder, context, R.attr.list_playlist_empty_icon_big);
    }

    /**
     * Works on the holder's existing layout params in place. A missing layout params object on any
     * cell throws NullPointerException, and this can happen partway through, after some sizes were
     * already written.
     */
    public static final void loadCovers(int width, List<String> list, CoverHolder coverHolder, Context context, int emptyIconAttr) {
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) coverHolder.getImage1().getLayoutParams();
        ViewGroup.MarginLayoutParams marginLayoutParams2 = (ViewGroup.MarginLayoutParams) coverHolder.getImage2().getLayoutParams();
        ViewGroup.MarginLayoutParams marginLayoutParams3 = (ViewGroup.MarginLayoutParams) coverHolder.getImage4().getLayoutParams();
        // Gives all five cells their default square sizes before the cases below override some
        // heights. The returned big side is the decode size passed to every image load, including
        // the small cells' loads.
        int computeCoverSize = computeCoverSize(width, coverHolder);
        if (marginLayoutParams2 == null) {
            throw null;
        }
        // With width=200, leftMargin=4 and rightMargin=4: innerWidth=188, smallSide=94,
        // tallSide=192. Integer division drops an odd pixel.
        int innerWidth = (width - marginLayoutParams2.leftMargin) - (marginLayoutParams2.rightMargin * 2);
        int gap = marginLayoutParams2.leftMargin;
        int smallSide = innerWidth / 2;
        // a tall cell spans two small cells plus the gap between them
        int tallSide = smallSide * 2 + gap;
        // The views are ordered image1, image2, image3, image4, big to match the visibility arrays
        // below. Their codes are View.VISIBLE 0, INVISIBLE 4 and GONE 8.
        SimpleDraweeView[] simpleDraweeViewArr = new SimpleDraweeView[]{coverHolder.getImage1(), coverHolder.getImage2(), coverHolder.getImage3(), coverHolder.getImage4(), coverHolder.getBigImage()};
        int size = list.size();
        if (size != 0) {
            if (size != 1) {
                if (size != 2) {
                    // Three covers: image1 gets the tall height while image2 and image4 stay
                    // small, image3 is gone and the big image is invisible. The three URIs go to
                    // image1, image2 and image4 in that order.
                    if (size == 3) {
                        setViewsVisibility(simpleDraweeViewArr, new Integer[]{0, 0, 8, 0, 4});
                        if (marginLayoutParams == null) {
                            throw null;
                        }
                        marginLayoutParams.height = tallSide;
                        marginLayoutParams2.height = smallSide;
                        if (marginLayoutParams3 == null) {
                            throw null;
                        }
                        marginLayoutParams3.height = smallSide;
                        loadCoverImages(list, computeCoverSize, new SimpleDraweeView[]{coverHolder.getImage1(), coverHolder.getImage2(), coverHolder.getImage4()});
                    } else {
                        setViewsVisibility(simpleDraweeViewArr, new Integer[]{0, 0, 0, 0, 4});
                        if (marginLayoutParams == null) {
                            throw null;
                        }
                        marginLayoutParams.height = smallSide;
                        marginLayoutParams2.height = smallSide;
                        if (marginLayoutParams3 == null) {
                            throw null;
                        }
                        marginLayoutParams3.height = smallSide;
                        loadCoverImages(list, computeCoverSize, new SimpleDraweeView[]{coverHolder.getImage1(), coverHolder.getImage2(), coverHolder.getImage3(), coverHolder.getImage4()});
                    }
                } else {
                    setViewsVisibility(simpleDraweeViewArr, new Integer[]{0, 0, 8, 8, 4});
                    if (marginLayoutParams == null) {
                        throw null;
                    }
                    marginLayoutParams.height = tallSide;
                    marginLayoutParams2.height = tallSide;
                    loadCoverImages(list, computeCoverSize, new SimpleDraweeView[]{coverHolder.getImage1(), coverHolder.getImage2()});
                }
            } else {
                // One cover: only the big image shows, and it is loaded at the big side.
                setViewsVisibility(simpleDraweeViewArr, new Integer[]{4, 4, 4, 4, 0});
                loadCoverImages(list, computeCoverSize, new SimpleDraweeView[]{coverHolder.getBigImage()});
            }
        } else {
            // Empty list: only the big image shows, and with emptyIconAttr of 0 it keeps whatever
            // it showed last.
            setViewsVisibility(simpleDraweeViewArr, new Integer[]{4, 4, 4, 4, 0});
            if (emptyIconAttr != 0) {
                // The URI is cleared so the image resolved from emptyIconAttr is what appears.
                coverHolder.getBigImage().setImageURI((String) null);
                coverHolder.getBigImage().getHierarchy().setPlaceholderImage(ThemeUtils.resolveResourceId(emptyIconAttr, context), ScalingUtils.ScaleType.FIT_CENTER);
            }
        }
        // The layout params were edited in place rather than set again, so this call is what makes
        // the new sizes take effect.
        coverHolder.getRootView().requestLayout();
    }

    /**
     * Small cells fade in over 150 ms and the big image over 300 ms.
     */
    public static final void setFadeDurations(CoverHolder coverHolder) {
        int smallFadeDuration = 150;
        coverHolder.getImage1().getHierarchy().setFadeDuration(smallFadeDuration);
        coverHolder.getImage2().getHierarchy().setFadeDuration(smallFadeDuration);
        coverHolder.getImage3().getHierarchy().setFadeDuration(smallFadeDuration);
        coverHolder.getImage4().getHierarchy().setFadeDuration(smallFadeDuration);
        coverHolder.getBigImage().getHierarchy().setFadeDuration(300);
    }

    public static final void resetCovers(CoverHolder coverHolder) {
        int noResource = 0;
        coverHolder.getImage1().setActualImageResource(noResource);
        coverHolder.getImage2().setActualImageResource(noResource);
        coverHolder.getImage3().setActualImageResource(noResource);
        coverHolder.getImage4().setActualImageResource(noResource);
        coverHolder.getBigImage().setActualImageResource(noResource);
    }

    /**
     * Small side = (width - left - 2*right)/2 from image2's margins; big side = width - 2*right is
     * returned. With width=200 and margins of 4: small 94, big 192. Any cell without layout params
     * throws NullPointerException.
     */
    public static final int computeCoverSize(int width, CoverHolder coverHolder) {
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) coverHolder.getImage1().getLayoutParams();
        ViewGroup.MarginLayoutParams marginLayoutParams2 = (ViewGroup.MarginLayoutParams) coverHolder.getImage2().getLayoutParams();
        ViewGroup.MarginLayoutParams marginLayoutParams3 = (ViewGroup.MarginLayoutParams) coverHolder.getImage3().getLayoutParams();
        ViewGroup.MarginLayoutParams marginLayoutParams4 = (ViewGroup.MarginLayoutParams) coverHolder.getImage4().getLayoutParams();
        ViewGroup.MarginLayoutParams marginLayoutParams5 = (ViewGroup.MarginLayoutParams) coverHolder.getBigImage().getLayoutParams();
        if (marginLayoutParams2 != null) {
            int innerWidth = (width - marginLayoutParams2.leftMargin) - (marginLayoutParams2.rightMargin * 2);
            int smallSide = innerWidth / 2;
            if (marginLayoutParams != null) {
                marginLayoutParams.width = smallSide;
                marginLayoutParams.height = smallSide;
                marginLayoutParams2.width = smallSide;
                marginLayoutParams2.height = smallSide;
                if (marginLayoutParams3 != null) {
                    marginLayoutParams3.width = smallSide;
                    marginLayoutParams3.height = smallSide;
                    if (marginLayoutParams4 != null) {
                        marginLayoutParams4.width = smallSide;
                        marginLayoutParams4.height = smallSide;
                        int bigSide = width - marginLayoutParams2.rightMargin * 2;
                        // All four small cells have already been resized by this point, so a big
                        // cell without layout params throws after those changes were made.
                        if (marginLayoutParams5 != null) {
                            marginLayoutParams5.width = bigSide;
                            marginLayoutParams5.height = bigSide;
                            return bigSide;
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
     * Applies numArr[i] to view i, so numArr must be at least as long as the views array. An empty
     * views array does nothing.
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
     * Assigns list entries to views by position. Entries beyond the views array are skipped, and
     * views beyond the end of the list keep whatever they showed before.
     */
    public static final void loadCoverImages(List<String> list, int size, SimpleDraweeView[] simpleDraweeViewArr) {
        Iterator it = list.iterator();
        int index = 0;
        while (it.hasNext()) {
            Object next = it.next();
            int nextIndex = index + 1;
            // Throws ArithmeticException if the index counter wraps negative after more than
            // Integer.MAX_VALUE entries.
            if (index >= 0) {
                String str = (String) next;
                if (index < simpleDraweeViewArr.length) {
                    // The postprocessor and listener are left null.
                    CoverUtils.INSTANCE.loadCoverInto(str, simpleDraweeViewArr[index], size, null, null);
                }
                index = nextIndex;
            } else {
                throw new ArithmeticException("Index overflow has happened.");
            }
        }
    }
}
