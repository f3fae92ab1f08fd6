/*
 * Hero entry holding either a channel or an event.
 */
package tv.valbevio.app;

final class Pages$Home$Item { Data.Channel channel; Event event; }
