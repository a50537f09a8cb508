package com.airbnb.android.react.lottie;

import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 16: no native modules, one view manager.
 */
@RunWith(RobolectricTestRunner.class)
public class LottieReactPackageTest {
    @Test
    public void givesOneViewManagerAndNoModules() {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        LottieReactPackage lottie = new LottieReactPackage();

        assertTrue(lottie.createNativeModules(context).isEmpty());
        List<?> managers = lottie.createViewManagers(context);
        assertEquals(1, managers.size());
        assertTrue(managers.get(0) instanceof LottieAnimationViewManager);
    }
}
