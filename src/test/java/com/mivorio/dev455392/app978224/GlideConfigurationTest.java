/*
 * Checks that the Glide instance built for the test application decodes bitmaps as ARGB_8888,
 * reading its decode format through reflection because the test calls the getter via
 * getDeclaredMethod.
 */
package com.mivorio.dev455392.app978224;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void glideBuiltFromManifestDecodesArgb8888() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Glide's own default is RGB_565; the manifest's module switches it.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        // setAccessible lets invoke reach the getter even when it is not public; without it the
        // call throws IllegalAccessException.
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(glide));
    }
}
