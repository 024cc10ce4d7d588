/*
 * Shows a title-less, dialog-sized screen that offers an upgrade. An optional intent extra can
 * replace the message text. The close image simply finishes the screen, while the upgrade button
 * opens the premium screen through PremiumCloudFlow and then finishes.
 */
package ws.cysano.im.ui.private_document;

import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.alerts.PremiumCloudFlow;
import app.resources.ResourceIds2;
import app.resources.ResourceIdsGroupG;

import ws.cysano.im.ui.view.BaseActivity;

public class SyveViaLimitActivity extends BaseActivity implements View.OnClickListener {
	public Button closeButton;

	@SuppressWarnings("deprecation")
	private void setupDialogWindow() {
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams p = getWindow().getAttributes();
		p.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// Width is 80% of the display width; for example, a 1080-pixel display gives an 864-pixel
		// window, and the height follows the content.
		p.width = (int) (display.getWidth() * 0.8);
		p.dimAmount = 0.5f;
		p.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		getWindow().setAttributes(p);
		getWindow().setGravity(Gravity.CENTER);
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == ResourceIds2.btn_upgrade) {
			PremiumCloudFlow.getInstance().openPremiumScreen(this);
			finish();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

		setContentView(ResourceIdsGroupG.activity_vault_doc_buy);

		setupDialogWindow();

		ImageView closeImageView = (ImageView) findViewById(ResourceIds2.imageView);
		closeImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SyveViaLimitActivity.this.finish();
			}
		});

		// The extra carries a string resource id, with -1 meaning the extra is absent, in which
		// case the layout's default text stays.
		int msgId = getIntent().getIntExtra("password_purchase_message", -1);
		if (msgId != -1) {
			TextView message = (TextView) findViewById(ResourceIds2.textView1);
			message.setText(getIntent().getIntExtra("password_purchase_message", -1));
		}
		// Despite its name, this field holds the upgrade button, whose clicks reach onClick.
		closeButton = (Button) findViewById(ResourceIds2.btn_upgrade);
		closeButton.setOnClickListener(this);
	}
}
