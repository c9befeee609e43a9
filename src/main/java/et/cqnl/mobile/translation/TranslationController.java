/*
 * Holds one app-wide dictionary and looks keys up in it, returning the key itself when the
 * dictionary has no entry for it.
 */
package et.cqnl.mobile.translation;

import java.util.Map;

public class TranslationController {
    private static TranslationController instance = new TranslationController();
    private Map<String, String> currentTranslations;

    public static TranslationController getInstance() {
        return instance;
    }

    public void updateTranslations(Map<String, String> currentTranslations) {
        this.currentTranslations = currentTranslations;
    }

    public String translate(String dictionairyKey) {
        // Before the first updateTranslations call, two keys have built-in English text. For
        // example, NrOfMessages gives "There are {0} messages", while any other key comes back
        // unchanged.
        if (this.currentTranslations == null) {
            return getDefaultTranslation(dictionairyKey);
        }
        String translation = this.currentTranslations.get(dictionairyKey);
        return translation != null ? translation : dictionairyKey;
    }

    private String getDefaultTranslation(String dictionairyKey) {
        if (dictionairyKey.equals("SingleMessage")) {
            return "There is 1 message";
        }
        if (dictionairyKey.equals("NrOfMessages")) {
            return "There are {0} messages";
        }
        return dictionairyKey;
    }
}
