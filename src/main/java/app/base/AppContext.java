package app.base;

public interface AppContext {
}
