package app.lifecycle;

public class SavedStateRegistry {
}
