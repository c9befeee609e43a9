package et.cqnl.mobile.connectivity;

/**
 * Where a session connects to: a whole URL for HTTP (getHostName gives it back as it was given),
 * or a host name and port for TCP and UDP.
 */
public abstract class HostAddress
{
	private final String hostName;

	private final int port;

	protected HostAddress(String url)
	{
		this(url, -1);
	}

	protected HostAddress(String hostName, int port)
	{
		this.hostName = hostName;
		this.port = port;
	}

	public String getHostName()
	{
		return hostName;
	}

	public int getPort()
	{
		return port;
	}
}
