// Stand-in for QQ's SDK, which no registry here serves: QQ's login is asked for through an intent to the QQ app,
// whose answer (extras "response", a JSON text, or "errorCode" and "errorMessage") comes back to the listener.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public class Tencent {

    private static final String QQ_PACKAGE = "com.tencent.mobileqq";
    private static JSONObject session;
    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    /**
     * Has an empty body here, whereas QQ's SDK records with it whether the user has granted the
     * privacy permission.
     */
    public static void setIsPermissionGranted(boolean granted) { }

    public static Tencent createInstance(String appId, Context context, String authorities) {
        return new Tencent(appId);
    }

    public boolean isQQInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public int login(Activity activity, IUiListener listener, Map<String, Object> params) {
        if (session != null) {
            listener.onComplete(session);
            return 0;
        }
        Intent intent = new Intent(QQ_PACKAGE + ".LOGIN").setPackage(QQ_PACKAGE).putExtra("appId", appId);
        for (Map.Entry<String, Object> param : params.entrySet()) {
            intent.putExtra(param.getKey(), String.valueOf(param.getValue()));
        }
        activity.startActivityForResult(intent, 11101);
        return 0;
    }

    public void logout(Context context) {
        session = null;
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onCancel();
        } else if (data != null && data.hasExtra("errorCode")) {
            listener.onError(new UiError(data.getIntExtra("errorCode", -1), data.getStringExtra("errorMessage")));
        } else {
            String response = data == null ? null : data.getStringExtra("response");
            try {
                JSONObject json = new JSONObject(response == null ? "{}" : response);
                if (json.length() > 0) {
                    session = json;
                }
                listener.onComplete(json);
            } catch (JSONException e) {
                listener.onError(new UiError(-4, e.getMessage()));
            }
        }
        return true;
    }
}
