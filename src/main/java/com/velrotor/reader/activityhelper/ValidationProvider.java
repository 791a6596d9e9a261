/*
 * Contract for checking credentials and returning the outcome as a ValidationResponse.
 */
package com.velrotor.reader.activityhelper;

public interface ValidationProvider {

    public ValidationResponse validate(final String email, final String password, final String subscription, final String voucher, String extras);

}
