/*
 * Three notification levels, declared from low to high.
 */
package et.cqnl.cqmobile.push;

public enum NotificationType {
	low,
	normal,
	high
}
