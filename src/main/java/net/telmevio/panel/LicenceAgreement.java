/*
 * Shows the bundled licence text in a dialog until the user accepts it, and remembers acceptance
 * per version of the text. Because the stored value is a hash of the text, any change to the asset
 * brings the dialog back. Accepting restarts the activity, and refusing, cancelling or any error
 * closes it.
 */
package net.telmevio.panel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

final class LicenceAgreement {
    private LicenceAgreement() {
    }

    // Returns false once the current agreement text was accepted; true while the dialog is shown
    // or the activity is finishing. Acceptance is stored as a hash of the normalized text.
    static boolean showLicenceAgreement(Activity activity) {
        // UI strings are Russian when the default locale's language is ru, and English otherwise.
        boolean russian = Locale.getDefault().getLanguage().equals("ru");
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (InputStream input = activity.getAssets().open("LICENSE.txt")) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    raw.write(buffer, 0, read);
                }
            }
            // Normalizing CRLF to LF gives the same hash for the same text whatever line endings
            // the asset uses.
            String text = new String(raw.toByteArray(), StandardCharsets.UTF_8)
                    .replace("\r\n", "\n");
            // This is the Base64 form of the 32-byte digest, a 44-character string stored under
            // edition.
            String edition = Base64.encodeToString(MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
            SharedPreferences prefs =
                    activity.getSharedPreferences("licence_agreement", Context.MODE_PRIVATE);
            if (edition.equals(prefs.getString("edition", ""))) return false;
            // Exit and dismissing the dialog both close the activity, so the activity can only
            // continue through acceptance.
            new AlertDialog.Builder(activity)
                    .setTitle(russian ? "Лицензионное соглашение" : "Software licence agreement")
                    .setMessage(text)
                    .setNegativeButton(russian ? "Выйти" : "Exit",
                            (dialogInterface, i) -> activity.finish())
                    .setOnCancelListener(dialogInterface -> activity.finish())
                    .setPositiveButton(russian ? "Принимаю" : "I accept", (dialogInterface, i) -> {
                        // commit() writes synchronously, so the acceptance is on disk before
                        // recreate() restarts the activity, where the check above then returns
                        // false. If the write fails, the activity closes instead.
                        if (prefs.edit()
                                .putString("edition", edition)
                                .putLong("acceptedAt", System.currentTimeMillis())
                                .commit()) {
                            activity.recreate();
                        } else {
                            activity.finish();
                        }
                    })
                    .show();
            return true;
        } catch (Exception error) {
            // Any failure reading or hashing the text shows a message and closes the activity;
            // returning true tells the caller not to continue.
            Toast.makeText(activity, russian
                    ? "Не удалось открыть соглашение" : "Could not open the agreement",
                    Toast.LENGTH_LONG).show();
            activity.finish();
            return true;
        }
    }
}
