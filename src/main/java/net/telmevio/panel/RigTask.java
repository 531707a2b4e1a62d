/*
 * Wraps one call to DashboardRigs.fetchDirectRigUnchecked as a Callable, so the fetch of a single
 * rig can be handed to an executor and run in parallel with the others. The constructor only
 * stores its arguments, and call() passes them on unchanged and in the same order.
 */
package net.telmevio.panel;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.Callable;

import org.json.JSONObject;

/** One rig of the direct fan-out in DashboardRigs. */
final class RigTask implements Callable<JSONObject> {
    private final CredentialStore credentials;
    private final String canonical;
    private final LanClient lan;
    private final JSONObject record;
    private final String inventoryName, ownerName;
    private final SharedPreferences prefs;
    private final Context context;

    RigTask(CredentialStore credentials, String canonical, LanClient lan, JSONObject record,
            String inventoryName, String ownerName, SharedPreferences prefs, Context context) {
        this.credentials = credentials;
        this.canonical = canonical;
        this.lan = lan;
        this.record = record;
        this.inventoryName = inventoryName;
        this.ownerName = ownerName;
        this.prefs = prefs;
        this.context = context;
    }

    /**
     * call() declares no checked exception, so anything it throws is an unchecked exception from
     * fetchDirectRigUnchecked, and a Future of this task fails with that.
     */
    @Override
    public JSONObject call() {
        return DashboardRigs.fetchDirectRigUnchecked(credentials, canonical, lan, record, inventoryName,
                ownerName, prefs, context);
    }
}
