// Stand-in for ArcSeekBar's ProgressListener (not served by any registry): told the bar's
// progress (0..max), here when the user lets go of the bar.
package com.marcinmoskala.arcseekbar;

public interface ProgressListener {
    void invoke(int progress);
}
