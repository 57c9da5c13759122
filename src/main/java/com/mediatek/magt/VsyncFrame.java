package com.mediatek.magt;

/** Display timing for frame pacing: the next four vsync times and the target they are read for. */
public final class VsyncFrame {
    public int target;
    public int phase = -1;
    public boolean dirty;
    public boolean optionsPending;
    public boolean active;
    public long startTime;
    public long frameTime;
    public long vsync0;
    public long vsync1;
    public long vsync2;
    public long vsync3;
}
