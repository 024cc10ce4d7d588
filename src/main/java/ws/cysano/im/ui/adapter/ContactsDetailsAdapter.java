/*
 * Binds a list of ContactsData entries to rows that show a kind label, the entry's value and a set
 * of action icons. getView reuses rows through a ViewHolder, picks the label string from supertype
 * and subType, and shows only the icons that suit that kind of entry. It then attaches click
 * handlers that start phone, SMS or email activities with the row's value. The handlers write the
 * shared fields currentData, currentUri and currentIntent, so those fields hold whatever the
 * latest click left in them, not anything tied to one row.
 */
package ws.cysano.im.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;

import ws.cysano.im.R;
import ws.cysano.im.model.contacts.ContactsData;

public class ContactsDetailsAdapter extends BaseAdapter {
    Context context;
    public List<ContactsData> dataList;
    /**
     * Shared by all rows: getView overwrites it on every call, so it points only at the holder of
     * the row bound most recently.
     */
    ViewHolder viewHolder;
    Intent currentIntent = null;
    String currentData = null;
    Uri currentUri = null;
    Uri pendingUri;
    HashMap<String, String> map = new HashMap<String, String>();

    public ContactsDetailsAdapter(Context context, List<ContactsData> dataList) {
        this.context = context;
        this.dataList = dataList;
    }

    @Override
    public int getCount() {

        // A null list counts as empty; getItem and getView do no such check and rely on being
        // called with a position below getCount.
        return dataList == null ? 0 : dataList.size();
    }

