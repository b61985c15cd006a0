/*
 * The handler kinds that TriggerResponseFactory selects from the upper-cased "action" string. NONE
 * is used when that string is empty.
 */
package com.torrobex.sdk.triggerresponse;

public enum ActionType {
    REDIRECT, INSTALL, TRACKING, NONE
}
