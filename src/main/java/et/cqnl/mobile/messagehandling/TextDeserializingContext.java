/*
 * Reads one message or nested object from the text format. start parses everything up front into
 * tables, so the serialize methods are then simple lookups by name, and end clears the tables;
 * MessageBase calls start, the parameter reads, then end, and reads must fall between the two. The
 * text is a parameter count followed by that many entries, each a "name=value|" pair, an "obj:"
 * object, an "objlist:" list of objects or a "typelist:" list of values, then optional "_PLL" and
 * "_BPLL" payloads. Nested objects get their own contexts over the shared tokenizer.
 */
package et.cqnl.mobile.messagehandling;

import et.cqnl.util.Base64;
import et.cqnl.util.StringTools;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class TextDeserializingContext implements IDeserializingContext
{
	private String                  payload               = null;
	private String                  binaryPayload         = null;
	/**
	 * Values stay in escaped form here and are unescaped only when read.
	 */
	private Hashtable               nameValuePairParameters   = new Hashtable();
	/**
	 * Name mapped to a nested context that has already parsed its own part of the text.
	 */
	private Hashtable               objectParameters      = new Hashtable();
	/**
	 * Name mapped to a Vector of nested contexts, one per list element.
	 */
	private Hashtable               objectListParameters  = new Hashtable();
	/**
	 * Name mapped to a Vector of raw value strings.
	 */
	private Hashtable               typeListParameters  = new Hashtable();
	private StringTokenizer         tokenizer;
	/**
	 * Raw bytes of the whole message, used only to pull out the binary payload.
	 */
	private byte[] rawInput;

	public TextDeserializingContext(StringTokenizer tokenizer, byte[] rawInput)
		throws IllegalArgumentException
	{
		if( tokenizer == null )
			throw new IllegalArgumentException("tokenizer");

		this.tokenizer = tokenizer;
		this.rawInput = rawInput;
	}


	public TextDeserializingContext(StringTokenizer tokenizer)
	{
	  this(tokenizer, null);
	}

	public void start(String interfaceName, String name, String id)
	{

		try
		{
			// Trace of "2|a=1|obj:o|1|b=x|": the count is 2, "a" maps to "1", then "obj:o" starts
			// a nested context that reads its own count 1 and maps "b" to "x".
			int paramCount = Integer.parseInt(tokenizer.getStringTo(Delimiter));

			for(int p = 0; p < paramCount; p++)
			{
				if (tokenizer.hasNextToken(ObjectListPrefix))
				{
					// Removes the prefix text from the token to leave the bare name.
					String objectName = StringTools.replace(tokenizer.getStringTo(Delimiter), ObjectListPrefix, "");
					int objectCount = Integer.parseInt(tokenizer.getStringTo(Delimiter));
					if (objectCount < 0)
						throw new IllegalArgumentException("Illegal count");

					Vector v = new Vector();

					for(int i = 0; i < objectCount; i++)
					{
						// The nested context parses its whole element at once and moves the shared
						// tokenizer past it, so the next element starts at the right place.
						TextDeserializingContext dc = new TextDeserializingContext(tokenizer);
						v.addElement(dc);
						dc.start(interfaceName, name, id);
					}
					objectListParameters.put(objectName, v);
				}
				else if (tokenizer.hasNextToken(TypeListPrefix))
				{
					String objectName = StringTools.replace(tokenizer.getStringTo(Delimiter), TypeListPrefix, "");
					int objectCount = Integer.parseInt(tokenizer.getStringTo(Delimiter));
					if (objectCount < 0)
						throw new IllegalArgumentException("Illegal count");

					Vector v = new Vector();

					for(int i = 0; i < objectCount; i++)
					{
						v.addElement(tokenizer.getStringTo(Delimiter));
					}
					typeListParameters.put(objectName, v);
				}
				else if (tokenizer.hasNextToken(ObjectPrefix))
				{
					String objectName = StringTools.replace(tokenizer.getStringTo(Delimiter), ObjectPrefix, "");
					// Nested contexts get no raw bytes, so a binary payload is read only at the
					// top level.
					TextDeserializingContext dc = new TextDeserializingContext(tokenizer);
					objectParameters.put(objectName, dc);
					dc.start(interfaceName, name, id);
				}
				else
				{
					// Any other entry is a plain pair: the name runs to "=", the value to "|".
					String parameterName = tokenizer.getStringTo(Assignment);
					String parameterValue = tokenizer.getStringTo(Delimiter);

					nameValuePairParameters.put(parameterName, parameterValue);
				}
			}

			if (tokenizer.hasNextToken(PayloadPrefix+"="))
			{
				tokenizer.expect(PayloadPrefix+"=");
				int payloadLength = Integer.parseInt(tokenizer.getStringTo(Delimiter));

				// The payload is read by length, not up to a delimiter, so it may contain "|"; a
				// "|" must follow it.
				payload = tokenizer.getStringOfLength(payloadLength);
				tokenizer.expect(Delimiter);
			}
			if (tokenizer.hasNextToken(BinaryPayloadPrefix+"="))
			{
				// Without raw bytes the "_BPLL=" marker is left unread.
				if(rawInput != null) {
  				tokenizer.expect(BinaryPayloadPrefix+"=");
		  		int payloadLength = Integer.parseInt(tokenizer.getStringTo(Delimiter));
			  	// The tokenizer's character index serves as a byte offset into rawInput, which
			  	// lines up only while every preceding character took one byte. The cursor is not
			  	// moved past the binary data.
			  	binaryPayload = Base64.toBase64String(rawInput, tokenizer.getIndex(), payloadLength);
				}
			}
		}
		catch(RuntimeException e)
		{
		  // Runtime exceptions, including NumberFormatException, pass through unchanged; checked
		  // ones are wrapped.
		  throw e;
		}
		catch(Exception e)
		{
		  throw new RuntimeException("Serialization failed: " + e);
		}
  }

	public void end()
	{
		nameValuePairParameters.clear();
		objectParameters.clear();
		objectListParameters.clear();
		typeListParameters.clear();
		rawInput = null;
		binaryPayload = null;
		payload = null;
		// Dropping the tokenizer means this context can't start again.
		tokenizer = null;
	}

	public String serialize(String name, String defaultValue)
		throws IllegalArgumentException
	{
		if( name == null )
			throw new IllegalArgumentException("name");

		String v = (String)nameValuePairParameters.get(name);
		// A missing name gives null. Unescaping happens before HTML unescaping.
		return v != null ? StringTools.unescapeHtml3(unEscape(v)) : v;
	}

	public int serialize(String name, int defaultValue)
		throws IllegalArgumentException
	{
		if( name == null )
			throw new IllegalArgumentException("name");

		// A missing or unparsable value gives 0; defaultValue is not used.
		int retInt = 0;
		String s = (String)nameValuePairParameters.get(name);

		if (s != null)
		{
			try
			{
				retInt = Integer.parseInt(s);
			}
			catch(NumberFormatException e)
			{
			}
		}

		return retInt;
	}

	public boolean serialize(String name, boolean defaultValue) throws IllegalArgumentException
	{
		if( name == null )
			throw new IllegalArgumentException("name");

		boolean retbool = false;
		String s = (String)nameValuePairParameters.get(name);

		if (s != null)
		{
			// Only "1" or "true" in any case give true; a missing or other value gives false.
			if(s.equals("1"))
			  retbool = true;
      else
			  retbool = s.equalsIgnoreCase(Boolean.TRUE.toString());
		}

		return retbool;
	}

	public double serialize(String name, double defaultValue)
		throws IllegalArgumentException
	{
		if( name == null )
			throw new IllegalArgumentException("name");

		// A missing or unparsable value gives 0.0.
		double retDouble = 0.0;
		String s = (String)nameValuePairParameters.get(name);

		if (s != null)
		{
			try
			{
				retDouble = Double.parseDouble(s);
			}
			catch(NumberFormatException e)
			{
			}
		}

		return retDouble;
	}

	public byte[] serialize(String name, byte[] defaultValue)
	{
		if( name == null )
			throw new IllegalArgumentException("name");

		String base64encodedByteArray = (String)nameValuePairParameters.get(name);
		// The Base64 text is unescaped before decoding; a missing name gives null.
		return base64encodedByteArray != null ? Base64.decode(unEscape(base64encodedByteArray)) : null;
	}

	public final Date serialize(String name, Date defaultValue)
		throws IllegalArgumentException
	{
		if( name == null )
			throw new IllegalArgumentException("name");

		// A missing or unparsable value gives the current time.
		Date v = new Date();
		String s = (String)nameValuePairParameters.get(name);

		if (s != null)
		{
			try
			{
				Calendar c = Calendar.getInstance();

				// Manual parsing of the timestamp text; on failure the current date is returned
				s = StringTools.replace(s, "Z", "+00:00");
				// With a 19-character timestamp followed by an offset like "+00:00", index 22 is
				// the offset's colon, so this removes it. The offset itself is never read into the
				// calendar.
				s = s.substring(0, 22) + s.substring(23);
				// Each field is taken as the two digits just before its separator: month before
				// the second "-", day before "T", hour before the first ":", minute before the
				// second.
				int d1 = s.indexOf('-');
				c.set(Calendar.YEAR, Integer.parseInt(s.substring(0, d1)));
				int d2 = s.indexOf('-', d1 + 1);
				c.set(Calendar.MONTH, Integer.parseInt(s.substring(d2 - 2, d2)) - 1);
				int d3 = s.indexOf('T', d2);
				c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(s.substring(d3 - 2, d3)));
				int d4 = s.indexOf(':', d3);
				c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(s.substring(d4 - 2, d4)));
				int d5 = s.indexOf(':', d4 + 1);
				c.set(Calendar.MINUTE, Integer.parseInt(s.substring(d5 - 2, d5)));
				// The seconds end two digits after the second colon, before a zone offset of either sign.
				int d6 = d5 + 3;
				c.set(Calendar.SECOND, Integer.parseInt(s.substring(d6 - 2, d6)));
				v = c.getTime();	
			}
			catch(NumberFormatException e)
			{
				e.printStackTrace();
			}
			catch(IndexOutOfBoundsException e)
			{
				e.printStackTrace();
			}
		}

		return v;
	}

	public Vector serialize(String name, Vector defaultValue, MessageObjectFactory messageObjectFactory)
	{
		if( name == null )
			throw new IllegalArgumentException("name");
	
		// A missing name gives an empty Vector; each stored context fills a fresh object from the
		// factory.
		Vector retVector = new Vector();
		Vector dcVector = (Vector)objectListParameters.get(name);
			
		if (dcVector != null)
		{
			Enumeration e = dcVector.elements();
					
			while (e.hasMoreElements())
			{
				MessageObject mo = messageObjectFactory.createMessageObject();
				mo.deserialize((IDeserializingContext)e.nextElement());
				retVector.addElement(mo);
			}
		}

		return retVector;
	}

	public Vector serialize(String name, Vector defaultValue, Class typeObject)
	{
		if( name == null )
			throw new IllegalArgumentException("name");
	
		Vector retVector = new Vector();
		Vector dcVector = (Vector)typeListParameters.get(name);
			
		if (dcVector != null)
		{
			// For String the stored Vector itself is returned; end clears the table, not this
			// Vector.
			if(typeObject == String.class) return dcVector;
			
			else if(typeObject == Integer.class) {
  			Enumeration e = dcVector.elements();
					
			  while (e.hasMoreElements())
		  	{
	  			// A non-numeric element throws NumberFormatException; any class other than String
	  			// or Integer gives an empty Vector.
	  			retVector.addElement(Integer.valueOf((String)e.nextElement()));
	  		}
      }
		}

		return retVector;
	}

	public MessageObject serialize(String name, MessageObject defaultValue, MessageObjectFactory messageObjectFactory)
	{
		if( name == null )
			throw new IllegalArgumentException("name");

		// A missing name gives null.
		MessageObject messageObject = null;
		IDeserializingContext dc = (IDeserializingContext)objectParameters.get(name);

		if (dc != null)
		{
			messageObject = messageObjectFactory.createMessageObject();
			messageObject.deserialize(dc);
		}

		return messageObject;			
	}

	/**
	 * The argument is ignored; each context holds one payload.
	 */
	public String serializePayload(String defaultValue)
	{
		return payload;
	}

	/**
	 * The argument is ignored; the result is the Base64 text read by start, or null.
	 */
	public String serializeBinaryPayload(String defaultValue)
	{
		return binaryPayload;
	}

	private String unEscape(String v)
	{
		// "@a" is replaced last, so "@ap" first stays as it is and then becomes "@p", a literal
		// "@" followed by "p"; replacing "@a" first would turn it into "|".
		v = StringTools.replace(v, EscapedDelimiter, Delimiter);
		v = StringTools.replace(v, EscapedAssignment, Assignment);
		v = StringTools.replace(v, EscapedEscaped, Escaped);
		
		return v;
	}
}
