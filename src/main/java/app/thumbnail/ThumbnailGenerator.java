package app.thumbnail;

public class ThumbnailGenerator {
    public Object /*CHAIN?generate*/ getInstance() { return null; }
}
