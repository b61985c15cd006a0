package com.torrobex.sdk;

/** Automatically generated resource identifiers.  */
public final class R
{
    public final static class attr
    {
    }

    public final static class drawable
    {
        public static int sdk = 0x7f020000;
    }
}
