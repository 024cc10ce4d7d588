package gallery;

import android.os.Handler;
import java.util.ArrayList;
import java.util.List;

public class PhotoAdapter {
    public int selectedCount;
    public ArrayList getSelectedPaths() { return null; }
    public void notifyDataSetChanged() { }
    public void setHandler(Handler arg) { }
    public void setPhotos(List arg) { }
}
