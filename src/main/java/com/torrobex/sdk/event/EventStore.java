/*
 * Sink for event strings: add stores one, and flush hands stored ones on.
 */
package com.torrobex.sdk.event;

public interface EventStore {
    public void add(String event) throws Exception;
    public void flush() throws Exception;
}
