/*
 * Message object holding a list of beacon elements and a timestamp. The default constructor starts
 * with an empty list and the construction time. serializeParameters hands both fields to a context
 * under the keys "a" and "b".
 */
package et.cqnl.mobile.messages.personalalarm;

import et.cqnl.mobile.messagehandling.ISerializingBaseContext;
import et.cqnl.mobile.messagehandling.MessageObject;

import java.util.Date;
import java.util.Vector;

public class BeaconScanSnapshot extends MessageObject
{
	private Vector beaconElement = new Vector();
	private Date timeStamp = new Date();

	public BeaconScanSnapshot()
	{
	}

	public BeaconScanSnapshot(Vector beaconElement, Date timeStamp)
	{
		this.beaconElement = beaconElement;
		this.timeStamp = timeStamp;
	}

	public void setBeaconElement(Vector beaconElement)
	{
		this.beaconElement = beaconElement;
	}

	public Vector getBeaconElement()
	{
		return beaconElement;
	}

	public void setTimeStamp(Date timeStamp)
	{
		this.timeStamp = timeStamp;
	}

	public Date getTimeStamp()
	{
		return timeStamp;
	}

	/**
	 * Each field takes the value the context returns; TextSerializingContext returns its argument
	 * unchanged. With that context, an empty list writes nothing, and the date is written as text.
	 */
	protected void serializeParameters(ISerializingBaseContext ctxt)
	{
		BeaconMessageObjectFactory beaconFactory = new BeaconMessageObjectFactory();
		beaconElement = ctxt.serialize("a", beaconElement, beaconFactory);

		timeStamp = ctxt.serialize("b", timeStamp);
	}
}
