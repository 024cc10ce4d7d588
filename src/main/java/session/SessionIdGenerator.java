package session;

import java.util.UUID;

/**
 * Makes the id of a new request session: a random UUID as 32 hex digits.
 */
public class SessionIdGenerator {

    public String nextId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
