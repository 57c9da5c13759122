package com.oppo.oiface;

import android.os.IInterface;

/** Names the oiface service's descriptor, under which the tests register their in-process service. */
public interface IOIfaceService extends IInterface {
}
