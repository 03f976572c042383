/*
 * Marker interface with no methods, implemented by WlanCommandThread.
 */
package app.wlan;

interface CommandChannel {
}
