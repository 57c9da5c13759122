package com.fenvitix.core;

import com.fenvitix.api.INTLResult;

/** An inner asynchronous answer: onNotify with the data, or onResult with an error. */
public abstract class INTLInnerCallback<T> {
    protected String mSeqId = "";

    public INTLInnerCallback() {
    }

    public INTLInnerCallback(String seqId) {
        mSeqId = seqId;
    }

    public abstract void onResult(INTLResult result);

    public abstract void onNotify(T data);
}
