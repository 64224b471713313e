/*
 * Declares one callback, paymentStatusChanged, that lets a listener be told that payment status
 * changed.
 */
package com.norvelia.util;

public interface BillingCommunicator {

    void paymentStatusChanged();

}
