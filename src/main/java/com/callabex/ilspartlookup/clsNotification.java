/*
 * Holds one notification row's fields; box is its checked state, which clsNotificationAdapter
 * changes as the user ticks rows.
 */
package com.callabex.ilspartlookup;

public class clsNotification {

    String EPIC;
     String ShedName;
     String PartNumber;
     String IssueDate;
     String ShedID;
     String IssueFlag;
    boolean box;

    clsNotification(String _EPIC, String _ShedName, String _PartNumber, String _IssueDate,String _ShedID,String _IssueFlag, boolean _box) {
        EPIC = _EPIC;
        ShedName = _ShedName;
        PartNumber = _PartNumber;
        IssueDate = _IssueDate;
        ShedID=_ShedID;
        IssueFlag=_IssueFlag;
        box = _box;
    }
}
