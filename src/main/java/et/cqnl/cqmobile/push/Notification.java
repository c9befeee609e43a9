/*
 * Holds one push message: its id, type, sound, text and minimum volume, plus a handled flag that
 * callers set. It is built either from plain values or from the extras of an intent. In the intent
 * case a missing sound may fall back to appSound, and a missing minimumVolume is derived from the
 * type. Type strings are lowercased before lookup in NotificationType, and unknown ones are
 * rejected.
 */
package et.cqnl.cqmobile.push;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import et.cqnl.cqmobile.util.RuntimeController;

import java.lang.reflect.Field;

public class Notification {

    private static final String TAG = "Notification";
    private boolean handled;
    private String messageId;
    private String sound;
    private String message;
    private NotificationType type;
    /**
     * Set only by the intent constructor; objects built from plain values keep 0.
     */
    private int minimumVolume;

    public Notification(String messageId, NotificationType type, String sound, String message) {
        this.messageId = messageId;
        this.type = type;
        this.sound = sound;
        this.message = message;
    }

    public Notification(String messageId, String type, String sound, String message) {
        this(messageId,
                getNotificationType(type),
                sound,
                message
        );
    }

    public Notification(Intent intent) {
        Bundle bundle = intent.getExtras();
        if(bundle != null) {
            this.messageId = bundle.getString("messageId");
            this.sound = bundle.getString("sound");
            // A missing, empty or "Silent" sound falls back to appSound, but only when that extra
            // exists.
            if ((TextUtils.isEmpty(this.sound) || this.sound.equals("Silent")) && bundle.containsKey("appSound")) {
                this.sound = bundle.getString("appSound");
            }
            this.message = bundle.getString("message");
            this.type = getNotificationType(bundle.getString("type"));
            // minimumVolume arrives as a string and is parsed, so a non-numeric value throws
            // NumberFormatException; without it, low messages get 0 and all others get 70.
            if(bundle.containsKey(("minimumVolume")))
                this.minimumVolume = Integer.parseInt(bundle.getString("minimumVolume"));
            else
                this.minimumVolume = this.type == NotificationType.low ? 0 : 70;
        } else {
            throw new IllegalArgumentException("Intent has no extra's, which are required");
        }
    }

    public int getPriority() {
        // The priority is the type's position in the NotificationType declaration, so reordering
        // the enum changes it.
        return type.ordinal();
    }

    public String getMessageId() {
        return messageId;
    }

    public NotificationType getType() {
        return type;
    }

    public String getSound() {
        return sound;
    }

    public int getMinimumVolume() {
        return this.minimumVolume;
    }

    public String getMessage() {
        return message;
    }

    public void setHandled(boolean handled) {
        this.handled = handled;
    }

    public boolean getHandled() {
        return handled;
    }

    private static NotificationType getNotificationType(String type) {
        NotificationType notificationType;
        try {
            // Lowercased before lookup, so LOW and Low both match low; a null type throws
            // NullPointerException from toLowerCase.
            notificationType = NotificationType.valueOf(type.toLowerCase());
        } catch(IllegalArgumentException ex) {
            // The failed lookup is rethrown as UnsupportedOperationException carrying the
            // offending text.
            throw new UnsupportedOperationException(String.format("'%s' is not a valid notification type", type));
        }
        return notificationType;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        // Any failure is logged and whatever was built so far is returned, so toString does not
        // throw.
        try {
            String newLine = System.getProperty("line.separator");

            result.append( this.getClass().getName() );
            result.append( " Object {" );
            result.append(newLine);

            //determine fields declared in this class only (no fields of superclass)
            Field[] fields = this.getClass().getDeclaredFields();

            //print field names paired with their values
            for (Field field : fields) {
                result.append("  ");
                // A field that cannot be read keeps its name and separator but gets no value.
                try {
                    result.append( field.getName() );
                    result.append(": ");
                    result.append( field.get(this) ); //requires access to private field
                } catch (IllegalAccessException ex) {
                    RuntimeController.getInstance().errorLog(TAG, "An exception occurred while generating toString information", ex);
                }
                result.append(newLine);
            }
            result.append("}");
        } catch(Exception ex) {
            RuntimeController.getInstance().errorLog(TAG, "An exception occurred while generating toString information", ex);
        }

        return result.toString();
    }
}
