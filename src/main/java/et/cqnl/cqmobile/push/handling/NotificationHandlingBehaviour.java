package et.cqnl.cqmobile.push.handling;

import android.net.Uri;

import et.cqnl.cqmobile.util.RuntimeController;

import java.lang.reflect.Field;

/**
 * Plain holder of how one notification is presented. Fields not given a default here start as
 * false, 0 or null until a setter changes them.
 */
public class NotificationHandlingBehaviour
{
    //##################################################
    // Constants
    //##################################################
    private static final String TAG = "NotificationHandlingBehaviour";

    //##################################################
    // Members
    //##################################################
    private boolean displayLocalNotification = true;
    private Uri soundResource;
    /**
     * -1 stays in place unless set. The controller sets 45 or 54 for normal and high priority,
     * while low priority and push-test behaviours keep -1.
     */
    private int soundMaximumDurationInSeconds = -1;
    private boolean soundLoop = false;
    private boolean overrideVolume;
    private int minimumVolume;
    private long[] vibrationPattern;
    private long[] dimmedVibrationPattern;
    /**
     * Defaults to 1. Normal and high priority behaviours set it to 10.
     */
    private int vibrationPatternRepeat = 1;
    private boolean startActivity;
    private int priority;
    private LedInfo ledInfo;

    //##################################################
    // Getters and Setters
    //##################################################
    /**
     * Determines wether to display a local notification.
     * Default is true.
     * @return the displayLocalNotification
     */
    public boolean getDisplayLocalNotification()
    {
        return this.displayLocalNotification;
    }

    /**
     * Sets wether to display a local notification.
     * Default is true.
     * @param displayLocalNotification whether to display a local notification or not.
     */
    public void setDisplayLocalNotification(final boolean displayLocalNotification)
    {
        this.displayLocalNotification = displayLocalNotification;
    }

    /**
     * @return the soundResource
     */
    public Uri getSoundResource()
    {
        return this.soundResource;
    }

    /**
     * @param soundResource the soundResource to set
     */
    public void setSoundResource(Uri soundResource)
    {
        this.soundResource = soundResource;
    }

    /**
     * @return the soundMaximumDurationInSeconds
     */
    public int getSoundMaximumDurationInSeconds()
    {
        return this.soundMaximumDurationInSeconds;
    }

    /**
     * @param soundMaximumDurationInSeconds the soundMaximumDurationInSeconds to set
     */
    public void setSoundMaximumDurationInSeconds(int soundMaximumDurationInSeconds)
    {
        this.soundMaximumDurationInSeconds = soundMaximumDurationInSeconds;
    }

    /**
     * @return the soundLoop
     */
    public boolean getSoundLoop()
    {
        return this.soundLoop;
    }

    /**
     * @param soundLoop the soundLoop to set
     */
    public void setSoundLoop(boolean soundLoop)
    {
        this.soundLoop = soundLoop;
    }

    /**
     * @return the minimumVolume
     */
    public int getMinimumVolume()
    {
        return this.minimumVolume;
    }

    /**
     * @param minimumVolume the minimumVolume to set
     */
    public void setMinimumVolume(int minimumVolume)
    {
        this.minimumVolume = minimumVolume;
    }

    /**
     * @return the vibrationPattern
     */
    public long[] getVibrationPattern()
    {
        return this.vibrationPattern;
    }

    /**
     * @param vibrationPattern the vibrationPattern to set
     */
    public void setVibrationPattern(long[] vibrationPattern)
    {
        // The array reference is stored and returned as is, so later changes to the caller's array
        // show up here too.
        this.vibrationPattern = vibrationPattern;
    }

    public long[] getDimmedVibrationPattern()
    {
        return this.dimmedVibrationPattern;
    }
    
    public void setDimmedVibrationPattern(long[] value)
    {
        // Same sharing applies: the array is kept by reference, not copied.
        this.dimmedVibrationPattern = value;
    }

    /**
     * @return the vibrationPatternRepeat
     */
    public int getVibrationPatternRepeat() {
        return vibrationPatternRepeat;
    }

    /**
     * @param vibrationPatternRepeat the vibrationPatternRepeat to set
     */
    public void setVibrationPatternRepeat(int vibrationPatternRepeat) {
        this.vibrationPatternRepeat = vibrationPatternRepeat;
    }

    /**
     * @return the startActivity
     */
    public boolean getStartActivity()
    {
        return this.startActivity;
    }

    /**
     * @param startActivity the startActivity to set
     */
    public void setStartActivity(boolean startActivity)
    {
        this.startActivity = startActivity;
    }

    /**
     * @return the priority
     */
    public int getPriority()
    {
        return this.priority;
    }

    /**
     * @param priority the priority to set
     */
    public void setPriority(int priority)
    {
        this.priority = priority;
    }

    /**
     * @return the ledInfo
     */
    public LedInfo getLedInfo()
    {
        return this.ledInfo;
    }

    /**
     * @param ledInfo the ledInfo to set
     */
    public void setLedInfo(LedInfo ledInfo)
    {
        this.ledInfo = ledInfo;
    }

    //##################################################
    // Overrides
    //##################################################
	/**
	 * Displays information of this behaviour.
	 */       
	@Override
    public String toString()
    {
		final StringBuilder builder = new StringBuilder();
		// Any failure is logged and whatever was built so far is returned, so toString never
		// throws.
		try
		{
			// Uses the platform line separator so each field sits on its own line.
			final String eol = System.getProperty("line.separator");
            builder.append(this.getClass().getName());
            builder.append(" Object {");
            builder.append(eol);
	        
	        // Lists only fields declared on the runtime class, including the static TAG and not
	        // inherited ones. The JDK does not fix their order.
	        for(Field field : this.getClass().getDeclaredFields())
	        {
	        	builder.append("  ");
	        	// The per-field catch keeps the remaining fields. A field that cannot be read
	        	// still shows "name: " with no value.
	        	try
				{
	        		builder.append(field.getName());
		            builder.append(": ");
		            // Null prints as "null", and arrays print as type and hash, not their
		            // elements.
		            builder.append(field.get(this));
				} 
				catch (IllegalAccessException e)
				{
	                //##################################################
	                // Uses the RuntimeController to write a exception.
	                //##################################################
					RuntimeController.getInstance().errorLog(TAG, "An exception occurred while generating toString information", e);
				}
				builder.append(eol);
	        }
	        
	        builder.append("}");
		}
		catch (Exception e)
        {
            //##################################################
            // Uses the RuntimeController to write a exception.
            //##################################################
			RuntimeController.getInstance().errorLog(TAG, "An exception occurred while generating toString information", e);
        } 

        return builder.toString();
	}    
}
