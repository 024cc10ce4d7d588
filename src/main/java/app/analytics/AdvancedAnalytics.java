package app.analytics;

public class AdvancedAnalytics {
}
