package util;

public class FileLogger {
}
