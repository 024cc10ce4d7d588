package app.session;

public class PinCodeGenerator {
    public String generate() { return null; }
    public void generatePinCode() { }
}
