/*
 * Serializable holder for an account email, token and expiry time.
 */
package com.soldatra.clicksmartapp.model;

import java.io.Serializable;

public class AccountInfo implements Serializable {
    public String email;
    public String token;
    public long expiresAt;
}
