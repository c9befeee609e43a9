package et.cqnl.cqmobile.push.handling;

/**
 * Colour and blink timing (milliseconds on and off) of the notification light.
 */
public class LedInfo
{
    private int color;
    private int on;
    private int off;

    public int getColor()
    {
        return this.color;
    }

    public void setColor(int color)
    {
        this.color = color;
    }

    public int getOn()
    {
        return this.on;
    }

    public void setOn(int on)
    {
        this.on = on;
    }

    public int getOff()
    {
        return this.off;
    }

    public void setOff(int off)
    {
        this.off = off;
    }
}
