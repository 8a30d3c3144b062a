/*
 * Gson writes both fields under their own names; by Gson's default, a field left null is omitted.
 */
package io.github.alrerel.igniter.model;

/**
 * Request body of "login", serialised by Gson.
 */
public class LoginModel {
    private String username;
    private String password;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
