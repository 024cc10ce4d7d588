package exceptions;

public class MissingBackpressureException {
}
