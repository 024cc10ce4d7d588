package a1;

public class ExifReader {
    public int getAttributeInt(String arg0, int arg1) { return 0; }
}
