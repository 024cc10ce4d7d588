package app.session;

import java.security.SecureRandom;

/**
 * Makes the code that is mailed to confirm an email address: six random digits.
 */
public class PinCodeGenerator {

    private static final int LENGTH = 6;

    private final SecureRandom random = new SecureRandom();

    public String generate() {
        StringBuilder sb = new StringBuilder(LENGTH);
        for (int i = 0; i < LENGTH; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    public String generatePinCode() {
        return generate();
    }
}
