/*
 * Checked exception that carries an integer error code beside its message; the one-argument
 * constructor passes an empty message.
 */
package com.renvevex.libballyhooj.exceptions;

public class BallyhooException extends Exception
{
    public static final int ERROR_CODE_GENERIC_EXCEPTION = 100;
    private final int errorCode;

    public BallyhooException(int errorCode)
    {
        this(errorCode, "");
    }

    public BallyhooException(int errorCode, String message)
    {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode()
    {
        return errorCode;
    }
}
