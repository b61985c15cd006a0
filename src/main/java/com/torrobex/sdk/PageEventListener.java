package com.torrobex.sdk;

/**
 * Events of one page of a multi-offer splash, registered through I2WAdEventDelegate.
 */
public interface PageEventListener {
}
