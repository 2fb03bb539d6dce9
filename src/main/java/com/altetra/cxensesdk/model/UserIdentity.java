/*
 * Concrete BaseUserIdentity adding no members, constructible only from its package or subclasses.
 */
package com.altetra.cxensesdk.model;

public class UserIdentity extends BaseUserIdentity {

    protected UserIdentity() {
    }
}
