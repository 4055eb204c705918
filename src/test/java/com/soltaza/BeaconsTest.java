/*
 * Checks the beacons step against the local table. Each run stores a json that holds only a
 * beacons array and calls app.beacons. The table is then read back as the id, + or - for enabled,
 * and the message, with a space after each row.
 */
package com.soltaza;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.database.Cursor;

import org.json.JSONObject;
import org.junit.Test;

public class BeaconsTest extends AppsBuilderTestBase {
    private final AppsBuilderApplication.ABResult[] result = new AppsBuilderApplication.ABResult[1];

    private void runBeacons(Activity activity, String beacons) throws Exception {
        result[0] = null;
        AppsBuilderApplication.setJsonApp(app, new JSONObject("{\"beacons\":" + beacons + "}"));
        app.beacons(activity, new AppsBuilderApplication.OnJobCompleteListener() {
            public void callback(AppsBuilderApplication.ABResult r) {
                result[0] = r;
            }
        });
        // Checked right after the call, so the test expects beacons to answer before it returns.
        assertEquals(AppsBuilderApplication.ABResult.SUCCESS, result[0]);
    }

    private String stored() {
        DBBeaconsAdapter db = new DBBeaconsAdapter(app);
        db.open();
        Cursor c = db.getAllBeacons();
        StringBuilder rows = new StringBuilder();
        while (c.moveToNext()) {
            rows.append(c.getInt(c.getColumnIndex("_id"))).append(c.getInt(c.getColumnIndex("enabled")) == 1 ? "+" : "-")
                    .append(c.getString(c.getColumnIndex("message"))).append(' ');
        }
        c.close();
        db.close();
        return rows.toString();
    }

    @Test
    public void beaconsAreInsertedUpdatedAndDisabled() throws Exception {
        Activity activity = plainActivity();
        // The sample json holds one enabled beacon, with id 7.
        runBeacons(activity, sampleApp().getJSONArray("beacons").toString());
        assertEquals("7+Welcome to the shop ", stored());
        runBeacons(activity, "[{\"id\":7,\"enabled\":true,\"message\":\"Sale\"},{\"id\":8,\"enabled\":true,\"message\":\"Exit\"}]");
        // 7 is updated in place and 8 is inserted as a new row.
        assertEquals("7+Sale 8+Exit ", stored());
        // Leaving 7 out of the list keeps its row but disables it.
        runBeacons(activity, "[{\"id\":8,\"enabled\":true,\"message\":\"Exit\"}]");
        assertEquals("7-Sale 8+Exit ", stored());
    }

    @Test
    public void noBeaconsGoesOnAtOnce() throws Exception {
        runBeacons(plainActivity(), "[]");
        // An empty list stores nothing and still answers SUCCESS.
        assertEquals("", stored());
    }
}
