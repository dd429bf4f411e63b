/*
 * Starts the app through Tinker's TinkerApplication, passing the delegate and loader classes by
 * fully qualified name.
 */
package com.gartalin.smartcur.app;

import com.tencent.tinker.loader.app.TinkerApplication;

@Deprecated
public class SampleApplication extends TinkerApplication {

    public SampleApplication() {
        super(7, "com.gartalin.smartcur.app.SampleApplicationLike",
                "com.tencent.tinker.loader.TinkerLoader", false);
    }
}
