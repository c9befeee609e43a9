/*
 * Writes one message as pipe-delimited text into a caller-owned StringBuffer. start writes the
 * interface name, message name and reference id. Each serialize overload turns a non-null value
 * into an escaped name=value entry, stages it in a second buffer and counts it. end then writes
 * the count, the staged entries and at most one payload section with a length prefix. Nested
 * objects and object lists are written by running a fresh context into a separate buffer and
 * splicing its text in, so each context serves one message in the order start, parameters,
 * payload, end.
 */
package et.cqnl.mobile.messagehandling;

import et.cqnl.util.Base64;
import et.cqnl.util.StringTools;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class TextSerializingContext implements ISerializingContext
{
	/**
	 * Output shared with the caller. Parameters go to parameterStringBuilder first because end
	 * must write their count ahead of them.
	 */
	private StringBuffer stringBuilder = null;
	private String messageName = null;
	/**
	 * When set, end writes this and ignores binaryPayload, and any later non-null string parameter
	 * throws.
	 */
	private String payload = null;
	private String binaryPayload = null;
	/**
	 * One per staged entry. A whole nested obj or list entry counts as one, whatever it holds.
	 */
	private int numberOfParameters = 0;
	private StringBuffer parameterStringBuilder = new StringBuffer();
	
	/**
	 * Rejecting null here means no later append can fail partway through a message.
	 */
	public TextSerializingContext(StringBuffer stringBuilder) throws IllegalArgumentException
	{
		if (stringBuilder == null)
		{
			throw new IllegalArgumentException("stringBuilder");
		}
		this.stringBuilder = stringBuilder;
	}

	public void start(String interfaceName, String messageName, String referenceMessageId)
	{
		if (interfaceName == null || interfaceName.length() == 0)
		{
			throw new IllegalArgumentException("Empty interface name encountered while serializing message");
		}
		
		if (messageName == null || messageName.length() == 0)
		{
			throw new IllegalArgumentException("Empty message name encountered while serializing message");
		}

		if (referenceMessageId == null || referenceMessageId.length() == 0)
		{
			throw new IllegalArgumentException("Empty id encountered while serializing message");
		}
		
		// A context that already has a message name, a counted parameter or a text payload is
		// refused, so a second start cannot splice two headers into one buffer.
		if (this.messageName != null || numberOfParameters != 0 || payload != null)
		{
			throw new RuntimeException("Serializing context reused or incorrect serializing order");
		}
		
		this.messageName = messageName;
		
		// For example, ("Alarm", "Raise", "42") appends "Alarm|Raise|42|". The header values are
		// not escaped.
		stringBuilder.append(interfaceName);
		stringBuilder.append("|");
		stringBuilder.append(messageName);
		stringBuilder.append("|");
		stringBuilder.append(referenceMessageId);
		stringBuilder.append("|");
	}
	
	public void end()
	{
		// For example, parameters a=1 and b=x with payload "hi" append "2|a=1|b=x|_PLL=2|hi|". The
		// payload is written unescaped, so only its char-count prefix marks where it ends.
		stringBuilder.append(Integer.toString(numberOfParameters));
		stringBuilder.append("|");
		stringBuilder.append(parameterStringBuilder.toString());
		if (payload != null)
		{
			stringBuilder.append("_PLL");
			stringBuilder.append("=");
			stringBuilder.append(Integer.toString(payload.length()));
			stringBuilder.append("|");
			stringBuilder.append(payload);
			stringBuilder.append("|");
		}
		else if (binaryPayload != null)
		{
			stringBuilder.append("_BPLL");
			stringBuilder.append("=");
			stringBuilder.append(Integer.toString(binaryPayload.length()));
			stringBuilder.append("|");
			stringBuilder.append(binaryPayload);
			stringBuilder.append("|");
		}
	}
	
	public String serialize(String name, String value)
	{
		if (name == null)
		{
			throw new IllegalArgumentException("name");
		}
		
		// A null value writes nothing and leaves the count unchanged. The name is still checked
		// first.
		if (value != null)
		{
			// Once a text payload is stored, no more parameters may follow.
			if (payload != null)
			{
				throw new RuntimeException("Serializing context reused or incorrect serializing order");
			}
			parameterStringBuilder.append(name);
			parameterStringBuilder.append("=");
			// "@" is escaped before "|" and "=" so the result can be undone. For example, "a|b=@"
			// becomes "a@pb@e@a".
			parameterStringBuilder.append(escape(value));
			parameterStringBuilder.append("|");
			numberOfParameters++;
		}
		return value;
	}
	
	public int serialize(String name, int value)
	{
		serialize(name, Integer.toString(value));
		return value;
	}
	
	public boolean serialize(String name, boolean value)
	{
		// Always writes "true" or "false".
		serialize(name, (new Boolean(value)).toString());
		return value;
	}
	
	public double serialize(String name, double value)
	{
		// Uses Double.toString form, e.g. 1.5 as "1.5" and 1e10 as "1.0E10".
		serialize(name, Double.toString(value));
		return value;
	}
	
	public byte[] serialize(String name, byte[] value)
	{
		// A null array returns before the name is checked, so a null name with a null array does
		// not throw.
		if (value != null)
		{
			serialize(name, Base64.toBase64String(value));
		}
		
		return value; 
	}

	/**
	 * A null date writes nothing. Otherwise written as "YYYY-MM-DDThh:mm:ss-00:00" from the
	 * default-zone Calendar fields. The "-00:00" suffix is fixed and does not depend on the zone.
	 */
	public final Date serialize(String name, Date value)
	{
		if (value == null)
		{
			return value;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(value);
		
		StringBuffer sbTime = new StringBuffer();
		sbTime.append(calendar.get(Calendar.YEAR));
		sbTime.append('-');
		// Calendar.MONTH is zero-based, hence +1. Each field below is zero-padded to two digits,
		// e.g. month 3 as "03".
		int month = calendar.get(Calendar.MONTH)+1;
		if (month < 10)
		{
			sbTime.append("0");
		}
		sbTime.append(month);
		sbTime.append('-');
		int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
		if (dayOfMonth < 10)
		{
			sbTime.append("0");
		}
		sbTime.append(dayOfMonth);
		
		sbTime.append('T');
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		if (hour < 10)
		{
			sbTime.append("0");
		}
		sbTime.append(hour);
		sbTime.append(':');
		int minute = calendar.get(Calendar.MINUTE);
		if (minute < 10)
		{
			sbTime.append("0");
		}
		sbTime.append(minute);
		sbTime.append(':');
		int second = calendar.get(Calendar.SECOND);
		if (second < 10)
		{
			sbTime.append("0");
		}
		sbTime.append(second);
		sbTime.append("-00:00");
		
		serialize(name, sbTime.toString());
		
		return value;
	}
	
	/**
	 * Writes "objlist:name|count|" and then every element's nested output back to back. A null or
	 * empty list writes nothing and is not counted. Any element that is not a MessageObject fails
	 * with ClassCastException.
	 */
	public Vector serialize(String name, Vector value, MessageObjectFactory factory)
	{
		if (name == null)
		{
			throw new IllegalArgumentException("name");
		}
		
		if (value != null && !value.isEmpty())
		{
			parameterStringBuilder.append("objlist:");
			parameterStringBuilder.append(name);
			parameterStringBuilder.append("|");
			parameterStringBuilder.append(value.size());
			parameterStringBuilder.append("|");
			
			StringBuffer sb = new StringBuffer();
			Vector list = value;
			Enumeration elements = list.elements();
			while (elements.hasMoreElements())
			{
				MessageObject messageObject = (MessageObject) elements.nextElement();
				// Each element gets its own context, so its parameter count and payload state
				// start at zero. All the contexts append to sb in list order.
				TextSerializingContext context = new TextSerializingContext(sb);
				messageObject.serialize(context);
				context.end();
			}
			
			parameterStringBuilder.append(sb);
			numberOfParameters++;
		}
		
		return value;
	}

	/**
	 * Each element is appended through its string form and followed by "|". For example, ["x","y"]
	 * named n gives "typelist:n|2|x|y|". A null or empty list writes nothing.
	 */
	public Vector serialize(String name, Vector value, Class type)
	{
		if (name == null)
		{
			throw new IllegalArgumentException("name");
		}

		if (value != null && !value.isEmpty())
		{
			parameterStringBuilder.append("typelist:");
			parameterStringBuilder.append(name);
			parameterStringBuilder.append("|");
			parameterStringBuilder.append(value.size());
			parameterStringBuilder.append("|");
			Vector list = value;
			Enumeration elements = list.elements();
			while (elements.hasMoreElements())
			{
				parameterStringBuilder.append(elements.nextElement());
				parameterStringBuilder.append("|");
			}
			numberOfParameters++;
		}

		return value;
	}
	
	/**
	 * Writes "obj:name|" followed by the object's full nested output from a fresh context, and
	 * counts it as one parameter.
	 */
	public MessageObject serialize(String name, MessageObject value, MessageObjectFactory factory)
	{
		if (name == null)
		{
			throw new IllegalArgumentException("name");
		}
		
		if (value != null)
		{
			parameterStringBuilder.append("obj:");
			parameterStringBuilder.append(name);
			parameterStringBuilder.append("|");
			StringBuffer sb = new StringBuffer();
			TextSerializingContext context = new TextSerializingContext(sb);
			value.serialize(context);
			context.end();
			parameterStringBuilder.append(sb);
			numberOfParameters++;
		}
		return value;
	}
	
	/**
	 * Only stores the text; nothing is written until end. It may come after parameters, but string
	 * parameters may not come after it.
	 */
	public String serializePayload(String payload)
	{
		this.payload = payload;
		return payload;
	}

	/**
	 * Written by end only when no text payload is set, under the "_BPLL" marker.
	 */
	public String serializeBinaryPayload(String payload)
	{
		this.binaryPayload = payload;
		return payload;
	}
	
	private String escape(String parameter)
	{
		// The replacement order matters: "@" must go first, or the "@" in "@p" and "@e" would be
		// escaped again.
		return StringTools.replace(StringTools.replace(StringTools.replace(parameter, "@", "@a"), "|", "@p"), "=", "@e");
	}
}
