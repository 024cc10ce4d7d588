package app.core.common.model.product;

public class ProductStatus {
    public static V_ProductStatus stage;
    public static V_ProductStatus status;
    public static class V_ProductStatus {}
}
