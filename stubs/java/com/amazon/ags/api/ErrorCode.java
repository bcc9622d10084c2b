// Stand-in for Amazon GameCircle's error codes (com.amazon.ags.api.ErrorCode).
package com.amazon.ags.api;

public enum ErrorCode {
    NO_DATA, IO_ERROR
}
