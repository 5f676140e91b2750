/*
 * Replaces Robolectric's asset listing from API 34 on, so that listing a folder gives only its
 * direct children, files and folders, the way Android does. That lets PropertyManager step into
 * subfolders itself.
 */
package de.dravafen.lottoapp;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The host's AssetManager as Android has it: Robolectric's list(path) also names the files of
 * subfolders ("base/connectionpool.properties"), where Android names only the folder ("base"),
 * which PropertyManager walks into. Registered in robolectric.properties.
 */
@Implements(value = AssetManager.class, minSdk = 34)
public class AssetListShadow extends ShadowArscAssetManager14 {

    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        // Example: base/connectionpool.properties and base/statemapping.properties are both cut at
        // the first slash to base; the LinkedHashSet keeps a single base, in the order first seen.
        String[] names = ShadowArscAssetManager10.nativeList(ptr, path);
        // A null listing is passed on unchanged.
        if (names == null) return null;
        Set<String> children = new LinkedHashSet<>();
        for (String name : names) {
            int slash = name.indexOf('/');
            children.add(slash < 0 ? name : name.substring(0, slash));
        }
        return children.toArray(new String[0]);
    }
}
