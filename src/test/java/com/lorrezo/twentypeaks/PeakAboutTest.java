/*
 * Checks the About tab of the first peak: after registering and opening row 0, it switches the tab
 * host to "about", then checks the description, the two-page photo pager with a loaded first
 * image, and where the page indicator sits for each page.
 */
package com.lorrezo.twentypeaks;

import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TabHost;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The About tab of a peak. */
public class PeakAboutTest extends AppDriver {

    @Test
    public void aboutTabShowsDescriptionAndPhotoPagesWithTheirIndicator() {
        register();
        tapRow(R.id.lv_peaks, 0);
        ((TabHost) view(android.R.id.tabhost)).setCurrentTabByTag("about");
        settle();
        assertEquals("A steady climb from Meron village through oak forest to the ridge below the summit of the highest mountain in the Galilee.",
                text(R.id.tv_description));
        ViewPager pager = view(R.id.vp_images);
        assertEquals(2, pager.getAdapter().getCount());
        assertNotNull(((ImageView) pager.getChildAt(0)).getDrawable());

        // With two pages the indicator is expected at half the track's width on page 1 and back at
        // 0 on page 0, e.g. a 300 px track gives 150; the 0.5 tolerance absorbs float rounding of
        // the position.
        int slot = view(R.id.bac_indicator).getWidth() / 2;
        pager.setCurrentItem(1);
        settle();
        assertEquals(slot, view(R.id.indicator).getX(), 0.5f);
        pager.setCurrentItem(0);
        settle();
        assertEquals(0, view(R.id.indicator).getX(), 0.5f);
    }
}
