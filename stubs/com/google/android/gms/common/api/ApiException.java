// Stand-in for Play services' ApiException: the failure of a stand-in sign-in call.
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    public ApiException(String message) {
        super(message);
    }
}
