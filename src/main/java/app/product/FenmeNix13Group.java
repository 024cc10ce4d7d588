package app.product;

public class FenmeNix13Group {
    public static class V_FenmeNix13Group {}
}
