/*
 * Builds outgoing rig payloads by keeping only whitelisted request keys through DashboardView.pickFields
 * and adding identity fields. filterVoltageSettings picks between a nested voltage_adjust form and
 * a flat per-GPU form and tags both with the GPU's pci and device_id. filterRigAction maps each
 * action name to fixed key lists and rejects unknown names.
 */
package net.telmevio.panel;

import org.json.JSONException;
import org.json.JSONObject;

/** Copies only the allowed fields of rig requests and attaches the rig identity. */
final class RigJsonFilter {

  private RigJsonFilter() {}

  static JSONObject filterVoltageSettings(
      final JSONObject request,
      final String rigIdentity,
      final JSONObject selectedGpu
  ) throws JSONException {
    // A voltage_adjust key wins over the flat fields. hardware_id becomes JSONObject.NULL when the
    // GPU lacks it, so the key is always present.
    if (request.has("voltage_adjust")) {
      return new JSONObject()
          .put("voltage_adjust", DashboardView.pickFields(request.getJSONObject("voltage_adjust"), "mv saved epoch clocks"))
          .put("rig_identity", rigIdentity)
          .put("pci", selectedGpu.getString("pci"))
          .put("device_id", selectedGpu.getString("device_id"))
          .put("hardware_id", selectedGpu.has("hardware_id") ? selectedGpu.get("hardware_id") : JSONObject.NULL);
    }
    // opt returns null for a missing key, so an absent individual flag is rejected just like a
    // non-Boolean one.
    if (!(request.opt("individual") instanceof Boolean)) {
      throw new JSONException("Invalid individual GPU mode");
    }
    return DashboardView.pickFields(request, "individual sclk mclk pl fan voltage_mv voltage_offset_mv xbar_ratio_pct")
        .put("rig_identity", rigIdentity)
        .put("pci", selectedGpu.getString("pci"))
        .put("device_id", selectedGpu.getString("device_id"));
  }

  static JSONObject filterRigAction(
      final String action,
      final JSONObject request,
      final String rigIdentity
  ) throws JSONException {
    // Unlike the other actions, this payload carries no rig_identity. Each section appears only if
    // the request has it, so an empty request yields an empty object.
    if ("rig.settings".equals(action)) {
      final JSONObject payload = new JSONObject();
      if (request.has("config")) {
        payload.put("config", DashboardView.pickFields(request.getJSONObject("config"), "pool wallet worker miner gpus restart"));
      }
      if (request.has("limits")) {
        payload.put("limits", DashboardView.pickFields(request.getJSONObject("limits"),
            "chip_max hotspot_max mem_max notify_chip_max notify_hotspot_max notify_mem_max " +
                "temp_action allow_high_temperatures throttle_hours throttle_enabled " +
                "throttle_sclk_pct throttle_mclk_pct"));
      }
      if (request.has("notify")) {
        payload.put("notify", DashboardView.pickFields(request.getJSONObject("notify"), "enabled"));
      }
      return payload;
    }
    if ("tune.set".equals(action)) {
      return DashboardView.pickFields(request, "rig_model individual sclk mclk pl fan").put("rig_identity", rigIdentity);
    }
    if ("gpu.sweep".equals(action)) {
      return DashboardView.pickFields(request, "pci levels memory_levels core_range memory_range voltage")
          .put("rig_identity", rigIdentity);
    }
    throw new JSONException("Unsupported rig action");
  }
}
