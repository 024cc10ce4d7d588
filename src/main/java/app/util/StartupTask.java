/*
 * Background task that runs FileUtils.initDirectories for the context, then
 * FileUtils.cleanTempFiles; the string arguments are ignored and the result is null.
 */
package app.util;

import android.content.Context;
import android.os.AsyncTask;

public class StartupTask extends AsyncTask<String, Integer, Integer> {
    
    private Context context;
    
    public StartupTask(Context context) {
        this.context = context;
    }

    @Override
    public Integer doInBackground(String... files) {
        FileUtils.initDirectories(this.context);
        FileUtils.cleanTempFiles();
        return null;
    }

}
