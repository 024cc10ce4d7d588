package app.util;

import java.util.UUID;

/**
 * The id of this run of the app, which the core library asks for as its session id.
 */
public class UuidHolder {

    private static final UuidHolder INSTANCE = new UuidHolder();

    private final String uuid = UUID.randomUUID().toString();

    public static UuidHolder getInstance() {
        return INSTANCE;
    }

    public String getUuid() {
        return uuid;
    }
}
