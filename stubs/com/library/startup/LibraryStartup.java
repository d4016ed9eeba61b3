// Stand-in for the startup library com.library.startup, which no registry here serves; only the
// member this app calls. It sets nothing up: ThreeTenBP's jar loads its own time-zone rules.
package com.library.startup;

import android.content.Context;

public final class LibraryStartup {

    private LibraryStartup() {
    }

    public static void init(Context context) {
        // Nothing to set up.
    }
}
