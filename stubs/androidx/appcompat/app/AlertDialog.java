/*
 * Stand-in for androidx.appcompat's AlertDialog, which is not served here: its Builder hands on to
 * the framework's android.app.AlertDialog.
 */
package androidx.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;

public class AlertDialog {
    public static class Builder {
        private final android.app.AlertDialog.Builder builder;

        public Builder(Context context) {
            builder = new android.app.AlertDialog.Builder(context);
        }

        public Builder setMessage(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
            builder.setNeutralButton(text, listener);
            return this;
        }

        public android.app.AlertDialog create() {
            return builder.create();
        }
    }
}
