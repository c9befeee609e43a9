/*
 * Holds a message id that must be non-empty; the no-argument constructor takes a random one from
 * UUID.randomUUID.
 */
package et.cqnl.mobile.messagehandling;

import et.cqnl.util.UUID;

public class MessageContextBase
{
	private String id;

	public MessageContextBase()
	{
		this(UUID.randomUUID());
	}

	public MessageContextBase(String id)
		throws IllegalArgumentException
	{
		if( id == null || id.length() == 0 )
			throw new IllegalArgumentException("id");

		this.id = id;
	}

	public String getId()
	{  
		return id;
	}
}
