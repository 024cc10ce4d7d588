package app.contact;

import java.io.Serializable;

/**
 * One phone number entry belonging to a contact: the number, its digest
 * form and the system label type.
 */
public class PhoneEntry implements Serializable {

    /**
     * This constructor leaves encodedNumber at its initializer "" and dataId at 0.
     */
    public PhoneEntry( int index, int labelType, String phoneNumber ) {
        this.index = index;
        this.labelType = labelType;
        this.number = phoneNumber;
    }

    public PhoneEntry() {
        this.number = "";
        this.encodedNumber="";
        this.dataId=0;
    }

    public String number;               // 号码
    /**
     * Defaults to "", but ContactList still checks it for null before matching.
     */
    public String encodedNumber="";     // 号码摘要

    public int index;
    public int labelType;               // 标签类型，有家庭,移动,工作等
    public long dataId=0;
}
