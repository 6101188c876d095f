package com.callabex.ilspartlookup.nokeClient;

public class nokeClientDefines {

    public static String MAIN_URL = "http://192.168.1.110:5000/";
    public static String COMPANY_PLACEHOLDER = "noke/";
    public static String SECTION_LOCKS = "locks/";
    public static String SECTION_USER = "user/";
    public static String SECTION_ACTIVITY = "activity/";
    public static String SECTION_GROUPS = "groups/";
    public static String SECTION_GROUP = "group/";
    public static String SECTION_COMPANY = "company/";

    public static String COMMAND_LOGIN = "auth/";

    public static String COMMAND_GETLOCKS = "getlocks/";
    public static String COMMAND_REMOVELOCKS = "removelock/";
    public static String COMMAND_DECIPHER = "decipher/";
    public static String COMMAND_GETACTIVITY = "getactivity/";
    public static String COMMAND_GETGROUP = "getgroup/";
    public static String COMMAND_GETGROUPS = "getgroups/";
    public static String COMMAND_GETUSER = "getuser/";
    public static String COMMAND_GETCOMPANY = "getcompany/";
    public static String COMMAND_GETUSERS = "getusers/";
    public static String COMMAND_GETPADLOCK = "getpadlock/";
    public static String COMMAND_NEWUSER = "newuser/";
    public static String COMMAND_NEWPADLOCK = "newpadlock/";
    public static String COMMAND_NEWGROUP = "newgroup/";
    public static String COMMAND_ADDLOCKTOGROUP = "addlock/";
    public static String COMMAND_GETGROUPPADLOCK = "getgrouppadlock/";
    public static String COMMAND_GETGROUPUSER = "getgroupuser/";

    public static String COMMAND_REMOVELOCK = "removelock/";
}
