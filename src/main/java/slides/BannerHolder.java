package slides;

public class BannerHolder {
    public Object /*CHAIN?setImageResource*/ imageView;
    public Object /*CHAIN?setText*/ subtitleView;
    public Object /*CHAIN?setText*/ titleView;
}
