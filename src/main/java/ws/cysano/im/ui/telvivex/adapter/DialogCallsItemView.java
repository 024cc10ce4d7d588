/*
 * Shows one phone number, in national format, as a clickable row. Each constructor inflates the
 * same layout. bind stores the phone and the listener that the click handler reads, so bind must
 * run before the view is clicked.
 */
package ws.cysano.im.ui.telvivex.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import adapters.BaseRecyclerAdapter;

import ws.cysano.im.telvivex.bean.PhoneBean;

import resources.LayoutIds;
import resources.ViewIds;

public class DialogCallsItemView extends FrameLayout {
  public TextView nameView;
  public boolean selected;
  public PhoneBean phone;
  public Context context;
  public BaseRecyclerAdapter.OnItemClickListener listener;

  public DialogCallsItemView(Context context) {
    super(context);
    initView(context);
  }

  public DialogCallsItemView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initView(context);
  }

  public DialogCallsItemView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initView(context);
  }

  /**
   * The text comes from phone.formatNationalNumber, and phone and listener are kept for the click
   * handler.
   */
  public void bind(PhoneBean phone, BaseRecyclerAdapter.OnItemClickListener listener) {
    this.selected = selected;
    this.listener = listener;
    this.phone = phone;
    nameView.setText(phone.formatNationalNumber());
  }

  public final void initView(Context context) {
    this.context = context;
    // Passing this as the root attaches the layout's children inside the frame, so findViewById
    // can then locate nameView.
    inflate(getContext(), LayoutIds.dialog_calls_item, this);
    nameView = findViewById(ViewIds.calls_item_number);
    setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // The position is always 0, so the listener must tell rows apart by the phone argument.
        listener.onItemClick(0, phone);
      }
    });
  }
}
