/*
 * Checks that the device profile follows android.os.Build. A fresh factory is built for each
 * manufacturer and product pair, so no cached instance carries an earlier answer into a later
 * case.
 */
package com.renvevex.lime.hlsdk.device;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

/** C9: the device chooses its profile (the factory is a singleton made once; each case makes its own). */
@RunWith(RobolectricTestRunner.class)
public class DeviceProfileFactoryTest {

    /**
     * Sets the shadowed Build fields first, because the factory reads them when built, then
     * creates a new factory by reflection instead of using its shared instance.
     */
    private static DeviceType profileOf(String manufacturer, String product) {
        ShadowBuild.setManufacturer(manufacturer);
        ShadowBuild.setProduct(product);
        return ReflectionHelpers.callConstructor(DeviceProfileFactory.class).getDeviceProfile().getDeviceType();
    }

    @Test
    public void vuzixByMakerRealwearOnlyAsHmt1AndAnyOtherDeviceTheDefault() {
        assertEquals(DeviceType.VUZIX, profileOf("VUZIX", "M400"));
        // Lower-case hmt-1 from RealWear still matches, but Navigator from RealWear does not, and
        // neither does HMT-1 from another maker.
        assertEquals(DeviceType.REALWEAR, profileOf("RealWear Inc.", "hmt-1"));
        assertEquals(DeviceType.ANDROID, profileOf("RealWear Inc.", "Navigator"));
        assertEquals(DeviceType.ANDROID, profileOf("Google", "HMT-1"));
    }
}
