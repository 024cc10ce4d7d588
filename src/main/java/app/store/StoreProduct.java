package app.store;

public class StoreProduct {
}
