/*
 * Checks how ecScreenProperty measures an activity's display in each DEVICE_EMULATE mode.
 * Robolectric qualifiers fix the display at mdpi, where one dp is one pixel. The display sizes
 * come out as 640 by 360 in every test, while the screen size depends on the mode and, for
 * iPhone_4, on Build.MODEL.
 */
package com.lanmerix.lib;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class ecScreenPropertyTest {
    private static ecScreenProperty measure(ecScreenProperty.DEVICE_EMULATE emulate) {
        // setup takes the activity through create, start and resume, so its window and display
        // exist before measuring.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        return new ecScreenProperty(activity, emulate);
    }

    // Every test measures a 640 x 360 display, stored as in landscape.
    private static void assertSizes(ecScreenProperty screen, int screenWidth, int screenHeight) {
        assertEquals(screenWidth, screen.getScreenWidth());
        assertEquals(screenHeight, screen.getScreenHeigth());
        assertEquals(640, screen.getDisplayWidth());
        assertEquals(360, screen.getDisplayHeigth());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port-mdpi")
    public void portraitSizesAreStoredAsInLandscape() {
        assertSizes(measure(ecScreenProperty.DEVICE_EMULATE.Normal), 640, 360);
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-mdpi")
    public void landscapeSizesAreStoredAsMeasured() {
        assertSizes(measure(ecScreenProperty.DEVICE_EMULATE.iPhone_5), 640, 360);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port-mdpi")
    public void iPhone4ScalesListedModelHeight() {
        ShadowBuild.setModel("MI 3C");
        // Worked example: the height of 864 is 2.4 times the measured 360, and the width of 1296
        // is 1.5 times 864.
        assertSizes(measure(ecScreenProperty.DEVICE_EMULATE.iPhone_4), 1296, 864);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port-mdpi")
    public void iPhone4KeepsMeasuredHeightOfUnlistedModel() {
        ShadowBuild.setModel("Pixel");
        // For this model the height stays at 360 and the width becomes 360 × 1.5 = 540.
        assertSizes(measure(ecScreenProperty.DEVICE_EMULATE.iPhone_4), 540, 360);
    }

    /**
     * At mdpi the density is 160 dpi, so the expected diagonal is sqrt(21.0625), about 4.59
     * inches, checked to within 0.001.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-port-mdpi")
    public void diagonalInInches() {
        // 360 / 160 = 2.25 and 640 / 160 = 4 inches.
        assertEquals(Math.sqrt(2.25 * 2.25 + 4 * 4), measure(ecScreenProperty.DEVICE_EMULATE.Normal).getScreenSizeOfDevice(), 0.001);
    }
}
