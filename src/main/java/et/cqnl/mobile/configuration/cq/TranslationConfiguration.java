/*
 * Stores the translation language code, defaulting to "en", and the translations' last-modified
 * date, null until set, as two configuration values under the TRANSLATION component. Getters read
 * the loaded values, and setters write through the application context from RuntimeController.
 * load reads every registered value once. After that, each SharedPreferences change reloads all
 * values, whatever the key, and notifies listeners through signalSettingValueChanged.
 */
package et.cqnl.mobile.configuration.cq;

import android.content.Context;
import android.content.SharedPreferences;

import et.cqnl.cqmobile.util.RuntimeController;
import et.cqnl.mobile.configuration.Configuration;
import et.cqnl.mobile.configuration.ConfigurationComponent;

import java.util.Date;

public final class TranslationConfiguration extends Configuration implements SharedPreferences.OnSharedPreferenceChangeListener
{

  private static final String KEY_TRANSLATION_LAST_MODIFIED = "TranslationLastModified";
  private static final String KEY_TRANSLATION_CURRENT_LANGUAGE_CODE = "TranslationLanguageCode";
  public static final String DEFAULT_LANGUAGE_CODE = "en";

  private boolean loaded = false;
  private final static String TAG = TranslationConfiguration.class.getSimpleName();

  public TranslationConfiguration()
  {
    super(ConfigurationComponent.TRANSLATION);

    AddConfigurationValue(new ConfigurationValue<>(KEY_TRANSLATION_CURRENT_LANGUAGE_CODE, String.class, DEFAULT_LANGUAGE_CODE, false));
      AddConfigurationValue(new ConfigurationValue<>(KEY_TRANSLATION_LAST_MODIFIED, Date.class, null, false));
  }

  public Date getLastModified()
  {
    return getDateValue(KEY_TRANSLATION_LAST_MODIFIED);
  }

  public void setLastModified(Date value)
  {
    setValue(RuntimeController.getInstance().getApplicationContext(), KEY_TRANSLATION_LAST_MODIFIED, value);
  }

    public String getCurrentLanguageCode()
    {
        return getStringValue(KEY_TRANSLATION_CURRENT_LANGUAGE_CODE);
    }

    public void setCurrentLanguageCode(String value)
    {
        setValue(RuntimeController.getInstance().getApplicationContext(), KEY_TRANSLATION_CURRENT_LANGUAGE_CODE, value);
    }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
  {
    // A change arriving before the first load is ignored, because that load reads the current
    // values anyway.
    if (!loaded) return;

    // Reloads every registered value rather than only the changed key.
    loadPreferences(RuntimeController.getInstance().getApplicationContext());

    this.signalSettingValueChanged();
  }

  @Override
  public void load(Context context)
  {
    // The flag makes repeated load calls do nothing; after the first, only
    // onSharedPreferenceChanged refreshes values.
    if (!loaded)
    {
      loadPreferences(context);
      loaded = true;
    }
  }

  private void loadPreferences(Context context)
  {
    for (String key : configurationValues.keySet())
    {
      ConfigurationValue value = configurationValues.get(key);
      value.load(context);
    }
  }
}
