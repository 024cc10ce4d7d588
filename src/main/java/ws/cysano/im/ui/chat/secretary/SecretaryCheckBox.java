/*
 * Checkbox that shows the secretary on or off image as its background whenever CMCheckBox asks for
 * its background to be set.
 */
package ws.cysano.im.ui.chat.secretary;

import android.content.Context;
import android.util.AttributeSet;

import ws.cysano.im.ui.view.CMCheckBox;

import app.resources.ResourceIds;

public class SecretaryCheckBox extends CMCheckBox {

    public SecretaryCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SecretaryCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SecretaryCheckBox(Context context) {
        super(context);
    }

    @Override
    public void setCheckBoxBackground(boolean isChecked) {
        if (isChecked) {
            this.setBackgroundResource(ResourceIds.secretaryCheckboxOn);
        } else {
            this.setBackgroundResource(ResourceIds.secretaryCheckboxOff);
        }
    }

}
