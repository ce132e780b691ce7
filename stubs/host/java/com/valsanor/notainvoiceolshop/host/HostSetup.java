package com.valsanor.notainvoiceolshop.host;

import android.os.Environment;

import androidx.core.content.FileProvider;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Host stand-in: makes each Robolectric run start as a fresh app process on a device would.
 * Robolectric keeps the public folders (Downloads) outside external storage, where FileProvider's
 * external-path can't reach them; on a device they lie inside it. And FileProvider caches its
 * roots per process, which Robolectric reuses with a new data folder for every run.
 */
public class HostSetup implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        Map<?, ?> roots = ReflectionHelpers.getStaticField(FileProvider.class, "sCache");
        roots.clear();
    }
}
