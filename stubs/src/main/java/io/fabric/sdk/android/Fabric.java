// Stand-in for the Fabric SDK (io.fabric.sdk.android), which no Maven registry serves: written from
// this app's calls. It records the kits it is started with; nothing is sent over the network.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Fabric {

    private static Fabric instance;

    private final List<Kit> kits = new ArrayList<>();

    /** The first call creates the instance; later calls add only kits of a class not yet recorded. */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (instance == null) {
            instance = new Fabric();
        }
        for (Kit kit : kits) {
            if (instance.kitOf(kit.getClass()) == null) {
                instance.kits.add(kit);
            }
        }
        return instance;
    }

    private Kit kitOf(Class<?> type) {
        for (Kit kit : kits) {
            if (kit.getClass() == type) {
                return kit;
            }
        }
        return null;
    }

    public List<Kit> getKits() {
        return Collections.unmodifiableList(kits);
    }
}