    @Override
    public Object getItem(int position) {

        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Final so the click listeners created below can capture the entry for this position.
      final ContactsData contactsData = dataList.get(position);
        viewHolder = null;
        // A new row is inflated with no parent and its six child views are found once and kept in
        // the tag; a recycled row reads them back from the tag.
        if (convertView == null) {

            convertView = LayoutInflater.from(context).inflate(
                    R.layout.contacts_text, null);
            viewHolder = new ViewHolder();
            viewHolder.label_TextView = (TextView) convertView
                    .findViewById(R.id.contacts_text_label_textView);
            viewHolder.info_TextView = (TextView) convertView
                    .findViewById(R.id.contacts_text_info_textView);
            viewHolder.call_imageView = (ImageView) convertView
                    .findViewById(R.id.contacts_text_call_imageView);
            viewHolder.msg_imageView = (ImageView) convertView
                    .findViewById(R.id.contacts_text_msg_imageView);
            viewHolder.chat_imageView = (ImageView) convertView
                    .findViewById(R.id.contacts_text_login_imageView);
            viewHolder.email_imageView = (ImageView) convertView
                    .findViewById(R.id.contacts_text_email_imageView);
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // supertype: 0 phone, 1 email, 2 instant messaging, 4 note
        switch (contactsData.supertype) {
            case 0:
                // A subType not listed is shown with the other-phone label.
                switch (contactsData.subType) {
                    // Example: a phone entry with subType 12 reaches the default and gets
                    // adapter_otherphone, the same text as subType 7.
                    case 1:
                        viewHolder.label_TextView
                                .setText(R.string.adapter_homephone);
                        break;
                    case 2:
                        viewHolder.label_TextView
                                .setText(R.string.adapter_mobilephone);

                        break;
                    case 3:
                        viewHolder.label_TextView
                                .setText(R.string.adapter_workphone);

                        break;
                    case 7:
                        viewHolder.label_TextView
                                .setText(R.string.adapter_otherphone);

                        break;
                    case 8:
                        viewHolder.label_TextView
                                .setText(R.string.adapter_callback);

                        break;
                    case 9:
                        viewHolder.label_TextView
                                .setText(R.string.adapter_carphone);

                        break;
                    case 10:
                        viewHolder.label_TextView
                                .setText(R.string.adapter_mainphone);

                        break;
                    case 11:
                        viewHolder.label_TextView
                                .setText(R.string.adapter_isdnphone);

                        break;
                    case 19:
                        viewHolder.label_TextView
                                .setText(R.string.adapter_assistant);
                        break;
                    case 20:
                        viewHolder.label_TextView
                                .setText(R.string.adapter_mmsphone);
                        break;

                    default:
                        viewHolder.label_TextView
                                .setText(R.string.adapter_otherphone);
                        break;
                }

                // Phone rows show the call, message and chat icons and hide the email icon.
                viewHolder.msg_imageView.setVisibility(View.VISIBLE);
                viewHolder.chat_imageView.setVisibility(View.VISIBLE);
                viewHolder.call_imageView.setVisibility(View.VISIBLE);
                viewHolder.email_imageView.setVisibility(View.GONE);

                break;
            case 1:
                // Email subtypes 1 to 4 get their own label; any other subtype leaves the label
                // text as it is.
                switch (contactsData.subType) {
                    case 1:
                        viewHolder.label_TextView
                                .setText(R.string.adapter_homeemail);

                        break;
                    case 2:
                        viewHolder.label_TextView
                                .setText(R.string.adapter_workemail);

                        break;
                    case 3:
                        viewHolder.label_TextView
                                .setText(R.string.adapter_otheremail);

                        break;
                    case 4:
                        viewHolder.label_TextView
                                .setText(R.string.adapter_mobileemail);

                        break;

                    default:
                        break;
                }
                // Email rows show only the email icon.
                viewHolder.msg_imageView.setVisibility(View.GONE);
                viewHolder.chat_imageView.setVisibility(View.GONE);
                viewHolder.call_imageView.setVisibility(View.GONE);
                viewHolder.email_imageView.setVisibility(View.VISIBLE);
                break;
            case 2:
                switch (contactsData.subType) {
                    // subType -1 picks the custom label; values other than -1 and 0 to 8 leave the
                    // label text as it is.
                    case 0:
                        viewHolder.label_TextView.setText(R.string.adapter_aim);
                        break;
                    case 1:
                        viewHolder.label_TextView.setText(R.string.adapter_msn);
                        break;
                    case 2:
                        viewHolder.label_TextView.setText(R.string.adapter_yahoo);
                        break;
                    case 3:
                        viewHolder.label_TextView.setText(R.string.adapter_skype);
                        break;
                    case 4:
                        viewHolder.label_TextView.setText(R.string.adapter_qq);
                        break;
                    case 5:
                        viewHolder.label_TextView.setText(R.string.adapter_googletalk);
                        break;
                    case 6:
                        viewHolder.label_TextView.setText(R.string.adapter_icq);
                        break;
                    case 7:
                        viewHolder.label_TextView.setText(R.string.adapter_jabber);
                        break;
                    case 8:
                        viewHolder.label_TextView.setText(R.string.adapter_netmeeting);
                        break;
                    case -1:
                        viewHolder.label_TextView.setText(R.string.adapter_custom);
                        break;

                    default:
                        break;
                }
                // Instant-messaging and note rows hide all four icons, so they offer no click
                // action.
                viewHolder.msg_imageView.setVisibility(View.GONE);
                viewHolder.chat_imageView.setVisibility(View.GONE);
                viewHolder.call_imageView.setVisibility(View.GONE);
                viewHolder.email_imageView.setVisibility(View.GONE);
                break;
            case 4:
                viewHolder.label_TextView.setText(R.string.adapter_note);
                viewHolder.msg_imageView.setVisibility(View.GONE);
                viewHolder.chat_imageView.setVisibility(View.GONE);
                viewHolder.call_imageView.setVisibility(View.GONE);
                viewHolder.email_imageView.setVisibility(View.GONE);
                break;

            // A supertype other than 0, 1, 2 or 4 changes neither the label nor the icons.
            default:
                break;
        }

        // The value text is set for every kind of entry, so it matches the current entry even on a
        // recycled row.
        viewHolder.info_TextView.setText(contactsData.data);
        // Listeners are replaced on every bind rather than once at inflation, because a recycled
        // row has to act on the entry it now shows, which each listener captures through
        // contactsData.
        viewHolder.call_imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                currentData = contactsData.data;
                Toast.makeText(context, "call" + currentData, 5000).show();

                // ACTION_CALL places the call straight away with the tel: URI instead of opening
                // the dialer, which Android allows only with the CALL_PHONE permission.
                currentUri = Uri.parse("tel:" + currentData);
                currentIntent = new Intent(Intent.ACTION_CALL, currentUri);
                context.startActivity(currentIntent);
            }
        });
        viewHolder.msg_imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                currentData = contactsData.data;
                Toast.makeText(context, "msg" + currentData, 5000).show();
                // ACTION_SENDTO with an smsto: URI opens a messaging app with the row's number as
                // recipient.
                final Uri SMS_URI = Uri.parse("smsto:"+currentData);

                Intent sms_it = new Intent(Intent.ACTION_SENDTO, SMS_URI);
                context.startActivity(sms_it);
            }
        });
        viewHolder.chat_imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Toast.makeText(context, "login", 5000).show();
                currentIntent = new Intent();

            }
        });
        viewHolder.email_imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                currentData = contactsData.data;

                Toast.makeText(context, "email" + currentData, 5000).show();

                // The message/rfc822 type asks for apps that handle mail messages, and EXTRA_EMAIL
                // takes an array of recipient addresses, here the single row value.
                Intent email_it = new Intent(Intent.ACTION_SEND);
                email_it.setType("message/rfc822");
                email_it.putExtra(Intent.EXTRA_EMAIL,
                        new String[] { currentData });
                // createChooser makes the user pick the mail app each time, with the given string
                // as the chooser title.
                context.startActivity(Intent
                        .createChooser(email_it, "\u53d1emial"));
            }
        });
        return convertView;
    }

    /**
     * Holds the six child views found at inflation so rebinding a recycled row needs no further
     * findViewById calls.
     */
    public class ViewHolder {
        TextView label_TextView;
        TextView info_TextView;
        ImageView call_imageView;
        ImageView msg_imageView;
        ImageView chat_imageView;
        ImageView email_imageView;
    }
}
