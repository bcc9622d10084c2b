// Stand-in for Amazon GameCircle's service status (com.amazon.ags.api.AmazonGamesStatus).
package com.amazon.ags.api;

public enum AmazonGamesStatus {
    CANNOT_BIND, CANNOT_AUTHORIZE, NOT_AUTHORIZED, NOT_AUTHENTICATED
}
