/*
 * Filters a panel JSON object down to the fields allowed for one of three rig actions, and rejects
 * any other action name.
 */
package net.telmevio.panel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps only the panel JSON fields that each rig action accepts.
 */
final class RigParams {
    static JSONObject buildRigParams(final String action, final JSONObject panel,
	                                 final String rig) throws JSONException {
		String fields;
		// For rig.settings, only the config, limits and notify sub-objects that are present are
		// copied, each narrowed to its own field list, and the method returns without adding
		// rig_identity or using rig.
		if ("rig.settings".equals(action)) {
			JSONObject params = new JSONObject();
			if (panel.has("config"))
				params.put("config", DashboardView.pickFields(panel.getJSONObject("config"),
						"pool wallet worker miner gpus restart"));
			if (panel.has("limits"))
				params.put("limits", DashboardView.pickFields(panel.getJSONObject("limits"),
						"chip_max hotspot_max mem_max notify_chip_max notify_hotspot_max notify_mem_max " +
								"temp_action allow_high_temperatures throttle_hours throttle_enabled " +
								"throttle_sclk_pct throttle_mclk_pct"));
			if (panel.has("notify"))
				params.put("notify", DashboardView.pickFields(panel.getJSONObject("notify"), "enabled"));
			return params;
		}
		// Any action other than the three listed throws JSONException, so callers handle it the
		// same way as malformed JSON.
		if ("tune.set".equals(action))
			fields = "rig_model individual sclk mclk pl fan";
		else if ("gpu.sweep".equals(action))
			fields = "pci levels memory_levels core_range memory_range voltage";
		else
			throw new JSONException("Unsupported rig action");
		// For tune.set and gpu.sweep, the filtered object gets rig_identity set to rig; put
		// returns that same object, which lets the return chain it.
		return DashboardView.pickFields(panel, fields).put("rig_identity", rig);
	}
}
