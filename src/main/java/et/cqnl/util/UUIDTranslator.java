package et.cqnl.util;

import android.text.TextUtils;

import et.cqnl.cqmobile.util.RuntimeController;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds human-readable names for java.util.UUID keys. The full name is required because this
 * package has its own UUID class.
 */
public class UUIDTranslator
{
	private static final String TAG = "UUIDTranslator";
	
	private Map<java.util.UUID, String> uuidTranslations;

	/**
	 * Construct a new instance of UUIDTranslator
	 */
	public UUIDTranslator()
	{
		this.uuidTranslations = new HashMap<java.util.UUID, String>();
	}

	/**
	 * Add a translation to the UUIDTranslator
	 * 
	 * @param uuid
	 *        The uuid to add
	 * @param translation
	 *        The description to associate with the uuid
	 */
	public synchronized void addTranslation(java.util.UUID uuid, String translation)
	{
		// The first translation for a uuid is kept; later ones are only logged.
		if (!uuidTranslations.containsKey(uuid))
		{
			uuidTranslations.put(uuid, translation);
		}
		else
		{
			RuntimeController.getInstance().warningLog(TAG, "add translation called for already existing uuid");
		}
	}

	/**
	 * Translate an array of UUIDs
	 * 
	 * @param uuids
	 *        The array of UUIDs to translate
	 * @return A string representing the entire array of UUIDs
	 */
	public String translate(java.util.UUID[] uuids)
	{
		String[] translations = new String[uuids.length];
		for (int i = 0; i < uuids.length; i++)
		{
			translations[i] = translate(uuids[i]);
		}
		// An empty array yields ""; two entries give, e.g., "Name[uuid] OR uuid".
		return TextUtils.join(" OR ", translations);
	}

	/**
	 * Translate a UUID
	 * 
	 * @param uuid
	 *        The UUID to translate
	 * @return A String describing the UUID, or the plain UUID string if no description is available
	 */
	public synchronized String translate(java.util.UUID uuid)
	{
		String answer;

		if (uuidTranslations.containsKey(uuid))
		{
			// Output is "description[uuid]".
			answer = String.format("%s[%s]", uuidTranslations.get(uuid), uuid.toString());
		}
		else
		{
			answer = uuid.toString();
		}

		return answer;
	}
}
