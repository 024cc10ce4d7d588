package core;

public class ServiceComponent {
}
