package app.product;

public class FenmeNix17Group {
    public static class V_FenmeNix17Group {}
}
