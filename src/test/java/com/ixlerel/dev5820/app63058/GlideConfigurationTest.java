/*
 * Checks that Glide's manifest parsing finds exactly one module, that it is GlideConfiguration,
 * and that applying its options to a fresh builder leaves the decode format at ARGB_8888.
 */
package com.ixlerel.dev5820.app63058;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void glideFindsTheModuleInTheManifestAndDecodesArgb8888() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        // ManifestParser reads the GlideModule entries declared in the app manifest, so this fails
        // if the module is missing or declared twice.
        final List<GlideModule> modules = new ManifestParser(context).parse();
        assertEquals(1, modules.size());
        assertEquals(GlideConfiguration.class, modules.get(0).getClass());

        final GlideBuilder builder = new GlideBuilder(context);
        modules.get(0).applyOptions(context, builder);
        // The builder's decode format is private, so the test reads it by reflection after
        // applyOptions has run.
        final Field decodeFormat = GlideBuilder.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(builder));
    }
}
