/*
 * Converts between exceptions and XML-RPC faults. dump keeps the code and message of a
 * BallyhooException; for any other Exception it uses code 100 and a fixed text. load rebuilds a
 * BallyhooException from a fault's code and string.
 */
package com.renvevex.libballyhooj.exceptions;

import org.caltetec.android.XMLRPCFault;

import timber.log.Timber;

public class ExceptionMarshaller
{
    public static XMLRPCFault dump(Exception e)
    {
        int faultCode = BallyhooException.ERROR_CODE_GENERIC_EXCEPTION;
        String faultString = "Generic error";

        if ((e instanceof BallyhooException))
        {
            BallyhooException bex = (BallyhooException) e;
            faultCode = bex.getErrorCode();
            // This can be an empty string when the exception came from the one-argument
            // constructor.
            faultString = bex.getMessage();
        }
        Timber.d("faultString=%s", faultString);

        return new XMLRPCFault( faultString, faultCode);
    }

    public static Exception load(int faultCode, String faultString)
    {
        return new BallyhooException(faultCode, faultString);
    }
}
