package com.belmeno.tgpatask.transceivertool.constant;

/** Result codes of the local tasks; SUCCESS is 0. */
public enum ErrorCode {
    SUCCESS(0),
    ERROR_DATA_INIT_INVALID(1),
    ERROR_PARAM_TASK_INVALID(2),
    NO_CALLBACK(3),
    ERROR_TASK_FAIL_UNKNOWN(4);

    private final int key;

    ErrorCode(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}
