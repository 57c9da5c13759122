package com.mediatek.magt;

public final class MAGTVersion
{
	public static final int BuildWeek = 2335;
	
    public static final MAGTVersion SDKVersion = new MAGTVersion(2, 2, 12335);

	public final int major, minor, patch;

	public int ToCode()
    {
        return ToCode(this);
    }

    /**
     * Major takes bits 24-31, minor bits 16-23 and patch the low 16 bits; a patch above 65535
     * spills into minor. SDKVersion 2.2.12335 gives 0x0202302F.
     */
    public static int ToCode(final MAGTVersion version)
    {
        return (int)((long)(
        		(version.major << 24) | (version.minor << 16) | version.patch 
        ));
    }
    
    public static native void initSDKVersion(int versionCode);

	public MAGTVersion(int major, int minor, int patch)
	{
		this.major = major;
		this.minor = minor;
		this.patch = patch;
	}

	public String ToString()
	{
		return String.format("%d.%d.%05d", major, minor, patch);
	}

	/**
	 * Example of the legacy layout: 0x091F0201 has low byte 1 and upper half 2335, so it reads as
	 * 1.2.2335.
	 */
	public static MAGTVersion FromCode(int versionCode)
	{
		int major = versionCode & 0x000000FF;
		int cwvc = versionCode >> 16;
		// Legacy layout: major in the low byte, minor in the second byte, patch in the upper half
		if(major == 1 && cwvc > 2201)
		{
			int minor = (versionCode & 0x0000FF00) >> 8;
			return new MAGTVersion(
					major, minor, cwvc & 0x0000FFFF
			);
		}
		// Standard layout: major, minor and patch from the high bits down
		return new MAGTVersion(
				(versionCode & 0xFF000000) >>> 24,
				(versionCode & 0x00FF0000) >> 16,
				versionCode & 0x0000FFFF
		);
	}
}
