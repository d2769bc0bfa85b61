/*
 * Plain public-field holder for one employee: identity, PIN, name, account settings, timestamps,
 * deletion and sync state, invalid-login count and last clock action. No constructor validates or
 * converts its arguments; each stores them as given.
 */
package com.dalronor.mobiclock.models;

public class Employee {
    public int id;
    public String employeeId;
    public String pin;
    public String fullname;
    public String enabled;
    public String expire;
    public String max_login;
    public String api_token;
    public String user_id;
    public String created_at;
    public String updated_at;
    public int is_deleted;
    public String employee_disabled_at;
    public int invalid_log_count;
    public boolean isSync;
    public int login_expired;
    public String lastActionPerformedAt;
    public int lastActionType;

    /**
     * Leaves every field at its default (null, 0 or false) so callers can fill fields one by one.
     */
    public Employee() {
    }

    /**
     * Leaves is_deleted and login_expired at 0, employee_disabled_at and lastActionPerformedAt
     * null, isSync false and lastActionType 0.
     */
    public Employee(int id, String employeeId, String pin, String fullname, String enabled, String expire, String max_login, String api_token, String user_id, String created_at, String updated_at, int invalid_log_count) {
        this.id = id;
        this.employeeId = employeeId;
        this.pin = pin;
        this.fullname = fullname;
        this.enabled = enabled;
        this.expire = expire;
        this.max_login = max_login;
        this.api_token = api_token;
        this.user_id = user_id;
        this.created_at = created_at;
        this.updated_at = updated_at;
        this.invalid_log_count = invalid_log_count;
    }

    /**
     * Sets every field except login_expired, lastActionPerformedAt and lastActionType, which keep
     * their defaults.
     */
    public Employee(int id, String employeeId, String pin, String fullname, String enabled, String expire, String max_login, String api_token, String user_id, String created_at, String updated_at, int is_deleted, String employee_disabled_at, int invalid_log_count, boolean isSync) {
        this.id = id;
        this.employeeId = employeeId;
        this.pin = pin;
        this.fullname = fullname;
        this.enabled = enabled;
        this.expire = expire;
        this.max_login = max_login;
        this.api_token = api_token;
        this.user_id = user_id;
        this.created_at = created_at;
        this.updated_at = updated_at;
        this.is_deleted = is_deleted;
        this.employee_disabled_at = employee_disabled_at;
        this.invalid_log_count = invalid_log_count;
        this.isSync = isSync;
    }
}
