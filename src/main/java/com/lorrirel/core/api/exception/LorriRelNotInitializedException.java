package com.lorrirel.core.api.exception;

/**
 * Play SQL is not initialized.
 */
public class LorriRelNotInitializedException extends RuntimeException
{
}
