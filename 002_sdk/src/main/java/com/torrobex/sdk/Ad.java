package com.torrobex.sdk;

/**
 * Shared base type that listener callbacks receive for every ad kind.
 */
public abstract class Ad implements IAd
{
}
