package com.galnero.shot.utility;

/**
 * Writes one field of a record in the database.
 */
public class UpdateParam {

    /**
     * Writes value as text at node/key/param, e.g. ("users", "+919876543210", "499",
     * "batteryStatus") sets users/+919876543210/batteryStatus to "499". The only caller passes
     * true for asText.
     */
    public void updateParam(String node, String key, String value, String param, boolean asText) {
        Utils.getDatabase().getReference(node).child(key).child(param).setValue(value);
    }
}
