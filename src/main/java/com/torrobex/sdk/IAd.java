/*
 * Contract that exposes an ad's numeric id and its engage URL.
 */
package com.torrobex.sdk;

public interface IAd
{
    public int getAdId();
    public String getEngageUrl();
}
