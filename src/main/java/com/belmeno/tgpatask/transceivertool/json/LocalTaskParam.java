package com.belmeno.tgpatask.transceivertool.json;

import java.util.HashMap;

import org.json.JSONObject;

/** A local task sent to the game: its command, type, name and parameters. */
public class LocalTaskParam {
    public HashMap<String, String> param = new HashMap<>();
    public String cmd;
    public String type;
    public String name;

    /** The task's parameters as JSON text. */
    public static String generateJsonStr(LocalTaskParam task) {
        return new JSONObject(task.param).toString();
    }
}
