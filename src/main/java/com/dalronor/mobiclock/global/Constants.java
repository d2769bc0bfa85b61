/*
 * Holds app-wide constants: limits for attempts, yes/no strings, and handler-message, request,
 * string-key, permission and API values grouped in inner classes.
 */
package com.dalronor.mobiclock.global;

public class Constants {

    public final static int WRONG_ATTEMPT_THRESHOLD = 5;
    /**
     * Unlike the final threshold above, this, TIMEOUT and the long below are mutable statics, so
     * any code can change them at run time.
     */
    public static int MAXIMUM_FAILED_ATTEMPT = 6;
    public static int TIMEOUT = 30000;
    public static final String YES = "yes";
    public static final String NO = "no";
    public static long MILLISECOND_GREATER_THAN_1970 = 1580721322908L;

    public class HandlerMessages{
        public static final int START_SYNC = 101;
        public static final int STOPSPLASH = 102;
        public static final int TIMEOUT = 103;
    }

    public class RequestCode {
        public static final int REQUEST_CODE_ADD_EMPLOYEE = 101;
    }

    public class valueOf {
        public static final String EMPLOYEE_ID = "EmployeeID";
        public static final String EMPLOYEE_ADDED = "EmployeeAdded";
        public static final String PIN = "pin";
    }

    public class Permissions {
       public static final int REQUEST_WRITE_EXTERNAL_STORAGE   = 1;
       public static final int REQUEST_ACCESS_FINE_LOCATION     = 3;
    }

    public class APIs {
       /**
        * The one setting that points the app at its server; here the API stand-in on this machine.
        */
       public static final String BASE_SITE = "http://localhost:8089/";
    }
}
