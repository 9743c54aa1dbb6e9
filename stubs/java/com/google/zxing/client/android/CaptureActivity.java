/*
 * Shows one line of text and sets RESULT_CANCELED already in onCreate, so a caller that started it
 * for a result gets a cancel with no scan.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for the QR scanner activity (a camera app that can't be had here): it shows a line of
 * text and, having no camera to scan with, returns RESULT_CANCELED when the user leaves it. A
 * scan's answer is the "SCAN_RESULT" string extra of a RESULT_OK result.
 */
public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("QR scanner stand-in: no camera here.");
        setContentView(text);
        setResult(RESULT_CANCELED);
    }
}
