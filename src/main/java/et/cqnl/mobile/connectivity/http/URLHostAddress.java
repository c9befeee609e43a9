package et.cqnl.mobile.connectivity.http;

import et.cqnl.mobile.connectivity.HostAddress;

/**
 * HttpSession posts to getHostName(), so the full URL goes here.
 */
public final class URLHostAddress extends HostAddress {

	
	/**
	 * Creates an HostAddress used in case of HTTP(S) Session
	 * @param url is the strings used to reach destination
	 */
	public URLHostAddress(String url) {
		super(url);
	}
}
