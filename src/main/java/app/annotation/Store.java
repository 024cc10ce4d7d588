package app.annotation;

public class Store {
}
