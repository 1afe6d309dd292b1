/*
 * Holds the one hub this app belongs to as a lazily created singleton; updateFromJson fills it
 * from a server record, and Camera.fromServerJson compares each camera's hub_id against hubId.
 */
package com.melmevia.android.haicambox.model;

import org.json.JSONObject;

public class Hub {

    static Hub instance;
    public int accountId;
    public String hubName;
    public String hubUuid;
    public int hubId = 0;
    public int hubType;
    public boolean siren;

    private Hub() {

    }

    public static Hub getInstance() {
        if (instance == null) {
            instance = new Hub();
        }
        return instance;
    }

    /**
     * Returns false for account_id 0 or any missing or mistyped key. Fields are assigned as they
     * are read, so a failure after hub_name leaves hubName changed. Only hubName and hubId are
     * stored; the other reads just check that those keys exist.
     */
    public boolean updateFromJson(JSONObject json) {
        try {
            if (json.getInt("account_id") == 0) return false;
            json.getInt("account_id");
            hubName = json.getString("hub_name");
            hubId = json.getInt("hub_id");
            json.getInt("hub_type");
            json.getString("hub_uuid");
            json.getBoolean("is_siren");
            json.getString("timezone");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
