package app.product;

public class FenmeNix16Group {
    public static class V_FenmeNix16Group {}
}
