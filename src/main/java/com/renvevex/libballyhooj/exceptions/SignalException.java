/*
 * A checked exception that carries only a message, with no cause.
 */
package com.renvevex.libballyhooj.exceptions;

public class SignalException extends Exception
{
    public SignalException(String message)
    {
        super(message);
    }
}
