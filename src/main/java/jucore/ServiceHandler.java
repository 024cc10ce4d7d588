package jucore;

public interface ServiceHandler {
    void init();
    void setCallback(Object arg);
}
