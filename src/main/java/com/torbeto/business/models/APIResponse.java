/*
 * Base shape of a server reply: status code, error type and message. Static helpers turn a failed
 * reply or a thrown error into one user-facing string and show it as a toast or through
 * CommonHelper's message box. Both display helpers do nothing when no message results.
 */
package com.torbeto.business.models;

import android.content.Context;
import android.widget.Toast;

import com.torbeto.util.CommonHelper;

import java.util.Map;

public class APIResponse {
    public int httpCode;
    public String errtype;
    public String msg;

    public static void showErrorByToast(
            Context context,
            Throwable tr,
            APIResponse response) {
        String errMsg = getErrorMessage(context, tr, response);
        if (errMsg != null) {
            Toast.makeText(context, errMsg, Toast.LENGTH_LONG).show();
        }
    }

    public static void showErrorByMessageBox(
            Context context,
            Throwable tr,
            APIResponse response) {
        String errMsg = getErrorMessage(context, tr, response);
        if (errMsg != null) {
            CommonHelper.showMessageBox(context, errMsg);
        }
    }

    /**
     * Precedence: an errtype of ok gives null. Otherwise a non-blank msg is used, trimmed. Failing
     * that, the throwable's message is used, with any message starting "Failed to connect"
     * replaced by a fixed network-error text; with no throwable the result is null. Example:
     * errtype auth with msg " Bad password " yields "Bad password".
     */
    private static String getErrorMessage(
            Context context,
            Throwable tr,
            APIResponse response) {
        String errMsg = null;
        if (response != null && response.errtype != null && response.errtype.equals("ok")) {
            return errMsg;
        }
        else if (response != null && response.msg != null && !response.msg.trim().equals("")) {
            errMsg = response.msg.trim();
        }
        else {
            if (tr != null) {
                errMsg = (tr.getMessage() != null && tr.getMessage().startsWith("Failed to connect"))
                        ? "无法获取数据，请检查您的网络连接或稍后再试。"
                        : tr.getMessage();
            }
        }
        return errMsg;
    }

    public static class GeneralAPIResponse extends APIResponse {
        /**
         * Untyped return payload for replies without a dedicated subclass.
         */
        public Map<String, Object> ret;
    }
}
