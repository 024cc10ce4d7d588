/*
 * Plain data holder with public title, price, type, sku and version fields.
 */
package app.iap;

public class ProductEntry
{
	public String title;

	public String price;

	public int type;

	public String sku;

	public int version;

	public ProductEntry()
	{
	}
}
