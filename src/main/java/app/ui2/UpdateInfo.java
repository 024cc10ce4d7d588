package app.ui2;

import app.geo.Point2;

public class UpdateInfo {
    public String title;
    public String subtitle;
    public Point2 location;
    public String path;
    public String url;
}
