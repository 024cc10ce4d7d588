package util;

public class SampleSizeCalculator {
}
