/*
 * Static helpers the activities call: a short toast, an alert with a single OK button, a
 * clock-style duration string, and a read of a whole stream into a byte array.
 */
package com.pelritix.buddhaapp.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Small helpers shared by the activities.
 */
public class Utils {

    public static void toast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void alert(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * mm:ss, or h:mm:ss once there are hours.
     */
    public static String formatDuration(int millis) {
        // Integer division drops partial seconds. For example, 3725000 ms gives 3725 s, which is 1
        // hour and 62 % 60 = 2 minutes, with 3725 % 60 = 5 seconds left, printed as 1:02:05.
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;

        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        // The modulo keeps minutes at 59 or below even without hours, so 65000 ms prints as 01:05.
        return String.format(Locale.US, "%02d:%02d", minutes, seconds % 60);
    }

    /**
     * All bytes of the stream, or null when it cannot be read.
     */
    public static byte[] streamBytes(InputStream is) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;

        try {
            // read returns -1 only at end of stream. The stream is not closed here, so closing it
            // stays with the caller.
            while ((count = is.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            // A failure part-way discards every byte already read.
            return null;
        }
        return out.toByteArray();
    }
}
