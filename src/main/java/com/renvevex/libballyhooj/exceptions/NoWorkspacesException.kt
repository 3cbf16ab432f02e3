/*
 * Exception whose required message is passed straight to Exception.
 */
package com.renvevex.libballyhooj.exceptions

class NoWorkspacesException (override val message: String): Exception(message)
