/*
 * Holds one plugin call's outcome as public fields, which the constructors fill in part. They set
 * the method id and return code, or the return code with the third-party code and message, or all
 * four. Fields that a constructor leaves out keep zero or the empty string, and toString prints
 * every field.
 */
package com.fenvitix.api;

/** The result that a plugin hands to the INTL core through IT.onPluginRetCallback. */
public class INTLResult {
    public int method_id_;
    public int ret_code_;
    public String ret_msg_ = "";
    public int third_code_;
    public String third_msg_ = "";
    public String extra_json_ = "";

    public INTLResult() {
    }

    public INTLResult(int methodId, int retCode) {
        method_id_ = methodId;
        ret_code_ = retCode;
    }

    public INTLResult(int retCode, int thirdCode, String thirdMsg) {
        ret_code_ = retCode;
        third_code_ = thirdCode;
        third_msg_ = thirdMsg;
    }

    public INTLResult(int methodId, int retCode, int thirdCode, String thirdMsg) {
        this(retCode, thirdCode, thirdMsg);
        method_id_ = methodId;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{method_id_=" + method_id_ + ", ret_code_=" + ret_code_ + ", ret_msg_='" + ret_msg_
                + "', third_code_=" + third_code_ + ", third_msg_='" + third_msg_ + "', extra_json_='" + extra_json_ + "'}";
    }
}
