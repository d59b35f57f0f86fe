/*
 * Marks a reply whose JSON did not report success, as CustomRequest raises it when the success
 * flag or the data key is missing.
 */
package com.valvirio.android_googleplay.dqportal_gp.net;

import com.android.volley.VolleyError;

public class CustomError extends VolleyError {

    public CustomError(String exceptionMessage) {
        super(exceptionMessage);
    }
}
