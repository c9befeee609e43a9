/*
 * Names of the user interface events that are passed to listeners: login and logout.
 */
package et.cqnl.cqmobile.events;

public enum UserInterfaceEventName {
    Login,
    Logout;
}
