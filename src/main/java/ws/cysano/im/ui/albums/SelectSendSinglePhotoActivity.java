package ws.cysano.im.ui.albums;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import ws.cysano.im.R;
import ws.cysano.im.ui.view.BaseActivity;

/**
 * Shows one photo of a picker ("imgurl") full size. The action button returns RESULT_OK with the
 * photo's position ("pos", as text); the picker then sends it, or, for a password entry's photos
 * ("phototype" 3), removes it.
 */
public class SelectSendSinglePhotoActivity extends BaseActivity implements View.OnClickListener {
    public static final int TYPE_PASSWORD_PHOTO = 3;

    public int position;
    public Bitmap bitmap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.select_send_single_photo);
        Intent intent = getIntent();
        position = intent.getIntExtra("pos", 0);
        String path = intent.getStringExtra("imgurl");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 2;
        bitmap = path != null ? BitmapFactory.decodeFile(path, options) : null;
        ((ImageView) findViewById(R.id.single_photo_image)).setImageBitmap(bitmap);
        Button action = (Button) findViewById(R.id.single_photo_action_button);
        action.setText(intent.getIntExtra("phototype", 0) == TYPE_PASSWORD_PHOTO ? R.string.delete : R.string.send);
        action.setOnClickListener(this);
        findViewById(R.id.back_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.single_photo_action_button) {
            Intent data = new Intent();
            data.putExtra("pos", String.valueOf(position));
            setResult(RESULT_OK, data);
            finish();
        } else if (v.getId() == R.id.back_button) {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }
}
