/*
 * Handles the showEmailComposer plugin call by building an Android ACTION_SEND intent from the
 * call's options and starting it through the plugin context. Any other method name gets
 * INVALID_METHOD with an empty JSON object. SUCCESS means only that startActivity returned without
 * throwing.
 */
package com.brightcove.plugins.emailcomposer;

import android.content.Intent;

import com.brightcove.android.api.BasePlugin;
import com.brightcove.android.api.MethodCall;
import com.brightcove.android.api.MethodCallResult;
import com.brightcove.android.api.MethodCallResult.Status;

import org.json.JSONObject;

public class EmailComposer extends BasePlugin {

    /**
     * The method that will show the Email Composer
     */
    private static final String METHOD_SHOW_EMAIL_COMPOSER = "showEmailComposer";

    @Override
    public MethodCallResult execute(MethodCall call) throws IllegalArgumentException {
        String method = call.getMethodName();
        // The match ignores case, so "SHOWEMAILCOMPOSER" also matches; a null name falls through
        // to INVALID_METHOD.
        if (METHOD_SHOW_EMAIL_COMPOSER.equalsIgnoreCase(method)) {
            return showEmailComposer(call);
        } else {
            return createMethodCallResult(Status.INVALID_METHOD, new JSONObject());
        }
    }

    private MethodCallResult showEmailComposer(MethodCall call) {
        // Recipient options default to null so that their extras are left out entirely, while
        // subject and body default to "" and are always set.
        String toRecipients = call.getOptions("toRecipients", null);
        String ccRecipients = call.getOptions("ccRecipients", null);
        String bccRecipients = call.getOptions("bccRecipients", null);
        String subject = call.getOptions("subject", "");
        String body = call.getOptions("body", "");
        boolean isHtml = call.getOptions("isHTML", false);

        MethodCallResult r = null;
        try {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            String type = "text/plain";
            // isHTML changes only the MIME type; the body still goes out as EXTRA_TEXT.
            if (isHtml) {
                type = "text/html";
            }
            emailIntent.setType(type);
            if (toRecipients != null) {
                emailIntent.putExtra(Intent.EXTRA_EMAIL, toRecipients.split(","));
            }
            if (ccRecipients != null) {
                emailIntent.putExtra(Intent.EXTRA_CC, ccRecipients.split(","));
            }
            if (bccRecipients != null) {
                emailIntent.putExtra(Intent.EXTRA_BCC, bccRecipients.split(","));
            }
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, body);

            getPluginContext().startActivity(emailIntent);
        } catch (Exception e) {
            // Any exception while building or starting the intent becomes an ERROR result with no
            // result payload; r stays null otherwise.
            r = MethodCallResult.builder().setStatus(Status.ERROR).build();
        }
        if (r == null) {
            r = MethodCallResult.builder().setStatus(Status.SUCCESS).build();
        }
        return r;
    }

    // Create plugin method call result
    private MethodCallResult createMethodCallResult(Status s, JSONObject m) {
        return MethodCallResult.builder().setStatus(s).setResult(m).build();
    }

}
