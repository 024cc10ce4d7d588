package app.db2;

/**
 * The tables of the app's database, created by DatabaseManager.onCreate. Columns are declared
 * without types, so SQLite keeps each value as the DAOs write it.
 */
final class Schema {
    static final String[] TABLES = {
        "create table privatephone (_id integer primary key autoincrement, userId, phoneNumber, lastUpdateTime, data)",
        "create table callplan (_id integer primary key autoincrement, userId, phoneNum, planId, data)",
        "create table phoneorder (_id integer primary key autoincrement, userId, orderId, status, callPlanId, coupon, productId, paymentId, type, phoneNumber)",
        "create table callplansetting (_id integer primary key autoincrement, owner, name, value)",
        "create table callplanpref (_id integer primary key autoincrement, userId, name, value)",
        "create table LoginSuccessLogTable (_id integer primary key autoincrement, userId, deviceId, userName, sessionNum default 0,"
            + " photoSendNum default 0, photoReceiveNum default 0, messageSendNum default 0, phoneCallTime default 0, errorNum default 0,"
            + " totalDuration default 0, location, lastUpdateTime, firstSeenTime)",
        "create table LoginFailedLogTable (_id integer primary key autoincrement, title, subtitle, location, path, url, time)",
        "create table matchedfriend (_id integer primary key autoincrement, userId, contactId, authorityId, nickName, phoneNumber, hidden default 0)",
        "create table eventlog (_id integer primary key autoincrement, event, value, time)",
    };

    private Schema() {
    }
}
