package com.altetra.cxensesdk.model;

/**
 * Common superclass of the SDK's user identities.
 */
public abstract class BaseUserIdentity {

    protected BaseUserIdentity() {
    }
}
