/*
 * Gson adapter that writes a ResultCode as its integer code and reads one back, keeping a JSON
 * null as a Java null.
 */
package com.zalsabex.sdk.networking;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Reads and writes a ResultCode as its number.
 */
public class ResultCodeAdapter extends TypeAdapter<ResultCode> {
    @Override
    public void write(JsonWriter out, ResultCode value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            out.value(value.getCode());
        }
    }

    @Override
    public ResultCode read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        // Unknown numbers fall back to ERR_PARSE: 201 reads as PENDING_TRANSACTION, and 500 reads
        // as ERR_PARSE.
        return ResultCode.fromCode(in.nextInt());
    }
}
