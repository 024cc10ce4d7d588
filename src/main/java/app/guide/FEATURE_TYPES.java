package app.guide;

public class FEATURE_TYPES {
}
