// Stand-in for the on-device Xray core (renreNo.RenreNo), which is not served. It answers the
// apiVersion 1 envelope that renreNoRequest builds, for the calls XrayVpnService makes: runXray
// checks the config it is given and marks the core running, stopXray stops it, getXrayState
// reports it. It moves no traffic.
package renreNo;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RenreNo {
  private static boolean running;

  private RenreNo() {
  }

  public static void touch() {
  }

  public static synchronized String invoke(String request) {
    try {
      JSONObject envelope = new JSONObject(request);
      if (envelope.optInt("apiVersion") != 1) {
        return failure("unsupported apiVersion");
      }
      switch (envelope.getString("method")) {
        case "runXray":
          String problem = configProblem(envelope.getJSONObject("payload").getString("config"));
          if (problem != null) {
            return failure(problem);
          }
          running = true;
          return new JSONObject().put("success", true).toString();
        case "stopXray":
          running = false;
          return new JSONObject().put("success", true).toString();
        case "getXrayState":
          return new JSONObject().put("success", true)
              .put("data", new JSONObject().put("running", running)).toString();
        default:
          return failure("unknown method");
      }
    } catch (JSONException error) {
      return failure("invalid request: " + error.getMessage());
    }
  }

  private static String configProblem(String config) throws JSONException {
    JSONObject root = new JSONObject(config);
    String fd = root.getJSONObject("env").optString("xray.tun.fd");
    if (!fd.matches("[0-9]+")) {
      return "xray.tun.fd is missing";
    }
    if (root.getJSONArray("inbounds").length() == 0) {
      return "no inbounds";
    }
    JSONObject proxy = root.getJSONArray("outbounds").getJSONObject(0);
    JSONObject settings = proxy.getJSONObject("settings");
    if (!"vless".equals(proxy.optString("protocol")) || settings.optString("id").isEmpty()
        || settings.optInt("port") <= 0 || settings.optString("address").isEmpty()) {
      return "invalid vless outbound";
    }
    return null;
  }

  private static String failure(String message) {
    try {
      return new JSONObject().put("success", false).put("error", message).toString();
    } catch (JSONException error) {
      throw new IllegalStateException(error);
    }
  }
}
