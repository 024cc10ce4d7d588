package app.annotation;

public class Subscribe {
}
